/*
 * Drives account activation for a user stored in the local database, checking and changing that
 * state on a remote server. The activity opens either from a VIEW link whose "code" query
 * parameter is posted to the server, or from an intent whose "usuario" extra names a local user
 * id. After that, two button handlers post the user's email to resend the activation mail or to
 * check activation, and the check also runs on every resume after the first. Every request shows
 * the progress dialog kept in wheel and reads the integer "error" field of the JSON reply. On
 * success the user is marked active locally, and the activity either opens MainActivity or returns
 * RESULT_OK and finishes.
 */
package com.ixravan.languagepassport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.ixravan.languagepassport.util.DBAdapter;
import com.ixravan.languagepassport.util.UsuarioClass;
import com.google.gson.Gson;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class ActivationActivity extends AppCompatActivity {

    /**
     * Local database adapter, opened and closed around each single read or write rather than held
     * open.
     */
    DBAdapter db;
    private static final String TAG = "ACTIVATION";
    /**
     * The user being activated; both network handlers read its email, so it has to be loaded in
     * onCreate before either runs.
     */
    UsuarioClass usuario;
    /**
     * Progress dialog of the latest request; a new request overwrites the reference, and its
     * callbacks dismiss it.
     */
    ProgressDialog wheel;
    /**
     * Stays true until the first onResume, which follows onCreate directly and so has nothing new
     * to check.
     */
    Boolean creando = true;

    /**
     * Retrofit interface for form-encoded POSTs to the server_url endpoint; each reply reaches its
     * callback as a generic Object.
     */
    public interface MyApi {
        @FormUrlEncoded
        @POST("/system/apps/languagepassport/checkActivation.php")
        void checkActivation(
                @Field("email") String email,
                Callback<Object> cb);

        @FormUrlEncoded
        @POST("/system/apps/languagepassport/activateUser.php")
        void activarUsuario(
                @Field("code") String codigo,
                Callback<Object> cb);

        @FormUrlEncoded
        @POST("/system/apps/languagepassport/resendActivation.php")
        void resendActivation(
                @Field("email") String email,
                @Field("idioma") String idioma,
                Callback<Object> cb);
    }

    /**
     * Builds the adapter with this activity as context; nothing is opened until a method calls
     * db.open().
     */
    public ActivationActivity() {
        db = new DBAdapter(this);
    }



    /**
     * Only logs, so a link delivered to an already running instance does not start another
     * activation.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);


        Intent intent = getIntent();
        String action = intent.getAction();
        Log.d(TAG, "action: " + action);
        Uri data = intent.getData();

        // Deep-link path: the code comes from the link URI, and a missing parameter yields null,
        // which is still posted.
        if (Intent.ACTION_VIEW.equals(action) && data != null) {

            String code = data.getQueryParameter("code");
            Log.d(TAG, "Code: " +code);

            // In this path the user is read with getUsuario(), which takes no id, unlike the
            // extras path below.
            db.open();
            usuario = db.getUsuario();
            db.close();

            wheel =
                    ProgressDialog.show(this, "",
                            getString(R.string.ActivatingUser), true);


            // Each request builds its own adapter; no client is shared between calls.
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(getString(R.string.server_url)).build();

            MyApi connect = restAdapter.create(MyApi.class);
            connect.activarUsuario(
                    code,
                    new Callback<Object>() {
                        @Override
                        public void success(Object objson, Response response) {

                            // Serializes the reply back to JSON text with Gson so org.json can
                            // read its fields by name.
                            Gson gson = new Gson();
                            String jsonElement = gson.toJson(objson);
                            try {
                                wheel.dismiss();
                                JSONObject jObject = new JSONObject(jsonElement);
                                Log.d(TAG, "Json: " + jObject);
                                // An error of 0 means the server accepted the code, and the
                                // reply's id picks the local row to mark active; any other value
                                // shows ActivationError and stays here.
                                if (jObject.getInt("error") == 0) {

                                    db.open();
                                    db.activarUsuario(jObject.getInt("id"));
                                    db.close();

                                    // CLEAR_TOP closes any activities above an existing
                                    // MainActivity in the task and brings it forward instead of
                                    // stacking a new one.
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);

                                } else {
                                    new AlertDialog.Builder(ActivationActivity.this)
                                            .setTitle("")
                                            .setMessage(R.string.ActivationError)
                                            .setNeutralButton("OK", null).show();

                                }

                            } catch (JSONException e) {
                                // A reply without an integer "error" or "id" field is only logged,
                                // and the user sees no message.
                                wheel.dismiss();
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            Log.d(TAG, "Resend Activation: " + retrofitError.getLocalizedMessage());
                            wheel.dismiss();
                            new AlertDialog.Builder(ActivationActivity.this)
                                    .setTitle("")
                                    .setMessage(R.string.communication_error)
                                    .setNeutralButton("OK", null).show();

                        }
                    });


        } else {
            // Non-link path: with no extras at all, usuario is never loaded.
            Bundle extras = getIntent().getExtras();
            if(extras !=null)
            {
                // getInt returns 0 when the "usuario" key is absent, so that id is then looked up.
                getTheUser(extras.getInt("usuario"));
            }
        }
    }

    /**
     * Rechecks the account each time the activity comes back to the foreground, for example after
     * the user has opened the mail link in another app.
     */
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "ONRESUME");
        // Skip the check on the first resume right after creation
        if (creando) {
            creando = false;
        } else {
            // Passes null because checkActivation does not use its View argument.
            checkActivation(null);
        }
    }

    /**
     * Loads the user with the given id into usuario for the later network calls.
     */
    private void getTheUser(int user) {
        db.open();
        usuario = db.getUsuarioById(user);
        db.close();
    }

    /**
     * Button handler, taking the clicked View as onClick methods do; posts the user's email and
     * language to have the activation mail sent again.
     */
    public void resendActivationEmail(View v) {

        Log.d(TAG, "Send");

        wheel =
                ProgressDialog.show(this, "",
                        getString(R.string.SendingEmail), true);

        Locale lo = Locale.getDefault();
        // getDisplayLanguage names the language in the default locale's own language, so a Spanish
        // device sends "español" rather than a code.
        String idioma = lo.getDisplayLanguage();

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(getString(R.string.server_url)).build();

        MyApi connect = restAdapter.create(MyApi.class);
        connect.resendActivation(
                usuario.email,
                idioma,
                new Callback<Object>() {
                    @Override
                    public void success(Object objson, Response response) {

                        Gson gson = new Gson();
                        String jsonElement = gson.toJson(objson);
                        try {
                            wheel.dismiss();
                            JSONObject jObject = new JSONObject(jsonElement);
                            Log.d(TAG, "Json: " + jObject);
                            // Reply codes: 1 is a communication error, 2 means the email is
                            // unknown, 3 is handled as an already active account and goes straight
                            // to activateUser without a dialog, and 0 means the mail was sent; any
                            // other value shows nothing.
                            if (jObject.getInt("error") == 1) {
                                new AlertDialog.Builder(ActivationActivity.this)
                                        .setTitle("")
                                        .setMessage(R.string.communication_error)
                                        .setNeutralButton("OK", null).show();
                            } else if (jObject.getInt("error") == 2) {
                                new AlertDialog.Builder(ActivationActivity.this)
                                        .setTitle("")
                                        .setMessage(R.string.no_email_found_error)
                                        .setNeutralButton("OK", null).show();

                            } else if (jObject.getInt("error") == 3) {

                                activateUser(usuario.id);

                            } else if (jObject.getInt("error") == 0) {
                                new AlertDialog.Builder(ActivationActivity.this)
                                        .setTitle("")
                                        .setMessage(R.string.email_sent)
                                        .setNeutralButton("OK", null).show();
                            }
                        } catch (JSONException e) {
                            wheel.dismiss();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        Log.d(TAG, "Resend Activation: " + retrofitError.getLocalizedMessage());
                        wheel.dismiss();
                        new AlertDialog.Builder(ActivationActivity.this)
                                .setTitle("")
                                .setMessage(R.string.communication_error)
                                .setNeutralButton("OK", null).show();

                    }
                });


    }

    /**
     * Button handler, also called from onResume; asks the server whether the user's email has been
     * activated.
     */
    public void checkActivation(View v) {

        Log.d(TAG, "Check");

        wheel =
                ProgressDialog.show(this, "",
                        getString(R.string.CheckingActivation), true);


        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(getString(R.string.server_url)).build();

        MyApi connect = restAdapter.create(MyApi.class);
        connect.checkActivation(
                usuario.email,
                new Callback<Object>() {
                    @Override
                    public void success(Object objson, Response response) {

                        Gson gson = new Gson();
                        String jsonElement = gson.toJson(objson);
                        try {
                            wheel.dismiss();
                            JSONObject jObject = new JSONObject(jsonElement);
                            Log.d(TAG, "Json: " + jObject);
                            // Same codes as the resend reply except 3, which here means the
                            // account is not activated yet and only shows a message.
                            if (jObject.getInt("error") == 1) {
                                new AlertDialog.Builder(ActivationActivity.this)
                                        .setTitle("")
                                        .setMessage(R.string.communication_error)
                                        .setNeutralButton("OK", null).show();
                            } else if (jObject.getInt("error") == 2) {
                                new AlertDialog.Builder(ActivationActivity.this)
                                        .setTitle("")
                                        .setMessage(R.string.no_email_found_error)
                                        .setNeutralButton("OK", null).show();

                            } else if (jObject.getInt("error") == 3) {
                                new AlertDialog.Builder(ActivationActivity.this)
                                        .setTitle("")
                                        .setMessage(R.string.account_not_activated)
                                        .setNeutralButton("OK", null)
                                        .show();
                            } else if (jObject.getInt("error") == 0) {

                                // Activation is confirmed by a dialog first, and the local update
                                // and finish happen only when its OK button is tapped.
                                new AlertDialog.Builder(ActivationActivity.this)
                                        .setTitle("")
                                        .setMessage(R.string.ThanksForActivating)
                                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Runs on OK, so the activity closes only after the
                                                // user has read the thanks message.
                                                activateUser(usuario.id);
                                            }
                                        })
                                        .show();
                            }
                        } catch (JSONException e) {
                            wheel.dismiss();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        Log.d(TAG, "Check Activation: " + retrofitError.getLocalizedMessage());
                        wheel.dismiss();
                        new AlertDialog.Builder(ActivationActivity.this)
                                .setTitle("")
                                .setMessage(R.string.communication_error)
                                .setNeutralButton("OK", null).show();

                    }
                });
    }

    /**
     * Marks the user active locally, then returns RESULT_OK with an empty intent to whichever
     * activity started this one and closes it.
     */
    private void activateUser(int id) {
        db.open();
        db.activarUsuario(id);
        db.close();
        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }
}
