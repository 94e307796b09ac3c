package com.sylaro.ventamovil.server.serverObjects;

import com.sylaro.servercomm.serverobjects.BasicServerReply;
import com.sylaro.ventamovil.model.Vueltas;

/**
 * Respuesta a SETORIGEN: destinos servidos desde el origen elegido.
 */
public class ServerDestinos extends BasicServerReply {

	private static final long serialVersionUID = 1L;

	public Vueltas[] SETORIGENREPLY;
}
