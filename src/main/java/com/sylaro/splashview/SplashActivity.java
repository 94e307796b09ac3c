/*
 * Shows a splash layout while subclass server queries run, then decides where the app goes next.
 * In onCreate, consultaInit and loadInitInfo run, and then a background thread polls the active
 * flag every 100 ms for up to splashMaxTime. When that thread ends, onEndedThread runs on the UI
 * thread and picks, in order, a critical update, an optional update, a notice, or the next
 * activity. The two reply handlers built in the constructor set the cupdate, lupdate and aviso
 * fields that this choice reads, and a reply arriving after the choice is not considered.
 * Subclasses supply the server, the queries and the next screen.
 */
package com.sylaro.splashview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.sylaro.androidutils.R;
import com.sylaro.servercomm.KSoap;
import com.sylaro.servercomm.MyHandler;
import com.sylaro.servercomm.serverobjects.AvisosReply;
import com.sylaro.servercomm.serverobjects.ServerVersionReply;

import org.json.JSONException;

public abstract class SplashActivity extends ParentActivity {
	public static final String MSG_FIRSTTAB = "msg_firstTab";
	public static final String TAG = "AndroidUtils";
	/** If it is on debug mode you can touch to advance **/
	protected boolean DEBUG = false;

	/** flag para comprobar el proceso del hilo **/
	protected boolean active = true;

	/** Set when the splash is closed (Back, finish, rotation): its wait then moves on no more. */
	private boolean cerrada = false;

	/** tiempo que durará el splash **/
	protected int splashMinTime = 3000;

	/**
	 * Upper bound in ms of the splash wait; with 100 ms steps the default 10000 allows at most 100
	 * sleeps.
	 */
	protected int splashMaxTime = 10000;

	/**
	 * contiene la información de los origenes recibida por el servidor
	 **/
	protected String receivedOrigenes = "";

	/**
	 * Set by the version handler when the installed versionCode is below the server's critical
	 * version; it outranks every other outcome in onEndedThread.
	 */
	protected boolean cupdate = false;
	
	/**
	 * Set when the installed version is below the latest but not below the critical one; the
	 * handler never leaves both flags true.
	 */
	protected boolean lupdate = false;

	/**
	 * Stays null unless a non-null, non-empty notice arrives, and only then is a notice dialog
	 * shown.
	 */
	private String aviso = null;

	private boolean firstCall = true;
	
	private static final int MAX_PETITIONS = 3;

	private int versionAsked = 0;

	/**
	 * Cleared by the first server-error dialog, so that dialog appears at most once per instance.
	 */
	private boolean mostrarError = true;

	private AlertDialog alertServerError = null;
	
	protected KSoap server; 

	MyHandler<ServerVersionReply> handlerVersion;
	MyHandler<AvisosReply> handlerAvisos;

	static
	{
		Log.i(TAG, "Haciendo referencia estatica de clase SplashActivity");
	}
	
