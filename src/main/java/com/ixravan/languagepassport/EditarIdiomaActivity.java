/*
 * Edits one stored language entry for a user. It loads the user, the language and its certificates
 * from the local database, shows them in a name field, two radio buttons and seven spinners, and
 * keeps the user's choices in fields. Overall and per-skill levels can also come from an external
 * test app that is started for a result. Saving checks the name, the native answer and the level,
 * then either posts everything to the server and copies the server's reply into the local
 * database, or saves locally when the user has no positive id or the server call fails. Deleting
 * asks for confirmation, and for a user with a non-zero id it removes the entry locally only after
 * the server confirms; a successful save or delete finishes with RESULT_OK.
 */
package com.ixravan.languagepassport;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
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

/**
 * The fields below hold what the screen currently shows; saveAction and saveLocal read them
 * instead of reading the views again, so every listener must keep its field up to date.
 */
public class EditarIdiomaActivity extends AppCompatActivity {

    private AdView mAdView;

    /**
     * Built before onCreate runs, so it must not touch the database yet; each use opens it and
     * closes it around its own reads or writes.
     */
    DBAdapter db = new DBAdapter(this);
    UsuarioClass usuario;
    IdiomaClass idioma;

    EditText idiomaField;
    TextView resultado;

    RelativeLayout noNativoView;
    RelativeLayout certificateView;
    ScrollView nivelSelectors;
    Spinner certificateSpinner;
    EditText certificateTitle;
    EditText certificateYear;

    ListView listaCertificados;
    CertificadosListaAdapter adapter;
    /**
     * Source for list-click lookups and for saving. The list adapter gets its own copies, appended
     * in the same order, so position i in the ListView is element i here.
     */
    ArrayList<CertificadoClass> certificados = new ArrayList<>();
    String certificateLevel;

    /**
     * True once the native question has an answer; onCreate sets it from the stored entry, so
     * saveAction only raises NoNivelError or saves.
     */
    Boolean nativoRespuesta = false;
    Boolean nativo = false;
    /**
     * An empty string means no overall level; saveAction rejects that unless nativo is true.
     */
    String nivel = "";
    /**
     * Each skill field holds the level text chosen for that skill, or "--" when its spinner shows
     * the Select placeholder.
     */
    String compr_auditiva = "";
    String compr_lectora = "";
    String inter_oral = "";
    String expr_oral = "";
    String escribir = "";
    List<String> niveles;

    ProgressDialog wheel;

