/*
 * Checks how BilletesGuardados keeps tickets on the device. The tests build it from a Billete
 * array, store it, read it back and check where each ticket lands: billetesAbiertos,
 * billetesPasados or billetesPendientes, going by its LLEGADA and by its IDU against the logged-in
 * user. Each test gets a fresh Robolectric application with empty preferences, and salir closes
 * any session after each test.
 */
package com.sylaro.ventamovil.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Billetes guardados en el dispositivo: guardar, leer, repartir en abiertos, pasados y pendientes
 * del usuario actual, y borrar.
 */
@RunWith(RobolectricTestRunner.class)
public class BilletesGuardadosTest {

	private final Context contexto = RuntimeEnvironment.getApplication();

	/**
	 * LLEGADA values in the stored format. The tests expect the 1900 value to sort as open, PASADO
	 * as past and FUTURO as pending.
	 */
	private static final String ABIERTO = "19000101 0:00", PASADO = "20200101 10:00", FUTURO = "20991231 10:00";

	/**
	 * Every ticket gets BIL "1", so deletion tests match it by NUMREF together with that number.
	 */
	private static Billete billete(String ref, String idu, String llegada) {
		Billete b = new Billete();
		b.NUMREF = ref;
		b.BIL = "1";
		b.IDU = idu;
		b.LLEGADA = llegada;
		return b;
	}

	/** Referencias de los billetes, en su orden; null si no hay lista. */
	private static String refs(Billete[] billetes) {
		if (billetes == null)
			return null;
		ArrayList<String> r = new ArrayList<String>();
		for (Billete b : billetes)
			r.add(b.NUMREF);
		// ArrayList.toString gives "[A, B]", so a whole list is compared with one string.
		return r.toString();
	}

	@After
	public void salir() {
		// LogedUser holds the user statically, so the user set in
		// conSesionLosDelServidorSustituyenALosDelUsuario would otherwise reach later tests.
		LogedUser.closeSession();
	}

	@Test
	public void guardaLeeYRepartePorFechas() {
		assertNull(BilletesGuardados.retrieveBilletesFromMemory(contexto));
		// With no session, the IDU "0" tickets are sorted. OTRO, of user 7, stays in billetes
		// (four in all) but in none of the three lists.
		new BilletesGuardados(new Billete[] { billete("F", "0", FUTURO), billete("P", "0", PASADO),
				billete("A", "0", ABIERTO), billete("OTRO", "7", FUTURO) }, contexto).storeBilletesToMemory(contexto);
		BilletesGuardados leidos = BilletesGuardados.retrieveBilletesFromMemory(contexto);
		assertEquals(4, leidos.billetes.length);
		assertEquals("[A]", refs(leidos.billetesAbiertos));
		assertEquals("[P]", refs(leidos.billetesPasados));
		assertEquals("[F]", refs(leidos.billetesPendientes));
	}

	@Test
	public void sinBilletesFuturosNingunoQuedaPendiente() {
		BilletesGuardados bg = new BilletesGuardados(new Billete[] { billete("P", "0", PASADO), billete("A", "0", ABIERTO) }, contexto);
		assertEquals("[A]", refs(bg.billetesAbiertos));
		assertEquals("[P]", refs(bg.billetesPasados));
		assertFalse(bg.hayPendientes());
	}

	@Test
	public void conSesionLosDelServidorSustituyenALosDelUsuario() {
		// Stored before login: one ticket of user 1 and one with IDU "0".
		new BilletesGuardados(new Billete[] { billete("VIEJO", "1", FUTURO), billete("ANONIMO", "0", FUTURO) }, contexto)
				.storeBilletesToMemory(contexto);
		User usuario = new User();
		usuario.ID = "1";
		LogedUser.setUser(usuario);
		BilletesGuardados bg = new BilletesGuardados(new Billete[] { billete("NUEVO", "1", FUTURO) }, contexto);
		// After user 1 logs in, the new array replaces that user's stored VIEJO. ANONIMO is kept
		// ahead of it but is not counted as pending.
		assertEquals("[ANONIMO, NUEVO]", refs(bg.billetes));
		assertEquals("[NUEVO]", refs(bg.billetesPendientes));
	}

	@Test
	public void borraPorReferenciaYNumero() {
		new BilletesGuardados(new Billete[] { billete("F", "0", FUTURO), billete("P", "0", PASADO) }, contexto)
				.storeBilletesToMemory(contexto);
		// LLEGADA is null here, so only NUMREF and BIL identify the ticket to remove.
		BilletesGuardados.deleteBilleteFromMemory(new Billete[] { billete("F", "0", null) }, contexto);
		assertEquals("[P]", refs(BilletesGuardados.retrieveBilletesFromMemory(contexto).billetes));
	}

	@Test
	public void quitaUnPendientePorSuPosicion() {
		BilletesGuardados bg = new BilletesGuardados();
		bg.billetesPendientes = new Billete[] { billete("1", "0", FUTURO), billete("2", "0", FUTURO),
				billete("3", "0", FUTURO), billete("4", "0", FUTURO) };
		// Each index applies to the array as left by the previous call: [1,2,3,4] minus index 1
		// gives [1,3,4], minus index 2 gives [1,3], and minus index 0 gives [3].
		bg.delete(1);
		bg.delete(2);
		bg.delete(0);
		assertEquals("[3]", refs(bg.billetesPendientes));
	}
}