	public SplashActivity()
	{
		Log.i(TAG, "Haciendo referencia estatica de instancia SplashActivity");
		
		this.handlerVersion = new MyHandler<ServerVersionReply>(ServerVersionReply.class,"")
		{ 
			@Override
			public void doAction(ServerVersionReply ini) throws IllegalStateException, JSONException, NullPointerException
			{
				// Example: installed 5, critical 4, latest 7 gives 5<4 false and 5<7 true, so only
				// lupdate is set; installed 3 sets only cupdate; installed 7 clears both.
				int lversion = ini.LASTVERSION;
				int cversion = ini.CRITICALVERSION;

				try
				{
					PackageInfo pInfo = SplashActivity.this.getPackageManager().getPackageInfo(
							SplashActivity.this.getPackageName(), 0);
					int version = pInfo.versionCode;
					Log.i(TAG, "Mi versión: " + version + " -lv: " + lversion + " cv: " + cversion);
					if (version < cversion)
					{
						cupdate = true;
						lupdate = false;
					}else if(version < lversion){
						cupdate = false;
						lupdate = true;
					}
					else
					{
						SplashActivity.this.cupdate = false;
						SplashActivity.this.lupdate = false;
					}
				}
				catch (PackageManager.NameNotFoundException e)
				{
					// If the app's own package info cannot be read, both flags are cleared and the
					// splash goes on normally.
					Log.e(TAG, "Error obteniendo versión: " + e.getMessage());
					cupdate = false;
					lupdate = false;
				}

			}

			@Override
			public void onError(ServerVersionReply ini)
			{
				// Error and null replies clear both flags, so a failed version check never blocks
				// navigation.
				Log.e(TAG, "Error obteniendo versión del servidor." + ini.ERROR);
				SplashActivity.this.cupdate = false;
				lupdate = false;
			}
			
			@Override
			public void onNullReply() {
				Log.e(TAG, "Error obteniendo versión del servidor.");
				SplashActivity.this.cupdate = false;
				lupdate = false;
			}
		};

		this.handlerAvisos = new MyHandler<AvisosReply>(AvisosReply.class,"")
		{
			@Override
			public void doAction(AvisosReply ini) throws IllegalStateException, JSONException, NullPointerException
			{
				Log.i(TAG, "Splash handlerAvisos "+(ini!=null?ini:"ini null"));
				try
				{
					// Only a non-empty notice replaces aviso; any exception while reading it is
					// logged and swallowed, leaving aviso unchanged.
					if (ini != null && ini.GETAVISOSREPLY !=null && !("").equals(ini.GETAVISOSREPLY))
					{
						SplashActivity.this.aviso = ini.GETAVISOSREPLY;
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "Error obteniendo avisos doaction: " + e.getMessage());
				}
			}

			@Override
			public void onError(AvisosReply ini)
			{
				Log.e(TAG, "Error obteniendo avisos del servidor: " + ini.ERROR);
			}
			
			@Override
			public void onNullReply() {
				Log.e(TAG, "Error null reply obteniendo avisos del servidor.");
			}
		};
		
		// getServer is called here during construction, before onCreate; askVersion calls
		// getServer again on each request instead of reading this field.
		server=getServer();

	}

