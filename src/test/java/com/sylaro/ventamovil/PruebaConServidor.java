package com.sylaro.ventamovil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.sylaro.socibus.TabsActivitySocibus;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.view.compra.PasarelaPagoActivity;

import stub.ServidorVentas;

/**
 * Base of the tests that run the app's screens against the sales-server stand-in: each test gets a
 * fresh stand-in on 127.0.0.1, no stored user, and helpers to act as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaConServidor {

	protected ServidorVentas servidor;
	protected Activity actividad;

	@Before
	public void arrancarServidor() {
		servidor = ServidorVentas.arrancar();
		System.setProperty("ventamovil.server", servidor.getUrl());
		LogedUser.closeSession();
	}

	@After
	public void pararServidor() {
		// Replies still in flight are handled here, so that nothing of this test reaches the next one.
		esperarRed();
		servidor.parar();
	}

	/** Opens the tabs activity as the splash does, on the given first tab. */
	protected TabsActivity abrirTabs(TabsActivity.EachTab primera) {
		Intent intent = new Intent().putExtra(SplashActivity.MSG_FIRSTTAB, primera).putExtra("msgOrigenesJSON", "");
		actividad = Robolectric.buildActivity(TabsActivitySocibus.class, intent).setup().get();
		esperarRed();
		return (TabsActivity) actividad;
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	protected void esperar(BooleanSupplier condicion) {
		long limite = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condicion.getAsBoolean()) return;
			assertTrue("Tiempo de espera agotado", System.currentTimeMillis() < limite);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Lets the requests in flight come back and their handlers run. */
	protected void esperarRed() {
		long fin = System.currentTimeMillis() + 400;
		esperar(() -> System.currentTimeMillis() > fin);
	}

	protected View vista(int id) {
		View v = actividad.findViewById(id);
		assertTrue("No está la vista " + actividad.getResources().getResourceEntryName(id), v != null);
		return v;
	}

	protected void pulsar(int id) {
		vista(id).performClick();
		esperarRed();
	}

	protected void escribir(int id, String texto) {
		((TextView) vista(id)).setText(texto);
	}

	protected String texto(int id) {
		return ((TextView) vista(id)).getText().toString();
	}

	/** The message of the dialog on screen, or null. */
	protected String mensaje() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) return null;
		TextView t = d.findViewById(android.R.id.message);
		return t == null ? null : t.getText().toString();
	}

	/** Presses the dialog's button (AlertDialog.BUTTON_POSITIVE, ...) as a user would. */
	protected void responder(int boton) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(boton).performClick();
		esperarRed();
	}

	/** Selects the tab as a user would. */
	protected void pestana(TabsActivity.EachTab tab) {
		actividad.getActionBar().getTabAt(tab.ordinal()).select();
		esperarRed();
	}

	/** Opens the date picker with the button, sets day dia (null keeps the picker's) and answers with that button. */
	protected DatePickerDialog fecha(View boton, LocalDate dia, int respuesta) {
		boton.performClick();
		esperarRed();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		if (dia != null)
			d.updateDate(dia.getYear(), dia.getMonthValue() - 1, dia.getDayOfMonth());
		responder(respuesta);
		return d;
	}

	/** The reference that the payment page is opened for. */
	protected static String referencia(Intent pago) {
		return pago.getStringExtra("msgUrlTpv").replaceAll(".*Ds_Merchant_Order=(\\d+).*", "$1");
	}

	/** Opens the payment page, makes the bank page's "payment done" call into it and hands its result back. */
	protected void pagar(Intent pago, String ref) {
		PasarelaPagoActivity pasarela = Robolectric.buildActivity(PasarelaPagoActivity.class, pago).setup().get();
		Object banco = shadowOf((WebView) pasarela.findViewById(R.id.webview)).getJavascriptInterface("Android");
		try {
			Method pagoOK = banco.getClass().getMethod("pagoOK", String.class, String.class, String.class, String.class, String.class);
			pagoOK.setAccessible(true);
			pagoOK.invoke(banco, ref, "000001", "0", "20261217", "firma");
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		esperar(pasarela::isFinishing);
		shadowOf(actividad).receiveResult(pago, shadowOf(pasarela).getResultCode(), shadowOf(pasarela).getResultIntent());
		esperarRed();
	}

	protected boolean hayUsuarioGuardado() {
		return PreferenceManager.getDefaultSharedPreferences(actividad).contains(LogedUser.SHARED_USR_ID_KEY);
	}
}
