package com.sylaro.ventamovil.view.compra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.sylaro.ventamovil.PruebaConServidor;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.server.ErrorCodes;
import com.sylaro.ventamovil.server.ServerParentController;
import com.sylaro.ventamovil.view.elements.AdaptadorListaTarifas;
import com.sylaro.ventamovil.view.elements.AdaptadorListaTarifas.InfoTarifas;

/** The purchase jobs of the COMPRA tab, run through its screens against the stand-in server and bank page. */
public class CompraTest extends PruebaConServidor {

	/** Logged out, COMPRA shows NoIniciado; its button leads to IniciaSesion, where the seed user logs in. */
	private void iniciarSesion() {
		ServerParentController.uid = "UNIQUEID movil1";
		abrirTabs(TabsActivity.EachTab.COMPRA);
		pulsar(R.id.button_necesita_iniciar);
		escribir(R.id.editTextUser, "prueba");
		escribir(R.id.editTextPass, "prueba123");
		pulsar(R.id.buttonIniciar);
		esperar(LogedUser::isLogedIn);
		pestana(TabsActivity.EachTab.COMPRA);
	}

	/** The view with that id once it is on screen and satisfies the condition (e.g. a reply came in). */
	private <T extends View> T listo(int id, Predicate<T> condicion) {
		esperar(() -> actividad.findViewById(id) != null && condicion.test(actividad.findViewById(id)));
		return actividad.findViewById(id);
	}

	/** Opens the list with the button and picks the item with that text. */
	private void elegir(View boton, String item) {
		esperar(boton::isEnabled);
		boton.performClick();
		esperarRed();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		CharSequence[] items = shadowOf(d).getItems();
		for (int i = 0; i < items.length; i++)
			if (items[i].toString().equals(item)) {
				shadowOf(d).clickOnItem(i);
				esperarRed();
				return;
			}
		throw new AssertionError("No está " + item);
	}

