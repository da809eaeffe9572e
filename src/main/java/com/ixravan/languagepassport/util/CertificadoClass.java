/*
 * Holds one certificados row in memory: its id, the idiomas row it belongs to, title, level, year
 * and fecha, field for field as that table stores them.
 */
package com.ixravan.languagepassport.util;

import java.io.Serializable;

//con esta clase serializable puedo mandar informacion entre intents
public class CertificadoClass implements Serializable{
    public int id;
    public int idioma;
    public String titulo;
    public String nivel;
    public int ano;
    public long fecha;

    public CertificadoClass(int id,int idioma,String titulo,String nivel,int ano,long fecha) {
    	this.id=id;
    	this.idioma=idioma;
    	this.titulo=titulo;
    	this.nivel=nivel;
    	this.ano=ano;
    	this.fecha=fecha;
    }
}
