package com.sylaro.ventamovil.server.serverObjects;

import com.sylaro.servercomm.serverobjects.BasicServerReply;

/**
 * Configuración de gastos de la venta (GETCONFIGREPLY). Los importes llegan en céntimos; "0" o vacío
 * significa que no hay ese gasto.
 */
public class ConfigReply extends BasicServerReply {

	private static final long serialVersionUID = 1L;

	/** 0 sin gastos, 1 por operación, 2 por billete, 3 por billete y doble en ida y vuelta. */
	public String TIPOTASA;
	public String GASTOSCOMPRA;
	public String GASTOSCIERRE;
	public String GASTOSMODIF;
	public String GASTOSMAXOPERACION;
	public String GASTOSANUL;
	public String PRECIOSEGURO;

	/**
	 * Un valor que no es un número da -1, es decir, la configuración por defecto de la aplicación.
	 */
	public int getTipoTasa() {
		try {
			return Integer.parseInt(TIPOTASA.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	/** Céntimos de un importe; 0 si falta o no es un número. */
	private static int centimos(String importe) {
		try {
			return Integer.parseInt(importe.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static String euros(String importe) {
		return String.format("%.2f", centimos(importe) / 100d);
	}

	public boolean hasGastosCompra() {
		return centimos(GASTOSCOMPRA) > 0;
	}

	public boolean hasGastosCierre() {
		return centimos(GASTOSCIERRE) > 0;
	}

	public boolean hasGastosModif() {
		return centimos(GASTOSMODIF) > 0;
	}

	public boolean hasGastosMaxOperacion() {
		return centimos(GASTOSMAXOPERACION) > 0;
	}

	public boolean hasGastosAnul() {
		return centimos(GASTOSANUL) > 0;
	}

	public boolean hasPrecioSeguro() {
		return centimos(PRECIOSEGURO) > 0;
	}

	public double getGastosCompraDouble() {
		return centimos(GASTOSCOMPRA) / 100d;
	}

	public double getGastosCierreDouble() {
		return centimos(GASTOSCIERRE) / 100d;
	}

	public double getGastosModificacionDouble() {
		return centimos(GASTOSMODIF) / 100d;
	}

	public double getGastosMaxOperacionDouble() {
		return centimos(GASTOSMAXOPERACION) / 100d;
	}

	public double getImporteSeguro() {
		return centimos(PRECIOSEGURO) / 100d;
	}

	public String getGastosCompra() {
		return euros(GASTOSCOMPRA);
	}

	public String getGastosCierre() {
		return euros(GASTOSCIERRE);
	}

	public String getGastosModificacion() {
		return euros(GASTOSMODIF);
	}

	public String getGastosAnulacion() {
		return euros(GASTOSANUL);
	}

	public String getPrecioSeguro() {
		return euros(PRECIOSEGURO);
	}
}
