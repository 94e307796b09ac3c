/*
 * Runs the BILLETE tab's screens against the test server servidor. Tickets are bought first
 * through ServerParentController, with the same SETREF and BUYREF calls the purchase screens send,
 * and payment is marked on the server directly. The tests then open the tab and go through its
 * lists, the ticket detail, adding, cancelling, changing and closing open returns, checking rows,
 * texts and dialogs. A session is written straight into the default preferences before the tab
 * opens, so the app starts logged in.
 */
package com.sylaro.ventamovil.view.billetes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import com.sylaro.utils.MyJSONParser;
import com.sylaro.ventamovil.PruebaConServidor;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.model.Asiento;
import com.sylaro.ventamovil.model.BilletesGuardados;
import com.sylaro.ventamovil.model.Etapas;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.model.Servicio;
import com.sylaro.ventamovil.model.User;
import com.sylaro.ventamovil.server.ServerParentController;
import com.sylaro.ventamovil.server.serverObjects.ServerInitConfigReply;
import com.sylaro.ventamovil.view.elements.AdaptadorListaTarifas.InfoTarifas;
import com.sylaro.ventamovil.view.elements.ListLinearLayoutBilletes;

/** The jobs of the BILLETE tab, run on its screens against the stand-in. */
public class BilletesTest extends PruebaConServidor {

