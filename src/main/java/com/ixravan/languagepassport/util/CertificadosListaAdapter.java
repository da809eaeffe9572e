/*
 * Turns a list of CertificadoClass objects into rows for an AdapterView: for each position it
 * inflates fila_certificado and fills its title, level and year text views from that certificate.
 */
package com.ixravan.languagepassport.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixravan.languagepassport.R;

import java.util.ArrayList;

public class CertificadosListaAdapter extends ArrayAdapter<CertificadoClass> {
	
	public CertificadosListaAdapter(Context context, ArrayList<CertificadoClass> certificados) {
	   super(context, 0, certificados);
	}
	
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CertificadoClass certificado = getItem(position);    
	 	View v=LayoutInflater.from(getContext()).inflate(R.layout.fila_certificado, parent, false);
	      
		TextView title=v.findViewById(R.id.FCTitulo); 
		title.setText(certificado.titulo);
		
		TextView nivel=v.findViewById(R.id.FCNivel); 
		nivel.setText(certificado.nivel);
		
		TextView ano=v.findViewById(R.id.FCAno);
		// Integer.toString is needed because TextView.setText(int) would treat the year as a
		// string resource id.
		ano.setText(Integer.toString(certificado.ano));
	    

	    return v;
	}
}
