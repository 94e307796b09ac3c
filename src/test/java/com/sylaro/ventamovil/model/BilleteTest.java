/*
 * Checks the rules of Billete with fields filled by hand. It covers when a ticket counts as open
 * and how its subtitles change, and how PLAZO is read: as a date in yyyyMMdd or dd/MM/yyyy form,
 * as a number of days from today, or as text shown as it is. It also covers how amounts held in
 * cents become euros for the modification amount and the refund text.
 */
package com.sylaro.ventamovil.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Reglas de Billete: billete abierto, plazo de la vuelta e importes en céntimos.
 */
@RunWith(RobolectricTestRunner.class)
public class BilleteTest {

	/**
	 * SALIDA and PLAZO are fixed, so only the four marks that can make a ticket open vary.
	 */
	private static Billete billete(String tvuelta, String fida, String plz, String exp) {
		Billete b = new Billete();
		b.TVUELTA = tvuelta;
		b.FIDA = fida;
		b.PLZ = plz;
		b.EXP = exp;
		b.SALIDA = "20261217 8:00";
		b.PLAZO = "20261231";
		return b;
	}

	private static Billete plazo(String plazo) {
		Billete b = new Billete();
		b.PLAZO = plazo;
		return b;
	}

	@Test
	public void abiertoPorCualquieraDeSusMarcas() {
		Billete cerrado = billete("CON", "20261217", "12", "H1-20261217");
		assertFalse(cerrado.isBilleteAbierto());
		// A closed ticket shows its departure as dd/MM/yy and time on two lines, with the seat PLZ
		// below.
		assertEquals("17/12/26\n8:00", cerrado.getSubtituloA());
		assertEquals("12", cerrado.getSubSubtituloA());
		// With no seat, the sub-subtitle reads "SN".
		assertEquals("SN", billete("CON", "20261217", null, "H1-20261217").getSubSubtituloA());
		// Any single mark makes the ticket open: TVUELTA "ABI", FIDA "19000101", PLZ "-1" or EXP
		// "-1".
		assertTrue(billete("ABI", "20261217", "12", "H1-20261217").isBilleteAbierto());
		assertTrue(billete("CON", "19000101", "12", "H1-20261217").isBilleteAbierto());
		assertTrue(billete("CON", "20261217", "-1", "H1-20261217").isBilleteAbierto());
		Billete abierto = billete("CON", "20261217", "12", "-1");
		assertTrue(abierto.isBilleteAbierto());
		// An open ticket shows the return deadline from PLAZO in place of the departure, and a
		// blank below it.
		assertEquals("Plazo Vuelta\n31/12/2026", abierto.getSubtituloA());
		assertEquals(" ", abierto.getSubSubtituloA());
	}

	@Test
	public void plazoComoFechaOComoDias() {
		assertEquals("17/12/2026", plazo("20261217").getPlazoDateString());
		assertEquals("17/12/2026", plazo("17/12/2026").getPlazoDateString());
		// A plain number is read as days from today, so the expected date is built the same way
		// with Calendar.
		Calendar dentroDe30 = Calendar.getInstance();
		dentroDe30.add(Calendar.DAY_OF_MONTH, 30);
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(dentroDe30.getTime()), plazo("30").getPlazoDateString());
		// Lo que no es fecha ni número de días se muestra tal cual.
		assertNull(plazo("SIN PLAZO").getPlazoDate());
		assertEquals("SIN PLAZO", plazo("SIN PLAZO").getPlazoDateString());
		assertNull(plazo(null).getPlazoDate());
	}

	@Test
	public void importeDeModificacionYReembolso() {
		Billete b = new Billete();
		b.IMPORTE = "1010";
		b.IMPORTEANUL = "1000";
		// IMPORTE 1010 minus IMPORTEANUL 1000 leaves 10 cents, which is 0.1 €.
		assertEquals(0.1, b.getImporteModificacion(), 0);
		b.IMPORTEANUL = "";
		// An empty IMPORTEANUL gives no modification amount.
		assertEquals(0, b.getImporteModificacion(), 0);
		b.IMPORTEANUL = "-1250";
		// A negative IMPORTEANUL of -1250 cents is shown as a 12.5 € refund, with the locale's
		// decimal separator.
		char coma = DecimalFormatSymbols.getInstance().getDecimalSeparator();
		assertEquals("Reembolso: 12" + coma + "5 €", b.getOutOfTheBox());
		b.IMPORTEANUL = null;
		// A null IMPORTEANUL gives an empty text.
		assertEquals("", b.getOutOfTheBox());
	}
}
