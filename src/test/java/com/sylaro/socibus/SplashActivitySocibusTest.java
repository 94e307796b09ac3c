/*
 * Runs SplashActivitySocibus under Robolectric against the sales server that PruebaConServidor
 * starts. The tests check where the start ends: in the notice dialog, in a version dialog, or with
 * TabsActivitySocibus opened on a chosen tab. arrancar builds the splash and pumps the main looper
 * until a dialog shows a message or an activity is started. Server settings such as setAviso and
 * setVersiones are made before the splash is built, because it queries the server as soon as it
 * starts. VersionTardia holds back the version query so that the configuration reply arrives
 * first.
 */
package com.sylaro.socibus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.sylaro.ventamovil.PruebaConServidor;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.model.LogedUser;

public class SplashActivitySocibusTest extends PruebaConServidor {

	/**
	 * Intent of the activity started after the splash, captured inside the waiting conditions.
	 */
	private Intent siguiente;

	/** Launches the start class and waits for the splash to end in a message or the next activity. */
	private Activity arrancar() {
		Activity splash = Robolectric.buildActivity(SplashActivitySocibus.class).setup().get();
		actividad = splash;
		// The condition assigns siguiente as a side effect; with || it is read only while no
		// dialog message is shown.
		esperar(() -> mensaje() != null || (siguiente = shadowOf(splash).getNextStartedActivity()) != null);
		return splash;
	}

	@Test
	public void arrancaConSuPantallaDeInicio() {
		actividad = Robolectric.buildActivity(SplashActivitySocibus.class).setup().get();
		// The first child of the content view is the splash layout, and its first child is the
		// title text.
		ViewGroup pantalla = (ViewGroup) ((ViewGroup) actividad.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Autobuses Socibus", ((TextView) pantalla.getChildAt(0)).getText().toString());
	}

	@Test
	public void sinUsuarioAbreLasPestanasEnUsuarioTrasElAviso() {
		arrancar();
		// With the server's default notice, the start stops at this dialog until the user accepts
		// it.
		assertEquals("Aviso de prueba: en festivos consulte los horarios especiales.", mensaje());
		responder(android.app.AlertDialog.BUTTON_POSITIVE);
		esperar(() -> (siguiente = shadowOf(actividad).getNextStartedActivity()) != null);
		assertEquals(TabsActivitySocibus.class.getName(), siguiente.getComponent().getClassName());
		// The configuration reply is passed on as JSON text, so the tabs need not query for the
		// stations again.
		assertTrue(siguiente.getStringExtra("msgOrigenesJSON").contains("GETESTACIONESREPLY"));
		TabsActivity tabs = Robolectric.buildActivity(TabsActivitySocibus.class, siguiente).setup().get();
		assertEquals(4, tabs.getActionBar().getTabCount());
		// With no stored user, the tabs open on USUARIO.
		assertEquals(TabsActivity.EachTab.USUARIO.ordinal(), tabs.getActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void conUsuarioGuardadoEmpiezaEnCompra() {
		// An empty notice means no dialog, so the splash goes straight on.
		servidor.setAviso("");
		// A bare activity, used only as a Context for writing the shared preferences that
		// LogedUser reads.
		actividad = Robolectric.buildActivity(Activity.class).get();
		PreferenceManager.getDefaultSharedPreferences(actividad).edit()
				.putString(LogedUser.SHARED_USR_ID_KEY, "1")
				.putString(LogedUser.SHARED_USR_JSON_KEY, "{\"ID\":\"1\",\"NOM\":\"Ana\"}").commit();
		arrancar();
		assertNull(mensaje());
		assertEquals(TabsActivity.EachTab.COMPRA, siguiente.getSerializableExtra(SplashActivitySocibus.MSG_FIRSTTAB));
	}

	@Test
	public void versionesDelServidor() {
		// Latest and critical versions are both above the app's own, so the critical message wins.
		servidor.setVersiones(99, 99);
		arrancar();
		assertTrue(mensaje().startsWith("Esta versión está obsoleta"));
		// Dismissed so that mensaje() on the next start does not see this dialog still showing.
		ShadowDialog.getLatestDialog().dismiss();

		// Only the latest version is above the app's, so the optional-update message is shown.
		servidor.setVersiones(99, 1);
		arrancar();
		assertTrue(mensaje().startsWith("Existe una versión más reciente"));
	}

	/** A splash left with Back, or rotated, before its wait ends: only the splash on screen moves on, once. */
	@Test
	public void unSplashCerradoAntesDeTiempoNoSigue() {
		servidor.setAviso("");
		// The first splash is left with Back; the second is recreated, as on rotation.
		Robolectric.buildActivity(SplashActivitySocibus.class).setup().get().onBackPressed();
		ActivityController<SplashActivitySocibus> girado = Robolectric.buildActivity(SplashActivitySocibus.class).setup();
		girado.recreate();
		actividad = girado.get();
		// The activities started are recorded for the whole application, whichever starts them.
		esperar(() -> (siguiente = shadowOf(actividad).getNextStartedActivity()) != null);
		assertEquals(TabsActivitySocibus.class.getName(), siguiente.getComponent().getClassName());
		// After the network settles, no second activity may have been started by the closed or
		// destroyed splash.
		esperarRed();
		assertNull(shadowOf(actividad).getNextStartedActivity());
		assertNull(mensaje());
	}

	/** The start class as it is, but its version query goes out only when the test sends it. */
	public static class VersionTardia extends SplashActivitySocibus {
		/**
		 * Parameters and handler of the held GETVERSION query, kept until pedirVersion sends them.
		 */
		private String[] version;
		private Handler handlerVersion;

		@Override
		protected void makeConsulta(String[] parameters, Handler handler) {
			// Only the version query is held back; every other query goes out at once.
			if (parameters[0].startsWith("GETVERSION")) {
				version = parameters;
				handlerVersion = handler;
			} else
				super.makeConsulta(parameters, handler);
		}

		void pedirVersion() {
			// Must run after the splash has issued its version query; before that, both fields are
			// still null.
			super.makeConsulta(version, handlerVersion);
		}
	}

	/** The init reply comes before the version reply: a critical version still stops the start. */
	@Test
	public void laVersionQueLlegaTrasLaConfiguracionSeEspera() {
		servidor.setVersiones(99, 99);
		VersionTardia splash = Robolectric.buildActivity(VersionTardia.class).setup().get();
		actividad = splash;
		// Lets the configuration reply arrive and be handled before the version query is sent.
		esperarRed();
		splash.pedirVersion();
		esperar(() -> mensaje() != null || (siguiente = shadowOf(splash).getNextStartedActivity()) != null);
		assertTrue(mensaje().startsWith("Esta versión está obsoleta"));
	}
}
