/*
 * Tests of the same language jobs with a stored active account, checked against the WebServer's
 * idiomas and certificados maps. A save waits for the server's reply, after which the local row
 * carries the id the server uses, so a local id can index the server's maps directly. When the
 * server rejects the account or is stopped, saves stay local and a delete does not close the
 * screen. The helpers add a language, add a certificate, delete through the confirm dialog, and
 * compare each local certificate with the server's copy.
 */
package com.ixravan.languagepassport;

import static com.ixravan.languagepassport.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.LinearLayout;

import com.ixravan.languagepassport.util.DBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs of a person with an account: ben (id 8) is one the server stand-in knows. */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest extends WithServer {
    /**
     * One adapter shared by the helpers, opened and closed around each read.
     */
    DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());

    /** Adds a non-native language at B2 with one certificate from the main screen; returns its local id. */
    int add(MainActivity main, String idioma, String certificado) throws InterruptedException {
        NuevoIdiomaActivity n = addScreen(main);
        type(n, R.id.NIIdioma, idioma);
        tap(n, R.id.NIRadioNo);
        tap(n, R.id.NIManual);
        choose(n, R.id.NINivelGeneral, "B2");
        certificate(n, certificado);
        tap(n, R.id.NIGuardar);
        // The save finishes the screen only after the server answers, so the looper runs until it
        // does.
        waitFor(n::isFinishing);
        returnTo(main, n);
        db.open();
        // Native languages come first, then by name; the tests add a single language, so the first
        // row is the new one.
        Cursor c = db.getIdiomasUsuario(main.usuario.id);
        c.moveToFirst();
        // Column 0 is the local language id, which the tests also use as the key into the server's
        // maps.
        int id = c.getInt(0);
        db.close();
        return id;
    }

    /** Opens the language's row, adds a certificate and saves. */
    void addCertificate(MainActivity main, String idioma, String certificado) throws InterruptedException {
        row(main, idioma).performClick();
        EditarIdiomaActivity e = opened(main, EditarIdiomaActivity.class);
        certificate(e, certificado);
        tap(e, R.id.NIGuardar);
        waitFor(e::isFinishing);
        returnTo(main, e);
    }

    EditarIdiomaActivity delete(MainActivity main, String idioma) {
        row(main, idioma).performClick();
        EditarIdiomaActivity e = opened(main, EditarIdiomaActivity.class);
        tap(e, R.id.EIBorrar);
        LocalJobsTest.press(DialogInterface.BUTTON_POSITIVE);
        return e;
    }

    /** Checks each local certificate of the language against the server's copy; returns how many. */
    int certificatesOnBoth(int idioma) {
        db.open();
        Cursor c = db.getCertificadosIdioma(idioma);
        int n = 0;
        while (c.moveToNext()) {
            // The server's certificate keyed by the same id must have the same title and belong to
            // the same language id.
            assertEquals(c.getString(2), server.certificados.get(c.getInt(0)).get("titulo").getAsString());
            assertEquals(idioma, server.certificados.get(c.getInt(0)).get("idioma").getAsInt());
            n++;
        }
        db.close();
        return n;
    }

    @Test
    public void addsALanguageWithTheServersIds() throws Exception {
        account(8, "ben@example.com", 1);
        MainActivity main = startApp();
        int id = add(main, "German", "TestDaF");
        assertEquals("German", server.idiomas.get(id).get("idioma").getAsString());
        assertEquals(8, server.idiomas.get(id).get("usuario").getAsInt());
        assertEquals(1, certificatesOnBoth(id));
        assertEquals("TestDaF", text(row(main, "German"), R.id.FCTitulo));
    }

    @Test
    public void editsALanguageKeepingANewCertificate() throws Exception {
        account(8, "ben@example.com", 1);
        MainActivity main = startApp();
        int id = add(main, "German", "TestDaF");
        addCertificate(main, "German", "Goethe C1");
        // Both certificates exist locally and on the server.
        assertEquals(2, certificatesOnBoth(id));
        assertEquals(2, ((LinearLayout) row(main, "German").findViewById(R.id.FNNLista)).getChildCount());
    }

    @Test
    public void deletesOnTheServerThenLocally() throws Exception {
        account(8, "ben@example.com", 1);
        MainActivity main = startApp();
        int id = add(main, "German", "TestDaF");
        EditarIdiomaActivity e = delete(main, "German");
        waitFor(e::isFinishing);
        assertFalse(server.idiomas.containsKey(id));
        // The language's certificate was removed on the server together with it.
        assertEquals(0, server.certificados.size());
        returnTo(main, e);
        assertNull(row(main, "German"));
        assertEquals(0, certificatesOnBoth(id));
    }

    @Test
    public void savesLocallyWhenTheServerAnswersAnError() throws Exception {
        account(9, "zoe@example.com", 1); // unknown to the server
        savesLocallyAndKeepsWhatItCannotDelete();
    }

    @Test
    public void savesLocallyWhenTheServerIsDown() throws Exception {
        account(8, "ben@example.com", 1);
        // Stopped before the app starts, so every request fails.
        server.stop();
        savesLocallyAndKeepsWhatItCannotDelete();
    }

    void savesLocallyAndKeepsWhatItCannotDelete() throws Exception {
        MainActivity main = startApp();
        add(main, "Danish", "Prøve i Dansk");
        addCertificate(main, "Danish", "Studieprøven");
        assertEquals(2, ((LinearLayout) row(main, "Danish").findViewById(R.id.FNNLista)).getChildCount());
        // Nothing reached the server, yet both certificates were kept locally.
        assertEquals(0, server.idiomas.size());

        EditarIdiomaActivity e = delete(main, "Danish");
        // A condition that never holds just runs the looper for about one second, 50 rounds of 20
        // ms, and its false result is ignored.
        waitFor(() -> false, 1000);
        // Without the server confirming, the delete neither finishes the screen nor removes the
        // local language.
        assertFalse(e.isFinishing());
        assertEquals("Danish", text(row(startApp(), "Danish"), R.id.FNNIdioma));
    }
}
