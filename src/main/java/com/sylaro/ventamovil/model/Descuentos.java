/*
 * Discount entry whose fields default to "no discount"; getAbreviatedName shortens the name once
 * by word replacements and caches the result in nombreAbr.
 */
package com.sylaro.ventamovil.model;

import java.io.Serializable;

public class Descuentos implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	enum ComprobacionTypes{
		ComprobacionTypeNoComprobationNeeded,
		ComprobacionTypeNotExpired,
		ComprobacionTypeGreaterThan,
		ComprobacionTypeSmallerThan,
	}
	
	public String code = "0";
	public String name = "SIN DESCUENTO.";
	public String txtdocumento = "";
	public String txtfecha = "";
	public String comprobacion = "0";
	public String anos = "0";
	public String nombreAbr;
	
	public String getAbreviatedName(){
		if (nombreAbr==null || nombreAbr.isEmpty()){
			// Order matters: "DTO." is removed before "DTO", and DESCUENTO is replaced afterwards.
			// "DESCUENTO FAMILIA NUMEROSA" becomes "DTO. FAM. NÚM.".
			nombreAbr = name
			.replace("DTO.", "")//Quitar DTO.
			.replace("DTO", "")
			.replace("DESCUENTO", "DTO.")
			.replace("FAMILIA", "FAM.")//Reducir un poco
			.replace("NUMEROSA", "NÚM.")
			.replace("ESTUDIANTE", "ESTDNT")
			.replace("MINUSVÁLIDO", "MINUSV")
			.replace("ESPECIAL", "ESP")
			.replaceAll("  ", " ").trim();//Revisar multiple spaces
		}
		// Falls back to the full name when shortening leaves an empty string.
		return (nombreAbr != null && !nombreAbr.isEmpty())?nombreAbr:name;
	}
}
