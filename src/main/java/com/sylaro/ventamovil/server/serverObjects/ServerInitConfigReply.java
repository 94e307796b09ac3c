package com.sylaro.ventamovil.server.serverObjects;

import java.io.Serializable;

import com.sylaro.servercomm.serverobjects.BasicServerReply;
import com.sylaro.ventamovil.model.Descuentos;
import com.sylaro.ventamovil.model.Vueltas;

/**
 * Respuesta a la consulta inicial (GETCONFIG, GETESTACIONES, GETDESCUENTOS, GETDEFAULTS): cada parte
 * bajo su clave.
 */
public class ServerInitConfigReply extends BasicServerReply {

	private static final long serialVersionUID = 1L;

	public ConfigReply GETCONFIGREPLY;
	public Vueltas[] GETESTACIONESREPLY;
	public Descuentos[] GETDESCUENTOSREPLY;
	public Defaults GETDEFAULTSREPLY;

	/**
	 * Valores por defecto de la venta. FECHALIMITE: último día a la venta, yyyyMMdd.
	 */
	public static class Defaults implements Serializable {
		private static final long serialVersionUID = 1L;
		public String FECHALIMITE;
	}
}
