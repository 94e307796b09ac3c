/*
 * Keeps the current User in static fields shared across the process, along with the time a default
 * user was last created. getUser lazily builds a default User whose ID "0" reads as logged out.
 * setUser or getUserFromSharedMemory replace that user, and closeSession clears both fields so the
 * next getUser starts again.
 */
package com.sylaro.ventamovil.model;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;

/**
 * Esta clase es un wrapper sobre User pero con las operaciones de serializacion a disco y demás operaciones estáticas para que se pueda usar desde cualquier actividad
 */
public class LogedUser implements Serializable {

	public static final String SHARED_USR_JSON_KEY = "shared_preference_usr_JSON_key";
	public static final String SHARED_USR_ID_KEY = "shared_preference_usr_ID__key";

	private static final long serialVersionUID = -8942044365555221420L;

	static User staticUser = null;
	private static Date lastActionTime = null;

	private LogedUser() {	}

	public static User getUser() {
		// Only the first call after startup or closeSession creates the user and stamps
		// lastActionTime; setUser leaves the time as it is.
		if (staticUser == null) {
			staticUser = new User();
			setLastAction(new Date());
		}
		return staticUser;
	}
	

	public static void setUser(User user) {
		staticUser = user;
	}
	
	public static boolean isLogedIn() {
		// Any ID other than "0", including an empty one, counts as logged in.
		return !getUser().ID.equals("0");
	}

	private static void setLastAction(Date lastAction) {
		lastActionTime = lastAction;
	}

	public static void getUserFromSharedMemory(SharedPreferences prefm) {
		// "null" stands for a missing value: an ID of "null" skips loading, and a missing JSON key
		// leaves "null" to parse, which throws and is only logged, keeping the user held before.
		String sharedID = "null";
		String jsonUser = "null";

		if (prefm.contains(SHARED_USR_ID_KEY)) {
			sharedID = prefm.getString(SHARED_USR_ID_KEY, "null");
		}
		if (!sharedID.equals("null")) {
			if (prefm.contains(SHARED_USR_JSON_KEY)) {
				jsonUser = prefm.getString(SHARED_USR_JSON_KEY, "null");
			}
			// Estamos logeados
			try {
				setUser(User.populateFromJSON(jsonUser));
				Log.d("LogedUser", "Usuario cargado de shared: " + getUser().NOM + " - " + getUser().AP1 + " - " + getUser().AP2 + " Dni: " + getUser().DNI + "Mail: " + getUser().EMA);
				Log.d("LogedUser", jsonUser);
			} catch (JSONException e) {
				Log.e("LogedUser", "Error convirtiendo user de shared JSON  " + e.getMessage());
			}
		}
	}

	public static Date getLastActionTime() {
		return lastActionTime;
	}

	public static void closeSession() {
		setLastAction(null);
		staticUser = null;
	}

}
