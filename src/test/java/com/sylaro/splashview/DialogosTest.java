/*
 * Exercises the dialog helpers of the three base classes. These are showTitledMessage on a
 * ParentActivity, showYesNoMessage on a ParentFragmentActivity, and showYesNoMessage and
 * showMessage on a ParentFragment added to that activity. Each helper returns its AlertDialog, and
 * the test reads the message, title and button texts through Robolectric shadows. A helper called
 * from a fragment whose activity has finished returns null.
 */
package com.sylaro.splashview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The dialog helpers of ParentActivity, ParentFragmentActivity and ParentFragment. */
@RunWith(RobolectricTestRunner.class)
public class DialogosTest {

	/**
	 * A subclass with nothing added, so the activity built behaves as ParentActivity does.
	 */
	public static class Pantalla extends ParentActivity {
	}

	/**
	 * Label of the dialog's button with that index.
	 */
	private static String texto(AlertDialog d, int boton) {
		return d.getButton(boton).getText().toString();
	}

	@Test
	public void mensajesYPreguntasDeLasTresBases() {
		Pantalla pantalla = Robolectric.buildActivity(Pantalla.class).setup().get();
		// Held in an array so the lambda can set it.
		boolean[] pulsado = {false};
		AlertDialog d = pantalla.showTitledMessage("Hola", "Título", (dialogo, boton) -> pulsado[0] = true);
		assertEquals("Hola", shadowOf(d).getMessage());
		assertEquals("Título", shadowOf(d).getTitle());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click listener runs only once the main looper is idled, so pulsado is checked after
		// that.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pulsado[0]);

		d = Robolectric.buildActivity(ParentFragmentActivity.class).setup().get().showYesNoMessage("¿Seguro?", null, null, null);
		assertEquals("¿Seguro?", shadowOf(d).getMessage());
		// The yes/no helper labels its buttons "Sí" and "No".
		assertEquals("Sí", texto(d, AlertDialog.BUTTON_POSITIVE));
		assertEquals("No", texto(d, AlertDialog.BUTTON_NEGATIVE));

		ParentFragment fragmento = new ParentFragment();
		// commitNow attaches the fragment synchronously, so it already has its activity when asked
		// for a dialog.
		pantalla.getFragmentManager().beginTransaction().add(fragmento, null).commitNow();
		d = fragmento.showYesNoMessage("¿Borrar?");
		assertEquals("¿Borrar?", shadowOf(d).getMessage());
		assertEquals("No", texto(d, AlertDialog.BUTTON_NEGATIVE));
		pantalla.finish();
		// Once the activity is finishing, the fragment shows nothing and returns null.
		assertNull(fragmento.showMessage("Tarde"));
	}
}
