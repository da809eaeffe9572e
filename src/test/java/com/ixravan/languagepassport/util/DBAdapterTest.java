/*
 * Tests DBAdapter directly on a fresh adapter that @Before opens for each test. They cover the
 * single user row and its updates, the order in which languages are listed, insert-or-update and
 * renumbering of languages and certificates, deleting a language with its certificates, and the
 * schema upgrade that drops the stored data.
 */
package com.ixravan.languagepassport.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {
    Context ctx = RuntimeEnvironment.getApplication();
    DBAdapter db;

    @Before
    public void open() {
        // open returns the adapter itself, so it can be chained.
        db = new DBAdapter(ctx).open();
    }

    @Test
    public void keepsOneUserWithAPassword() {
        // With no stored user getUsuario gives an object with id 0 rather than null.
        assertEquals(0, db.getUsuario().id);
        // A null email makes crearUsuario return -1.
        assertEquals(-1, db.crearUsuario(4, "Ana", "", "", null, "pw", "", "", 0, 1L, ""));
        db.crearUsuario(5, "Ana", "", "", "ana@example.com", "", "", "", 0, 1L, "");
        // getUsuario skips a row without a password.
        assertEquals(0, db.getUsuario().id);
        // loginUsuario returns true when it updates the stored id 5 and false for id 9, which has
        // no row.
        assertTrue(db.loginUsuario(5, "Ana", "Ruiz", "", "ana@example.com", "pw", "", "600", 0, 2L, "qr"));
        assertFalse(db.loginUsuario(9, "X", "", "", "x@example.com", "pw", "", "", 0, 2L, ""));
        assertEquals("Ruiz", db.getUsuario().surname);
        assertTrue(db.actualizarInformacionPersonal(5, "Ana", "Gil", "700", 3L));
        assertTrue(db.updateImagenUsuario(5, "ana.png"));
        UsuarioClass u = db.getUsuarioById(5);
        assertEquals("Gil", u.surname);
        assertEquals("700", u.telefono);
        assertEquals("ana.png", u.imagen);
        // A missing id also gives an object with id 0.
        assertEquals(0, db.getUsuarioById(6).id);

        db.guardarNuevoIdioma(0, 5, "Greek", 0, "A1", "", "", "", "", "", 1L);
        // Logging out removes the user and that user's languages, so user 5 has none left.
        db.logoutUser();
        assertEquals(0, db.getUsuario().id);
        assertEquals(0, db.getIdiomasUsuario(5).getCount());
    }

    @Test
    public void listsNativeLanguagesFirstThenByName() {
        db.guardarNuevoIdioma(0, 0, "Welsh", 0, "A1", "", "", "", "", "", 1L);
        db.guardarNuevoIdioma(0, 0, "Irish", 1, "", "", "", "", "", "", 1L);
        db.guardarNuevoIdioma(0, 0, "Breton", 0, "A2", "", "", "", "", "", 1L);
        // Moves the three languages saved under user 0 to user 8.
        db.updateUsuarioIdiomas(8);
        Cursor c = db.getIdiomasUsuario(8);
        StringBuilder names = new StringBuilder();
        while (c.moveToNext()) {
            names.append(c.getString(2)).append(' ');
        }
        // Irish is native, so it comes first; then Breton before Welsh by name.
        assertEquals("Irish Breton Welsh ", names.toString());
    }

    @Test
    public void upsertsRenumbersAndDeletesWithCertificates() {
        // guardarIdioma returns the id when it inserts, and 0 when that id already exists and the
        // row is updated, here from A1 to B1.
        assertEquals(30, db.guardarIdioma(30, 0, "Polish", 0, "A1", "", "", "", "", "", 1L));
        assertEquals(0, db.guardarIdioma(30, 0, "Polish", 0, "B1", "", "", "", "", "", 2L));
        assertEquals("B1", db.getIdioma(30).nivel);
        assertEquals(40, db.guardarCertificado(40, 30, "TELC", "A1", 2017, 1L));
        assertEquals(0, db.guardarCertificado(40, 30, "TELC", "B1", 2019, 2L));
        // actualizarIdioma returns 1 for the updated row; actualizarCertificado returns 0 because
        // certificate 41 does not exist yet.
        assertEquals(1, db.actualizarIdioma(30, 0, "Polish", 0, "B2", "", "", "", "", "", 3L));
        assertEquals(0, db.actualizarCertificado(41, 30, "None", "A1", 2000, 1L));

        // Renumbering language 30 to 31 leaves its certificate pointing at language 30, as the
        // reads below show.
        db.cambiarIdIdioma(30, 31);
        db.cambiarIdCertificado(40, 41);
        assertNull(db.getIdioma(30));
        assertEquals("B2", db.getIdioma(31).nivel);
        Cursor c = db.getCertificadosIdioma(30);
        assertTrue(c.moveToFirst());
        assertEquals(41, c.getInt(0));
        assertEquals(2019, c.getInt(4));

        db.guardarNuevoCertificado(0, 31, "Other", "B2", 2020, 1L);
        // Only certificates of language 31 go with it; certificate 41, still under 30, stays.
        db.eliminarIdioma(31);
        assertNull(db.getIdioma(31));
        assertEquals(0, db.getCertificadosIdioma(31).getCount());
        assertEquals(1, db.getCertificadosIdioma(30).getCount());
    }

    @Test
    public void anUpgradeRebuildsEmptyTables() {
        db.guardarNuevoIdioma(0, 0, "Welsh", 0, "A1", "", "", "", "", "", 1L);
        db.close();
        // Setting the stored version back to 1 makes the next open run the upgrade, which leaves
        // the tables empty.
        SQLiteDatabase old = SQLiteDatabase.openDatabase(ctx.getDatabasePath("languagepassportbbdd").getPath(), null, 0);
        old.setVersion(1);
        old.close();
        db.open();
        assertEquals(0, db.getIdiomasUsuario(0).getCount());
    }
}
