package com.sylaro.ventamovil.server.serverObjects;

import com.sylaro.servercomm.serverobjects.BasicServerReply;

/**
 * Respuesta conjunta a GETBUSSTRUCT y GETBUSOCUPACION: mapa del autobús y ocupación de sus asientos.
 */
public class AutobusReply extends BasicServerReply {

	private static final long serialVersionUID = 1L;

	public ServerBusOcupacion GETBUSOCUPACIONREPLY;
	public ServerBusStruct GETBUSSTRUCTREPLY;
}
