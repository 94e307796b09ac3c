package com.sylaro.ventamovil.server.serverObjects;

import com.sylaro.servercomm.serverobjects.BasicServerReply;
import com.sylaro.ventamovil.model.Asiento;

/**
 * Mapa del autobús (GETBUSSTRUCTREPLY): elementos con su posición y el tamaño del plano y de un asiento.
 */
public class ServerBusStruct extends BasicServerReply {

	private static final long serialVersionUID = 1L;

	public Asiento[] STRUCT;
	public String H;
	public String W;
	public String SEATH;
	public String SEATW;

	public int getH() {
		return Integer.parseInt(H.trim());
	}

	public int getW() {
		return Integer.parseInt(W.trim());
	}

	public String getSeatH() {
		return SEATH;
	}

	public String getSeatW() {
		return SEATW;
	}
}
