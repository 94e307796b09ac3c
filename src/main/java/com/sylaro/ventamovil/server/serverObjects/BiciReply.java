package com.sylaro.ventamovil.server.serverObjects;

import com.sylaro.servercomm.serverobjects.BasicServerReply;

/**
 * Respuesta a GETPRECIOBICI (SETDATOSBICI): precio de una bicicleta en euros y plazas para bicicletas.
 */
public class BiciReply extends BasicServerReply {

	private static final long serialVersionUID = 1L;

	public String PRECIO;
	public String DISPONIBLES;

	public String getPrecioBici() {
		return PRECIO;
	}

	/** 0 si falta o no es un número. */
	public int getDisponibles() {
		try {
			return Integer.parseInt(DISPONIBLES.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
