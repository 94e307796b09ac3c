/*
 * Start of the app here. Android is not on this machine: Robolectric stands in for it as the app's
 * host. This class starts the sales-server stand-in (ServidorVentas), points the app at it through the
 * property ventamovil.server, launches the start activity (or the one named by -Dactividad), follows
 * the activities it opens (printing and accepting any message shown on the way), then prints the texts of the screen it reaches and writes a PNG of it
 * under target/. Run through the README's start command.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

	@Test
	public void arrancar() throws Exception {
		ServidorVentas servidor = ServidorVentas.arrancar();
		System.setProperty("ventamovil.server", servidor.getUrl());
		String nombre = System.getProperty("actividad", "com.sylaro.socibus.SplashActivitySocibus");
		Activity actual = Robolectric.buildActivity(Class.forName(nombre).asSubclass(Activity.class)).setup().get();
		// Follows the activities that are opened until the screen stays the same for a while.
		long quieto = System.currentTimeMillis();
		Dialog aceptado = null;
		while (System.currentTimeMillis() - quieto < 3000) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent siguiente = shadowOf(actual).getNextStartedActivity();
			if (siguiente != null && siguiente.getComponent() != null) {
				Class<? extends Activity> clase = Class.forName(siguiente.getComponent().getClassName()).asSubclass(Activity.class);
				actual = Robolectric.buildActivity(clase, siguiente).setup().get();
				quieto = System.currentTimeMillis();
			}
			// A message shown on the way (a notice) is read and accepted, as a user would.
			Dialog dialogo = ShadowDialog.getLatestDialog();
			if (dialogo instanceof AlertDialog && dialogo.isShowing() && dialogo != aceptado) {
				System.out.println("Diálogo:");
				imprimirTextos(dialogo.getWindow().getDecorView());
				aceptado = dialogo;
				((AlertDialog) dialogo).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				quieto = System.currentTimeMillis();
			}
			Thread.sleep(10);
		}
		System.out.println("Pantalla: " + actual.getClass().getName());
		ActionBar barra = actual.getActionBar();
		if (barra != null && barra.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS)
			for (int i = 0; i < barra.getTabCount(); i++)
				System.out.println((barra.getSelectedNavigationIndex() == i ? "* " : "  ") + barra.getTabAt(i).getContentDescription());
		View raiz = actual.getWindow().getDecorView();
		imprimirTextos(raiz);
		try {
			raiz.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			raiz.layout(0, 0, 480, 800);
			Bitmap imagen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			raiz.draw(new Canvas(imagen));
			try (FileOutputStream salida = new FileOutputStream("target/pantalla.png")) {
				imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
			}
			System.out.println("Imagen: target/pantalla.png");
		} catch (Throwable e) {
			System.out.println("Sin imagen: " + e);
		}
		servidor.parar();
	}

	private static void imprimirTextos(View vista) {
		if (vista.getVisibility() != View.VISIBLE) return;
		if (vista instanceof TextView && ((TextView) vista).getText().length() > 0)
			System.out.println("  " + ((TextView) vista).getText());
		if (vista instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++)
				imprimirTextos(((ViewGroup) vista).getChildAt(i));
	}
}
