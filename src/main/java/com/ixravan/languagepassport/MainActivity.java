/*
 * Shows the stored user's languages in a list and opens the screens that add, edit or activate
 * them. onCreate sets up the RecyclerView and calls getTheData, which reads the user and that
 * user's language rows through DBAdapter and hands a new RecyclerAdapter the idiomas list. A row
 * click opens EditarIdiomaActivity with the user id and that row's language id, and nuevoIdioma
 * opens NuevoIdiomaActivity. Any screen that returns RESULT_OK makes the list reload, so usuario
 * and idiomas are refreshed together.
 */
package com.ixravan.languagepassport;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixravan.languagepassport.util.DBAdapter;
import com.ixravan.languagepassport.util.IdiomaClass;
import com.ixravan.languagepassport.util.RecyclerAdapter;
import com.ixravan.languagepassport.util.UsuarioClass;

import java.util.ArrayList;

/**
 * Start screen: lists the stored user's languages, native first, and opens the language screens.
 */
public class MainActivity extends AppCompatActivity implements RecyclerAdapter.RecyclerViewClickListener {

    /**
     * The context is this activity; getTheData opens the adapter before its reads and closes it
     * after.
     */
    DBAdapter db = new DBAdapter(this);
    UsuarioClass usuario;
    /**
     * Positions in this list are the adapter's positions, which recyclerViewListClicked uses to
     * pick the language id.
     */
    ArrayList<IdiomaClass> idiomas = new ArrayList<>();
    RecyclerView lista;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        lista = findViewById(R.id.MainLista);
        lista.setLayoutManager(new LinearLayoutManager(this));
        getTheData();
    }

    /**
     * Reads the stored user (id 0 when there is no account yet) and that user's languages.
     */
    private void getTheData() {
        db.open();
        usuario = db.getUsuario();
        // Cleared first so that a reload after a returned result does not add the same rows twice.
        idiomas.clear();
        Cursor c = db.getIdiomasUsuario(usuario.id);
        if (c.moveToFirst()) {
            do {
                // Columns are read by index, so their order must match the query in
                // getIdiomasUsuario; column 0 is the id passed on when a row is clicked.
                idiomas.add(new IdiomaClass(c.getInt(0), c.getInt(1), c.getString(2), c.getInt(3), c.getString(4), c.getString(5),
                        c.getString(6), c.getString(7), c.getString(8), c.getString(9), c.getLong(10)));
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        // A new adapter on every load replaces the old rows at once.
        lista.setAdapter(new RecyclerAdapter(idiomas, this));
        // An account that is not active yet is sent to activate it first.
        if (usuario.id != 0 && usuario.activate != 1) {
            Intent intent = new Intent(this, ActivationActivity.class);
            intent.putExtra("usuario", usuario.id);
            // Request code 2 is not checked in onActivityResult; only the result code matters
            // there.
            startActivityForResult(intent, 2);
        }
    }

    @Override
    public void recyclerViewListClicked(View v, int position) {
        Intent intent = new Intent(this, EditarIdiomaActivity.class);
        intent.putExtra("usuario", usuario.id);
        intent.putExtra("idioma", idiomas.get(position).id);
        startActivityForResult(intent, 1);
    }

    /**
     * Takes a View so it can serve as a click handler; the tests reach it by tapping
     * MainNuevoIdioma.
     */
    public void nuevoIdioma(View v) {
        Intent intent = new Intent(this, NuevoIdiomaActivity.class);
        intent.putExtra("usuario", usuario.id);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes reload on RESULT_OK, and a reload checks activation again, so a still
        // inactive account is sent back to ActivationActivity.
        if (resultCode == RESULT_OK) {
            getTheData();
        }
    }
}
