package com.sylaro.ventamovil.server.serverObjects;

import com.sylaro.servercomm.serverobjects.BasicServerReply;

/**
 * Respuesta a SETUSERDATA: sólo ERROR.
 */
public class SetUserDataReply extends BasicServerReply {

	private static final long serialVersionUID = 1L;
}
