/*
 * Checks that MainListAdapter gives a native-speaker row for the language flagged native and a
 * levels row for the others. It first saves one certificate with DBAdapter, then builds the
 * adapter over three languages. Only the French row is expected to list that certificate, and the
 * Czech row must hide its certificate block.
 */
package com.ixravan.languagepassport.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixravan.languagepassport.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainListAdapterTest {

    @Test
    public void givesTheNativeRowOrTheLevelsWithCertificates() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The certificate is written and the database closed before the adapter is built, since
        // the French row's certificate fields are checked against it.
        DBAdapter db = new DBAdapter(ctx).open();
        db.guardarNuevoCertificado(0, 2, "DELF", "B2", 2018, 1L);
        db.close();
        MainListAdapter adapter = new MainListAdapter(ctx, new ArrayList<>(Arrays.asList(
                new IdiomaClass(1, 0, "Catalan", 1, "", "", "", "", "", "", 1L),
                new IdiomaClass(2, 0, "French", 0, "B2", "B1", "C1", "B2", "A2", "B1", 1L),
                new IdiomaClass(3, 0, "Czech", 0, "A1", "A1", "A1", "A1", "A1", "A1", 1L))));
        FrameLayout parent = new FrameLayout(ctx);

        // Each row is requested with a null convertView, so no recycled view carries over between
        // positions.
        View nativo = adapter.getView(0, null, parent);
        assertEquals("Catalan", text(nativo, R.id.FNIdioma));
        assertEquals("Native", text(nativo, R.id.FNNativo));

        View french = adapter.getView(1, null, parent);
        assertEquals("B2", text(french, R.id.FNNNivel));
        // A2 is the fifth level string of the French row and appears nowhere else, so this ties
        // FNNExpresionOral to that argument.
        assertEquals("A2", text(french, R.id.FNNExpresionOral));
        assertEquals(View.VISIBLE, french.findViewById(R.id.FNNCertificados).getVisibility());
        assertEquals("DELF", text(french, R.id.FCTitulo));
        assertEquals("2018", text(french, R.id.FCAno));

        // Czech has all six levels set but no saved certificate, so its certificate block must be
        // GONE rather than empty.
        assertEquals(View.GONE, adapter.getView(2, null, parent).findViewById(R.id.FNNCertificados).getVisibility());
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
