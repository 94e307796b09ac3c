package com.sylaro.ventamovil.server.serverObjects;

import com.sylaro.servercomm.serverobjects.BasicServerReply;
import com.sylaro.ventamovil.model.Billete;

/**
 * Respuesta a GETBILLETES: billetes del usuario o de una referencia.
 */
public class ServerGetBilletesReply extends BasicServerReply {

	private static final long serialVersionUID = 1L;

	public Billete[] GETBILLETESREPLY;
}
