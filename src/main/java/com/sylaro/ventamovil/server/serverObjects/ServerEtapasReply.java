package com.sylaro.ventamovil.server.serverObjects;

import java.io.Serializable;

import com.sylaro.servercomm.serverobjects.BasicServerReply;
import com.sylaro.ventamovil.model.Servicio;

/**
 * Respuesta a GETETAPAS: servicios de ida y de vuelta, y el importe de la vuelta abierta en céntimos.
 */
public class ServerEtapasReply extends BasicServerReply {

	private static final long serialVersionUID = 1L;

	public DatosViaje DATOSIDA;
	public DatosViaje DATOSVUELTA;
	public String IMPORTEVUELTAABIERTA;

	/**
	 * Servicios de un sentido del viaje.
	 */
	public static class DatosViaje implements Serializable {
		private static final long serialVersionUID = 1L;
		public Servicio[] SERVICIOS;
	}
}
