/*
 * Lets the user add a language to their profile, marked native or with an overall level and five
 * skill levels plus optional certificates, and save it to a server and a local database. onCreate
 * wires the views and six level spinners and may pre-fill the levels from launch extras.
 * testDeIdiomas opens an external test app whose levels come back through onActivityResult.
 * addNuevoCertificado collects certificates into a shared list. saveAction checks the input, then
 * either posts everything through MyApi and stores the server's reply with its ids, or falls back
 * to saveLocal. The level strings and the certificate list are fields shared by all these paths
 * and read only when saving.
 */
package com.ixravan.languagepassport;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixravan.languagepassport.util.CertificadoClass;
import com.ixravan.languagepassport.util.CertificadosListaAdapter;
import com.ixravan.languagepassport.util.DBAdapter;
import com.ixravan.languagepassport.util.IdiomaClass;
import com.ixravan.languagepassport.util.UsuarioClass;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class NuevoIdiomaActivity extends AppCompatActivity {

    private AdView mAdView;
    ProgressDialog wheel;
    /**
     * Built at field initialisation with the activity as context; each use below opens it and
     * closes it again around its own reads or writes.
     */
    DBAdapter db = new DBAdapter(this);
    UsuarioClass usuario;

    EditText idioma;
    /**
     * Raw item from the certificate level spinner, placeholder entry included; null until that
     * spinner first reports a selection.
     */
    String certificateLevel;
    EditText certificateTitle;
    EditText certificateYear;
    RelativeLayout noNativoView;
    /**
     * Backs the on-screen certificate list only; the copies that are saved or sent live in
     * certificados.
     */
    CertificadosListaAdapter adapter;
    RelativeLayout certificateView;
    ListView listaCertificados;
    ScrollView nivelSelectors;
    TextView resultado;
    /**
     * Certificates entered on this screen, serialised for the server in saveAction or written
     * locally by saveLocal.
     */
    ArrayList<CertificadoClass> certificados = new ArrayList<>();
    /**
     * Becomes true once a native yes/no radio is clicked or a language arrives as a launch extra;
     * saveAction refuses to continue while it is false.
     */
    Boolean nativoRespuesta = false;
    Boolean nativo = false;

    /**
     * An empty nivel means no overall level, which saveAction rejects unless nativo is true. The
     * five skill fields hold "--" when the spinner's placeholder entry is chosen.
     */
    String nivel = "";
    String compr_auditiva = "";
    String compr_lectora = "";
    String inter_oral = "";
    String expr_oral = "";
    String escribir = "";
    /**
     * Spinner entries as strings, used to turn a level string back into a spinner position with
     * indexOf.
     */
    List<String> niveles;


    /**
     * Seconds since the epoch, taken once when the activity object is built; used as the date of
     * the language and of locally saved certificates.
     */
    long ahora = System.currentTimeMillis()/1000;


    /**
     * Retrofit form-encoded POST. idioma carries the language as a JSON object and certificados a
     * JSON array; the reply is parsed in saveAction's callback.
     */
    private interface MyApi {
        @FormUrlEncoded
        @POST("/system/apps/languagepassport/nuevoIdioma.php")
        void nuevoIdioma(@Field("id") int id, @Field("email") String email, @Field("idioma") String idioma, @Field("certificados") String certificados, Callback<Object> cb);
    }

    /**
     * Loads the user with the given id into usuario, which saveAction and saveLocal need for the
     * id and email.
     */
    private void getTheData(int user) {
        db.open();
        usuario = db.getUsuarioById(user);
        db.close();
    }

    @Override
    public void onPause() {
        // Forwards the activity's pause, destroy and resume to the ad view so it stops and
        // restarts with the screen.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nuevo_idioma);

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        mAdView.loadAd(adRequest);
        // Keeps the ad visible only after a successful load and removes its space on failure.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d("MAINVIEW", "AD LOADED");
                mAdView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.d("MAINVIEW", "AD FAILED TO LOADED: " + errorCode);
                mAdView.setVisibility(View.GONE);
            }
        });


        idioma = findViewById(R.id.NIIdioma);

        noNativoView = findViewById(R.id.NINoNativoView);
        // The non-native section, manual selectors and certificate form all start hidden; the
        // radio buttons and the buttons handled below reveal them.
        noNativoView.setVisibility(View.GONE);

        listaCertificados = findViewById(R.id.NIListaCertificados);
        adapter = new CertificadosListaAdapter(this, new ArrayList<CertificadoClass>());
        listaCertificados.setAdapter(adapter);

        nivelSelectors = findViewById(R.id.NINivelSelectors);
        nivelSelectors.setVisibility(View.GONE);

        certificateView = findViewById(R.id.NICertificateView);
        certificateView.setVisibility(View.GONE);
        certificateTitle = findViewById(R.id.NICertificateTitle);
        certificateYear = findViewById(R.id.NICertificateYear);

        resultado = findViewById(R.id.NIResultado);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Stays empty when there are no extras; an empty or null language selects the else branch.
        String lang = "";
        if(extras != null) {
            lang = extras.getString("idioma");
        }

        Log.d("NUEVOIDIOMA", "Idioma: " + lang);


        // A language extra means the screen was opened with test results. The language is marked
        // non-native, the No radio is checked and the six levels are copied from the same extra
        // keys that onActivityResult reads. The user is then loaded with getUsuario rather than by
        // id.
        if(lang != null && !lang.equals("")) {
            idioma.setText(lang);
            nativoRespuesta = true;
            nativo = false;
            RadioButton rb = findViewById(R.id.NIRadioNo);
            rb.setChecked(true);
            noNativoView.setVisibility(View.VISIBLE);

            nivel = extras.getString("nivel_total");
            resultado.setText(nivel);
            resultado.setVisibility(View.VISIBLE);
            compr_auditiva = extras.getString("nivel_listening");
            compr_lectora = extras.getString("nivel_reading");
            inter_oral = extras.getString("nivel_spokeninteraction");
            expr_oral = extras.getString("nivel_spokenproduction");
            escribir = extras.getString("nivel_writing");


            db.open();
            usuario = db.getUsuario();
            db.close();
        } else {

            // Without a language extra the caller is expected to pass the user id under "usuario".
            getTheData(extras.getInt("usuario"));
        }


        // Each spinner starts at the level already held, so its first report keeps the test's levels.
        niveles = Arrays.asList(getResources().getStringArray(R.array.array_niveles));
        Spinner compr_auditivaSpinner = findViewById(R.id.NIcompr_auditiva);
        // This local adapter shadows the certificate list field of the same name. The one instance
        // is shared by all six spinners, so a change to it shows in every one of them.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.array_niveles, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        compr_auditivaSpinner.setAdapter(adapter);
        compr_auditivaSpinner.setSelection(niveles.indexOf(compr_auditiva));
        compr_auditivaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                compr_auditiva = (String) parentView.getItemAtPosition(position);


                // Picking the placeholder turns the placeholder into "--". For example, choosing
                // the first entry stores "--" in compr_auditiva instead of the placeholder text.
                // The four skill spinners below do the same.
                if(compr_auditiva.equals(getString(R.string.Select))) {
                    compr_auditiva = "--";
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });


        // ------------------------------------------------------------------------------------------
        Spinner compr_lectoraSpinner = findViewById(R.id.NIcompr_lectora);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        compr_lectoraSpinner.setAdapter(adapter);
        compr_lectoraSpinner.setSelection(niveles.indexOf(compr_lectora));
        compr_lectoraSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                compr_lectora = (String) parentView.getItemAtPosition(position);


                if(compr_lectora.equals(getString(R.string.Select))) {
                    compr_lectora = "--";
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });


        // ------------------------------------------------------------------------------------------
        Spinner inter_oralSpinner = findViewById(R.id.NIinter_oral);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        inter_oralSpinner.setAdapter(adapter);
        inter_oralSpinner.setSelection(niveles.indexOf(inter_oral));
        inter_oralSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                inter_oral = (String) parentView.getItemAtPosition(position);


                if(inter_oral.equals(getString(R.string.Select))) {
                    inter_oral = "--";
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });


        // ------------------------------------------------------------------------------------------
        Spinner expr_oralSpinner = findViewById(R.id.NIexpr_oral);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        expr_oralSpinner.setAdapter(adapter);
        expr_oralSpinner.setSelection(niveles.indexOf(expr_oral));
        expr_oralSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                expr_oral = (String) parentView.getItemAtPosition(position);


                if(expr_oral.equals(getString(R.string.Select))) {
                    expr_oral = "--";
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });


        // ------------------------------------------------------------------------------------------
        Spinner escribirSpinner = findViewById(R.id.NIescribir);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        escribirSpinner.setAdapter(adapter);
        escribirSpinner.setSelection(niveles.indexOf(escribir));
        escribirSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                escribir = (String) parentView.getItemAtPosition(position);


                if(escribir.equals(getString(R.string.Select))) {
                    escribir = "--";
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });


        // ------------------------------------------------------------------------------------------
        Spinner nivelSpinner = findViewById(R.id.NINivelGeneral);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nivelSpinner.setAdapter(adapter);
        nivelSpinner.setSelection(niveles.indexOf(nivel));
        nivelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {

                // Position 0 is the placeholder. It clears nivel and hides the result label, so
                // saveAction will ask for a level unless the language is native. Any other
                // position shows the chosen level in the label.
                if(position > 0) {
                    nivel = (String) parentView.getItemAtPosition(position);
                    resultado.setVisibility(View.VISIBLE);
                } else {
                    nivel = "";
                    resultado.setVisibility(View.GONE);
                }

                resultado.setText(nivel);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });


        // ------------------------------------------------------------------------------------------
        Spinner certificateSpinner = findViewById(R.id.NICertificateLevelSpinner);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        certificateSpinner.setAdapter(adapter);
        // Unlike the level spinners, this one gets no starting selection and does not map the
        // placeholder to "--".
        certificateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                certificateLevel = (String) parentView.getItemAtPosition(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 100, the test app launched by testDeIdiomas, is handled. The store pages
        // opened with 99 and 98 return nothing that is read.
        switch(requestCode) {
            case 100:
                if (resultCode == RESULT_OK) {

                    // The levels arrive under the same keys read in onCreate. The spinners are
                    // then moved to match, and their listeners write the same values back into the
                    // fields.
                    Bundle extras = data.getExtras();
                    nivel = extras.getString("nivel_total");
                    resultado.setText(nivel);
                    resultado.setVisibility(View.VISIBLE);
                    compr_auditiva = extras.getString("nivel_listening");
                    compr_lectora = extras.getString("nivel_reading");
                    inter_oral = extras.getString("nivel_spokeninteraction");
                    expr_oral = extras.getString("nivel_spokenproduction");
                    escribir = extras.getString("nivel_writing");
                    ((Spinner) findViewById(R.id.NINivelGeneral)).setSelection(niveles.indexOf(nivel));
                    ((Spinner) findViewById(R.id.NIcompr_auditiva)).setSelection(niveles.indexOf(compr_auditiva));
                    ((Spinner) findViewById(R.id.NIcompr_lectora)).setSelection(niveles.indexOf(compr_lectora));
                    ((Spinner) findViewById(R.id.NIinter_oral)).setSelection(niveles.indexOf(inter_oral));
                    ((Spinner) findViewById(R.id.NIexpr_oral)).setSelection(niveles.indexOf(expr_oral));
                    ((Spinner) findViewById(R.id.NIescribir)).setSelection(niveles.indexOf(escribir));
                }
                break;
        }
    }


    public void testDeIdiomas(View v){

        // The language name is sent to the test app, so an empty name stops the launch and flags
        // the field.
        if(idioma.getText().toString().equals("")) {
            idioma.setError(getString(R.string.NoIdiomaError));
            return;
        }

        // Targets a named activity in another package directly, so it only resolves when that app
        // is installed.
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.setComponent(new ComponentName("com.ixravan.languagetest", "com.ixravan.languagetest.MECRTestActivity"));
        intent.putExtra("idioma", idioma.getText().toString());

        if ( intent != null ) {
            try { startActivityForResult(intent, 100); }
            catch ( ActivityNotFoundException e ) {

                try {
                    // When the test app is missing, the store app's page for it is tried, and if
                    // no app handles market links, the web store page is opened instead.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixravan.languagetest"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, 99);
                } catch ( ActivityNotFoundException e1 ) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ixravan.languagetest"));
                    startActivityForResult(intent, 98);
                }


            }
        }
    }

    public void DIALANGTest(View v) {
        Toast.makeText(this, R.string.DIALANGError, Toast.LENGTH_LONG).show();

    }

    /**
     * Handles both native radio buttons. It hides the keyboard and records that the question was
     * answered. Yes hides the non-native section and No shows it. A click that leaves the button
     * unchecked changes neither the section nor nativo.
     */
    public void nativoAction(View v) {
        View view  = this.getCurrentFocus();
        if(view != null){
            InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        // Is the view now checked?
        boolean checked = ((RadioButton) v).isChecked();
        nativoRespuesta = true;

        // Check which radio button was clicked
        switch(v.getId()) {
            case R.id.NIRadioYes:
                if (checked) {
                    noNativoView.setVisibility(View.GONE);
                    nativo = true;
                }
                break;
            case R.id.NIRadioNo:
                if (checked) {
                    noNativoView.setVisibility(View.VISIBLE);
                    nativo = false;
                }
                break;
        }
    }

    /**
     * Checks run in order: language name, native answer, then a level for non-native languages.
     * Each failure shows a message and returns before anything is stored.
     */
    public void saveAction(View view) {

        if(idioma.getText().toString().equals("")) {
            idioma.setError(getString(R.string.NoIdiomaError));
            return;
        }

        if(!nativoRespuesta) {
            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(R.string.NoNativoError)
                    .setNeutralButton("OK", null)
                    .show();
            return;
        }

        if(nivel.equals("") && !nativo) {
            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(R.string.NoNivelError)
                    .setNeutralButton("OK", null)
                    .show();
            return;
        }


        // A user id of 0 means there is no server account, so the entry goes straight to the local
        // database.
        if(usuario.id != 0) {
            wheel = ProgressDialog.show(this, "", getString(R.string.Saving), true);
            Gson gson = new GsonBuilder().create();
            JsonArray certificadosJson = gson.toJsonTree(certificados).getAsJsonArray();
            // The language is sent with id 0 and nativo as 1 or 0; the server reply supplies the
            // real id. The date is the seconds value taken when the activity was created.
            IdiomaClass aux = new IdiomaClass(0, usuario.id, idioma.getText().toString(), (nativo)?1:0, nivel, compr_auditiva, compr_lectora, inter_oral, expr_oral, escribir, ahora);

            String idiomaJson = gson.toJson(aux);


            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(getString(R.string.server_url)).build();
            MyApi connect = restAdapter.create(MyApi.class);

            connect.nuevoIdioma(usuario.id, usuario.email, idiomaJson, certificadosJson.toString(), new Callback<Object>() {
                        @Override
                        public void success(Object object, Response response) {
                            Gson gson = new Gson();
                            String json = gson.toJson(object);
                            // The wheel is dismissed before parsing, so every outcome below runs
                            // without it.
                            wheel.dismiss();
                            try {
                                JSONObject jsonObj = new JSONObject(json);
                                Log.d("NUEVOIDIOMA", "Data: " + jsonObj);
                                int error = jsonObj.getInt("error");
                                // error 0 means the server stored the entry. The language and each
                                // certificate are then saved locally with the ids and dates the
                                // server returned, so local rows match the server's.
                                if (error == 0) {
                                    JSONObject n = jsonObj.getJSONObject("idioma");
                                    JSONArray cert = jsonObj.getJSONArray("certificados");
                                    db.open();
                                    db.guardarNuevoIdioma(n.getInt("id"), n.getInt("usuario"), n.getString("idioma"), n.getInt("nativo"), n.getString("nivel"), n.getString("compr_auditiva"), n.getString("compr_lectora"), n.getString("inter_oral"), n.getString("expr_oral"), n.getString("escribir"), n.getLong("fecha"));
                                    for (int i = 0; i < cert.length(); i++) {
                                        JSONObject c = cert.getJSONObject(i);
                                        db.guardarNuevoCertificado(c.getInt("id"), c.getInt("idioma"), c.getString("titulo"), c.getString("nivel"), c.getInt("ano"), c.getLong("fecha"));
                                    }
                                    db.close();
                                    Intent returnIntent = new Intent();
                                    // The caller gets RESULT_OK with an empty intent on every
                                    // successful path, local or remote.
                                    setResult(RESULT_OK, returnIntent);
                                    finish();
                                } else {
                                    // No ha funcionado el servidor, asique guardar en local
                                    saveLocal();
                                }

                            } catch (JSONException e) {
                                // A malformed reply lands here after the wheel is already
                                // dismissed. The entry is saved locally, as on a server error.
                                e.printStackTrace();
                                saveLocal();
                            }
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            // A network or HTTP failure also saves locally, so the entry is kept
                            // but has no server id.
                            Log.d("NUEVOIDIOMA", "Data: " + retrofitError.getLocalizedMessage());
                // No ha funcionado el servidor, asique guardar en local
                            wheel.dismiss();
                            saveLocal();
                        }
                    }
            );
        } else {
            saveLocal();
        }
    }

    /**
     * Stores the language with id 0, then links each certificate to the row id the insert
     * returned. Every certificate gets the activity's ahora as its date rather than its own stored
     * time. The screen then closes with RESULT_OK.
     */
    private void saveLocal() {
        db.open();
        // The returned row id is cast to int for the certificate's language column.
        long ultimo = db.guardarNuevoIdioma(0, usuario.id, idioma.getText().toString(), (nativo)?1:0, nivel, compr_auditiva, compr_lectora, inter_oral, expr_oral, escribir, ahora);
        for(int i=0; i<certificados.size(); i++) {
            CertificadoClass cert = certificados.get(i);
            db.guardarNuevoCertificado(0, (int)ultimo, cert.titulo, cert.nivel, cert.ano, ahora);
        }
        db.close();
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        finish();
    }


    /**
     * Reveals the manual level spinners. The keyboard is hidden only if something has focus, using
     * the clicked view's window token.
     */
    public void seleccionManual(View view) {
        View v = this.getCurrentFocus();
        if(v != null){
            InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        nivelSelectors.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the manual spinners again. The values already chosen stay in the fields and are still
     * saved.
     */
    public void ocultarSeleccionManual(View view) {
        View v = this.getCurrentFocus();
        if(v != null){
            InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        nivelSelectors.setVisibility(View.GONE);
    }


    /**
     * Opens the certificate form; addNuevoCertificado reads it and hides it again.
     */
    public void nuevoCertificado(View view) {

        View v = this.getCurrentFocus();
        if(v != null){
            InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        certificateView.setVisibility(View.VISIBLE);
    }

    /**
     * Turns the form into a certificate with ids 0; saveAction or saveLocal assigns the real ids
     * later.
     */
    public void addNuevoCertificado(View view) {

        View v = this.getCurrentFocus();
        if(v != null){
            InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // An empty year is stored as 0. Otherwise the text is parsed as a decimal integer, for
        // example "2015" gives 2015.
        int ano = 0;
        if(!certificateYear.getText().toString().equals("")) {
            ano = Integer.parseInt(certificateYear.getText().toString());
        }

        // Milliseconds, unlike the seconds held in the ahora field. This value travels to the
        // server inside the certificate JSON.
        long ahora = System.currentTimeMillis();
        // Two separate but equal objects are made: one for the list that is saved and one for the
        // list that is shown.
        certificados.add(new CertificadoClass(0, 0, certificateTitle.getText().toString(), certificateLevel, ano, ahora));
        adapter.add(new CertificadoClass(0, 0, certificateTitle.getText().toString(), certificateLevel, ano, ahora));
        adapter.notifyDataSetChanged();
        // Clears the title and year for the next certificate. The level spinner keeps its
        // selection, and certificateLevel keeps the last value.
        certificateTitle.setText("");
        certificateYear.setText("");
        certificateView.setVisibility(View.GONE);
    }
}
