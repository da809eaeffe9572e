/*
 * Wraps the app's local SQLite database of users, languages and certificates behind one helper
 * object. A caller builds it with a Context, calls open() to get the writable database, runs the
 * insert, update, query and delete methods, then calls close(); each data method uses the db field
 * that open() sets. Languages link to a user through idiomas.usuario, and certificates link to a
 * language through certificados.idioma, which holds that language's _id. Methods returning a
 * Cursor leave closing it to the caller, while those returning objects read the first row and
 * close their cursor themselves.
 */
package com.ixravan.languagepassport.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBAdapter {
    private static final String TAG = "DBAdapter";
    
    private static final String DATABASE_NAME = "languagepassportbbdd";
    
    /**
     * nativo holds 1 for a native language; usuario stores the owning usuarios._id with no foreign
     * key declared, so SQLite does not enforce the link. As an integer primary key, _id is the
     * rowid and is assigned automatically when an insert leaves it out.
     */
    private static final String IDIOMAS_CREATE =
        "create table idiomas (_id integer primary key, usuario integer, idioma text, nativo integer, nivel text, compr_auditiva text, compr_lectora text, inter_oral text, expr_oral text, escribir text, fecha integer);";
    
    /**
     * idioma holds the _id of a row in idiomas; eliminarIdioma deletes certificates by matching
     * this column.
     */
    private static final String CERTIFICADOS_CREATE =
            "create table certificados (_id integer primary key, idioma integer, titulo text, nivel text, ano integer, fecha integer);";

    /**
     * email is the only column declared not null, so an insert that leaves it null fails.
     */
    private static final String USUARIOS_CREATE =
            "create table usuarios (_id integer primary key, name text, surname text, imagen text, email text not null, pass text, fbid text, telefono text, activate integer, actualizado integer, QR text);";
    
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
     * every table and its data.
     */
    private static final int DATABASE_VERSION = 2;

    private final Context context; 
    
    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;

    /**
     * Only builds the helper; no database file is opened or created until open() runs.
     */
    public DBAdapter(Context ctx) 
    {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }
            
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
        DatabaseHelper(Context context) 
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * SQLiteOpenHelper calls this only when the database file does not exist yet.
         */
        @Override
        public void onCreate(SQLiteDatabase db) 
        {
            db.execSQL(USUARIOS_CREATE);
            db.execSQL(IDIOMAS_CREATE);
            db.execSQL(CERTIFICADOS_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            Log.w(TAG, "Upgrading database from version " + oldVersion 
                    + " to "
                    + newVersion + ", which will destroy all old data");
            // No data is migrated on a version change: all three tables are dropped and recreated
            // empty, so stored users, languages and certificates are lost.
            db.execSQL("DROP TABLE IF EXISTS usuarios");
            db.execSQL("DROP TABLE IF EXISTS idiomas");
            db.execSQL("DROP TABLE IF EXISTS certificados");
            onCreate(db);
        }
    }    
    
    //open the database
    public DBAdapter open() throws SQLException 
    {
        // On first use getWritableDatabase creates the file or runs onUpgrade; each data method
        // below dereferences db and needs this call first.
        db = DBHelper.getWritableDatabase();
        return this;
    }

    //close the database
    public void close() 
    {
        // Closes the database the helper opened; the db field is not cleared, so open() must run
        // again before further use.
        DBHelper.close();
    }
    
    //---insert a language into the database---
    public long guardarNuevoIdioma(int _id,int idusuario, String idioma, int nativo, String nivel, String compr_auditiva, String compr_lectora, String inter_oral, String expr_oral, String escribir, long fecha) 
    {
        ContentValues initialValues = new ContentValues();      
        initialValues.put("usuario", idusuario);
        initialValues.put("idioma", idioma);
        initialValues.put("nativo", nativo);
        initialValues.put("nivel", nivel);
        initialValues.put("compr_auditiva", compr_auditiva);
        initialValues.put("compr_lectora", compr_lectora);
        initialValues.put("inter_oral", inter_oral);
        initialValues.put("expr_oral", expr_oral);
        initialValues.put("escribir", escribir);
        initialValues.put("fecha", fecha);
        // A positive _id is stored as given; 0 or a negative value is left out so SQLite picks the
        // next rowid, e.g. with rows 3 and 8 present the new row gets 9.
        if (_id>0) {
        	initialValues.put("_id", _id);
        }
        return db.insert("idiomas", null, initialValues);
    }
    
    /**
     * Overwrites every column except _id of the row with that _id and returns how many rows
     * changed: 1 when it exists, 0 otherwise, with nothing inserted.
     */
    public long actualizarIdioma(int _id,int idusuario, String idioma, int nativo, String nivel, String compr_auditiva, String compr_lectora, String inter_oral, String expr_oral, String escribir, long fecha) 
    {
        ContentValues initialValues = new ContentValues();      
        initialValues.put("usuario", idusuario);
        initialValues.put("idioma", idioma);
        initialValues.put("nativo", nativo);
        initialValues.put("nivel", nivel);
        initialValues.put("compr_auditiva", compr_auditiva);
        initialValues.put("compr_lectora", compr_lectora);
        initialValues.put("inter_oral", inter_oral);
        initialValues.put("expr_oral", expr_oral);
        initialValues.put("escribir", escribir);
        initialValues.put("fecha", fecha);
        return db.update("idiomas", initialValues, "_id="+_id, null);
    }
    
    
    //---insert a certificate into the database---
    public long guardarNuevoCertificado(int id,int idioma, String titulo, String nivel,int ano,long fecha) 
    {
        ContentValues initialValues = new ContentValues();      
        initialValues.put("idioma", idioma);
        initialValues.put("titulo", titulo);
        initialValues.put("nivel", nivel);
        initialValues.put("ano", ano);
        initialValues.put("fecha", fecha);
        // Same id rule as guardarNuevoIdioma: only a positive id is written, otherwise SQLite
        // assigns one; a duplicate id makes insert return -1.
        if (id>0) {
        	initialValues.put("_id", id);
        }
        return db.insert("certificados", null, initialValues);
    }
    
    public long actualizarCertificado(int id,int idioma, String titulo, String nivel,int ano,long fecha) 
    {
        ContentValues initialValues = new ContentValues();      
        initialValues.put("idioma", idioma);
        initialValues.put("titulo", titulo);
        initialValues.put("nivel", nivel);
        initialValues.put("ano", ano);
        initialValues.put("fecha", fecha);
        // Returns the number of certificados rows changed, 0 when no row has this id; the id
        // itself is never changed here.
        return db.update("certificados", initialValues, "_id="+id, null);
    }
    
    /**
     * The caller must close the returned cursor. Columns come in IdiomaClass constructor order,
     * index 0 being _id through index 10 being fecha.
     */
    public Cursor getIdiomasUsuario(int usuario) throws SQLException 
    {
        // nativo DESC puts native languages (1) before the rest (0), and each group is sorted by
        // language name, e.g. a native row for Spanish comes before English and French.
        Cursor mCursor =
                db.query(true, "idiomas", new String[] {"_id",
                		"usuario",
                		"idioma",
                		"nativo",
                		"nivel",
                		"compr_auditiva",
                		"compr_lectora",
                		"inter_oral",
                		"expr_oral",
                		"escribir",
                		"fecha"
                		}, 
                        "usuario=" + usuario, null,
                        null, null, "nativo DESC, idioma ASC", null);
        return mCursor;

    }
    
    
  //---retrieves a particular language, or null if it does not exist---
    public IdiomaClass getIdioma(int id) throws SQLException 
    {
        // _id is unique, so at most one row matches and the sort order has no effect.
        Cursor mCursor =
                db.query(true, "idiomas", new String[] {"_id",
                		"usuario",
                		"idioma",
                		"nativo",
                		"nivel",
                		"compr_auditiva",
                		"compr_lectora",
                		"inter_oral",
                		"expr_oral",
                		"escribir",
                		"fecha"
                		}, 
                        "_id=" + id, null,
                        null, null, "nativo DESC", null);
        IdiomaClass idioma=null;
        // Column indexes follow the projection above, matching the IdiomaClass constructor
        // parameters one to one.
        if (mCursor.moveToFirst()) 
        	idioma=new IdiomaClass(mCursor.getInt(0),mCursor.getInt(1),mCursor.getString(2),mCursor.getInt(3),mCursor.getString(4),mCursor.getString(5),mCursor.getString(6),mCursor.getString(7),mCursor.getString(8),mCursor.getString(9),mCursor.getLong(10));
        mCursor.close();
        return idioma;

    }
    
    /**
     * Rows come in no declared order and the caller closes the cursor. MainListAdapter reads
     * indexes 2, 3 and 4 as titulo, nivel and ano, so the projection order must stay.
     */
    public Cursor getCertificadosIdioma(int idioma) throws SQLException 
    {
        Cursor mCursor =
                db.query(true, "certificados", new String[] {"_id",
                		"idioma",
                		"titulo",
                		"nivel",
                		"ano",
                		"fecha"
                		}, 
                        "idioma=" + idioma, null,
                        null, null, null, null);
        return mCursor;

    }
        
    //---updates a language or inserts it if it does not exist; returns 0 on update---
    public long guardarIdioma(int _id,int idusuario, String idioma, int nativo, String nivel, String compr_auditiva, String compr_lectora, String inter_oral, String expr_oral, String escribir, long fecha) 
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put("usuario", idusuario);
        initialValues.put("idioma", idioma);
        initialValues.put("nativo", nativo);
        initialValues.put("nivel", nivel);
        initialValues.put("compr_auditiva", compr_auditiva);
        initialValues.put("compr_lectora", compr_lectora);
        initialValues.put("inter_oral", inter_oral);
        initialValues.put("expr_oral", expr_oral);
        initialValues.put("escribir", escribir);
        initialValues.put("fecha", fecha);
        
        Cursor mCursor =
                db.query("idiomas", new String[] {"_id"}, 
                        "_id = " + _id, null,
                        null, null, null, null);
        
        // The cursor is closed in both branches before writing. Example: with row 7 present the
        // call updates it and returns 0; without it, row 7 is inserted and 7 is returned, or -1 if
        // the insert fails.
        if (mCursor.moveToFirst()) {
        	mCursor.close();
        	db.update("idiomas", initialValues, "_id = " + _id, null);
        	return 0L;
        }
        else{
        	mCursor.close();
        	// Unlike guardarNuevoIdioma, _id is written even when it is 0 or negative.
        	initialValues.put("_id", _id);
            return db.insert("idiomas", null, initialValues);
        }
    }
    
    //---updates a certificate or inserts it if it does not exist; returns 0 on update---
    public long guardarCertificado(int _id,int idioma, String titulo, String nivel,int ano,long fecha) 
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put("idioma", idioma);
        initialValues.put("titulo", titulo);
        initialValues.put("nivel", nivel);
        initialValues.put("ano", ano);
        initialValues.put("fecha", fecha);
        Cursor mCursor =
                db.query("certificados", new String[] {"_id"}, 
                        "_id = " + _id, null,
                        null, null, null, null);
        if (mCursor.moveToFirst()) {
        	mCursor.close();
        	db.update("certificados", initialValues, "_id = " + _id, null);
        	return 0L;
        }
        else{
        	mCursor.close();
        	initialValues.put("_id", _id);
        	return db.insert("certificados", null, initialValues);
        }
    }

    

    /**
     * Returns the first user whose pass is neither empty nor NULL, since a NULL pass fails the !=
     * test in SQL; with several such rows and no order, which one comes back is not defined. With
     * no match it returns a placeholder with id 0 instead of null.
     */
    public UsuarioClass getUsuario() throws SQLException 
    {
        Cursor mCursor =
                db.query(true, "usuarios", new String[] {"_id",
                								"name",
                								"surname",
                								"imagen",
                								"email",
                								"pass", 
                								"fbid", 
                								"telefono", 
                								"activate", 
                								"actualizado", 
                								"QR"
                								}, 
                								"pass!=''", null,
                								null, null, null, null);
        UsuarioClass  usuario;
        if (mCursor.moveToFirst()) {
            usuario=new UsuarioClass(mCursor.getInt(0),
					mCursor.getString(1),
					mCursor.getString(2),
					mCursor.getString(3),
					mCursor.getString(4),
					mCursor.getString(5),
					mCursor.getString(6),
					mCursor.getString(7), 
					mCursor.getInt(8),
					mCursor.getLong(9),
					mCursor.getString(10));
        }
        else{
        	usuario=new UsuarioClass(0,"","","","","","","",0,0L,"");
        }
        mCursor.close();
        return usuario;
    }
    
    /**
     * Same mapping as getUsuario but selected by _id; an unknown id also yields the id-0
     * placeholder, so callers check id rather than null.
     */
    public UsuarioClass getUsuarioById(int iduser) throws SQLException 
    {
        Cursor mCursor =
                db.query(true, "usuarios", new String[] {"_id",
                								"name",
                								"surname",
                								"imagen",
                								"email",
                								"pass", 
                								"fbid", 
                								"telefono", 
                								"activate", 
                								"actualizado", 
                								"QR"
                								}, 
                								"_id="+iduser, null,
                								null, null, null, null);
        UsuarioClass  usuario;
        if (mCursor.moveToFirst()) {
            usuario=new UsuarioClass(mCursor.getInt(0),
					mCursor.getString(1),
					mCursor.getString(2),
					mCursor.getString(3),
					mCursor.getString(4),
					mCursor.getString(5),
					mCursor.getString(6),
					mCursor.getString(7), 
					mCursor.getInt(8),
					mCursor.getLong(9),
					mCursor.getString(10));
        }
        else{
        	usuario=new UsuarioClass(0,"","","","","","","",0,0L,"");
        }
        mCursor.close();
        return usuario;
    }
    
    /**
     * Inserts with the caller's _id; returns that id, or -1 when the id already exists or email is
     * null, since insert reports failures as -1.
     */
    public long crearUsuario(int _id, String name, String surname, String imagen, String email, String pass, String fbid, String telefono, int activate, long actualizado, String QR) 
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put("_id", _id);
        initialValues.put("name", name);
        initialValues.put("surname", surname);
        initialValues.put("imagen", imagen);
        initialValues.put("email", email);
        initialValues.put("pass", pass);
        initialValues.put("fbid", fbid);
        initialValues.put("telefono", telefono);
        initialValues.put("activate", activate);
        initialValues.put("actualizado", actualizado);
        initialValues.put("QR", QR);
        return db.insert("usuarios", null, initialValues);
    }
    
    
    /**
     * Overwrites all columns but _id of an existing user row and never inserts; false means no row
     * has that _id.
     */
    public boolean loginUsuario(int _id, String name, String surname, String imagen, String email, String pass, String fbid, String telefono, int activate, long actualizado, String QR)
    {
    	ContentValues initialValues = new ContentValues();
        initialValues.put("name", name);
        initialValues.put("surname", surname);
        initialValues.put("imagen", imagen);
        initialValues.put("email", email);
        initialValues.put("pass", pass);
        initialValues.put("fbid", fbid);
        initialValues.put("telefono", telefono);
        initialValues.put("activate", activate);
        initialValues.put("actualizado", actualizado);
        initialValues.put("QR", QR);
        return db.update("usuarios", initialValues, "_id=" + _id, null)>0;
    }
    
    public boolean activarUsuario(int _id) 
    {
        ContentValues initialValues = new ContentValues();
        // Stores 1 in activate: the account is active. Returns false when no user has this _id.
        initialValues.put("activate", 1);
        return db.update("usuarios", initialValues, "_id="+_id, null)>0;
    }
    
    /**
     * Changes only name, surname, telefono and actualizado, leaving email, pass, imagen and the
     * rest as stored; false when the _id is unknown.
     */
    public boolean actualizarInformacionPersonal(int _id, String name, String surname, String telefono, long actualizado)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put("name", name);
        initialValues.put("surname", surname);
        initialValues.put("telefono", telefono);
        initialValues.put("actualizado", actualizado);
        return db.update("usuarios", initialValues, "_id="+_id, null)>0;
    }
    
    /**
     * Replaces only the imagen column; false when no user has this _id.
     */
    public boolean updateImagenUsuario(int _id, String imagen)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put("imagen", imagen);
        return db.update("usuarios", initialValues, "_id="+_id, null)>0;
    }
    
    /**
     * A null where clause deletes every row, so all local users, languages and certificates are
     * removed while the tables themselves remain.
     */
    public void logoutUser(){
    	db.delete("usuarios", null, null);
    	db.delete("idiomas", null, null);
    	db.delete("certificados", null, null);
    }
    
    /**
     * Gives the owner _id to every language row whose usuario is 0, e.g. after
     * updateUsuarioIdiomas(5) those rows have usuario 5; rows already owned are untouched.
     */
    public void updateUsuarioIdiomas(int _id){
    	ContentValues initialValues = new ContentValues();
    	initialValues.put("usuario",_id);
   	    db.update("idiomas", initialValues,"usuario=0", null);
    }
    
    /**
     * Renumbers one language's primary key; certificates still pointing at idOld through their
     * idioma column are not changed here. An idNew already in use breaks primary-key uniqueness
     * and the update fails.
     */
    public void cambiarIdIdioma(int idOld,int idNew){
    	ContentValues initialValues = new ContentValues();
    	initialValues.put("_id",idNew);
   	    db.update("idiomas", initialValues,"_id="+idOld, null);
    }

    /**
     * Renumbers one certificate's primary key; its idioma link is unchanged. An idNew already in
     * use breaks primary-key uniqueness.
     */
    public void cambiarIdCertificado(int idOld,int idNew){
    	ContentValues initialValues = new ContentValues();
    	initialValues.put("_id",idNew);
   	    db.update("certificados", initialValues,"_id="+idOld, null);
    }


	/**
	 * Removes the language row and then every certificate whose idioma equals its _id; with no
	 * foreign keys declared, the order of the two deletes does not matter.
	 */
	public void eliminarIdioma(int idioma) {
    	db.delete("idiomas", "_id="+idioma, null);
    	db.delete("certificados", "idioma="+idioma, null);
		
	}
        
}
