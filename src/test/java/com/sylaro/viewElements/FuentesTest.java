package com.sylaro.viewElements;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The text views load their fonts from the app's assets. */
@RunWith(RobolectricTestRunner.class)
public class FuentesTest {

	private static String fuente(TextView vista) {
		return shadowOf(vista.getTypeface()).getFontDescription().getFamilyName();
	}

	@Test
	public void cadaVistaLlevaSuFuenteDeAssets() {
		Context c = RuntimeEnvironment.getApplication();
		assertEquals("fonts/Harabara.ttf", fuente(new HarabaraTextView(c, null)));
		assertEquals("fonts/Harabara.ttf", fuente(new HarabaraButton(c, null)));
		assertEquals("fonts/Harabara.ttf", fuente(new HarabaraEditText(c, null)));
		assertEquals("fonts/Roboto-Light.ttf", fuente(new RobotoTextView(c, null)));
	}
}
