package com.sylaro.ventamovil.server.serverObjects;

import com.sylaro.servercomm.serverobjects.BasicServerReply;

/**
 * Respuesta a CHECKREF REF: dirección de la pasarela de pago.
 */
public class ServerCheckRefByRefReply extends BasicServerReply {

	private static final long serialVersionUID = 1L;

	public String URLTPV;
}
