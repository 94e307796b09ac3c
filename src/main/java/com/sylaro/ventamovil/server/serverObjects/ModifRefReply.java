package com.sylaro.ventamovil.server.serverObjects;

import com.sylaro.servercomm.serverobjects.BasicServerReply;

/**
 * Respuesta conjunta a GETMODIFREF y GETIMPORTEMODIF; el importe llega en céntimos.
 */
public class ModifRefReply extends BasicServerReply {

	private static final long serialVersionUID = 1L;

	public ServerBuyRefReply BUYREFREPLY;
	public String GETIMPORTEMODIFREPLY;
}