	/**
	 * yyyyMMdd, as the expedition code H1-yyyyMMdd of tomorrow's bus expects.
	 */
	private static final String MANANA = LocalDate.now().plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);

	/** Sends the commands with the app's client and returns the reply. */
	private JSONObject consultar(String... ordenes) throws Exception {
		// One-element array, because the anonymous handler can only write to an effectively final
		// holder.
		String[] r = new String[1];
		new ServerParentController().downloadParameters(ordenes, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				r[0] = m.getData().getString("receivedString");
			}
		});
		// The reply arrives on the main looper, so this waits until the handler has stored it.
		esperar(() -> r[0] != null);
		return new JSONObject(r[0]);
	}

	/**
	 * Books tomorrow's Sevilla-Huelva H1 with the purchase screens' SETREF (modif: to change a ticket),
	 * for the given user (null: no account); returns the reference.
	 */
	private String reservar(User u, String tipoVuelta, InfoTarifas viajero, boolean seguro, boolean modif,
			String... plazas) throws Exception {
		Servicio s = new Servicio();
		s.ETAPAS = new Etapas[] {new Etapas()};
		s.ETAPAS[0].EXPEDICIONCODE = "H1-" + MANANA;
		Asiento[] asientos = new Asiento[plazas.length];
		for (int i = 0; i < plazas.length; i++)
			asientos[i] = new Asiento(plazas[i]);
		// "SIN" sends no return. "ABI" sends a return that is open. Any other type sends a closed
		// return. Only the first stage's expedition code and the seat names are filled in.
		return consultar(new ServerParentController().setRef("1", "2", !tipoVuelta.equals("SIN"), tipoVuelta.equals("ABI"),
				tipoVuelta, s, null, asientos, null, viajero == null ? null : new InfoTarifas[] {viajero}, u, modif, seguro))
				.getJSONObject("SETREFREPLY").getString("REF");
	}

	/** Buys as the purchase screens do: SETREF, payment, BUYREF; returns the tickets. */
	private JSONArray comprar(User u, String tipoVuelta, InfoTarifas viajero, boolean seguro, String... plazas)
			throws Exception {
		String ref = reservar(u, tipoVuelta, viajero, seguro, false, plazas);
		// The server must see the reference as paid before BUYREF, or no tickets are issued.
		servidor.marcarPagado(ref);
		return consultar(new ServerParentController().serverbuyRef(ref, "", "", "", ""))
				.getJSONObject("BUYREFREPLY").getJSONArray("BILLETES");
	}

	/** The seed user, logged in as the app keeps it. */
	private User entrar() {
		// commit writes synchronously, so the tab reads this session as soon as it is opened. The
		// returned User only mirrors the JSON and is passed to the purchase calls.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(LogedUser.SHARED_USR_ID_KEY, "1")
				.putString(LogedUser.SHARED_USR_JSON_KEY, "{\"ID\":\"1\",\"NOM\":\"Ana\"}").commit();
		User u = new User();
		u.ID = "1";
		u.NOM = "Ana";
		return u;
	}

	private void pulsarFila(int lista, int fila) {
		// Rows are added once the list's data arrives, so this waits for the row before clicking
		// it, then waits for the request the click starts.
		esperar(() -> ((LinearLayout) vista(lista)).getChildCount() > fila);
		((LinearLayout) vista(lista)).getChildAt(fila).performClick();
		esperarRed();
	}

	/** Rows of a list, 0 when it is not on screen. */
	private int filas(int id) {
		// isShown is false when the list or any parent is hidden, so a hidden list counts as
		// empty.
		return vista(id).isShown() ? ((LinearLayout) vista(id)).getChildCount() : 0;
	}

	private void esperaFilas(int id, int n) {
		esperar(() -> filas(id) == n);
	}

	private void esperaMensaje(String texto) {
		esperar(() -> mensaje() != null);
		assertEquals(texto, mensaje());
	}

	private static String dia(int dias) {
		// Same dd/MM/yyyy form as the detail screen shows.
		return LocalDate.now().plusDays(dias).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
	}

	/** Taps seat n on the bus map (its n-th image after the stairs). */
	private void elegirPlaza(int n) {
		ViewGroup mapa = (ViewGroup) vista(R.id.layoutAutobus);
		esperar(() -> mapa.getChildCount() > n);
		// Only ImageView children are counted. Because k++ compares before incrementing, n = 0 is
		// the first one, and only the n-th image is clicked.
		for (int i = 0, k = 0; i < mapa.getChildCount(); i++)
			if (mapa.getChildAt(i) instanceof ImageView && k++ == n)
				mapa.getChildAt(i).performClick();
	}

	/** From the ticket's "Modificar" or "Cerrar Vuelta" through date, first or given service and seat to the summary. */
	private void cambiarServicio(int dias, int servicio, int plaza) {
		// Confirms the "Modificar" or "Cerrar Vuelta" dialog. The route then stays fixed, so the
		// origin and destination buttons must be disabled.
		responder(AlertDialog.BUTTON_POSITIVE);
		assertFalse(vista(R.id.buttonOrigen).isEnabled() || vista(R.id.buttonDestino).isEnabled());
		fecha(vista(R.id.buttonIdaFecha), LocalDate.now().plusDays(dias), AlertDialog.BUTTON_POSITIVE);
		pulsar(R.id.buttonOrigenSiguiente);
		pulsarFila(R.id.LstOpcionesIda, servicio);
		pulsar(R.id.buttonHorariosSiguiente);
		elegirPlaza(plaza);
		pulsar(R.id.buttonAutobusSiguiente);
		// The summary must show the seat chosen on the map.
		assertEquals("Plaza: " + plaza, texto(R.id.textViewViajeroNPlaza));
		esperar(() -> vista(R.id.resumenButtonAcepto).isEnabled());
		pulsar(R.id.resumenButtonAcepto);
	}

	private String guardados() {
		// Raw JSON the app stores under STORED_BILLETES, or "" when nothing is stored.
		return PreferenceManager.getDefaultSharedPreferences(actividad).getString(BilletesGuardados.STORED_BILLETES, "");
	}

	@Test
	public void misBilletesDelServidorYGuardados() throws Exception {
		User u = entrar();
		JSONObject b = comprar(u, "SIN", null, false, "5").getJSONObject(0);
		comprar(u, "ABI", null, false, "6");
		// Already on the device: a past ticket of the user and a ticket of another user.
		String pasado = new JSONObject(b.toString()).put("BIL", "1").put("LLEGADA", "20200101 9:15").toString();
		String otro = new JSONObject(b.toString()).put("BIL", "2").put("IDU", "7").toString();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(BilletesGuardados.STORED_BILLETES, "{\"billetes\":[" + pasado + "," + otro + "]}").commit();

		// Nothing listens on port 1, so the download fails and the tab shows only the stored
		// tickets. The past one is the only one of this user, and the text for having bought
		// nothing is shown.
		System.setProperty("ventamovil.server", "http://127.0.0.1:1/");
		abrirTabs(TabsActivity.EachTab.BILLETE);
		esperaFilas(R.id.billetesPasadosBillete, 1);
		assertEquals(0, filas(R.id.billetesPendientesBillete));
		assertTrue(vista(R.id.billetesNoCompradosTexto).isShown());
		// The same with a page that is not the service's reply.
		System.setProperty("ventamovil.server", servidor.getUrl().replace("serverJSON/service.asmx", "tpv/"));
		abrirTabs(TabsActivity.EachTab.BILLETE);
		esperaFilas(R.id.billetesPasadosBillete, 1);

		System.setProperty("ventamovil.server", servidor.getUrl());
		abrirTabs(TabsActivity.EachTab.BILLETE);
		// The server's answer replaces this user's stored tickets. It gives two pending rows and
		// one open row from the two purchases, and the stored past ticket is gone.
		esperaFilas(R.id.billetesPendientesBillete, 2);
		assertEquals(1, filas(R.id.billetesAbiertosBillete));
		assertEquals(0, filas(R.id.billetesPasadosBillete));
		// The other user's ticket survives in storage.
		assertTrue(guardados().contains("\"IDU\":\"7\""));
	}

	@Test
	public void listaCargadaDeNuevoTrasElegirUnBillete() throws Exception {
		comprar(entrar(), "SIN", null, false, "5", "6");
		abrirTabs(TabsActivity.EachTab.BILLETE);
		esperaFilas(R.id.billetesPendientesBillete, 2);
		ArrayList<ListLinearLayoutBilletes.Listable> billetes = ((ListLinearLayoutBilletes) vista(R.id.billetesPendientesBillete)).getData();
		// A list as the schedule screen keeps one (a single row is picked for the user), filled again
		// after its second row was picked, now with one row.
		ListLinearLayoutBilletes lista = new ListLinearLayoutBilletes(actividad);
		// Holder for the listener to count its calls.
		int[] avisos = {0};
		lista.setOnItemClickListener(v -> avisos[0]++);
		lista.addDataList(billetes);
		// The second row is picked; the new list then has a single row.
		lista.getChildAt(1).performClick();
		lista.addDataList(new ArrayList<>(billetes.subList(0, 1)));
		// The selection falls back to row 0 once row 1 no longer exists. The count of two covers
		// the click and the refill.
		assertEquals(0, lista.getSelectedItemIndex());
		assertEquals(2, avisos[0]);
	}

	private void compruebaDetalle(String... textos) {
		// textos is read in the order of these ids. A shorter argument list checks only the first
		// views, and null means the view must be hidden.
		int[] ids = {R.id.billeteIndividualTextViewOrigen, R.id.billeteIndividualTextViewDestino,
				R.id.billeteIndividualTextViewFecha, R.id.billeteIndividualTextViewHora, R.id.billeteIndividualTextViewAsiento,
				R.id.billeteIndividualTextViewTipo, R.id.billeteIndividualTextViewDescuento,
				R.id.billeteIndividualTextViewBicicleta, R.id.billeteIndividualTextViewSeguroViaje,
				R.id.billeteIndividualTextViewImporte, R.id.billeteIndividualTextViewImporteTotal, R.id.button1};
		for (int i = 0; i < textos.length; i++)
			assertEquals(textos[i], vista(ids[i]).isShown() ? texto(ids[i]) : null);
	}

	@Test
	public void detalleDelBillete() throws Exception {
		User u = entrar();
		// The discount names come from the config reply, so they are loaded before any detail
		// shows a discount name.
		TabsActivity.setDescuentos(MyJSONParser.populateObjectFromJSON(ServerInitConfigReply.class,
				consultar(new ServerParentController().getConfigInitParams())).GETDESCUENTOSREPLY);
		// Seat 5 with a bike and discount "3", with insurance. The second purchase is an open
		// return on seat 6.
		comprar(u, "SIN", new InfoTarifas("3", 0, true, false), true, "5");
		comprar(u, "ABI", null, false, "6");
		abrirTabs(TabsActivity.EachTab.BILLETE);
		pulsarFila(R.id.billetesPendientesBillete, 0);
		compruebaDetalle("Sevilla", "Huelva", dia(1), "8:00", "5", "SENCILLO", "DESCUENTO CARNET JOVEN", "Bicicleta",
				"Contratado", "8.55 €", "13.55 €", "Modificar");
		assertTrue(vista(R.id.button1).isEnabled() && vista(R.id.button2).isEnabled());

		actividad.onBackPressed();
		esperarRed();
		pulsarFila(R.id.billetesAbiertosBillete, 0);
		// The open return has no hour, seat or type yet, and its date is 31 days out.
		compruebaDetalle("Huelva", "Sevilla", dia(31), null, null, null, "Sin descuento", "No", null, "9.5 €", null,
				"Cerrar Vuelta");
		assertTrue(vista(R.id.button1).isEnabled());
		// button2 is disabled for an open return.
		assertFalse(vista(R.id.button2).isEnabled());

		// A verification of the ticket answered with no ticket ends as no reply.
		Message vacia = new Message();
		vacia.getData().putString("receivedString", "{\"GETBILLETESREPLY\":[]}");
		((BilleteIndividual) actividad.getFragmentManager().findFragmentByTag("BilleteIndividual")).handlerGetRef.sendMessage(vacia);
		esperaMensaje("Hubo un problema comunicando con el servidor, vuelva a intentarlo.");
	}

	@Test
	public void anadirBillete() throws Exception {
		// Bought with no user, so the ticket is not in the logged-in user's list until it is added
		// by hand.
		JSONObject b = comprar(null, "SIN", null, false, "5").getJSONObject(0);
		entrar();
		abrirTabs(TabsActivity.EachTab.BILLETE);
		assertEquals(0, filas(R.id.billetesPendientesBillete));
		pulsar(R.id.buttonCompradosAddBillete);
		escribir(R.id.editTextAddNumBillete, b.getString("BIL"));
		// A wrong reference must be refused before the right one is tried.
		escribir(R.id.editTextAddNumReferencia, "999");
		pulsar(R.id.buttonAddBillete);
		esperaMensaje("El número de billete o referencia introducidos no son válidos o el billete ya no existe.");
		responder(AlertDialog.BUTTON_POSITIVE);
		escribir(R.id.editTextAddNumReferencia, b.getString("NUMREF"));
		pulsar(R.id.buttonAddBillete);
		esperaMensaje("Billete " + b.getString("BIL") + " agregado correctamente. Consulte su lista de billetes.");
		pulsar(R.id.buttonAddBilleteVolver);
		esperaFilas(R.id.billetesPendientesBillete, 1);
	}

	@Test
	public void anularBilletes() throws Exception {
		User u = entrar();
		String otro = comprar(u, "SIN", null, false, "5", "6").getJSONObject(1).getString("BIL");
		abrirTabs(TabsActivity.EachTab.BILLETE);
		pulsarFila(R.id.billetesPendientesBillete, 0);
		pulsar(R.id.button2);
		// Both tickets of the reference are offered for cancelling, and the button waits for one
		// to be picked.
		esperaFilas(R.id.billetesBorrarBillete, 2);
		esperar(() -> texto(R.id.billetesBorrarTextView).endsWith(
				"un gasto de gestión de 1.00 que se descontará al reembolso que le corresponda."));
		assertFalse(vista(R.id.buttonBorrarBilletes).isEnabled());
		pulsarFila(R.id.billetesBorrarBillete, 0);
		pulsar(R.id.buttonBorrarBilletes);
		esperaMensaje("Sus billetes han sido anulados. Se le reembolsarán 8.50 €.");
		responder(AlertDialog.BUTTON_POSITIVE);
		esperaFilas(R.id.billetesPendientesBillete, 1);
		String plazas = consultar(new ServerParentController().getBusStruct("1", "2", false, 1, "H1-" + MANANA, ""))
				.getJSONObject("GETBUSOCUPACIONREPLY").toString();
		// Seat 5, whose ticket was cancelled, reports STATE 0, while seat 6 still reports 1.
		assertTrue(plazas.contains("{\"NAME\":\"5\",\"STATE\":\"0\"}") && plazas.contains("{\"NAME\":\"6\",\"STATE\":\"1\"}"));

		// Meanwhile the other ticket is changed elsewhere; the list on screen still offers "Anular".
		consultar("MODIFREF NBILLETEORIGINAL='" + otro + "',REF='" + reservar(u, "SIN", null, false, true, "9") + "'");
		pulsarFila(R.id.billetesPendientesBillete, 0);
		assertTrue(vista(R.id.button2).isEnabled());
		pulsar(R.id.button2);
		esperaMensaje("Un billete modificado no puede ser anulado.");
		// After the refusal the pending list stays on screen.
		assertTrue(vista(R.id.billetesPendientesBillete).isShown());
	}

	@Test
	public void modificarBilletePagandoLaDiferencia() throws Exception {
		comprar(entrar(), "SIN", null, false, "5");
		abrirTabs(TabsActivity.EachTab.BILLETE);
		pulsarFila(R.id.billetesPendientesBillete, 0);
		pulsar(R.id.button1);
		esperaMensaje("¿Está seguro de modificar este billete?");
		int dias = 2;
		// getValue is 6 for Saturday and 7 for Sunday. If today plus two days is a Saturday, dias
		// ends at 4, a Monday.
		while (LocalDate.now().plusDays(dias).getDayOfWeek().getValue() > 5)
			dias++;
		// To the weekday 18:30, 11.50 € instead of 9.50 €: the 2.00 € difference goes through payment.
		cambiarServicio(dias, 1, 7);
		ShadowActivity.IntentForResult[] abierta = {null};
		esperar(() -> (abierta[0] = shadowOf(actividad).getNextStartedActivityForResult()) != null);
		Intent pago = abierta[0].intent;
		String url = pago.getStringExtra("msgUrlTpv");
		// Ds_Merchant_Amount is in cents: 200 is the 2.00 € difference.
		assertTrue(url.contains("Ds_Merchant_Amount=200&"));
		String ref = referencia(pago);
		servidor.marcarPagado(ref);
		pagar(pago, ref);
		assertEquals("Modificación finalizada con éxito", mensaje());
		responder(AlertDialog.BUTTON_POSITIVE);
		pulsar(R.id.resumenButtonAcepto);
		pulsarFila(R.id.billetesPendientesBillete, 0);
		compruebaDetalle("Sevilla", "Huelva", dia(dias), "18:30", "7", "SENCILLO1");
		// The changed ticket no longer offers Anular, as the refusal in anularBilletes leads to
		// expect.
		assertFalse(vista(R.id.button2).isEnabled());
	}

	@Test
	public void cerrarVueltaAbierta() throws Exception {
		comprar(entrar(), "ABI", null, false, "6");
		abrirTabs(TabsActivity.EachTab.BILLETE);
		pulsarFila(R.id.billetesAbiertosBillete, 0);
		pulsar(R.id.button1);
		assertEquals("¿Está seguro de que desea cerrar la fecha de vuelta de este billete?", mensaje());
		// Closing the return takes no payment: the success message follows straight after the
		// summary.
		cambiarServicio(3, 0, 3);
		esperaMensaje("Cierre de billete finalizado satisfactoriamente.");
		responder(AlertDialog.BUTTON_POSITIVE);
		pulsar(R.id.resumenButtonAcepto);
		// The closed return moves from the open list to pending, next to the outbound ticket.
		esperaFilas(R.id.billetesPendientesBillete, 2);
		assertEquals(0, filas(R.id.billetesAbiertosBillete));
		pulsarFila(R.id.billetesPendientesBillete, 1);
		compruebaDetalle("Huelva", "Sevilla", dia(3), "10:00", "3", "VUELTA");
	}
}