    @Override
    public void onPause() {
        if(mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if(mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mAdView != null) {
            mAdView.resume();
        }
        // Keeps the keyboard closed when the screen comes back, even though the name field can
        // take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes without calling setResult, so the caller gets RESULT_CANCELED and
        // nothing is saved.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills usuario, idioma and both certificate lists. It needs the list adapter to exist, which
     * is why onCreate creates it before calling here. The cursor columns 0 to 5 are passed in the
     * same order as the CertificadoClass constructor takes them.
     */
    private void getTheData(int user, int language) {
        db.open();
        usuario = db.getUsuarioById(user);
        idioma = db.getIdioma(language);
        Cursor c = db.getCertificadosIdioma(language);
        // An empty cursor skips the loop, leaving both lists empty and skipping the refresh.
        if (c.moveToFirst()){
            do {
                // Process the data:
                certificados.add(
                        new CertificadoClass(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3), c.getInt(4), c.getLong(5))
                );
                adapter.add(
                        new CertificadoClass(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3), c.getInt(4), c.getLong(5))
                );
            } while (c.moveToNext());
            // Refreshes the list once after all rows are added, not once per row.
            adapter.notifyDataSetChanged();
        }
        c.close();
        db.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editar_idioma);

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("C0FC3C46B9295D201DC8F9BD99C90D5B").build();
        mAdView.loadAd(adRequest);
        // The ad view is shown only after an ad loads and is removed from the layout if loading
        // fails, so the screen never keeps an empty ad slot.
        mAdView.setAdListener(new AdListener(){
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

        Toolbar toolbar = findViewById(R.id.QRToolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // setSupportActionBar was called just before, so getSupportActionBar returns the toolbar
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listaCertificados = findViewById(R.id.NIListaCertificados);
        adapter =
                new CertificadosListaAdapter(this, new ArrayList<CertificadoClass>());
        listaCertificados.setAdapter(adapter);
        // A click only copies the certificate into the form. Pressing add afterwards appends a new
        // entry with id 0; the clicked entry itself is left unchanged.
        listaCertificados.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // get this certificate
                CertificadoClass cert = certificados.get(i);
                // show selected certificate data
                certificateView.setVisibility(View.VISIBLE);
                certificateTitle.setText(cert.titulo);
                certificateYear.setText(String.valueOf(cert.ano));
                certificateSpinner.setSelection(niveles.indexOf(cert.nivel));
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Must run before the next lines, because they read idioma.
            getTheData(extras.getInt("usuario"), extras.getInt("idioma"));
        }

        idiomaField = findViewById(R.id.NIIdioma);
        idiomaField.setText(idioma.idioma);

        noNativoView = findViewById(R.id.NINoNativoView);
        // INVISIBLE rather than GONE keeps the space of the non-native section, so the layout does
        // not shift when the radio buttons toggle it.
        noNativoView.setVisibility(idioma.nativo == 1 ? View.INVISIBLE : View.VISIBLE);

        // set native speaking
        nativoRespuesta = true;
        // The stored entry already answers the native question, so nativoRespuesta is set true
        // above; nativo mirrors the stored flag, 1 meaning native.
        nativo = idioma.nativo == 1;
        RadioButton nativoYES = findViewById(R.id.NIRadioYes);
        nativoYES.setChecked(idioma.nativo == 1);
        RadioButton nativoNO = findViewById(R.id.NIRadioNo);
        nativoNO.setChecked(idioma.nativo == 0);

        // hide manual level choice
        nivelSelectors = findViewById(R.id.NINivelSelectors);
        nivelSelectors.setVisibility(View.GONE);

        // hide certificate add view
        certificateView = findViewById(R.id.NICertificateView);
        certificateView.setVisibility(View.GONE);
        certificateTitle = findViewById(R.id.NICertificateTitle);
        certificateYear = findViewById(R.id.NICertificateYear);

        // get the stored data
        resultado = findViewById(R.id.NIResultado);
        // Shows the stored overall level until a spinner or the test app changes it.
        resultado.setText(idioma.nivel);
        resultado.setVisibility(View.VISIBLE);

        // Built from the same array resource as the spinner items, so indexOf of a level text
        // gives that spinner's position. It must exist before any setSelection call below.
        niveles = Arrays.asList(getResources().getStringArray(R.array.array_niveles));

        compr_auditiva = idioma.compr_auditiva;

        // Spinner element
        Spinner compr_auditivaSpinner = findViewById(R.id.NIcompr_auditiva);
        // From here on, inside onCreate, the local name adapter hides the CertificadosListaAdapter
        // field. One ArrayAdapter backs all seven level spinners, so the repeated
        // setDropDownViewResource calls below set the same layout again.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter
                .createFromResource(this, R.array.array_niveles, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        compr_auditivaSpinner.setAdapter(adapter);
        // Moves the spinner to the stored level before the listener is attached; the field was
        // already set from idioma on the line above.
        compr_auditivaSpinner.setSelection(niveles.indexOf(idioma.compr_auditiva));

        // Spinner click listener
        compr_auditivaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads the item text; picking the Select placeholder stores "--" instead, so a
                // skill with no choice saves as "--".
                compr_auditiva = (String) adapterView.getItemAtPosition(i);
                if(compr_auditiva.equals(getString(R.string.Select))) { compr_auditiva = "--"; }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        // Same load, select and listen steps as compr_auditiva, applied to compr_lectora.
        compr_lectora = idioma.compr_lectora;

        // Spinner element
        Spinner compr_lectoraSpinner = findViewById(R.id.NIcompr_lectora);

        // Spinner Drop down elements
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        compr_lectoraSpinner.setAdapter(adapter);
        compr_lectoraSpinner.setSelection(niveles.indexOf(idioma.compr_lectora));

        // Spinner click listener
        compr_lectoraSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking Select stores "--", as for the other skills.
                compr_lectora = (String) adapterView.getItemAtPosition(i);
                if(compr_lectora.equals(getString(R.string.Select))) { compr_lectora = "--"; }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        // Same pattern for inter_oral, sharing the one level adapter.
        inter_oral = idioma.inter_oral;

        // Spinner element
        Spinner inter_oralSpinner = findViewById(R.id.NIinter_oral);

        // Spinner Drop down elements
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        inter_oralSpinner.setAdapter(adapter);
        inter_oralSpinner.setSelection(niveles.indexOf(idioma.inter_oral));

        // Spinner click listener
        inter_oralSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking Select stores "--".
                inter_oral = (String) adapterView.getItemAtPosition(i);
                if(inter_oral.equals(getString(R.string.Select))) { inter_oral = "--"; }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        // Same pattern for expr_oral.
        expr_oral = idioma.expr_oral;

        // Spinner element
        Spinner expr_oralSpinner = findViewById(R.id.NIexpr_oral);

        // Spinner Drop down elements
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        expr_oralSpinner.setAdapter(adapter);
        expr_oralSpinner.setSelection(niveles.indexOf(idioma.expr_oral));

        // Spinner click listener
        expr_oralSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking Select stores "--".
                expr_oral = (String) adapterView.getItemAtPosition(i);
                if(expr_oral.equals(getString(R.string.Select))) { expr_oral = "--"; }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        // Same pattern for escribir.
        escribir = idioma.escribir;

        // Spinner element
        Spinner escribirSpinner = findViewById(R.id.NIescribir);

        // Spinner Drop down elements
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        escribirSpinner.setAdapter(adapter);
        escribirSpinner.setSelection(niveles.indexOf(idioma.escribir));

        // Spinner click listener
        escribirSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking Select stores "--".
                escribir = (String) adapterView.getItemAtPosition(i);
                if(escribir.equals(getString(R.string.Select))) { escribir = "--"; }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });




        // general level spinner
        nivel = idioma.nivel;

        // Spinner element
        Spinner nivelSpinner = findViewById(R.id.NINivelGeneral);

        // Spinner Drop down elements
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nivelSpinner.setAdapter(adapter);
        // Selects the stored overall level; the resultado label was already set from the same
        // value.
        nivelSpinner.setSelection(niveles.indexOf(idioma.nivel));

        // Spinner click listener
        nivelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 counts as no level. Choosing it sets nivel to "" and hides resultado,
                // so a non-native entry then fails saveAction with NoNivelError; choosing position
                // 2 stores that item's text and shows it.
                if(i > 0) {
                    nivel = (String) adapterView.getItemAtPosition(i);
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



        // Not preset from any stored value; a click on a listed certificate moves it to that
        // certificate's level.
        certificateSpinner = findViewById(R.id.NICertificateLevelSpinner);

        // Spinner Drop down elements
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        certificateSpinner.setAdapter(adapter);

        // Spinner click listener
        certificateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores the raw item text, including the placeholder at position 0; unlike the
                // skill spinners, there is no mapping to "--" here.
                certificateLevel = (String) adapterView.getItemAtPosition(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 100 is the request code used by testDeIdiomas. The store intents use 99 and 98, and
        // their results are ignored here. The test app returns the overall level and one level per
        // skill, and these replace whatever the spinners selected. The spinners are moved to them,
        // so a later report from a spinner keeps them.
        if (requestCode == 100) { // language test app
            // A cancelled test or any other result code leaves every level as it was.
            if (resultCode == RESULT_OK) {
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
        }
    }

    /**
     * Requires a language name, then launches the external test activity by explicit component,
     * passing the name as "idioma" and asking for a result with request code 100.
     */
    public void testDeIdiomas(View v) {
        if (idiomaField.getText().toString().equals("")) {
            idiomaField.setError(getString(R.string.NoIdiomaError));
        } else {
            // ACTION_MAIN with an explicit ComponentName only resolves if that app is installed;
            // otherwise startActivityForResult throws ActivityNotFoundException and the store
            // fallbacks below run.
            Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName("com.ixravan.languagetest",
                    "com.ixravan.languagetest.MECRTestActivity"));
            intent.putExtra("idioma", idiomaField.getText().toString());
            if (intent != null) {
                try {
                    startActivityForResult(intent, 100);
                } catch (ActivityNotFoundException e) {
                    // if apk not present on device, then go to play store
                    try {
                        // Tries the store app's market scheme first; the flags start the store in
                        // its own task, reset to its root.
                        Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.ixravan.languagetest"));
                        storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        storeIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        storeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(storeIntent, 99);
                    } catch (ActivityNotFoundException anfe) {
                        // Fallback when no app handles the market scheme: the same listing opens
                        // as a web page.
                        Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.ixravan.languagetest"));
                        startActivityForResult(storeIntent, 98);
                    }
                }
            }
        }
    }

    /**
     * Only shows the DIALANGError message; no test is started.
     */
    public void DIALANGTest(View v) {
        Toast.makeText(this, R.string.DIALANGError, Toast.LENGTH_LONG).show();
    }

    /**
     * onClick handler for both native radio buttons. Any click marks the question as answered; the
     * section and nativo change only for the button that ends up checked.
     */
    public void nativoAction(View view) {
        // Hide keyboard
        View testView=getCurrentFocus();
        if(testView!=null){
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the clicked view's window token, which belongs to the same window as the
            // focused view checked above.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();
        nativoRespuesta = true;
        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.NIRadioYes:
                if (checked) {
                    // A native speaker needs no level, so the level section is hidden and
                    // saveAction accepts an empty nivel.
                    noNativoView.setVisibility(View.INVISIBLE);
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
     * The checks run in order: empty name, then an unanswered native question, then a missing
     * level for a non-native speaker; the first failure shows its message and nothing is saved.
     * Example: nativo false and nivel "" gives NoNivelError, while nativo true and nivel ""
     * passes.
     */
    public void saveAction(View v) {
        if(idiomaField.getText().toString().equals("")) {
            idiomaField.setError(getString(R.string.NoIdiomaError));
        } else if(!nativoRespuesta) {
            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(R.string.NoNativoError)
                    .setNeutralButton("OK", null)
                    .show();
        } else if(nivel.equals("") && !nativo) {
            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(R.string.NoNivelError)
                    .setNeutralButton("OK", null)
                    .show();
        } else {
            // valid entry
            if(usuario.id > 0) {
                // The progress dialog stays up until a network callback dismisses it, which each
                // callback does before its other work.
                wheel = ProgressDialog.show(this, "", getString(R.string.Saving), true);

                Gson gson = new GsonBuilder().create();
                // Serializes every certificate, both loaded ones with their ids and new ones with
                // id 0, so the server can tell them apart.
                JsonArray certificadosJson = gson.toJsonTree(certificados).getAsJsonArray();
                // Replaces idioma with the current screen values, keeping the same id; fecha is in
                // seconds, e.g. 5,432 ms becomes 5. saveLocal later uses this same id.
                idioma = new IdiomaClass(idioma.id, usuario.id, idiomaField.getText().toString(), nativo ? 1 : 0,
                        nivel, compr_auditiva, compr_lectora, inter_oral, expr_oral, escribir, System.currentTimeMillis() / 1000);
                String idiomaJson = gson.toJson(idioma);
                Log.d("ACTUALIZARIDIOMA", idiomaJson);
                Log.d("ACTUALIZARIDIOMA", certificados.toString());

                // create internet query
                RestAdapter restAdapter = new RestAdapter.Builder()
                        .setEndpoint(getString(R.string.server_url))
                        .build();

                final MyApi connect = restAdapter.create(MyApi.class);
                // Sends the user id and email with the language and certificate JSON as form
                // fields; the reply comes back asynchronously through this callback.
                connect.actualizarIdioma(usuario.id, usuario.email, idiomaJson, certificadosJson.toString(), new Callback<Object>() {
                    @Override
                    public void success(Object json, Response response) {
                        Gson gson = new Gson();
                        // The body arrives as a generic Object; turning it back into a JSON string
                        // lets org.json read fields such as "error".
                        final String string = gson.toJson(json);
                        wheel.dismiss();
                        try {
                            JSONObject data = new JSONObject(string);
                            Log.d("ACTUALIZARIDIOMA", "Data: " + data);
                            // error 0 means the server stored the change. A missing key throws
                            // JSONException, which falls through to saveLocal below.
                            int error = data.getInt("error");
                            if (error == 0) {
                                // idioma JSON object, certificados JSON array
                                JSONObject n = data.getJSONObject("idioma");
                                JSONArray cert = data.getJSONArray("certificados");

                                // local DB save
                                db.open();
                                // Overwrites the local row with the server's copy, including its
                                // fecha, so local and server agree after a successful save.
                                db.actualizarIdioma(n.getInt("id"), n.getInt("usuario"),
                                        n.getString("idioma"), n.getInt("nativo"),
                                        n.getString("nivel"), n.getString("compr_auditiva"),
                                        n.getString("compr_lectora"), n.getString("inter_oral"),
                                        n.getString("expr_oral"), n.getString("escribir"),
                                        n.getLong("fecha"));

                                // guardarCertificado inserts the certificates that were new on
                                // this screen under the ids the server gave them.
                                for (int i = 0; i < cert.length(); i++) {
                                    JSONObject c = cert.getJSONObject(i);
                                    db.guardarCertificado(c.getInt("id"), c.getInt("idioma"),
                                            c.getString("titulo"), c.getString("nivel"),
                                            c.getInt("ano"), c.getLong("fecha"));
                                }
                                // Closed before finishing so the connection does not outlive the
                                // activity.
                                db.close();

                                // all ok
                                Intent resultIntent = new Intent();
                                setResult(RESULT_OK, resultIntent);
                                finish();
                            } else {
                                // server reported an error, save it locally
                                saveLocal();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that cannot be read as expected is treated like a failed
                            // call: the edits are kept locally.
                            saveLocal();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d("ACTUALIZARIDIOMA", "Data: " + error.getLocalizedMessage());
                        wheel.dismiss();
                        // Network or server failures keep the edits locally instead of dropping
                        // them.
                        saveLocal();
                    }
                });
            } else {
                // Users without a positive id never contact the server.
                saveLocal();
            }
        }
    }

    /**
     * Writes the current screen values to the local row under idioma.id. Certificates with id 0
     * are inserted as new and the others updated by id; every one gets the current time in seconds
     * as fecha, not the time stored in the object. It then finishes with RESULT_OK.
     */
    private void saveLocal() {
        db.open();
        db.actualizarIdioma(idioma.id, usuario.id, idiomaField.getText().toString(), nativo ? 1 : 0, nivel,
                compr_auditiva, compr_lectora, inter_oral, expr_oral, escribir, System.currentTimeMillis() / 1000);
        for(int i=0; i < certificados.size(); i++) {
            CertificadoClass cert = certificados.get(i);
            if(cert.id == 0) { // new record
                db.guardarNuevoCertificado(0, idioma.id, cert.titulo, cert.nivel,
                        cert.ano, System.currentTimeMillis() / 1000);
            } else {
                db.actualizarCertificado(cert.id, idioma.id, cert.titulo, cert.nivel,
                        cert.ano, System.currentTimeMillis() / 1000);
            }
        }
        db.close();

        // all ok
        Intent resultIntent = new Intent();
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * The confirmation dialog guards the delete; No just closes the dialog.
     */
    public void deleteLanguage(View view) {
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(R.string.DeleteLanguageWarning)
                .setNegativeButton(getString(R.string.No), null)
                .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // continue with delete
                        if(usuario.id == 0) { // local only user
                            deleteLanguageLocal();
                        } else {
                            // create internet query
                            RestAdapter restAdapter = new RestAdapter.Builder()
                                    .setEndpoint(getString(R.string.server_url))
                                    .build();
                            final MyApi connect = restAdapter.create(MyApi.class);
                            // Sends the user id, email and language id; the local row is removed
                            // only after the server answers with error 0.
                            connect.borrarIdioma(usuario.id, usuario.email, idioma.id, new Callback<Object>() {
                                @Override
                                public void success(Object json, Response response) {
                                    Gson gson = new Gson();
                                    final String string = gson.toJson(json);
                                    try {
                                        JSONObject data = new JSONObject(string);
                                        Log.d("BORRARIDIOMA", "Data: " + data);
                                        int error = data.getInt("error");
                                        // A non-zero error, like an unreadable reply or a network
                                        // failure, leaves the entry and the screen unchanged, with
                                        // only a log line.
                                        if (error == 0) {
                                            deleteLanguageLocal();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                @Override
                                public void failure(RetrofitError error) {
                                    Log.d("BORRARIDIOMA", "Data: " + error.getLocalizedMessage());
                                }
                            });
                        }
                    }
                }).show();
    }

    /**
     * Removes the language row by idioma.id and finishes with RESULT_OK so the caller can refresh.
     */
    private void deleteLanguageLocal() {
        db.open();
        db.eliminarIdioma(idioma.id);
        db.close();

        // all ok
        Intent resultIntent = new Intent();
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Shows the manual level spinners; the keyboard is hidden first so it does not cover them.
     */
    public void seleccionManual(View view) {
        // hide keyboard
        View testView=getCurrentFocus();
        if(testView!=null){
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        nivelSelectors.setVisibility(View.VISIBLE);
    }

    /**
     * Hiding the spinners keeps the levels they last set; the fields still go into the next save.
     */
    public void ocultarSeleccionManual(View v) {
        // hide keyboard
        View testView=getCurrentFocus();
        if(testView!=null){
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        nivelSelectors.setVisibility(View.GONE);
    }

    /**
     * Opens the empty certificate form; the title and year fields were cleared by the previous
     * add.
     */
    public void nuevoCertificado(View v) {
        // hide keyboard
        View testView=getCurrentFocus();
        if(testView!=null){
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        certificateView.setVisibility(View.VISIBLE);
    }
    /**
     * Builds a certificate from the form and appends it to both lists in the same order, keeping
     * list positions aligned with certificados. Its id and idioma are 0, which marks it as new for
     * saveLocal and the server.
     */
    public void addNuevoCertificado(View v) {
        // hide keyboard
        View testView=getCurrentFocus();
        if(testView!=null){
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        // An empty year becomes 0; text Integer.parseInt cannot read as a whole number throws
        // NumberFormatException.
        int ano = 0;
        if(!certificateYear.getText().toString().equals("")) {
            ano = Integer.parseInt(certificateYear.getText().toString());
        }
        // Kept in milliseconds here; saveLocal replaces it with seconds when it writes the row.
        long ahora = System.currentTimeMillis();
        certificados.add(
                new CertificadoClass(0, 0, certificateTitle.getText().toString(), certificateLevel, ano, ahora)
        );
        adapter.add(
                new CertificadoClass(0, 0, certificateTitle.getText().toString(), certificateLevel, ano, ahora)
        );
        adapter.notifyDataSetChanged();
        // Clearing the fields and hiding the form leaves it empty for the next nuevoCertificado.
        certificateTitle.setText("");
        certificateYear.setText("");
        certificateView.setVisibility(View.GONE);
    }

    /**
     * Retrofit interface for the two server calls; paths are appended to the server_url endpoint,
     * and void methods taking a Callback run asynchronously.
     */
    private interface MyApi {
        /**
         * Form POST that deletes one language of the user identified by id and email.
         */
        @POST("/system/apps/languagepassport/brrrIdioma.php")
        @FormUrlEncoded
        void borrarIdioma(@Field("id") int id,
                           @Field("email") String email,
                           @Field("idioma") int idiomaId,
                           Callback<Object> response);
        /**
         * Form POST carrying the language and its certificates as JSON strings; the reply is
         * expected to hold "error", "idioma" and "certificados".
         */
        @POST("/system/apps/languagepassport/actualizarIdioma.php")
        @FormUrlEncoded
        void actualizarIdioma(@Field("id") int id,
                    @Field("email") String email,
                    @Field("idioma") String idioma,
                    @Field("certificados") String certificados,
                    Callback<Object> response);
    }
}
