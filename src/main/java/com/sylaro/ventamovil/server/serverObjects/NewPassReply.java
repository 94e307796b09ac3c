package com.sylaro.ventamovil.server.serverObjects;

import com.sylaro.servercomm.serverobjects.BasicServerReply;

/**
 * Respuesta a GETNEWPASS: sólo ERROR.
 */
public class NewPassReply extends BasicServerReply {

	private static final long serialVersionUID = 1L;
}
