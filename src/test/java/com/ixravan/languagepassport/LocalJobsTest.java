/*
 * Tests of adding, editing and deleting languages when no account is stored, so every save goes
 * straight to the local database under user id 0. Each test starts MainActivity through the
 * Screens helpers, fills NuevoIdiomaActivity or EditarIdiomaActivity by view id, hands the result
 * back with returnTo and checks the list row the main screen then shows. levels fills the extras
 * the language test app returns, seed and seedEnglish write rows directly through DBAdapter, and
 * press clicks a dialog button and runs the looper.
 */
package com.ixravan.languagepassport;

import static com.ixravan.languagepassport.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.ixravan.languagepassport.util.DBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of a person without an account: every save is local. */
@RunWith(RobolectricTestRunner.class)
public class LocalJobsTest {

    @Test
    public void addsANonNativeLanguageWithLevelsAndCertificates() {
        // With no stored account getUsuario gives id 0, so no activation screen is started.
        MainActivity main = startApp();
        NuevoIdiomaActivity n = addScreen(main);
        type(n, R.id.NIIdioma, "German");
        // Choosing non-native reveals the block with the level selectors and certificates.
        tap(n, R.id.NIRadioNo);
        assertEquals(View.VISIBLE, n.findViewById(R.id.NINoNativoView).getVisibility());
        tap(n, R.id.NIManual);
        choose(n, R.id.NINivelGeneral, "B1");
        choose(n, R.id.NIcompr_auditiva, "B2");
        choose(n, R.id.NIcompr_lectora, "C1");
        choose(n, R.id.NIinter_oral, "A2");
        choose(n, R.id.NIexpr_oral, "B1");
        choose(n, R.id.NIescribir, "A1");
        // Hiding the selectors does not drop the chosen levels, as the row checks below show.
        tap(n, R.id.NIOcultar);
        assertEquals(View.GONE, n.findViewById(R.id.NINivelSelectors).getVisibility());
        // NINuevoCertificado shows the certificate form; NIAddCertificado adds its entry to
        // NIListaCertificados.
        tap(n, R.id.NINuevoCertificado);
        type(n, R.id.NICertificateTitle, "Goethe");
        choose(n, R.id.NICertificateLevelSpinner, "B1");
        type(n, R.id.NICertificateYear, "2019");
        tap(n, R.id.NIAddCertificado);
        assertEquals(1, ((ListView) n.findViewById(R.id.NIListaCertificados)).getAdapter().getCount());
        tap(n, R.id.NIGuardar);
        assertEquals(Activity.RESULT_OK, shadowOf(n).getResultCode());
        assertTrue(n.isFinishing());

        // returnTo passes RESULT_OK back, which makes the main screen reload its list.
        returnTo(main, n);
        View row = row(main, "German");
        // FNN views show the language's levels and FC views show its certificate's fields within
        // the same row.
        assertEquals("B1", text(row, R.id.FNNNivel));
        assertEquals("B2", text(row, R.id.FNNComprAuditiva));
        assertEquals("A1", text(row, R.id.FNNEscribir));
        assertEquals("Goethe", text(row, R.id.FCTitulo));
        assertEquals("B1", text(row, R.id.FCNivel));
        assertEquals("2019", text(row, R.id.FCAno));
    }

    @Test
    public void addsANativeLanguageWithoutALevel() {
        MainActivity main = startApp();
        NuevoIdiomaActivity n = addScreen(main);
        type(n, R.id.NIIdioma, "Basque");
        tap(n, R.id.NIRadioYes);
        assertEquals(View.GONE, n.findViewById(R.id.NINoNativoView).getVisibility());
        tap(n, R.id.NIGuardar);
        returnTo(main, n);
        // A native language shows the word Native where a level would be.
        assertEquals("Native", text(row(main, "Basque"), R.id.FNNNivel));
    }

