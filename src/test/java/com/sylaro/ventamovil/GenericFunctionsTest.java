package com.sylaro.ventamovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sylaro.socibus.TabsActivitySocibus;
import com.sylaro.utils.MyJSONParser;
import com.sylaro.ventamovil.GenericFunctions.InfoGastos;
import com.sylaro.ventamovil.server.serverObjects.ConfigReply;

/**
 * Gastos de gestión y seguro de GenericFunctions, con la configuración tal como la rellena la
 * respuesta de GETCONFIG (importes en céntimos).
 */
@RunWith(RobolectricTestRunner.class)
public class GenericFunctionsTest {

	/** Gastos de cierre 3 €, anulación 1 €, seguro 2,50 €. */
	private static ConfigReply config(String tipo, String compra, String modif, String max) throws JSONException {
		return MyJSONParser.populateObjectFromJSON(ConfigReply.class, new JSONObject("{TIPOTASA:'" + tipo
				+ "',GASTOSCOMPRA:'" + compra + "',GASTOSCIERRE:'300',GASTOSMODIF:'" + modif
				+ "',GASTOSMAXOPERACION:'" + max + "',GASTOSANUL:'100',PRECIOSEGURO:'250'}"));
	}

	/** Gastos de 2 billetes de 20 € en total; el total debe ser el importe más los gastos. */
	private static double gastos(ConfigReply c, boolean modificar, boolean vuelta, boolean abierta) {
		InfoGastos ig = GenericFunctions.importeConGastos(20, 2, c, modificar, vuelta, abierta);
		assertEquals(20 + ig.gastos, ig.total, 0);
		return ig.gastos;
	}

	@Test
	public void gastosDeCompraSegunTipoDeTasa() throws JSONException {
		assertEquals(0, gastos(null, false, true, false), 0);
		assertEquals(0, gastos(config("0", "150", "0", "0"), false, true, false), 0);
		assertEquals(1.5, gastos(config("1", "150", "0", "0"), false, true, false), 0);
		assertEquals(3, gastos(config("2", "150", "0", "0"), false, true, false), 0);
		assertEquals(6, gastos(config("3", "150", "0", "0"), false, true, false), 0);
		assertEquals(3, gastos(config("3", "150", "0", "0"), false, false, false), 0);
		// El tope acota la operación entera, ya multiplicada por billetes.
		assertEquals(4, gastos(config("3", "150", "0", "400"), false, true, false), 0);
		// Sin tipo vale la configuración de la aplicación: Socibus cobra por operación.
		TabsActivitySocibus.getCONFIGURACION();
		assertEquals(1.5, gastos(config("", "150", "0", "0"), false, true, false), 0);
	}

	@Test
	public void modificacionYVueltaAbierta() throws JSONException {
		// Al modificar solo cuentan los gastos de modificación.
		assertEquals(2, gastos(config("2", "150", "100", "0"), true, false, false), 0);
		assertEquals(0, gastos(config("2", "150", "0", "0"), true, false, false), 0);
		// Comprar con vuelta abierta suma los gastos de cierre, que bastan sin gastos de compra.
		assertEquals(4.5, gastos(config("1", "150", "0", "0"), false, true, true), 0);
		assertEquals(3, gastos(config("1", "0", "0", "0"), false, true, true), 0);
		// Cerrar la vuelta abierta al modificar no lleva gastos, pero sí el importe.
		assertEquals(0, gastos(config("1", "150", "100", "0"), true, true, true), 0);
	}

	@Test
	public void seguroPorBilleteSinTopeSoloEnCompras() throws JSONException {
		ConfigReply c = config("1", "150", "100", "200");
		InfoGastos ig = GenericFunctions.importeConSeguro(20, 3, c, false, true);
		assertEquals(7.5, ig.gastos, 0);
		assertEquals(27.5, ig.total, 0);
		assertFalse(GenericFunctions.importeConSeguro(20, 3, c, true, true).hasGastos());
	}
}