	protected int getLayoutId()
	{
		return R.layout.splash;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.hideActionBar();
		setContentView(getLayoutId());

		// Runs before the wait thread starts, so subclass requests are already in flight during
		// the splash.
		consultaInit();

		// Declaro el hilo
		Thread splashTread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					int waited = 0;
					
					Log.i(TAG,"Iniciar hilo.");

					// Ends when active is cleared, for example by a DEBUG touch, or after
					// splashMaxTime ms of counted steps.
					while (active && (waited < splashMaxTime))
					{
						sleep(100);
						// A step during which active was cleared is not counted.
						if (active)
						{
							waited += 100;
						}
					}
				}
				catch (InterruptedException e)
				{
					Log.e(TAG, "Error del hilo " + e.getMessage());
				}
				finally
				{
					// Also runs after an interruption, so active always reads false once the
					// thread is done.
					active = false;
					Log.i(TAG, "Din del hilo");
					// onEndedThread shows dialogs and starts activities, so it is posted to the UI
					// thread instead of running on this thread.
					runOnUiThread(new Runnable(){

						@Override
						public void run()
						{
							// A splash left before its wait ended does not move on.
							if (!isFinishing() && !cerrada)
								onEndedThread();
						}});
				}

			}
		};
		
		loadInitInfo(savedInstanceState);
		// empiezo el hilo del splash
		splashTread.start();
		Log.d(TAG, "Ejecutando en modo debug= " + ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0));
		Log.d(TAG, "Ejecutando en modo debug= "
				+ ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Makes the pending post from the wait thread skip onEndedThread.
		cerrada = true;
	}

	protected abstract Class<? extends Activity> getNextActivity();

	protected abstract void loadInitInfo(Bundle savedInstanceState);

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only in DEBUG mode does a touch-down end the wait early; every touch is consumed.
		if ((event.getAction() == MotionEvent.ACTION_DOWN) && DEBUG)
			active = false;
		return true;
	}

	protected void onEndedThread()
	{
		// Only one branch runs; the update and notice dialogs then continue the chain from their
		// own buttons.
		if (cupdate)
			onCriticalUpdate();
		else if(lupdate)
			onUpdate();
		else if (aviso != null)
			onShowAviso();
		else
			goToNextActivity();
	}

	/** abre la siguiente actividad y cierra el splash **/
	protected void goToNextActivity()
	{

		Log.i(TAG, "Cambiando a otra actividad");

		Intent intent = null;
		// A non-null intent from the subclass wins; otherwise a plain intent for getNextActivity
		// is built.
		if(getIntentForNextActivity() != null)
			intent = getIntentForNextActivity();
		else
			intent = new Intent(this, getNextActivity());

		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		// Removes the splash so Back from the next screen does not return to it.
		finish();
	}

	protected void onShowAviso()
	{
		// Closing the notice continues to the next activity.
		this.showTitledMessage(aviso, "Notificación", new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
				goToNextActivity();
			}
		});
	}

	protected void onUpdate(){
		this.showYesNoMessage( "Existe una versión más reciente de esta aplicación, ¿desea actualizarla?",
			null,
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					goToMarket(true);
				}
			},
			new DialogInterface.OnClickListener()
			{
				// Declining the update follows the same order as onEndedThread: the notice if one
				// exists, otherwise the next activity.
				public void onClick(DialogInterface dialog, int which)
				{

					if (aviso != null)
						onShowAviso();
					else
						goToNextActivity();
				}
			});
	}
	
	
	protected void askVersion()
	{
		// The counter is incremented after logging and before the check, so calls one and two send
		// a request (counter 1, 2) and call three (counter 3) shows the server error.
		Log.i(TAG, "Splash Pidiendo version al servidor: " + versionAsked++);
		if (versionAsked < MAX_PETITIONS)
			getServer().getVersion(handlerVersion);
		else
			showServerError();
	}

	/** método que procede a la actualización de la versión */
	protected void onCriticalUpdate()
	{
		this.showMessage(
				"Esta versión está obsoleta y no puede seguir utilizándola, por favor actualícela para su correcto funcionamiento.",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// The only button opens the store and finishes the splash, so an obsolete
						// version cannot get past this dialog.
						goToMarket(false);
					}
				});
	}
	
	abstract protected KSoap getServer();
	
	abstract protected void consultaInit();
	
	protected abstract Intent getIntentForNextActivity();

	/**
	 * Abre la página del market de la app
	 */
	protected void goToMarket(boolean willReturn)
	{
		Log.i(TAG, "Ir al market con vuelta: " + willReturn);
		String appName = "com.example.transitapp";
		try
		{
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			// Tries the market: scheme first; if no app handles it, the ActivityNotFoundException
			// falls back to the web store page.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
		}
		catch (ActivityNotFoundException anfe)
		{
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
		}
		// Runs after either store intent, so the splash does not stay behind the store.
		finish();

	}

	/** mensaje de error del servidor */
	private void showServerError()
	{
		// Skipped once shown before, and whenever the activity is finishing.
		if (mostrarError && !isFinishing())
		{
			mostrarError = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					"Error de comunicación con el servidor, es posible que la información esté desactualizada.")
					.setPositiveButton("Aceptar", new DialogInterface.OnClickListener()
					{
						public void onClick(final DialogInterface dialog, final int id)
						{
							// Accept only dismisses the dialog and does not change the splash
							// flow.
							dialog.cancel();
						}
					});
			alertServerError = builder.create();

			alertServerError.show();
		}
	}
	

}
