package ejemplos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sylaro.servercomm.KSoap;
import com.sylaro.splashview.ParentActivity;
import com.sylaro.splashview.SplashActivity;
import com.sylaro.viewElements.HarabaraTextView;
import com.sylaro.viewElements.RobotoTextView;

/**
 * Ejemplo mínimo de la librería splashview: pide la versión al servidor de ventamovil.server con KSoap y,
 * según las versiones que responda, muestra el aviso de actualización obligatoria, la pregunta de
 * actualización o pasa a la pantalla Inicio.
 */
public class SplashEjemplo extends SplashActivity {

	public SplashEjemplo() {
		splashMaxTime = 2000;
	}

	@Override
	protected KSoap getServer() {
		return new KSoap(System.getProperty("ventamovil.server"));
	}

	@Override
	protected void consultaInit() {
		HarabaraTextView texto = new HarabaraTextView(this, null);
		texto.setText("Consultando la versión…");
		setContentView(texto);
		askVersion();
	}

	@Override
	protected Intent getIntentForNextActivity() {
		return null;
	}

	@Override
	protected Class<? extends Activity> getNextActivity() {
		return Inicio.class;
	}

	@Override
	protected void loadInitInfo(Bundle savedInstanceState) {
	}

	/** Pantalla a la que pasa el splash cuando la versión está al día. */
	public static class Inicio extends ParentActivity {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			RobotoTextView texto = new RobotoTextView(this, null);
			texto.setText("Versión al día");
			setContentView(texto);
		}
	}
}
