package com.sylaro.ventamovil.server.serverObjects;

import com.sylaro.servercomm.serverobjects.BasicServerReply;

/**
 * Respuesta a ASIGNABILLETE: "1" si el billete se asignó al usuario.
 */
public class AsignaBilleteReply extends BasicServerReply {

	private static final long serialVersionUID = 1L;

	public String RES_ASIGNABILLETE;
}
