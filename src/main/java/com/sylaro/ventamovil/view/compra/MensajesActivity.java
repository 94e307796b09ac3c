/*
 * Bare activity that shows whichever layout resource id the caller passes in the
 * msgIdLayoutMensajeActivity extra, under a purchase-conditions title. With no id (default -1) it
 * logs and finishes, and it never shows an options menu.
 */
package com.sylaro.ventamovil.view.compra;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

public class MensajesActivity extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int idLayoutMensaje = getIntent().getExtras().getInt("msgIdLayoutMensajeActivity", -1);
		if(idLayoutMensaje == -1){
			Log.e("MensajesActiviy", "No se ha pasado ningún ID de layout para cargar");
			finish();
		}
		else{
			setContentView(idLayoutMensaje);
			try{
				getActionBar().setTitle("Condiciones de compra");
			}catch(Exception e){
				Log.e("MensajesActiviy", "No existe action bar");
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}	

}
