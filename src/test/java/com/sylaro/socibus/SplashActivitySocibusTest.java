package com.sylaro.socibus;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivitySocibusTest {

	@Test
	public void arrancaConSuPantallaDeInicio() {
		// No server here: a closed local port answers every request with a connection error.
		System.setProperty("ventamovil.server", "http://127.0.0.1:9/serverJSON/service.asmx");
		SplashActivitySocibus splash = Robolectric.buildActivity(SplashActivitySocibus.class).setup().get();
		ViewGroup pantalla = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Autobuses Socibus", ((TextView) pantalla.getChildAt(0)).getText().toString());
	}
}
