package com.sylaro.ventamovil.server.serverObjects;

import java.util.ArrayList;

import com.sylaro.servercomm.serverobjects.BasicServerReply;
import com.sylaro.ventamovil.model.AsientoOcupado;

/**
 * Ocupación de los asientos del autobús (GETBUSOCUPACIONREPLY). Los nombres se comparan sin espacios
 * alrededor.
 */
public class ServerBusOcupacion extends BasicServerReply {

	private static final long serialVersionUID = 1L;

	public AsientoOcupado[] ASIENTOS;

	private AsientoOcupado buscar(String nombre) {
		for (AsientoOcupado asiento : ASIENTOS) {
			if (asiento.NAME != null && asiento.NAME.trim().equals(nombre.trim()))
				return asiento;
		}
		return null;
	}

	public boolean isOcupado(String nombre) {
		AsientoOcupado asiento = buscar(nombre);
		return asiento != null && asiento.isOcupado();
	}

	public boolean isEspecial(String nombre) {
		AsientoOcupado asiento = buscar(nombre);
		return asiento != null && asiento.isEspecial();
	}

	/**
	 * Nombres de los n primeros asientos libres (ni ocupados ni especiales), en el orden del servidor.
	 */
	public ArrayList<String> getFirstFreeSeats(int n) {
		ArrayList<String> libres = new ArrayList<String>();
		for (AsientoOcupado asiento : ASIENTOS) {
			if (libres.size() >= n)
				break;
			if (!asiento.isOcupado() && !asiento.isEspecial())
				libres.add(asiento.NAME.trim());
		}
		return libres;
	}
}
