/*
 * Checked exception carrying only a message, usable within the server package.
 */
package com.sylaro.ventamovil.server;

class InconsistentNumberException extends Exception {

	private static final long serialVersionUID = -9179463207458208946L;

	public InconsistentNumberException(String message) {
		super(message);
	}
	
}
