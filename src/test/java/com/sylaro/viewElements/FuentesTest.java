/*
 * Checks that the app's own text view classes load their font files from the assets and keep the
 * look of the widget they extend, with the text colour of their style.
 */
package com.sylaro.viewElements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sylaro.ventamovil.view.elements.MyThinEditText;
import com.sylaro.ventamovil.view.elements.MyThinTextView;

/** The text views load their fonts from the app's assets and take their styles. */
@RunWith(RobolectricTestRunner.class)
public class FuentesTest {

	/**
	 * The Robolectric shadow reports the family name of an asset typeface as its asset path, which
	 * is what the first test compares.
	 */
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

	/** Each view keeps its widget's own look (button, edit field) and takes the text colour of its style. */
	@Test
	public void cadaVistaLlevaSuEstiloSobreElDelWidget() {
		Activity c = Robolectric.buildActivity(Activity.class).setup().get();
		TextView[] vistas = { new HarabaraTextView(c, null), new HarabaraButton(c, null), new HarabaraEditText(c, null),
				new RobotoTextView(c, null), new MyThinEditText(c, null), new MyThinTextView(c, null) };
		for (TextView v : vistas)
			assertEquals(v.getClass().getSimpleName(), 0xFF212121, v.getCurrentTextColor());
		// Indices 1, 2 and 4 are the button and the two edit fields, the only ones expected to
		// have a background of their own.
		for (int i : new int[] { 1, 2, 4 })
			assertNotNull(vistas[i].getClass().getSimpleName(), vistas[i].getBackground());
		// Only the two edit fields, indices 2 and 4, must take focus in touch mode, as an EditText
		// does.
		assertTrue(vistas[2].isFocusableInTouchMode() && vistas[4].isFocusableInTouchMode());
	}
}
