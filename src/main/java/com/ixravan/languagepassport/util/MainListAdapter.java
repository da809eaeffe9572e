/*
 * Builds one row per IdiomaClass for an AdapterView, choosing between two layouts by the nativo
 * flag. A native language gets fila_nativo with its name and the localized Nativo label; any other
 * gets fila_no_nativo with the level and five skill fields, plus that language's certificates,
 * read through DBAdapter and inflated one by one into a nested list.
 */
package com.ixravan.languagepassport.util;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixravan.languagepassport.R;

import java.util.ArrayList;

public class MainListAdapter extends ArrayAdapter<IdiomaClass> {
        
	public MainListAdapter(Context context, ArrayList<IdiomaClass> idiomas) {
	   super(context, 0, idiomas);
	}
	
    @Override 
	public View getView(int position, View convertView, ViewGroup parent) {
		
		IdiomaClass idioma = getItem(position);    
		View v;

		// Only exactly 1 counts as native; any other value takes the full-detail branch.
		if (idioma.nativo==1){
			v=LayoutInflater.from(getContext()).inflate(R.layout.fila_nativo, parent, false);
			
			TextView idiomaView=v.findViewById(R.id.FNIdioma);
			idiomaView.setText(idioma.idioma);

			TextView nivel=v.findViewById(R.id.FNNativo);
			nivel.setText(getContext().getString(R.string.Nativo));
		}else{
			v=LayoutInflater.from(getContext()).inflate(R.layout.fila_no_nativo, parent, false);
			
			TextView idiomaView=v.findViewById(R.id.FNNIdioma);	
			idiomaView.setText(idioma.idioma);
		    
		    TextView nivelView=v.findViewById(R.id.FNNNivel);	
		    nivelView.setText(idioma.nivel);
			
		    TextView compr_auditiva=v.findViewById(R.id.FNNComprAuditiva);	
			compr_auditiva.setText(idioma.compr_auditiva);
			
		    TextView compr_lectora=v.findViewById(R.id.FNNComprLectora);	
			compr_lectora.setText(idioma.compr_lectora);
			
		    TextView inter_oral=v.findViewById(R.id.FNNInteraccionOral);	
			inter_oral.setText(idioma.inter_oral);
			
		    TextView expr_oral=v.findViewById(R.id.FNNExpresionOral);	
			expr_oral.setText(idioma.expr_oral);
			
		    TextView escribir=v.findViewById(R.id.FNNEscribir);	
			escribir.setText(idioma.escribir);
			
			RelativeLayout certificadosView=v.findViewById(R.id.FNNCertificados);
			
			
	        // Each non-native row opens its own DBAdapter and closes it before returning, so the
	        // database is queried once per row drawn.
	        DBAdapter db = new DBAdapter(getContext());
	        db.open();
			Cursor c = db.getCertificadosIdioma(idioma.id);
	        // moveToFirst is false when the language has no certificates, and then the whole
	        // certificates section is hidden.
	        if (c!=null && c.moveToFirst()){
	        	certificadosView.setVisibility(View.VISIBLE);
	        	LinearLayout lista = v.findViewById(R.id.FNNLista);
                     //recorremos el cursor
	        	do {
					// v is freshly inflated, so lista starts empty and each certificate is added
					// once.
					View vCert = LayoutInflater.from(getContext()).inflate(R.layout.fila_certificado, parent, false);
	        		TextView title=vCert.findViewById(R.id.FCTitulo); 
	        		// Indexes 2, 3 and 4 are titulo, nivel and ano in the projection of
	        		// getCertificadosIdioma.
	        		title.setText(c.getString(2));
	        		TextView nivelCert=vCert.findViewById(R.id.FCNivel); 
	        		nivelCert.setText(c.getString(3));
	        		TextView ano=vCert.findViewById(R.id.FCAno);
	        		ano.setText(Integer.toString(c.getInt(4)));
				lista.addView(vCert);
	            } while(c.moveToNext());
	        } else
	        	certificadosView.setVisibility(View.GONE);
	        c.close();
	        db.close();
		}
		return v;
	}
}
