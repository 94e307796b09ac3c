/*
 * Drives the timetable tab through its screens under Robolectric and checks what reaches the
 * screen: chosen places, discount, date limits, listed services and prices, and the error
 * messages. Each test opens the tabs, fills the origin screen through list dialogs and date
 * pickers, then presses next and waits for the result list. The helpers turn a row of the list
 * into one comparable string and compute the dates and epoch times the pickers use. The expected
 * names, times and prices assume the data the test server answers with, so editing that data means
 * editing these strings.
 */
package com.sylaro.ventamovil.view.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.sylaro.socibus.TabsActivitySocibus;

import com.sylaro.ventamovil.PruebaConServidor;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.SplashActivity;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.view.compra.CompraOrigenDestino;

/** The HORARIOS tab's timetable query, run through its screens against the stand-in. */
public class HorariosTest extends PruebaConServidor {

	/** Picks item n of the list dialog on screen, as a user would. */
	private void elegir(int n) {
		// Only the most recent dialog is clicked, so this must follow the press that opened the
		// list; the wait afterwards lets any request the choice starts finish before the next
		// assertion.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(n);
		esperarRed();
	}

	/**
	 * Epoch milliseconds of local midnight, the form DatePicker min and max dates are compared in;
	 * for today this gives the start of today, not the current time.
	 */
	private static long inicio(LocalDate f) {
		return f.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/** The texts of the row's six fields. */
	private String fila(int lista, int n) {
		// Walks one child of the list's ViewGroup, reading the six text views in left-then-right
		// order and ending each with '|'; replacing newlines keeps multi-line fields on one line.
		View f = ((ViewGroup) vista(lista)).getChildAt(n);
		StringBuilder s = new StringBuilder();
		for (int id : new int[] {R.id.listTituloIzq, R.id.listSubTituloIzq, R.id.listSubSubTituloIzq,
				R.id.listTituloDch, R.id.listSubTituloDch, R.id.listSubSubTituloDch})
			s.append(((TextView) f.findViewById(id)).getText()).append('|');
		return s.toString().replace("\n", " ");
	}

	/** The next day after today that falls on that weekday. */
	private static LocalDate proximo(DayOfWeek dia) {
		// Starts from tomorrow, so the result is never today: on a Saturday, proximo(SATURDAY)
		// gives the Saturday one week later.
		LocalDate f = LocalDate.now().plusDays(1);
		while (f.getDayOfWeek() != dia) f = f.plusDays(1);
		return f;
	}

	private void siguiente(int lista) {
		// Waits until the list exists and has at least one row, because the results screen is
		// filled only after the network reply.
		pulsar(R.id.buttonOrigenSiguiente);
		esperar(() -> actividad.findViewById(lista) != null && ((ViewGroup) actividad.findViewById(lista)).getChildCount() > 0);
	}

	@Test
	public void consultaHorariosConDescuentoYVuelta() {
		abrirTabs(TabsActivity.EachTab.HORARIOS);
		assertEquals(View.GONE, vista(R.id.compra_billetes_layout).getVisibility());
		// The date limit is today plus 60 days, formatted dd/mm/yyyy; only the end is compared
		// because the text has a label in front.
		assertTrue(texto(R.id.compraViewFechaLimite).endsWith(String.format("%1$td/%1$tm/%1$tY", LocalDate.now().plusDays(60))));
		pulsar(R.id.buttonOrigen);
		elegir(0);
		assertEquals("Sevilla", texto(R.id.buttonOrigen));
		pulsar(R.id.buttonDestino);
		elegir(0);
		pulsar(R.id.compra_billetes_descuentos);
		elegir(1);
		assertEquals("DESCUENTO CARNET JOVEN", texto(R.id.textViewTarifasTarifa));
		LocalDate sabado = proximo(DayOfWeek.SATURDAY);
		DatePickerDialog d = fecha(vista(R.id.buttonIdaFecha), sabado, AlertDialog.BUTTON_POSITIVE);
		assertEquals(inicio(LocalDate.now()), d.getDatePicker().getMinDate());
		assertEquals(inicio(LocalDate.now().plusDays(60)), d.getDatePicker().getMaxDate());
		siguiente(R.id.LstOpcionesIda);
		assertEquals("Ida: Sevilla - Huelva", texto(R.id.textViewHorariosIda));
		assertEquals("Sin viaje de vuelta", texto(R.id.textViewHorariosVuelta));
		assertEquals(1, ((ViewGroup) vista(R.id.LstOpcionesIda)).getChildCount());
		// %tA prints the full weekday name in the default locale, so the expected row text follows
		// the JVM locale the test runs in.
		String dia = String.format("%1$tA %1$td/%1$tm/%1$tY|", sabado);
		assertEquals("Salida: 8:00|" + dia + "Libres: 16|Llegada: 9:15|" + dia + "NORMAL|", fila(R.id.LstOpcionesIda, 0));
		// 9,50 € con un 10 % de descuento, más 0,50 € de gastos
		assertEquals(String.format("%.2f €", 9.05), texto(R.id.textViewHorariosDatosPrecio));
		assertEquals(View.GONE, vista(R.id.buttonHorariosSiguiente).getVisibility());

		// Going back must keep the origin and discount already chosen, which the next two
		// assertions check before a return trip is added.
		actividad.onBackPressed();
		esperarRed();
		assertEquals("Sevilla", texto(R.id.buttonOrigen));
		assertEquals("DESCUENTO CARNET JOVEN", texto(R.id.textViewTarifasTarifa));
		// The toggle turns on the return trip so the return date button can be set to the Monday
		// after the chosen Saturday.
		pulsar(R.id.toggleIdaVuelta);
		fecha(vista(R.id.buttonVueltaFecha), sabado.plusDays(2), AlertDialog.BUTTON_POSITIVE);
		siguiente(R.id.LstOpcionesVuelta);
		assertEquals("Vuelta: Huelva - Sevilla", texto(R.id.textViewHorariosVuelta));
		String lunes = String.format("%1$tA %1$td/%1$tm/%1$tY|", sabado.plusDays(2));
		assertEquals("Salida: 10:00|" + lunes + "Libres: 16|Llegada: 11:15|" + lunes + "NORMAL|"
				+ "Salida: 20:00|" + lunes + "Libres: 16|Llegada: 21:00|" + lunes + "DIRECTO|",
				fila(R.id.LstOpcionesVuelta, 0) + fila(R.id.LstOpcionesVuelta, 1));
		// Con dos servicios de vuelta no hay precio hasta elegir uno: 8,55 + 10,35 (11,50 - 10 %) + 0,50
		assertEquals("", texto(R.id.textViewHorariosDatosPrecio));
		((ViewGroup) vista(R.id.LstOpcionesVuelta)).getChildAt(1).performClick();
		// Clicking row 1, the 20:00 DIRECTO service, is what makes a price appear; the sum is the
		// one spelled out in the comment above.
		assertEquals(String.format("%.2f €", 19.40), texto(R.id.textViewHorariosDatosPrecio));
	}

	@Test
	public void faltanDatosOFechaSinServicio() {
		// Each step here checks the message the origin screen shows for input that is still
		// missing, in the order a user could meet them.
		abrirTabs(TabsActivity.EachTab.HORARIOS);
		pulsar(R.id.buttonOrigenSiguiente);
		assertEquals("Por favor, seleccione todos los campos", mensaje());
		pulsar(R.id.buttonDestino);
		assertEquals("Primero tiene que seleccionar un origen", mensaje());
		pulsar(R.id.buttonOrigen);
		// Item 2 of the origin list is the origin named in the comment below, whose route has no
		// Sunday service.
		elegir(2);
		pulsar(R.id.buttonDestino);
		elegir(0);
		pulsar(R.id.buttonOrigenSiguiente);
		assertEquals("Por favor, seleccione todos los campos", mensaje());
		// Cádiz - Sevilla no circula en domingo
		fecha(vista(R.id.buttonIdaFecha), proximo(DayOfWeek.SUNDAY), AlertDialog.BUTTON_POSITIVE);
		pulsar(R.id.buttonOrigenSiguiente);
		esperar(() -> mensaje() != null);
		// Only the start of the message is compared; the list view must not exist, so the screen
		// stays on the origin form.
		assertTrue(mensaje().startsWith("No hay plazas disponibles para la fecha seleccionada en el viaje de ida."));
		assertNull(actividad.findViewById(R.id.LstOpcionesIda));
		// The dialog has to be closed before a new date can be picked.
		responder(AlertDialog.BUTTON_POSITIVE);
		fecha(vista(R.id.buttonIdaFecha), proximo(DayOfWeek.MONDAY), AlertDialog.BUTTON_POSITIVE);
		siguiente(R.id.LstOpcionesIda);
		assertTrue(fila(R.id.LstOpcionesIda, 0).startsWith("Salida: 17:00|"));
	}

	/** The start data came without discounts: the list offers only its default entry. */
	@Test
	public void datosInicialesSinDescuentos() {
		// The start data carries only an empty stations list, so the discount list has nothing
		// from those start data to show beyond its default entry.
		Intent intent = new Intent().putExtra(SplashActivity.MSG_FIRSTTAB, TabsActivity.EachTab.HORARIOS)
				.putExtra("msgOrigenesJSON", "{\"GETESTACIONESREPLY\":[]}");
		actividad = Robolectric.buildActivity(TabsActivitySocibus.class, intent).setup().get();
		esperarRed();
		pulsar(R.id.compra_billetes_descuentos);
		elegir(0);
		assertEquals("Sin descuento", texto(R.id.textViewTarifasTarifa));
	}

	/** Android rebuilds the screen and its open date picker through their no-argument constructors, as after a rotation. */
	@Test
	public void pantallaRecreadaConCalendarioAbierto() {
		TabsActivitySocibus.getCONFIGURACION();
		// A plain Activity hosts the fragment by itself, so recreate() rebuilds the fragment
		// through its no-argument constructor, not through the tabs activity.
		ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
		c.get().getFragmentManager().beginTransaction().add(android.R.id.content, new CompraOrigenDestino(false)).commit();
		actividad = c.get();
		esperarRed();
		pulsar(R.id.buttonIdaFecha);
		// The date picker opened just before is recreated with the activity; the dialog found next
		// is that rebuilt one.
		actividad = c.recreate().get();
		esperarRed();
		assertEquals(View.GONE, vista(R.id.compra_billetes_layout).getVisibility());
		LocalDate sabado = proximo(DayOfWeek.SATURDAY);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(sabado.getYear(), sabado.getMonthValue() - 1, sabado.getDayOfMonth());
		responder(AlertDialog.BUTTON_POSITIVE);
		// The chosen date must show in the "EEEE, dd/MM/yy" format, which proves the rebuilt
		// picker still writes back into the rebuilt fragment.
		assertEquals(DateFormat.format("EEEE, dd/MM/yy", inicio(sabado)).toString(), texto(R.id.textViewIdaFecha));
		pulsar(R.id.buttonOrigen);
		elegir(0);
		assertEquals("Sevilla", texto(R.id.buttonOrigen));
	}
}
