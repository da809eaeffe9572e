/*
 * Holds the fields of one user account as public fields, and implements Serializable so the whole
 * record can be passed through Java serialization.
 */
package com.ixravan.languagepassport.util;

import java.io.Serializable;

public class UsuarioClass implements Serializable{
    public int id;
    public String name;
    public String surname;
    public String imagen;
    public String email;
    public String pass;
    public String fbid;
    public String telefono;
    public int activate;
    public long actualizado;
    public String QR;

    /**
     * Each argument is assigned to the field with the same name. Most of them are Strings, so
     * arguments given in the wrong order still compile.
     */
    public UsuarioClass(int id, String name, String surname, String imagen, String email,
                        String pass, String fbid, String telefono, int activate, long actualizado, String QR){
        this.id = id;
        this.name = name;
        this.surname = surname;
        this.imagen = imagen;
        this.email = email;
        this.pass = pass;
        this.fbid = fbid;
        this.telefono = telefono;
        this.activate = activate;
        this.actualizado = actualizado;
        this.QR = QR;
    }


}
