package com.sylaro.ventamovil.server.serverObjects;

import com.sylaro.servercomm.serverobjects.BasicServerReply;
import com.sylaro.ventamovil.model.Billete;

/**
 * Respuesta BUYREFREPLY (BUYREF, GETESTADOREF, MODIFREF, CERRARREF, GETMODIFREF, GETANULAREF): billetes
 * de la operación, reasignación de plazas, pasarela pendiente y permisos de anulación y modificación.
 */
public class ServerBuyRefReply extends BasicServerReply {

	private static final long serialVersionUID = 1L;

	public Billete[] BILLETES;
	public String REASIGN;
	public String URLTPV;
	public String ALLOWANUL;
	public String ALLOWMODIF;
}
