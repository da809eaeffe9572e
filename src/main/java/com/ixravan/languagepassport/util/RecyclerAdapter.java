/*
 * Feeds a RecyclerView from a list of IdiomaClass entries, inflating one fila_no_nativo row per
 * item and filling it in IdiomaHolder.bindIdioma. Native languages (nativo == 1) get a highlighted
 * card with a fixed label, and their skill and certificate sections are hidden. Other languages
 * show their level and five skill values, then DBAdapter is queried for that language's
 * certificates and one fila_certificado row is inflated for each. A tap on any row is passed to
 * the shared static listener along with the holder's adapter position.
 */
package com.ixravan.languagepassport.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixravan.languagepassport.R;

import java.util.ArrayList;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter
        .IdiomaHolder> {

    /**
     * Static, so every holder, whichever adapter created it, calls the listener passed to the most
     * recently constructed adapter.
     */
    private static RecyclerViewClickListener itemListener;
    private ArrayList<IdiomaClass> mIdiomas;

    public RecyclerAdapter(ArrayList<IdiomaClass> idiomas,
                           RecyclerViewClickListener itemListener) {
        // The list is stored without copying, so item count and binding always read the caller's
        // current list.
        mIdiomas = idiomas;
        RecyclerAdapter.itemListener = itemListener;
    }

    @Override
    public IdiomaHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself.
        View inflatedView = LayoutInflater.from(parent.getContext()).inflate
                (R.layout.fila_no_nativo, parent, false);

        return new IdiomaHolder(inflatedView);
    }

    @Override
    public void onBindViewHolder(IdiomaHolder holder, int position) {
        // RecyclerView only asks for positions below getItemCount(), so this index stays within
        // the list.
        IdiomaClass idioma = mIdiomas.get(position);
        holder.bindIdioma(idioma);
    }

    @Override
    public int getItemCount() {
        return mIdiomas.size();
    }

    public interface RecyclerViewClickListener {
        void recyclerViewListClicked(View v, int position);
    }

    /**
     * Row views are looked up once per inflated row, so each rebind only sets values.
     */
    public static class IdiomaHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {

        private TextView nombre, nivel;
        private TextView compr_auditiva, compr_lectora, inter_oral, expr_oral, escribir;
        private RelativeLayout backGround, valores, certificadosView;
        private LinearLayout lista;
        private Context ctx;
        private IdiomaClass mIdioma;
        DBAdapter db;

        public IdiomaHolder(View view) {
            super(view);

            backGround = view.findViewById(R.id.FNNBackground);
            nombre = view.findViewById(R.id.FNNIdioma);
            nivel = view.findViewById(R.id.FNNNivel);

            valores = view.findViewById(R.id.FNNValores);
            compr_auditiva = view.findViewById(R.id.FNNComprAuditiva);
            compr_lectora = view.findViewById(R.id.FNNComprLectora);
            inter_oral = view.findViewById(R.id.FNNInteraccionOral);
            expr_oral = view.findViewById(R.id.FNNExpresionOral);
            escribir = view.findViewById(R.id.FNNEscribir);

            certificadosView = view.findViewById(R.id.FNNCertificados);
            lista = view.findViewById(R.id.FNNLista);
            ctx = backGround.getContext();
            // Each holder owns one DBAdapter, which is opened and closed around every bind of a
            // non-native item.
            db = new DBAdapter(nombre.getContext());
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition() can return RecyclerView.NO_POSITION (-1) if the item left the
            // adapter before the click was delivered.
            itemListener.recyclerViewListClicked(v, this.getAdapterPosition());
            Log.d("RecyclerView","CLICK!");
        }

        public void bindIdioma(IdiomaClass idioma) {
            mIdioma = idioma;
            nombre.setText(idioma.idioma);
            // Holders are reused across native and non-native items, so each branch resets the
            // colours, background and visibility that the other branch changes.
            if (idioma.nativo == 1) {
                nivel.setText(nombre.getContext().getString(R.string.Nativo));
                backGround.setBackground(ContextCompat.getDrawable(ctx, R.drawable.round_corners_primary));
                nombre.setTextColor(Color.WHITE);
                nivel.setTextColor(Color.WHITE);
                valores.setVisibility(View.GONE);
                certificadosView.setVisibility(View.GONE);
            }
            else {
                nivel.setText(idioma.nivel);
                backGround.setBackground(ContextCompat.getDrawable(ctx, R.drawable.round_corners));

                // The name and level take the skill text's colour here, which restores them after
                // a native bind turned them white.
                nombre.setTextColor(compr_auditiva.getCurrentTextColor());
                nivel.setTextColor(compr_auditiva.getCurrentTextColor());
                valores.setVisibility(View.VISIBLE);
                compr_auditiva.setText(idioma.compr_auditiva);
                compr_lectora.setText(idioma.compr_lectora);
                inter_oral.setText(idioma.inter_oral);
                expr_oral.setText(idioma.expr_oral);
                escribir.setText(idioma.escribir);

                // A recycled holder still holds the rows of its previous item
                lista.removeAllViews();

                db.open();
                // Returns the certificates stored for this language's id.
                Cursor certificados = db.getCertificadosIdioma(idioma.id);
                // On an empty cursor, moveToFirst() is false and the certificate section is
                // hidden.
                if (certificados != null && certificados.moveToFirst()) {
                    certificadosView.setVisibility(View.VISIBLE);
                    do {
                        View child = LayoutInflater.from(lista.getContext()).
                                inflate(R.layout.fila_certificado, lista, false);
                        TextView titulo = child.findViewById(R.id.FCTitulo);
                        // Cursor columns 2, 3 and 4 fill the title, level and year of the row, and
                        // the year is read as an int.
                        titulo.setText(certificados.getString(2));
                        TextView level = child.findViewById(R.id.FCNivel);
                        level.setText(certificados.getString(3));
                        TextView ano = child.findViewById(R.id.FCAno);
                        ano.setText(Integer.toString(certificados.getInt(4)));
                        lista.addView(child);
                    } while(certificados.moveToNext());

                } else
                    certificadosView.setVisibility(View.GONE);
                certificados.close();
                // The database is closed after every bind and opened again on the next one.
                db.close();
            }
        }

    }

}
