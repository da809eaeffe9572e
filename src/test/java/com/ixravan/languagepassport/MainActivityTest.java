package com.ixravan.languagepassport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixravan.languagepassport.util.DBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsLanguagesAndOpensTheLanguageScreens() {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        db.guardarNuevoIdioma(0, 0, "Spanish", 1, "", "", "", "", "", "", 1L);
        long en = db.guardarNuevoIdioma(0, 0, "English", 0, "B2", "B1", "C1", "B2", "B2", "B1", 1L);
        db.guardarNuevoCertificado(0, (int) en, "First", "B2", 2015, 1L);
        db.close();

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ixravan.languagepassport");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        RecyclerView lista = main.findViewById(R.id.MainLista);
        assertEquals(2, lista.getChildCount());
        View nativo = lista.getChildAt(0);
        assertEquals("Spanish", text(nativo, R.id.FNNIdioma));
        assertEquals("Native", text(nativo, R.id.FNNNivel));
        View otro = lista.getChildAt(1);
        assertEquals("English", text(otro, R.id.FNNIdioma));
        assertEquals("B2", text(otro, R.id.FNNNivel));
        assertEquals("C1", text(otro, R.id.FNNComprLectora));
        assertEquals("First", text(otro, R.id.FCTitulo));
        assertEquals("2015", text(otro, R.id.FCAno));

        otro.performClick();
        Intent editar = shadowOf(main).getNextStartedActivity();
        assertEquals(EditarIdiomaActivity.class.getName(), editar.getComponent().getClassName());
        assertEquals((int) en, editar.getIntExtra("idioma", -1));
        assertEquals(0, editar.getIntExtra("usuario", -1));
        EditarIdiomaActivity e = Robolectric.buildActivity(EditarIdiomaActivity.class, editar).setup().get();
        assertEquals("English", ((TextView) e.findViewById(R.id.NIIdioma)).getText().toString());

        main.findViewById(R.id.MainNuevoIdioma).performClick();
        Intent nuevo = shadowOf(main).getNextStartedActivity();
        assertEquals(NuevoIdiomaActivity.class.getName(), nuevo.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(NuevoIdiomaActivity.class, nuevo).setup().get().findViewById(R.id.NIIdioma));
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
