/*
 * Robolectric tests of account activation against a WebServer that WithServer starts for each
 * test: the emailed link, the main screen's redirect, the resend and check buttons, and their
 * dialogs. Each test first stores a local account with activate 0 through Screens.account, then
 * drives ActivationActivity and waits on the main looper for server replies. The helpers read the
 * local activate flag, open a link as the system would, wait for a dialog with a given message,
 * and build the screen for a user id directly.
 */
package com.ixravan.languagepassport;

import static com.ixravan.languagepassport.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ixravan.languagepassport.util.DBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Accounts the server stand-in knows: ana (7, code ana-2718) not active yet, ben (8) active. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest extends WithServer {

    /**
     * Uses its own DBAdapter so it reads the row the activity wrote; 1 means active.
     */
    static int activate(int id) {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        int activate = db.getUsuarioById(id).activate;
        db.close();
        return activate;
    }

    /** Opens the emailed link as the system would: the manifest must route it to ActivationActivity. */
    static ActivationActivity link(String code) {
        // The browsable category is what a link opened from a mail or browser carries, so the
        // lookup below tests the manifest's real intent filter.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("languagepassport://activate?code=" + code))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(ActivationActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        return Robolectric.buildActivity(ActivationActivity.class, view).setup().get();
    }

    /**
     * The argument is a string resource id; its text is compared with the message of the latest
     * showing dialog until it matches or waitFor times out after 10 s.
     */
    static void waitForDialog(int message) throws InterruptedException {
        String expected = RuntimeEnvironment.getApplication().getString(message);
        waitFor(() -> expected.equals(dialogMessage()));
    }

    @Test
    public void theEmailedLinkActivatesTheAccount() throws Exception {
        account(7, "ana@example.com", 0);
        ActivationActivity a = link("ana-2718");
        // Activation is answered asynchronously, so the test waits until the screen has started
        // another activity.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        MainActivity main = opened(a, MainActivity.class);
        assertEquals(1, activate(7));
        // An active account stays on the main screen.
        assertNull(shadowOf(main).getNextStartedActivity());

        // A wrong code yields ActivationError, while the right code with the server stopped yields
        // communication_error instead.
        link("ana-0000");
        waitForDialog(R.string.ActivationError);
        server.stop();
        link("ana-2718");
        waitForDialog(R.string.communication_error);
    }

    @Test
    public void theMainScreenSendsANewAccountToActivateIt() throws Exception {
        account(8, "ben@example.com", 0);
        // The stored account has a non-zero id and activate 0, so MainActivity starts
        // ActivationActivity straight away.
        MainActivity main = startApp();
        ActivationActivity a = opened(main, ActivationActivity.class);
        assertEquals(8, a.getIntent().getIntExtra("usuario", 0));
        tap(a, R.id.ACheck);
        waitForDialog(R.string.ThanksForActivating);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs the looper so the button's handler finishes the screen before its result is read.
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(1, activate(8));
        // Handing back RESULT_OK makes the main screen reload; the account is now active, so
        // nothing new is started.
        returnTo(main, a);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void resendAndCheckAnswerWithTheirDialogs() throws Exception {
        account(7, "ana@example.com", 0);
        // The controller is kept so the same screen can be paused and resumed below.
        ActivityController<ActivationActivity> ana = Robolectric.buildActivity(ActivationActivity.class,
                shadowOf(startApp()).getNextStartedActivity()).setup();
        tap(ana.get(), R.id.AResend);
        waitForDialog(R.string.email_sent);
        tap(ana.get(), R.id.ACheck);
        waitForDialog(R.string.account_not_activated);
        ShadowDialog.getLatestDialog().dismiss();
        // Coming back to the screen checks again.
        ana.pause().resume();
        waitForDialog(R.string.account_not_activated);

        account(9, "zoe@example.com", 0);
        // Account 9 is unknown to the server, so both buttons end in no_email_found_error.
        ActivationActivity zoe = screenFor(9);
        tap(zoe, R.id.AResend);
        waitForDialog(R.string.no_email_found_error);
        ShadowDialog.getLatestDialog().dismiss();
        tap(zoe, R.id.ACheck);
        waitForDialog(R.string.no_email_found_error);

        // ben is already active on the server: a resend marks him active here too.
        account(8, "ben@example.com", 0);
        ActivationActivity ben = screenFor(8);
        tap(ben, R.id.AResend);
        // The screen finishes by itself once the server reports the account active.
        waitFor(ben::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(ben).getResultCode());
        assertEquals(1, activate(8));

        // With the server stopped, a check shows communication_error.
        server.stop();
        tap(ana.get(), R.id.ACheck);
        waitForDialog(R.string.communication_error);
    }

    /**
     * Built from an explicit intent with the user id extra, without going through MainActivity.
     */
    static ActivationActivity screenFor(int usuario) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivationActivity.class).putExtra("usuario", usuario);
        return Robolectric.buildActivity(ActivationActivity.class, intent).setup().get();
    }
}
