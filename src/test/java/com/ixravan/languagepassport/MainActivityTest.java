/*
 * Checks that the main screen lists a native language before a non-native one, shows each row's
 * levels and certificate, and opens the edit and add screens with the stored language id and user
 * id 0. Both rows are seeded directly through LocalJobsTest helpers before the screen starts.
 */
package com.ixravan.languagepassport;

import static com.ixravan.languagepassport.Screens.*;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsLanguagesAndOpensTheLanguageScreens() {
        int en = LocalJobsTest.seedEnglish();
        // Seeded after English with an empty level, yet expected in the first row because native
        // languages are listed first.
        LocalJobsTest.seed(0, "Spanish", 1, "");

        MainActivity main = startApp();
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
        EditarIdiomaActivity e = opened(main, EditarIdiomaActivity.class);
        assertEquals(en, e.getIntent().getIntExtra("idioma", -1));
        // With no account stored the user id passed on is 0.
        assertEquals(0, e.getIntent().getIntExtra("usuario", -1));
        assertEquals("English", text(e, R.id.NIIdioma));

        NuevoIdiomaActivity n = addScreen(main);
        assertEquals(0, n.getIntent().getIntExtra("usuario", -1));
    }
}
