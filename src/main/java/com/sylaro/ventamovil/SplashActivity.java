/*
 * Shows a splash screen while three server queries run: version, notices and initial
 * configuration. A background thread waits until the init handler has cleared active and the
 * version handler has set versionRecibida, or until splashTime is used up. It then hands control
 * to the UI thread. There, onEndedThread picks a mandatory update, an optional update, a notice
 * dialog or the tabs activity, in that order of precedence. The reply handlers and the wait thread
 * share the active and versionRecibida flags and the cupdate, lupdate and aviso fields.
 */
package com.sylaro.ventamovil;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;

import com.sylaro.socibus.BuildConfig;
import com.sylaro.utils.BoxOfUtils;
import com.sylaro.utils.NicePrinting;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.ServerParentController;
import com.sylaro.servercomm.serverobjects.AvisosReply;
import com.sylaro.ventamovil.server.serverObjects.ServerInitConfigReply;
import com.sylaro.servercomm.serverobjects.ServerVersionReply;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class SplashActivity extends ParentActivity {
	/**
	 * Arrancador
	 */

	protected static ValoresConfigurables CONFIGURACION;
	static{
		Log.i("SplashActivity", "Haciendo referencia estatica de clase SplashActivity");
	}
	public static ValoresConfigurables getCONFIGURACION() {
		return CONFIGURACION;
	}
	
	public static final String SHARED_BILLETE_KEY = "SHARED_BILLETE_KEY";
	
    public SplashActivity() {
		Log.i("SplashActivity", "Haciendo referencia estatica de instancia SplashActivity");
	}
    
	/**
	 * Volatile, so the wait thread sees the value written by the init handler.
	 */
	protected volatile boolean active = true; 
	/** Set when the version reply (or its error) is in, or when no version can be asked. */
	private volatile boolean versionRecibida = false;
	/** Set when the splash is closed (Back, finish, rotation): its wait then moves on no more. */
	private boolean cerrada = false;
	/**
	 * The upper bound of the wait, counted by the thread in 100 ms steps.
	 */
	protected int splashTime = 10000; // max time to display the splash screen in ms
	/**
	 * The tab the tabs activity starts on. loadInitInfo switches it to COMPRA for a logged-in
	 * user.
	 */
	protected TabsActivity.EachTab firstTab = TabsActivity.EachTab.USUARIO;
	protected ServerParentController server;
	
	/** Stores on server init info (shared params of the app)*/
	protected String receivedOrigenes = "";

	
	public static final String MSG_FIRSTTAB = "msg_firstTab";
	
	/**
	 * cupdate requests a mandatory update and lupdate an optional one. The version handler never
	 * leaves both set.
	 */
	protected boolean cupdate = false, lupdate = false;

	/**
	 * Stays null unless the notices reply carries non-empty text, and only then is a notice dialog
	 * shown.
	 */
	private String aviso = null;

	/**
	 * Stays -1 if the version code cannot be read. The version handler then asks for no update.
	 */
	private int app_version = -1;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// A failure while hiding the action bar is only logged, so the splash layout still loads.
    	try{
	        getActionBar().hide();
	        getActionBar().setDisplayShowTitleEnabled(false);
        }catch(Exception e){
        	Log.e("SplashActivity", "No existe action bar");
        }
        setContentView(R.layout.splash);
		CONFIGURACION.getTabsActivityClass();
        server = new ServerParentController();
        String uid = BoxOfUtils.getUniquePsuedoID();
        ServerParentController.uid = "UNIQUEID " + uid;
        
        try {
		  PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		  app_version = pInfo.versionCode;
		  // The query carries the installed versionCode; with code 42 it sends version='42'.
		  String []parameters = {"GETVERSION plataforma='android',version='" + app_version + "'"};
		  makeConsulta(parameters, handlerVersion);
		} catch (PackageManager.NameNotFoundException e) {
		  Log.e("Splash", "Error obteniendo versión: " + e.getMessage());
		  cupdate = false;
		  lupdate = false;
		  // No version query is sent on this path, so the flag is set here. Without it, the wait
		  // would always run the full splashTime.
		  versionRecibida = true;
		}
		String[] parameters = {"GETAVISOS"};
		makeConsulta(parameters, handlerAvisos);
        // All three replies arrive independently. The wait ends early once the init reply and the
        // version reply are both in, so a notice reply that comes later is not waited for.
        makeConsulta(server.getConfigInitParams(), handlerInitInfo);
		
		// thread for displaying the SplashScreen
		Thread splashTread = new Thread() {
			@Override
			public void run() {
				try {
		            Log.i("Splash", "Iniciar hilo.");
					int waited = 0;

					// The loop ends when active turns false and the version is in, or splashTime
					// passes. Time is only counted while waiting.
					while((active || !versionRecibida) && (waited < splashTime)) {
						sleep(100);
						if(active || !versionRecibida) {
							waited += 100;
						}
					}
				} catch(InterruptedException e) {
		            Log.e("Splash", "Error del hilo " + e.getMessage());
				} finally {
					// Reset however the loop ended, whether by the flags, by timeout or by
					// interruption.
					active = false;
					Log.i("Splash", "Din del hilo");
					// Dialogs and activity changes must run on the UI thread, not on this worker.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A splash left before its wait ended does not move on.
							if (!isFinishing() && !cerrada)
								onEndedThread();
	                	}
	    			});
				}
			}
		};
        // The user is loaded before the thread starts, so firstTab is set before goToNextActivity
        // can read it.
        loadInitInfo(savedInstanceState);
		splashTread.start();
        Log.d("Splash", "Ejecutando en modo debug= " + BuildConfig.DEBUG);
        Log.d("Splash", "Ejecutando en modo debug= " + BuildConfig.DEBUG);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cerrada = true;
	}

	/**
	 * Errors while sending are logged and not rethrown, so one failed query does not stop the
	 * others or the splash.
	 */
	protected void makeConsulta(String[] parameters, Handler handler) {
		try{
			server.downloadParameters(parameters, handler);
			Log.i("SplashActivity", "parametros consultados");
		} catch(Exception ex){
			Log.e("VentaMovil",ex.getMessage());
			NicePrinting.printStackTraceToLog("VentaMovil",ex);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch is consumed, so tapping does not dismiss or skip the splash.
		event.getAction();
		return true;
	}
	
	/**
	 * A mandatory update never shows the notice or opens the tabs. An optional update shows the
	 * notice only if the user declines.
	 */
	protected void onEndedThread(){
       if (cupdate) {
    	 onCriticalUpdate();
       }else if (lupdate) {
    	 onUpdate();
       }
       else{
    	 if(aviso != null)
    		 onShowAviso();
    	 else goToNextActivity();
       }	
	}
	
	/** Goes to the next activity */
	protected void goToNextActivity() {
        Log.i("SplashTime", "Cambiando a otra actividad");
    	
		// The tabs activity receives the first tab and the raw init reply text. The splash then
		// finishes, so Back does not return to it.
		Intent intent = new Intent(SplashActivity.this, CONFIGURACION.getTabsActivityClass());
		intent.putExtra(MSG_FIRSTTAB,firstTab);
		intent.putExtra("msgOrigenesJSON",receivedOrigenes);
		SplashActivity.this.startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		SplashActivity.this.finish();
	}
	
	protected void onShowAviso(){
		// The tabs activity opens only once the notice's OK button is pressed.
		showTitledMessage(aviso, "Notificación", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            	goToNextActivity();
            }
       });
	}
	
	protected void onUpdate(){
		// Accepting goes to the store. Declining still shows any pending notice before moving on.
		showYesNoMessage("Existe una versión más reciente de esta aplicación, ¿desea actualizarla?", null, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id) {
            	goToMarket(true);
               }
           }, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id) {
            	   if(aviso != null)
               		 onShowAviso();
               	 else goToNextActivity();
               }
           });		
	}
	
	protected void onCriticalUpdate(){
		// The only button leads to the store, so an obsolete version cannot reach the purchase
		// screens.
		showMessage("Esta versión está obsoleta y no puede continuar comprando, por favor actualícela para su correcto funcionamiento.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
             goToMarket(false);
            }
        });
	}
	
	protected void goToMarket(boolean willReturn) {
       Log.i("Splash", "Ir al market con vuelta: " + willReturn);
       String appName = "com.sylaro.ventamovil";
		// Tries the market URI first. If no activity can handle it, opens the web details page
		// instead.
		try {
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, 
					               Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
		}
		// The splash finishes whichever page was opened.
		finish();
	}
	
	MyHandler<ServerInitConfigReply> handlerInitInfo = new MyHandler<ServerInitConfigReply>(ServerInitConfigReply.class, "") {

		@Override
		public void doAction(ServerInitConfigReply ini) throws IllegalStateException, JSONException, NullPointerException {

			// The raw reply text is kept even when the parsed reply is null. It is forwarded as
			// msgOrigenesJSON.
			receivedOrigenes = getReceivedText();
			if (ini != null) {
				TabsActivity.setDescuentos(ini.GETDESCUENTOSREPLY);

			}
		    // This is set even when ini is null, which ends the splash wait once the version is in.
		    active = false;

		}

		// Neither this method nor onNullReply clears active, so after such a reply the wait runs
		// until splashTime.
		@Override
		public void onError(ServerInitConfigReply ini) {
			

		}

		@Override
		public void onNullReply() {

		}

	};
	
	MyHandler<ServerVersionReply> handlerVersion = new MyHandler<ServerVersionReply>(ServerVersionReply.class, "") {

		@Override
		public void doAction(ServerVersionReply ini) throws IllegalStateException, JSONException, NullPointerException {

			// Example: app 40, critical 41 and last 45 set cupdate. App 43 sets lupdate. App 45 or
			// above sets neither.
			int lversion = ini.LASTVERSION ;
			int cversion = ini.CRITICALVERSION ;
			if(app_version >= 0){
			  Log.i("Splash", "Mi versión: " + app_version + " -lv: " + lversion + " cv: " + cversion);
			  if(app_version < cversion){
				  cupdate = true;
				  lupdate = false;
			    }
			  else if(app_version < lversion){
				cupdate = false;
				lupdate = true;
			  }else{
					  cupdate = false;
					  lupdate = false;
			  }
			}else{
				cupdate = false;
				lupdate = false;
			}
			// Set only after both update flags are decided, so the wait cannot end with stale
			// flags.
			versionRecibida = true;
		}
		
		@Override
		public void onError(ServerVersionReply ini) {
			// Both failure paths clear the update flags yet mark the version as received, so the
			// splash continues without any update prompt.
			Log.e("Splash", "Error obteniendo versión del servidor." + ini.ERROR);
			cupdate = false;
			lupdate = false;
			versionRecibida = true;
		}
		
	    @Override
		public void onNullReply() {
	    	Log.e("Splash", "Error obteniendo versión del servidor.");
	    	cupdate = false;
	    	lupdate = false;
	    	versionRecibida = true;

		}

	};
	
	MyHandler<AvisosReply> handlerAvisos = new MyHandler<AvisosReply>(AvisosReply.class, "") {

		@Override
		public void doAction(AvisosReply ini) throws IllegalStateException, JSONException, NullPointerException {

			Log.i("VentaMovil", "Splash handlerAvisos " + (ini != null ? ini : "ini null"));
			try{
				if(ini != null && ini.GETAVISOSREPLY != null && !ini.GETAVISOSREPLY.isEmpty()) aviso = ini.GETAVISOSREPLY;
			}
			catch(Exception e){
				Log.e("Splash", "Error obteniendo avisos doaction: " + e.getMessage());
			}
			
	   	}

		@Override
		public void onError(AvisosReply ini) {
			// Notice failures are only logged. aviso stays null and the splash continues.
			Log.e("Splash", "Error obteniendo avisos del servidor: " + ini.ERROR);
	    
		}
		
		@Override
		public void onNullReply() {
	    	Log.e("Splash", "Error null reply obteniendo avisos del servidor.");
	      
		}
	
	};
	
	/** Load information necesary to start the app (downloaded and shared params of the app) */
	private void loadInitInfo(Bundle savedInstanceState){
        Log.i("SplashActivity", "Cargar información necesaria.");
		SharedPreferences prefm = PreferenceManager.getDefaultSharedPreferences(this);
        
		// Restores the session from the default shared preferences, so isLogedIn below reflects
		// the stored user.
		LogedUser.getUserFromSharedMemory(prefm);
		if(LogedUser.isLogedIn()){ //Si el usuario está autentificado empieza en la pestaña de compra
			firstTab = TabsActivity.EachTab.COMPRA;
			Log.i("SplashActivity", "LastAction " + LogedUser.getLastActionTime());
		}
	}
	
	/**
	 * Returns date2 minus date1, so the result is negative when date2 is earlier. TimeUnit.convert
	 * truncates, so 90 seconds in MINUTES gives 1.
	 */
	public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
    long diffInMillies = date2.getTime() - date1.getTime();
    return timeUnit.convert(diffInMillies,TimeUnit.MILLISECONDS);
	}    
}
