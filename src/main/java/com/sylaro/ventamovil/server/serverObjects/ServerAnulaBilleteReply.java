package com.sylaro.ventamovil.server.serverObjects;

import com.sylaro.servercomm.serverobjects.BasicServerReply;

/**
 * Respuesta a ANULABILL: importe reembolsado en céntimos.
 */
public class ServerAnulaBilleteReply extends BasicServerReply {

	private static final long serialVersionUID = 1L;

	public String REEMBOLSO;

	/**
	 * Aviso para el usuario con el reembolso en euros; un importe que falta o no es un número cuenta
	 * como 0.
	 */
	public String getNotaReembolso() {
		double euros = 0;
		try {
			euros = Integer.parseInt(REEMBOLSO.trim()) / 100d;
		} catch (Exception e) {
		}
		return String.format("Sus billetes han sido anulados. Se le reembolsarán %.2f €.", euros);
	}
}
