package com.sylaro.splashview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.sylaro.ventamovil.PruebaConServidor;

import ejemplos.SplashEjemplo;

/** The library splash, through its example, against the stand-in's versions (the manifest's versionCode is 10). */
public class SplashActivityTest extends PruebaConServidor {

	private Intent siguiente;

	private void arrancar(int ultima, int critica) {
		servidor.setVersiones(ultima, critica);
		Activity splash = Robolectric.buildActivity(SplashEjemplo.class).setup().get();
		actividad = splash;
		esperar(() -> mensaje() != null || (siguiente = shadowOf(splash).getNextStartedActivity()) != null);
	}

	@Test
	public void laCriticaGanaLuegoLaOpcionalYSiNoSigue() {
		arrancar(11, 11);
		assertTrue(mensaje().startsWith("Esta versión está obsoleta"));
		ShadowDialog.getLatestDialog().dismiss();

		arrancar(11, 10);
		assertTrue(mensaje().startsWith("Existe una versión más reciente"));
		ShadowDialog.getLatestDialog().dismiss();

		arrancar(10, 10);
		assertNull(mensaje());
		assertEquals(SplashEjemplo.Inicio.class.getName(), siguiente.getComponent().getClassName());
	}

	/** A splash left with Back, or rotated, before its wait ends: only the splash on screen moves on, once. */
	@Test
	public void unSplashCerradoAntesDeTiempoNoSigue() {
		Robolectric.buildActivity(SplashEjemplo.class).setup().get().onBackPressed();
		ActivityController<SplashEjemplo> girado = Robolectric.buildActivity(SplashEjemplo.class).setup();
		girado.recreate();
		actividad = girado.get();
		// The activities started are recorded for the whole application, whichever starts them.
		esperar(() -> (siguiente = shadowOf(actividad).getNextStartedActivity()) != null);
		assertEquals(SplashEjemplo.Inicio.class.getName(), siguiente.getComponent().getClassName());
		long fin = System.currentTimeMillis() + 2500;
		esperar(() -> System.currentTimeMillis() > fin);
		assertNull(shadowOf(actividad).getNextStartedActivity());
		assertNull(mensaje());
	}
}
