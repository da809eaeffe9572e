package com.ixravan.languagepassport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixravan.languagepassport.util.DBAdapter;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import webserver.WebServer;

/** Test helpers: the app started as a launcher starts it, and a person's taps on its screens. */
class Screens {

    static MainActivity startApp() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ixravan.languagepassport");
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** Builds the screen that {@code from} started last, from the intent it used. */
    static <T extends Activity> T opened(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!screen.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent());
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static NuevoIdiomaActivity addScreen(MainActivity main) {
        tap(main, R.id.MainNuevoIdioma);
        return opened(main, NuevoIdiomaActivity.class);
    }

    /** Hands a finished screen's result back to the main screen that opened it. */
    static void returnTo(MainActivity main, Activity screen) {
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Adds a certificate with only a title on a language screen. */
    static void certificate(Activity a, String titulo) {
        tap(a, R.id.NINuevoCertificado);
        type(a, R.id.NICertificateTitle, titulo);
        tap(a, R.id.NIAddCertificado);
    }

    static void choose(Activity a, int spinnerId, String level) {
        Spinner s = a.findViewById(spinnerId);
        for (int i = 0; i < s.getCount(); i++) {
            if (s.getItemAtPosition(i).toString().equals(level)) {
                s.setSelection(i);
            }
        }
        idle();
    }

    /** Runs the main looper, where Retrofit hands its answers, until done says so (10 s at most). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        if (!waitFor(done, 10000)) {
            throw new AssertionError("timed out");
        }
    }

    static boolean waitFor(BooleanSupplier done, int ms) throws InterruptedException {
        for (int i = 0; i < ms / 20 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        return done.getAsBoolean();
    }

    /** The server stand-in, on the port that R.string.server_url names. */
    static WebServer startServer() throws IOException {
        return new WebServer(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort());
    }

    /** Stores the local row of an account that the server stand-in knows, as a login would. */
    static void account(int id, String email, int activate) {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        db.crearUsuario(id, "Ben", "", "", email, "pw", "", "", activate, 1L, "");
        db.close();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String error(Activity a, int id) {
        CharSequence e = ((TextView) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : text(d.getWindow().getDecorView(), android.R.id.message);
    }

    static View row(MainActivity main, String idioma) {
        RecyclerView lista = main.findViewById(R.id.MainLista);
        idle();
        for (int i = 0; i < lista.getChildCount(); i++) {
            if (text(lista.getChildAt(i), R.id.FNNIdioma).equals(idioma)) {
                return lista.getChildAt(i);
            }
        }
        return null;
    }
}
