/*
 * Carries a customer's account data as public text fields, filled from JSON or turned into JSON by
 * MyJSONParser. ID "0" is the default, which LogedUser.isLogedIn treats as logged out.
 * encapsuleParamsForServer turns the fields into a key='value' list with COMISION at the end.
 */
package com.sylaro.ventamovil.model;

import android.util.Log;

import com.sylaro.utils.MyJSONParser;
import com.sylaro.utils.NicePrinting;
import com.sylaro.servercomm.serverobjects.BasicServerReply;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends BasicServerReply {

	public String NOM = "";		// 	Nombre
	public String AP1 = "";		// Primer apellido
	public String AP2 = "";		//	Segundo apellido
	public String DNI = "";		
	public String ID = "0";
	public String TEL = "";			// 	Teléfono de contacto
	public String FAX = "";			//	Fax de contacto
	public String DIR = "";			//	Dirección
	public String EMA = "";			// 	Email 
	/**
	 * USER and PASS start as null and, like OLDPASS and COMISION, are left out of doTrim.
	 */
	public String USER;			//	Usuario
	public String PASS;			//	Contraseña del usuario
	public String TIP = "";			//	Tipo de identificacion del CLIENTE
	public String CDD = "";
	public String CDP = "";			//	Código postal
	public String PRV = "";			//	Provincia
	public String PAI = "";			//	Pais
	public String OLDPASS = "";			//	Contraseña anterior del usuario

	/**
	 * Comisión que genera el usuario
	 */
	public String COMISION = "0";
	
	private static final long serialVersionUID = -7883823402995933101L;

	
	/**
	 * Elimina los espacios en blanco de los campos
	 */
	public void doTrim() {
		// Each trimmed field must be non-null, or trim throws a NullPointerException.
		TIP = TIP.trim();
		PRV = PRV.trim();
		PAI = PAI.trim();
		AP1 = AP1.trim();
		NOM = NOM.trim();
		AP2 = AP2.trim();
		DIR = DIR.trim();
		DNI = DNI.trim();
		CDP = CDP.trim();
		TEL = TEL.trim();
		EMA = EMA.trim();
		ID = ID.trim();
		CDD = CDD.trim();
		FAX = FAX.trim();
	}

	public String getName() {
		return NOM;
	}
	
	public String getUserID() {
		return ID;
	}
	
	public static User populateFromJSONServer(String value) throws JSONException {
		// The user sits inside a "GETUSERDATAREPLY" object; if that key is absent, getJSONObject
		// throws JSONException.
		JSONObject jobj = new JSONObject(value).getJSONObject("GETUSERDATAREPLY");
		return populateFromJSON(jobj);
	}
	
	public static User populateFromJSON(String value) throws JSONException {
		JSONObject jobj = new JSONObject(value);
		return populateFromJSON(jobj);
	}


	public static User populateFromJSON(JSONObject jobj) throws JSONException {
        User user = null;
		// A null object yields a null user instead of an exception.
		if (jobj != null) {
			user = MyJSONParser.populateObjectFromJSON(User.class, jobj);
			Log.i("VentaMovil", "Usuario recibido: " + user);
		}
		return user;
	}

	
	public String getJSON() {
		return MyJSONParser.parseObjectToJSONClass(this).toString();
	}
	
	public String encapsuleParamsForServer() {
		String value = "";
		try {
            // The level is set through a class-level call, and MyHandler.handleMessage sets a
            // different one (2), so it is set here right before the conversion.
            MyJSONParser.setPrivacyLevel(0);
            JSONObject JSON = MyJSONParser.parseObjectToJSONClass(this);
			// "clave":"valor", -> clave='valor', with the value as it is, without JSON's escapes
			Iterator<String> claves = JSON.keys();
			// Keys come in the order JSONObject.keys returns them; NOM "X" and ID "7" give
			// "NOM='X',ID='7',COMISION='0'" with the default commission.
			while (claves.hasNext()) {
				String clave = claves.next();
				value = value.concat(clave + "='" + JSON.optString(clave) + "',");
			}
			value = value.concat("COMISION='" + COMISION + "'");
		} catch (ArrayIndexOutOfBoundsException ex) {
			Log.e("User", "ArrayIndexOutOfBoundsException creating JSON from user: " + ex.getMessage());
			NicePrinting.printStackTraceToLog("User", ex);
		} catch (IllegalArgumentException ex1) {
			Log.e("User", "IllegalArgumentException creating JSON from user: " + ex1.getMessage());
		}
		return value;
	}

    @Override
    public String toString() {
        return "Nombre: " + getName() + "\t User ID: " + getUserID();
    }
	
}
