/*
 * Journey leg record whose fields arrive as strings; departure and arrival each hold a date and a
 * time separated by a space. The accessors either split that text into its date part and time
 * part, or parse it into a Date. The parsed Date is null when the text does not fit yyyyMMdd H:m.
 * getEtapasTest builds a sample leg with only a few fields set.
 */
package com.sylaro.ventamovil.model;

import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Etapas implements Serializable{
	
	private static final long serialVersionUID = 7423298505005375100L;
	
	public String EMPRESA;
	
	public String HLLEGADA;
	public String HSALIDA;
	
	public String SINNUMERAR;
	
	public String PLAZO;
	public String PLAZASLIBRES;
	public String EXPEDICIONCODE;
	
	public String DESTINO;
	public String NCOCHE;
	public String PLIST;
	public String TIPO;
	public String OCUPACION;

	public String PARADAS;
	public String PRECIOE;
	public String ORIGEN;
	
	
	public String getNCOCHE(){
		return this.NCOCHE;
	}
	
	public void setNCOCHE(String NCOCHE){
		this.NCOCHE = NCOCHE;
	}
	public String getTIPO(){
		return this.TIPO;
	}
	
	public void setTIPO(String TIPO){
		this.TIPO = TIPO;
	}
	public String getHoraSalida(){
		return getHora(HSALIDA);
	}
	public String getExpedicionCode(){
		return EXPEDICIONCODE;
	}
	
	public boolean isSinNumerar() {
		// Surrounding whitespace is ignored; null or any value other than "1" gives false.
		return SINNUMERAR!=null && SINNUMERAR.trim().equals("1");
	}
	public String getHoraLlegada(){
		return getHora(HLLEGADA);
	}
	public String getFechaSalida(){
		return getFecha(HSALIDA);
	}
	public String getFechaLlegada(){
		return getFecha(HLLEGADA);
	}
	
	/**
	 * getHora returns the text after the first space and getFecha the text before it; with no
	 * space, both give the whole string. Null throws.
	 */
	private String getHora(String s){					    
		return s.substring(s.indexOf(" ")+1);
	}
	private String getFecha(String s){	
		return s.split(" ")[0];
	}

	public Date getLlegada(){
		return transformDate(this.HLLEGADA);
	}
	public Date getSalida(){
		return transformDate(this.HSALIDA);
	}
	private Date transformDate(String stringDate){
		// Single letters accept one- or two-digit hour and minute, so "9:5" parses like "09:05".
		// Failures are logged and give null.
		SimpleDateFormat dateFormater = new SimpleDateFormat("yyyyMMdd H:m");
		Date date=null;
		try {
			date = dateFormater.parse(stringDate);
		} catch (ParseException e) {
			Log.i("VentaMovil", "Etapas.transformDate() Imposible parsear la fecha "+stringDate+" -- "+e.getMessage());
			date = null;
		}
		return date;
	}
	/**
	 * Sample leg with company, free seats, type, price and coach number set. Every other field
	 * stays null, so getHoraSalida or getFechaSalida on it throws.
	 */
	public static Etapas getEtapasTest(){
		Etapas e = new Etapas();
		e.EMPRESA = "empresa";
		e.PLAZASLIBRES = "20";
		e.TIPO = "tipo";
		e.PRECIOE = "10.2";
		e.NCOCHE = "1";
		return e;
	}
}
