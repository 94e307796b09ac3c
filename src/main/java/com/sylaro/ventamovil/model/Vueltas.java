package com.sylaro.ventamovil.model;

import java.io.Serializable;

/**
 * Una estación (origen o destino) tal como la envía el servidor: código y nombre.
 */
public class Vueltas implements Serializable {

	private static final long serialVersionUID = 1L;

	public String CODE;
	public String NAME;

	public Vueltas() {}

	public String getCode() {
		return CODE;
	}

	public String getName() {
		return NAME;
	}

	/**
	 * Los nombres de las estaciones en el mismo orden del array, para mostrarlos en una lista.
	 */
	public static String[] vueltasArrayToNames(Vueltas[] vueltas) {
		String[] names = new String[vueltas.length];
		for (int i = 0; i < vueltas.length; i++) {
			names[i] = vueltas[i].getName();
		}
		return names;
	}

}
