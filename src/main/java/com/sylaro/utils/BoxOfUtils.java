package com.sylaro.utils;

import android.os.Build;

import java.util.UUID;

/**
 * Utilidades varias que no necesitan Context.
 */
public class BoxOfUtils {

	/**
	 * Identificador pseudo-único del dispositivo, estable entre arranques: un UUID calculado con
	 * los datos fijos de Build (modelo, fabricante, placa...). No necesita Context ni permisos.
	 */
	@SuppressWarnings("deprecation")
	public static String getUniquePsuedoID() {
		String datos = Build.BOARD + "|" + Build.BRAND + "|" + Build.DEVICE + "|" + Build.HARDWARE + "|"
				+ Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.PRODUCT + "|" + Build.SERIAL;
		return UUID.nameUUIDFromBytes(datos.getBytes()).toString();
	}

}
