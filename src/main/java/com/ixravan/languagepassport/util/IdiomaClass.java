/*
 * Carries one idiomas row in memory: row id, owning user id, language name, native flag, overall
 * level, five per-skill levels and fecha.
 */
package com.ixravan.languagepassport.util;

import java.io.Serializable;

//con esta clase serializable puedo mandar informacion entre intents
public class IdiomaClass implements Serializable{
    public int id;
    public int usuario;
    public String idioma;
    /**
     * 1 marks a native language; MainListAdapter checks for exactly 1.
     */
    public int nativo;
    public String nivel;
    public String compr_auditiva; 
    public String compr_lectora; 
    public String inter_oral;
    public String expr_oral; 
    public String escribir;
    
    public long fecha;

    /**
     * Parameters follow the idiomas column order used by DBAdapter.getIdioma and
     * getIdiomasUsuario.
     */
    public IdiomaClass(int id,int usuarioId,String idioma,int nativo,String nivel,String compr_auditiva,String compr_lectora,String inter_oral, String expr_oral,String escribir,long fecha) {
    	this.id=id;
    	this.usuario=usuarioId;
    	this.idioma=idioma;
    	this.nativo=nativo;
    	this.nivel=nivel;
    	this.compr_auditiva=compr_auditiva;
    	this.compr_lectora=compr_lectora;
		this.inter_oral=inter_oral;
		this.expr_oral=expr_oral;
		this.escribir=escribir;
		this.fecha=fecha;
    }
}
