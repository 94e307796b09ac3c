/*
 * Occupied-seat record: STATE "1" means occupied and "-1" special, while null or any other value
 * is neither.
 */
package com.sylaro.ventamovil.model;

// Guarda información sobre un asiento ocupado
public class AsientoOcupado {
	
	public String NAME;
	public String STATE;

	public boolean isOcupado() {
		return "1".equals(STATE);
	}
	
	public boolean isEspecial() {
		return "-1".equals(STATE);
	}

	public String getName() {
		return NAME;
	}
	
}
