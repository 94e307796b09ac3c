/*
 * Ticket record filled field by field with strings and shown as one row in the ticket list: the
 * title and subtitle methods format origin, departure or return deadline, seat, fare type,
 * discount and price for display. getFinalDate parses LLEGADA so tickets can be sorted by arrival.
 * Amounts are kept in hundredths and divided by 100 before formatting. Several display values are
 * computed once and cached in private fields, so later changes to SALIDA, IMPORTE or LLEGADA do
 * not show up in them.
 */
package com.sylaro.ventamovil.model;

import android.util.Log;

import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.view.elements.ListLinearLayoutBilletes;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Billete implements Serializable, ListLinearLayoutBilletes.Listable, Comparable<Billete>{

	private static final long serialVersionUID = -6516263151381414735L;
	public String EMP;
	
	public String LLEGADA;
	public String ALLOWMODIF;
	public String NUMREF;
	public String TIPO;
	public String FECHA;
	public String IMPORTE;
	public String PLAZO;
	public String ESTADO;
	public String SEGURO;
	public String DTOVIAJEROS;	
	public String ALLOWANUL;
	public String NUMMODIF;
	public String FIDA;
	public String SMS;
	public String PLZ;
	public String BIL;
	public String DESTINOCODE;
	public String ORIGENCODE;
	public String SALIDA;
	public String TEXT;	
	public String EXP;
	
	public String IDU; //es el de LogedUser.getUser().getUserID()
	public String NOM;
	public String OBSERVACIONES;
	public String NBILLETES;
	public String COCHE;
	public String AP1;
	public String AP2;
	public String NIF;
	public String IMPORTEANUL;
	public String DATOSBICIS;
	public String CONTROL;
	public String DESTINODESC; //descripción de destino
	public String ORIGENDESC; //descripción de origen
	public String BICIS;

	public String TVUELTA;
	public String TVUELTADESC;
	public String DTOFECHA;
	public String DTODOC;
	
	
	@Override
	public String toString() {
		return ORIGENDESC+" - "+DESTINODESC;
	}
	
	/**
	 * Throws NullPointerException when TVUELTA is null.
	 */
	public boolean isVueltaAbierta() {
		return TVUELTA.equals("ABI");
	}
	/**
	 * Open when the return is open, FIDA is 19000101, or PLZ or EXP is -1. A missing PLZ is no
	 * mark; a null in any other field that gets checked throws NullPointerException.
	 */
	public boolean isBilleteAbierto() {
		boolean ret = isVueltaAbierta() 
							|| FIDA.equals("19000101") 
							|| "-1".equals(PLZ) 
							|| EXP.equals("-1");
		Log.i("VentaMovil", "Billete.isBilleteAbierto() "+ret);
		return ret;
		
	}
	
	@Override
	public String getTituloA() {
		return ORIGENDESC;
	}

	/**
	 * Cache for getSubtituloA, filled on the first call for a ticket that is not open.
	 */
	private String fechaSalida;
	@Override
	public String getSubtituloA() {
		String ret;
		if (isBilleteAbierto()){
			ret = "Plazo Vuelta\n"+getPlazoDateString();
		}
		else{
			//Quito los segundos
			if (fechaSalida == null){
				// Matches eight digits, a space and the rest; it drops the first two digits and
				// rearranges yyMMdd into dd/yy order as dd/MM/yy, with the time on a second line.
				// When SALIDA does not match, it is kept unchanged.
				fechaSalida = SALIDA.replaceAll("\\d\\d(\\d\\d)(\\d\\d)(\\d\\d) (.+)", "$3/$2/$1\n$4");
			}
			ret = fechaSalida;
		}
		return ret;	
	}

	@Override
	public String getSubSubtituloA() {
		// Seat defaults to "SN" when PLZ is null or empty; open tickets show a single space
		// instead.
		String ret = "SN";
		if (PLZ!=null && !PLZ.isEmpty())
			ret = PLZ;
		if (isBilleteAbierto())
			ret=" ";
		return ret;
	}

	@Override
	public String getTituloB() {
		return DESTINODESC;
	}

	@Override
	public String getSubtituloB() {
		String dto= "Sin dto.";
		Descuentos tempDesc = getDescuento();
		if (tempDesc != null){
			dto = tempDesc.getAbreviatedName();
		}
		// Open tickets show the label "Tarifa:" where other tickets show TIPO.
		return (isBilleteAbierto()?"Tarifa:":TIPO)+"\n"+ dto;
	}
	
	/**
	 * Searches the discounts held by TabsActivity for one whose code equals DTOVIAJEROS and
	 * returns the first match. Returns null when DTOVIAJEROS is empty, the list is empty or
	 * nothing matches.
	 */
	public Descuentos getDescuento(){
		if (DTOVIAJEROS!=null && !DTOVIAJEROS.isEmpty()){
			if (TabsActivity.getDescuentos()!=null &&TabsActivity.getDescuentos().length>0){
				Descuentos[] dtos = TabsActivity.getDescuentos();
				for (Descuentos d : dtos) {
					if (d!=null && DTOVIAJEROS.equals(d.code)){
						return d;
					}			
				}
			}
			else{
				Log.e("VentaMovil", "descuentos ¡¡VACÍO en TabsActivity!!!");
			}
		}
		return null;
	}
	
	public String getDescuentoName(){
		String ret = "SIN DESCUENTO.";
		Descuentos auxd = getDescuento();
		if (auxd != null){
			ret = auxd.name;
			// Shortens FAMILIA to FAM. for display.
			if (ret.contains("FAMILIA"))
				ret = ret.replace("FAMILIA", "FAM.");
		}						
		return ret;
	}

	private String importeFormatted;
	//Mejora en rendimiento
	@Override
	public String getSubSubtituloB() {
		if (importeFormatted==null){
			// IMPORTE "1250" becomes 12.5 and then "12.5 €", using the locale's decimal separator;
			// unparsable text gives "0 €".
			importeFormatted = parseDoubleString(parseStringToDouble(this.IMPORTE));
		}
		return importeFormatted;
	}	
	
	
	/**
	 * Result is IMPORTE minus IMPORTEANUL in currency units, rounded to cents; "1500" and "1000"
	 * give 5.0. Returns 0 unless both fields are non-empty.
	 */
	public double getImporteModificacion(){
		double ret = 0;
		if (this.IMPORTE!=null && !IMPORTE.isEmpty() &&
				this.IMPORTEANUL!=null && !IMPORTEANUL.isEmpty()){
			
			Log.i("VentaMovil", "getImporteModificación importe: "+this.IMPORTE+" - importeanul: "+this.IMPORTEANUL);
			ret = parseStringToDouble(IMPORTE) - parseStringToDouble(IMPORTEANUL);
			
			ret = Math.round(ret*100.0)/100.0;
		}
		return ret;		
	}
	
	/**
	 * Null or non-numeric input is logged and yields 0 rather than throwing.
	 */
	private double parseStringToDouble(String imp){
		double ret;
		try {
			double valor = Double.parseDouble(imp);
			ret = valor/100;
		} catch (Exception e) {
			Log.e("Billete", "Error convirtiendo importe a double: "+ imp);
			ret=0;
		}
		return ret;
	}
	
	private String parseDoubleString(Double dimp){
		String ret;
		try {
			// Prints at most two decimals and drops trailing zeros: 12.5 gives "12.5" and 8.0
			// gives "8".
			DecimalFormat decimalFormat = new DecimalFormat("##.##");
			ret = decimalFormat.format(dimp)+" €"; 
		} catch (Exception e) {
			Log.e("Billete", "Error convirtiendo importe a double: "+ dimp);
			ret="";
		}	
		return ret;
	}

	private Date fechaLimite;
	public Date getFinalDate() throws ParseException{
		if (fechaLimite==null){
			// LLEGADA must hold yyyyMMdd, a space and hour:minutes. The result is cached, so the
			// parse runs once per instance.
			SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd H:mm");
			fechaLimite = formater.parse(this.LLEGADA);
		}
			
		return fechaLimite;
	}
	
	@Override
	public int compareTo(Billete arg){
		int ret=0;
		try {
			ret = getFinalDate().compareTo(arg.getFinalDate());
		} catch (ParseException e) {
			Log.e("Billete", "Error convirtiendo fechas: "+e.getMessage());
			Log.e("Billete", "Error: this "+this.LLEGADA+" - arg "+arg.LLEGADA);
		}
		return ret;
	}
	public boolean compareRefAndNum(Billete other){
		// Both NUMREF and BIL must be equal; a null in this ticket's fields throws.
		boolean ret = NUMREF.equals(other.NUMREF) && BIL.equals(other.BIL);
		return ret;
	}
	
	@Override
	public String getOutOfTheBox() {
		String importeanulParsed = "";
		if (this.IMPORTEANUL!=null){
			// All minus signs are removed, so IMPORTEANUL "-800" gives "Reembolso: 8 €"; a null
			// IMPORTEANUL gives an empty string.
			String importeanulSinSigno = IMPORTEANUL.startsWith("-")
					? IMPORTEANUL.replace("-", "") : IMPORTEANUL;
			
			double importeanul = parseStringToDouble(importeanulSinSigno);
			importeanulParsed = parseDoubleString(importeanul);
			
			importeanulParsed=importeanulParsed.isEmpty()? "" : "Reembolso: "+importeanulParsed;
		}
		return importeanulParsed;
	}
	
	
	public boolean hasSeguro(){
		return SEGURO!=null && SEGURO.equals("1");
	}
	
	/**
	 * A PLAZO longer than four characters is read as a date, either dd/MM/yyyy or yyyyMMdd
	 * followed by anything. A shorter value is a number of days added to now, so "30" gives thirty
	 * days ahead. Null or a failed parse gives null.
	 */
	public Date getPlazoDate(){
		Date ret = null;
		if (this.PLAZO!=null){
			if (this.PLAZO.length()>4){
				String fecha = this.PLAZO;
				if (!fecha.contains("/"))
					fecha = this.PLAZO.replaceAll("(\\d\\d\\d\\d)(\\d\\d)(\\d\\d)(.*)", "$3/$2/$1");
				try {
					SimpleDateFormat formater = new SimpleDateFormat("dd/MM/yyyy");
					ret = formater.parse(fecha);
				} catch (Exception e) {
					Log.e("VentaMovil", "Billete.getPlazoDate() Error convirtiendo PLAZO "+this.PLAZO+" a date: "+ e.getMessage());
				}
			}
			else{
				try {
					int ndias = Integer.parseInt(this.PLAZO);
					Calendar fechaPlazo = Calendar.getInstance();
					fechaPlazo.add(Calendar.DAY_OF_MONTH, ndias);
					ret = fechaPlazo.getTime();				
				} catch (Exception e) {
					Log.e("VentaMovil", "Billete.getPlazoDate() Error convirtiendo PLAZO a int "+this.PLAZO+" y sumándolo a la fecha. "+" "+ e.getMessage());
				}
			}
		}
		return ret;
	}

	/**
	 * Formats getPlazoDate when it succeeds, calling it twice, so a day count is measured from the
	 * clock each time. Otherwise it falls back to PLAZO: leading yyyyMMdd text is rearranged, and
	 * any other text is returned as is. A null PLAZO throws NullPointerException at the matcher.
	 */
	public String getPlazoDateString(){
		String ret;
		if (getPlazoDate()!=null){
			SimpleDateFormat formater = new SimpleDateFormat("dd/MM/yyyy");
			ret = formater.format(getPlazoDate());
		}
		else{
			String pat = "(\\d\\d\\d\\d)(\\d\\d)(\\d\\d)(.*)";
			Pattern p = Pattern.compile(pat);
			Matcher m = p.matcher(this.PLAZO);
			if (m.matches())
				ret = this.PLAZO.replaceAll("(\\d\\d\\d\\d)(\\d\\d)(\\d\\d)(.*)", "$3/$2/$1");
			else{
				Pattern.compile(pat);
				m = p.matcher(PLAZO);
				if (!m.matches())
					Log.e("VentaMovil", "Billete.getPlazoDateString() CUIDADO PLAZO ("+this.PLAZO+") NO coincide con el patrón esperado");
				ret = this.PLAZO;
			}
		}
		return ret;
	}
}
