package com.sylaro.ventamovil.server.serverObjects;

import com.sylaro.servercomm.serverobjects.BasicServerReply;

/**
 * Respuesta a CHECKREF de un viaje: sólo ERROR.
 */
public class ServerCheckRefReply extends BasicServerReply {

	private static final long serialVersionUID = 1L;
}
