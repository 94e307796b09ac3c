package com.sylaro.ventamovil.server.serverObjects;

import com.sylaro.servercomm.serverobjects.BasicServerReply;

/**
 * Respuesta a SETREF: referencia de la operación e importe en céntimos.
 */
public class ServerSetRefReply extends BasicServerReply {

	private static final long serialVersionUID = 1L;

	public String REF;
	public String IMPORTE;
}