    @Test
    public void saveChecksTheFormInOrderAndStoresAnEmptyYearAsZero() {
        MainActivity main = startApp();
        NuevoIdiomaActivity n = addScreen(main);
        // The checks run one at a time: an empty name sets a field error, then a missing native
        // choice and then a missing level each show a dialog, and the screen stays open
        // throughout.
        tap(n, R.id.NIGuardar);
        assertEquals(n.getString(R.string.NoIdiomaError), error(n, R.id.NIIdioma));
        type(n, R.id.NIIdioma, "Italian");
        tap(n, R.id.NIGuardar);
        assertEquals(n.getString(R.string.NoNativoError), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        tap(n, R.id.NIRadioNo);
        tap(n, R.id.NIGuardar);
        assertEquals(n.getString(R.string.NoNivelError), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(n.isFinishing());

        tap(n, R.id.NIManual);
        choose(n, R.id.NINivelGeneral, "A2");
        // The helper types only a title, so the year is empty and is stored and shown as 0.
        certificate(n, "CILS");
        tap(n, R.id.NIGuardar);
        returnTo(main, n);
        assertEquals("0", text(row(main, "Italian"), R.id.FCAno));
    }

    @Test
    public void takesLevelsFromTheLanguageTestApp() {
        MainActivity main = startApp();
        NuevoIdiomaActivity n = addScreen(main);
        // Without a language name the test app is not started and the name field shows the error.
        tap(n, R.id.NITest);
        assertEquals(n.getString(R.string.NoIdiomaError), error(n, R.id.NIIdioma));
        assertNull(shadowOf(n).peekNextStartedActivity());
        // The DIALANG button only shows a toast here.
        tap(n, R.id.NIDialang);
        assertEquals(n.getString(R.string.DIALANGError), ShadowToast.getTextOfLatestToast());

        type(n, R.id.NIIdioma, "French");
        tap(n, R.id.NIRadioNo);
        tap(n, R.id.NITest);
        // The test app is started for result with request code 100 and the language name in the
        // idioma extra.
        ShadowActivity.IntentForResult test = shadowOf(n).getNextStartedActivityForResult();
        assertEquals(100, test.requestCode);
        assertEquals("com.ixravan.languagetest.MECRTestActivity", test.intent.getComponent().getClassName());
        assertEquals("French", test.intent.getStringExtra("idioma"));
        // The reply carries C1 as total and B1 for writing, which the saved row shows below.
        shadowOf(n).receiveResult(test.intent, Activity.RESULT_OK, levels(new Intent(), "C1"));
        assertEquals("C1", text(n, R.id.NIResultado));
        tap(n, R.id.NIManual);
        tap(n, R.id.NIGuardar);
        returnTo(main, n);
        assertEquals("C1", text(row(main, "French"), R.id.FNNNivel));
        assertEquals("B1", text(row(main, "French"), R.id.FNNEscribir));

        // The test app may open this screen itself with the language and its levels.
        Intent fromTest = levels(new Intent(main, NuevoIdiomaActivity.class).putExtra("idioma", "Dutch"), "A2");
        NuevoIdiomaActivity d = Robolectric.buildActivity(NuevoIdiomaActivity.class, fromTest).setup().get();
        assertTrue(((RadioButton) d.findViewById(R.id.NIRadioNo)).isChecked());
        tap(d, R.id.NIManual);
        tap(d, R.id.NIGuardar);
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        // A new main screen reads the database afresh, which shows the language was stored.
        assertEquals("A2", text(row(startApp(), "Dutch"), R.id.FNNNivel));
    }

    /**
     * Only the total level varies; the five skill levels are fixed to listening B2, reading C1,
     * spoken interaction B1, spoken production B1 and writing B1.
     */
    static Intent levels(Intent i, String total) {
        return i.putExtra("nivel_total", total).putExtra("nivel_listening", "B2").putExtra("nivel_reading", "C1")
                .putExtra("nivel_spokeninteraction", "B1").putExtra("nivel_spokenproduction", "B1")
                .putExtra("nivel_writing", "B1");
    }

    static int seed(int usuario, String idioma, int nativo, String nivel) {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        // Id 0 asks for a new row and the returned id is cast to int; the five strings after the
        // level are the skill levels, and 1L is the date.
        int id = (int) db.guardarNuevoIdioma(0, usuario, idioma, nativo, nivel, "B1", "C1", "B2", "B2", "B1", 1L);
        db.close();
        return id;
    }

    /** A stored non-native English at B2 with one certificate, First (B2, 2015). */
    static int seedEnglish() {
        // User 0 is the one the main screen shows when no account is stored.
        int en = seed(0, "English", 0, "B2");
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        db.guardarNuevoCertificado(0, en, "First", "B2", 2015, 1L);
        db.close();
        return en;
    }

    @Test
    public void editsALanguageFromItsRow() {
        int en = seedEnglish();
        MainActivity main = startApp();
        // The click reaches MainActivity.recyclerViewListClicked, which opens the edit screen.
        row(main, "English").performClick();
        EditarIdiomaActivity e = opened(main, EditarIdiomaActivity.class);
        assertEquals("English", text(e, R.id.NIIdioma));
        assertTrue(((RadioButton) e.findViewById(R.id.NIRadioNo)).isChecked());
        assertEquals("B2", text(e, R.id.NIResultado));
        ListView certs = e.findViewById(R.id.NIListaCertificados);
        // Clicking a certificate loads its title, level and year into the form.
        certs.performItemClick(certs.getChildAt(0), 0, 0);
        assertEquals("First", text(e, R.id.NICertificateTitle));
        assertEquals("2015", text(e, R.id.NICertificateYear));
        assertEquals("B2", ((Spinner) e.findViewById(R.id.NICertificateLevelSpinner)).getSelectedItem());

        tap(e, R.id.NITest);
        // The started intent is passed back with a C2 result, which becomes the saved general
        // level.
        shadowOf(e).receiveResult(shadowOf(e).getNextStartedActivity(), Activity.RESULT_OK, levels(new Intent(), "C2"));
        tap(e, R.id.NIManual);
        tap(e, R.id.NINuevoCertificado);
        type(e, R.id.NICertificateTitle, "Proficiency");
        choose(e, R.id.NICertificateLevelSpinner, "C2");
        type(e, R.id.NICertificateYear, "2020");
        tap(e, R.id.NIAddCertificado);
        tap(e, R.id.NIGuardar);
        returnTo(main, e);
        View row = row(main, "English");
        assertEquals("C2", text(row, R.id.FNNNivel));
        LinearLayout lista = row.findViewById(R.id.FNNLista);
        // The seeded First plus the added Proficiency, which comes second.
        assertEquals(2, lista.getChildCount());
        assertEquals("Proficiency", text(lista.getChildAt(1), R.id.FCTitulo));
        // Dates are Unix seconds, as the server's are.
        long now = System.currentTimeMillis() / 1000;
        DBAdapter db = new DBAdapter(main).open();
        // A date in milliseconds would be about a thousand times larger than now in seconds and
        // fail this check.
        assertTrue(db.getIdioma(en).fecha <= now);
        Cursor c = db.getCertificadosIdioma(en);
        while (c.moveToNext()) {
            // Column 5 of a certificate row is its date.
            assertTrue(c.getLong(5) <= now);
        }
        c.close();
        db.close();
    }

    @Test
    public void deletesALanguageOnlyWhenConfirmed() {
        int en = seedEnglish();
        MainActivity main = startApp();
        row(main, "English").performClick();
        EditarIdiomaActivity e = opened(main, EditarIdiomaActivity.class);
        tap(e, R.id.EIBorrar);
        assertEquals(e.getString(R.string.DeleteLanguageWarning), dialogMessage());
        // Cancelling the warning leaves the screen open and the language stored.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(e.isFinishing());
        tap(e, R.id.EIBorrar);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        returnTo(main, e);
        assertNull(row(main, "English"));
        DBAdapter db = new DBAdapter(main).open();
        // Deleting the language also removes its certificates.
        assertEquals(0, db.getCertificadosIdioma(en).getCount());
        db.close();
    }

    /**
     * Casts to the support library AlertDialog, so it fits dialogs built with that class.
     */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }
}