	private static Calendar dia(int dias) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, dias);
		return c;
	}

	/** CompraOrigenDestino for tomorrow (vuelta 0 none, 1 the day after, 2 open), then Siguiente. */
	private void viaje(String origen, String destino, int billetes, int vuelta) {
		listo(R.id.compraViewFechaLimite, (TextView t) -> t.length() > 0);
		elegir(vista(R.id.buttonOrigen), origen);
		elegir(vista(R.id.buttonDestino), destino);
		fecha(vista(R.id.buttonIdaFecha), LocalDate.now().plusDays(1), AlertDialog.BUTTON_POSITIVE);
		if (vuelta > 0) {
			pulsar(R.id.toggleIdaVuelta);
			fecha(vista(R.id.buttonVueltaFecha), LocalDate.now().plusDays(2), vuelta == 1 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEUTRAL);
		}
		for (int i = 1; i < billetes; i++)
			vista(R.id.btn_plus).performClick();
		pulsar(R.id.buttonOrigenSiguiente);
	}

	/** Picks the first service of the list. */
	private void primero(int lista) {
		listo(lista, (ViewGroup l) -> l.getChildCount() > 0).getChildAt(0).performClick();
	}

	/** Another device sends this order to the sales server. */
	private void otroMovil(String orden) {
		String propio = ServerParentController.uid;
		ServerParentController.uid = "UNIQUEID movil2";
		boolean[] hecho = {false};
		new ServerParentController().downloadParameters(new String[] {orden}, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				hecho[0] = true;
			}
		});
		esperar(() -> hecho[0]);
		ServerParentController.uid = propio;
	}

	/** The seat map, once both its replies are in (AutobusView enables its button then). */
	private ViewGroup mapa() {
		listo(R.id.buttonAutobusSiguiente, View::isEnabled);
		return (ViewGroup) vista(R.id.layoutAutobus);
	}

	/** Presses the map's button once the map is loaded. */
	private void siguienteMapa() {
		mapa();
		pulsar(R.id.buttonAutobusSiguiente);
	}

	/** Seat n of the map (0 is the stairs of bus A). */
	private View asiento(int n) {
		ViewGroup mapa = mapa();
		for (int i = 0; i < mapa.getChildCount(); i++)
			if (mapa.getChildAt(i) instanceof AutobusView.AsientoView && n-- == 0)
				return mapa.getChildAt(i);
		throw new AssertionError();
	}

	/** The names on the chosen seats, in map order. */
	private List<String> elegidas() {
		List<String> l = new ArrayList<>();
		ViewGroup mapa = mapa();
		for (int i = 0; i < mapa.getChildCount(); i++)
			if (mapa.getChildAt(i) instanceof TextView)
				l.add(((TextView) mapa.getChildAt(i)).getText().toString());
		return l;
	}

	/** Scrolls TarifasEquipaje to row n (the last one is the footer) and returns it, as drawn anew. */
	private View fila(int n) {
		ListView lista = listo(R.id.LstTarifasEquipajes, (ListView l) -> l.getChildCount() > 0);
		lista.setSelection(n < 0 ? lista.getCount() - 1 : n);
		esperarRed();
		return lista.getChildAt(0);
	}

	/** The button opens MensajesActivity with the conditions layout whose title is titulo. */
	private void condiciones(int boton, String titulo) {
		vista(boton).performClick();
		Intent i = shadowOf(actividad).getNextStartedActivity();
		Activity m = Robolectric.buildActivity(MensajesActivity.class, i).setup().get();
		ViewGroup contenido = (ViewGroup) ((ViewGroup) ((ViewGroup) m.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(titulo, ((TextView) contenido.getChildAt(0)).getText().toString());
	}

	/** The summary once SETREF and CHECKREF have answered ("Acepto" is enabled then). */
	private void resumen() {
		listo(R.id.resumenButtonAcepto, View::isEnabled);
	}

	/** Presses "Acepto" and returns the intent that opens the payment page. */
	private Intent aceptar() {
		resumen();
		pulsar(R.id.resumenButtonAcepto);
		Intent pago = shadowOf(actividad).getNextStartedActivityForResult().intent;
		assertEquals(PasarelaPagoActivity.class.getName(), pago.getComponent().getClassName());
		return pago;
	}

	/** Waits for the message of that server error code. */
	private void aviso(String codigo) {
		esperar(() -> ErrorCodes.getErrorStringForCode(codigo).equals(mensaje()));
	}

	@Test
	public void compraSoloIdaDeDosViajerosConPago() {
		iniciarSesion();
		viaje("Sevilla", "Huelva", 2, 0);
		primero(R.id.LstOpcionesIda);
		assertEquals("19.50 €", texto(R.id.textViewHorariosDatosPrecio));
		pulsar(R.id.buttonHorariosSiguiente);
		assertEquals("[1, 2]", elegidas().toString());
		asiento(3).performClick();
		assertEquals("[2, 3]", elegidas().toString());
		siguienteMapa();

		// Traveller 1 takes a bike; traveller 2 is a pensioner with excess luggage; both take insurance.
		fila(0).findViewById(R.id.checkBoxTarifasBicicletaIda).performClick();
		esperarRed();
		assertTrue(mensaje().startsWith("Si transporta una bicicleta"));
		elegir(fila(0).findViewById(R.id.textViewTarifasTarifa), "SIN DESCUENTO.");
		elegir(fila(1).findViewById(R.id.textViewTarifasTarifa), "DESCUENTO JUBILADO");
		fila(1).findViewById(R.id.textViewTarifasEquipaje).performClick();
		esperarRed();
		AlertDialog bultos = (AlertDialog) ShadowDialog.getLatestDialog();
		((NumberPicker) bultos.findViewById(R.id.np)).setValue(1);
		bultos.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		fila(-1);
		pulsar(R.id.buttonGreySiguiente);
		assertEquals("Complete todos los campos por favor.", mensaje());
		((TextView) fila(1).findViewById(R.id.editTextTarifasDocumento)).setText("11111111H");
		DatePickerDialog nacimiento = fecha(fila(1).findViewById(R.id.buttonIdaFecha), null, AlertDialog.BUTTON_POSITIVE);
		Calendar limite = Calendar.getInstance();
		limite.setTimeInMillis(nacimiento.getDatePicker().getMaxDate());
		assertEquals(dia(1).get(Calendar.YEAR) - 65, limite.get(Calendar.YEAR));
		fila(-1);
		assertEquals("Contratar seguro de viaje (3.0 €)", texto(R.id.textViewTarifasSeguroViaje));
		condiciones(R.id.tarifaButtonLeer, "Condiciones del seguro de viaje");
		condiciones(R.id.tarifasEquipajesButtonCondiciones, "Condiciones de equipaje"); // hidden for Socibus
		pulsar(R.id.checkBoxTarifasSeguroViaje);
		pulsar(R.id.buttonGreySiguiente);

		assertEquals("prueba@correo.example", texto(R.id.editTextMail));
		condiciones(R.id.buttonDatoLopd, "Protección de datos");
		pulsar(R.id.buttonDatoSiguiente);

		// 9.50 + 5.00 bike, 5.70 (40 %) + 2.00 luggage, 0.50 fees, 2 x 1.50 insurance
		resumen();
		assertEquals("Nombre: Ana García", texto(R.id.textViewResumenNombre));
		assertEquals("25.70 €", texto(R.id.textViewResumenPrecioTotal));
		assertEquals("0.5€ de gastos incluidos", texto(R.id.textViewResumenGastosTitle));
		assertEquals("3.0€ del seguro incluidos", texto(R.id.textViewResumenSeguroViaje));
		ViewGroup plazas = (ViewGroup) vista(R.id.resumenViajerosIdaAsientosLayout);
		assertEquals("Plaza: 3", ((TextView) plazas.getChildAt(1).findViewById(R.id.textViewViajeroNPlaza)).getText());
		condiciones(R.id.resumenButtonLeer, "Condiciones de compra");
		Intent pago = aceptar();
		assertTrue(pago.getStringExtra(ResumenCompraUnico.msgUrlTpv).contains("Ds_Merchant_Amount=2570&"));
		assertEquals("prueba@correo.example", pago.getStringExtra(ResumenCompraUnico.msgEmail));

		// The stand-in bank page has not been paid: no tickets, and the summary says so.
		pagar(pago, referencia(pago));
		assertEquals(ErrorCodes.getErrorStringForCode("4002"), mensaje());
		pago = aceptar();
		servidor.marcarPagado(referencia(pago));
		pagar(pago, referencia(pago));
		assertEquals("Compra finalizada con éxito", mensaje());
		pulsar(R.id.resumenButtonAcepto);
		assertEquals(2, listo(R.id.billetesPendientesBillete, (ViewGroup l) -> l.getChildCount() > 0).getChildCount());

		// The next buyer finds seats 2 and 3 taken and one bike place left.
		pestana(TabsActivity.EachTab.COMPRA);
		viaje("Sevilla", "Huelva", 2, 0);
		primero(R.id.LstOpcionesIda);
		pulsar(R.id.buttonHorariosSiguiente);
		assertEquals("[1, 4]", elegidas().toString());
		asiento(2).performClick();
		assertEquals("[1, 4]", elegidas().toString());
		siguienteMapa();
		assertEquals("Espacio disponible para 1 bicicletas en este trayecto.", texto(R.id.textViewTarifasBicisDisponibles));
		fila(0).findViewById(R.id.checkBoxTarifasBicicletaIda).performClick();
		fila(1).findViewById(R.id.checkBoxTarifasBicicletaIda).performClick();
		esperarRed();
		assertTrue(mensaje().startsWith("Se ha superado el máximo espacio"));
		assertFalse(((CheckBox) fila(1).findViewById(R.id.checkBoxTarifasBicicletaIda)).isChecked());
	}

	@Test
	public void dialogoDeEquipajeAlGirarLaPantalla() {
		// Opened as TarifasEquipaje opens it for a traveller, on an activity that is then rotated.
		ActivityController<Activity> giro = Robolectric.buildActivity(Activity.class).setup();
		ArrayList<InfoTarifas> viajeros = new ArrayList<>(List.of(new InfoTarifas()));
		new AdaptadorListaTarifas.NumberPickerFragment(giro.get(), viajeros.get(0), new AdaptadorListaTarifas(giro.get(), viajeros, null))
				.show(giro.get().getFragmentManager(), "timePicker");
		esperarRed();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The system rebuilds it through the empty constructor, without the row it edits: it closes instead of failing.
		giro.recreate();
		esperarRed();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(giro.get().getFragmentManager().findFragmentByTag("timePicker"));
	}

	@Test
	public void compraDeIdaYVuelta() {
		iniciarSesion();
		viaje("Sevilla", "Huelva", 1, 1);
		primero(R.id.LstOpcionesIda);
		primero(R.id.LstOpcionesVuelta);
		assertEquals("19.50 €", texto(R.id.textViewHorariosDatosPrecio));
		pulsar(R.id.buttonHorariosSiguiente);
		assertEquals("[1]", elegidas().toString());
		assertEquals("Plazas para la ida", texto(R.id.textViewBus));
		siguienteMapa();
		asiento(5).performClick();
		assertEquals("Plazas para la vuelta", texto(R.id.textViewBus));
		siguienteMapa();
		assertEquals("Bici vuelta (5.00€)", ((TextView) fila(0).findViewById(R.id.textViewTarifaBicicletaVuelta)).getText());
		fila(0).findViewById(R.id.checkBoxTarifasBicicletaVuelta).performClick();
		elegir(fila(0).findViewById(R.id.textViewTarifasTarifa), "SIN DESCUENTO.");
		fila(-1);
		pulsar(R.id.buttonGreySiguiente);
		pulsar(R.id.buttonDatoSiguiente);
		resumen();
		assertEquals("Vuelta: Huelva - Sevilla", texto(R.id.titleResumenVuelta));
		ViewGroup vuelta = (ViewGroup) vista(R.id.resumenViajerosVueltaAsientosLayout);
		assertEquals("Plaza: 5", ((TextView) vuelta.getChildAt(0).findViewById(R.id.textViewViajeroNPlaza)).getText());
		assertEquals("24.50 €", texto(R.id.textViewResumenPrecioTotal));

		// Open return on the unnumbered Huelva - Ayamonte service: a new purchase from the start.
		pestana(TabsActivity.EachTab.HORARIOS);
		pestana(TabsActivity.EachTab.COMPRA);
		viaje("Huelva", "Ayamonte", 1, 2);
		primero(R.id.LstOpcionesIda);
		String plazo = "Plazo vuelta abierta " + new SimpleDateFormat("dd/MM/yyyy").format(dia(31).getTime());
		assertEquals(plazo, texto(R.id.textViewHorariosVueltaAbierta));
		assertEquals("10.10 €", texto(R.id.textViewHorariosDatosPrecio));
		pulsar(R.id.buttonHorariosSiguiente);
		assertFalse(asiento(5).performClick());
		assertEquals("Plano orientativo.\n En este servicio los billetes son sin numerar", texto(R.id.autobusViewNotaOrientativa));
		siguienteMapa();
		// A discount whose date needs no check (comprobacion 0) still opens its date picker.
		elegir(fila(0).findViewById(R.id.textViewTarifasTarifa), "DESCUENTO ESTUDIANTE");
		fecha(fila(0).findViewById(R.id.buttonIdaFecha), null, AlertDialog.BUTTON_POSITIVE);
		elegir(fila(0).findViewById(R.id.textViewTarifasTarifa), "SIN DESCUENTO.");
		fila(-1);
		pulsar(R.id.buttonGreySiguiente);
		pulsar(R.id.buttonDatoSiguiente);
		resumen();
		assertEquals("Plaza: SN", texto(R.id.textViewViajeroNPlaza));
		assertEquals(plazo, texto(R.id.textViewHorariosVueltaAbierta));
		assertEquals("10.10 €", texto(R.id.textViewResumenPrecioTotal));

		// The payment page ends with neither OK nor cancelled: the summary asks the server for the reference's state.
		Intent pago = aceptar();
		servidor.marcarPagado(referencia(pago));
		shadowOf(actividad).receiveResult(pago, Activity.RESULT_FIRST_USER, null);
		esperar(() -> mensaje() != null);
		assertEquals("Compra finalizada con éxito", mensaje());
	}

	/** The payment page as the summary opens it: the script for the bank's page, and Back before and after paying. */
	@Test
	public void paginaDePago() {
		abrirTabs(TabsActivity.EachTab.COMPRA);
		Intent pago = new Intent(actividad, PasarelaPagoActivity.class).putExtra(ResumenCompraUnico.msgEmail, "ana@correo.example")
				.putExtra(ResumenCompraUnico.msgUrlTpv, servidor.getUrl().replaceAll("/serverJSON.*", "/tpv/realizarPago?Ds_Merchant_Order=1"));
		// Back before the first page has loaded leaves the page, cancelled.
		PasarelaPagoActivity pasarela = Robolectric.buildActivity(PasarelaPagoActivity.class, pago).setup().get();
		pasarela.onBackPressed();
		assertTrue(pasarela.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pasarela).getResultCode());

		pasarela = Robolectric.buildActivity(PasarelaPagoActivity.class, pago).setup().get();
		WebView web = pasarela.findViewById(R.id.webview);
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://sis-t.redsys.es:25443/sis/realizarPago");
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("value='ana@correo.example';"));
		web.loadUrl("http://www.empresa.example/VentaOnlinePruebas/pagoOK.aspx?Ds_Order=1");
		pasarela.onBackPressed();
		assertTrue(mensaje().startsWith("Ha efectuado el pago, pero todavía no ha sido confirmado."));
		assertFalse(pasarela.isFinishing());
	}

	@Test
	public void erroresDeCompra() {
		iniciarSesion();
		String manana = new SimpleDateFormat("yyyyMMdd").format(dia(1).getTime());
		String sevillaHuelva = "SETREF ORIGEN='1',DESTINO='2',TVUELTA='SIN',VUELTA='0',VUELTAABIERTA='0',EXPIDA='H1-"
				+ manana + "',NBILLETES='1',PLAZASIDA=";

		// Seat 1, preselected, is taken by another buyer before the fares step.
		viaje("Sevilla", "Huelva", 1, 0);
		primero(R.id.LstOpcionesIda);
		pulsar(R.id.buttonHorariosSiguiente);
		otroMovil(sevillaHuelva + "'1'");
		siguienteMapa();
		aviso("3005");
		assertEquals("[2]", elegidas().toString());

		// Seat 2 is sold while the hold runs out during the payment: other seats are given.
		siguienteMapa();
		elegir(fila(0).findViewById(R.id.textViewTarifasTarifa), "SIN DESCUENTO.");
		fila(-1);
		pulsar(R.id.buttonGreySiguiente);
		pulsar(R.id.buttonDatoSiguiente);
		Intent pago = aceptar();
		servidor.caducar(referencia(pago));
		otroMovil(sevillaHuelva + "'2'");
		servidor.marcarPagado(referencia(pago));
		pagar(pago, referencia(pago));
		assertTrue(mensaje().startsWith("Las plazas que había seleccionado fueron vendidas"));

		// A large family card valid on the trip day, then the trip moved a day later.
		pestana(TabsActivity.EachTab.HORARIOS);
		pestana(TabsActivity.EachTab.COMPRA);
		viaje("Sevilla", "Huelva", 1, 0);
		primero(R.id.LstOpcionesIda);
		pulsar(R.id.buttonHorariosSiguiente);
		siguienteMapa();
		elegir(fila(0).findViewById(R.id.textViewTarifasTarifa), "DESCUENTO FAMILIA NUMEROSA");
		((TextView) fila(0).findViewById(R.id.editTextTarifasDocumento)).setText("F-123");
		fecha(fila(0).findViewById(R.id.buttonIdaFecha), null, AlertDialog.BUTTON_POSITIVE);
		for (int i = 0; i < 3; i++) {
			actividad.onBackPressed();
			esperarRed();
		}
		fecha(vista(R.id.buttonIdaFecha), LocalDate.now().plusDays(2), AlertDialog.BUTTON_POSITIVE);
		pulsar(R.id.buttonOrigenSiguiente);
		primero(R.id.LstOpcionesIda);
		pulsar(R.id.buttonHorariosSiguiente);
		siguienteMapa();
		aviso("3202");

		// The only Huelva - Ayamonte bus has four places left.
		otroMovil("SETREF ORIGEN='2',DESTINO='4',TVUELTA='SIN',VUELTA='0',VUELTAABIERTA='0',EXPIDA='H8-" + manana + "',NBILLETES='5'");
		pestana(TabsActivity.EachTab.HORARIOS);
		pestana(TabsActivity.EachTab.COMPRA);
		viaje("Huelva", "Ayamonte", 5, 0);
		aviso("2000");
		vista(R.id.buttonOrigenSiguiente);
	}
}
