/*
 * Payment screen that posts the order to a card-payment web page inside a WebView, injects
 * JavaScript to prefill its form, and reports the outcome to the calling activity through
 * setResult and finish. loadWeb splits the gateway URL into a target and a POST body, and after
 * every page load the prepared javascript: URL is run. The page calls back through the Android
 * interface: pagoOK sends the reference to the server, and handler turns the reply into RESULT_OK
 * or RESULT_CANCELED, while pagoError cancels directly. Back presses are routed by the current
 * URL, so the user is warned before leaving mid-payment.
 */
package com.sylaro.ventamovil.view.compra;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.sylaro.ventamovil.ParentActivity;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.ServerParentController;
import com.sylaro.ventamovil.server.serverObjects.ServerBuyRefReply;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;

/**
 * Pasarela de pago donde el cliente debe introducir los datos bancarios
 */
public class PasarelaPagoActivity extends ParentActivity{

	/**
	 * Result extra key: it carries the reply object on success, and otherwise the reply's ERROR or
	 * a message text.
	 */
	public static final String MSG_RESULT = "Msg_result_activity";
	public static final String MSG_ERROR_CODE = "Msg_error_code";
	/**
	 * Read once when the class is initialised, so later configuration changes do not affect it. It
	 * switches form prefilling, URL rewriting and extra logging.
	 */
	public static boolean DEBUG = TabsActivity.getCONFIGURACION().getDebug();
	
	private WebView wb;
	private String javascript;
	/**
	 * Turns false after the first back press on the finished-operation page, so later presses
	 * offer to leave.
	 */
	private boolean primerMensaje = true;
	protected ServerParentController server;
	
	/**
	 * Handles the server reply requested by pagoOK; each of its three outcomes sets a result and
	 * closes the activity.
	 */
	MyHandler<ServerBuyRefReply> handler = new MyHandler<ServerBuyRefReply>(ServerBuyRefReply.class, "BUYREFREPLY"){
		
		@Override
		public void doAction(ServerBuyRefReply ini) throws IllegalStateException, JSONException, NullPointerException{
			Log.i("Pasarela", "Handler No hubo error");
			Log.i("Pasarela", "Resultado: "+ini.REASIGN );
			Intent intent = new Intent();
			intent.putExtra(MSG_RESULT, ini);
		    setResult(RESULT_OK, intent);
		    finish();
		}
		
		@Override
		public void onError(ServerBuyRefReply ini){
			Log.i("Pasarela", "Handler error");
			Intent intent = new Intent();
			// On a server error the caller receives only the reply's ERROR field, not the whole
			// reply.
			intent.putExtra(MSG_RESULT, ini.ERROR);
		    setResult(RESULT_CANCELED, intent);
		    finish();
		}
		
		@Override
		public void onNullReply() {
			Log.i("Pasarela", "Handler null reply");
			Intent intent = new Intent();
			intent.putExtra(MSG_RESULT, "Hubo un error de comunicación con el servidor. Por favor, verifique que sus billetes han sido comprados correctamente.");
		    setResult(RESULT_CANCELED, intent);
		    finish();
		}
	};

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			getActionBar().setTitle("Pasarela de pago");
		}
		catch(Exception e){
			Log.e("PasarelaPago", "No existe action bar");
		}
		setContentView(R.layout.pasarela_pago);
		// loadWeb runs before the instructions dialog, so the page starts loading while the user
		// reads it.
		loadWeb();
		try{
			showMessage("Para que el pago se realice con éxito, antes de salir de la pantalla del Banco debe pulsar el botón 'FINALIZAR OPERACIÓN'.\n" +
					"Después de hacerlo, se mostrará la página de resumen de compra del billete.\n"+
					"Evite pulsar el botón atrás durante todo el proceso.");
		}
		catch(Exception e){
			Log.i("VentaMovil", "PasarelaPagoActivity.onCreate() error mostrante alert info inicial. "+e.getMessage());
		}
		Log.w("PasarelaPago", "Ejecutando en modo debug="+TabsActivity.getCONFIGURACION().getDebug());
		Log.w("PasarelaPago", "Ejecutando en modo debug="+TabsActivity.getCONFIGURACION().getDebug());
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void loadWeb(){
		//Conexion con servidor
		server = new ServerParentController();
		
		wb = (WebView) findViewById(R.id.webview);
		wb.getSettings().setLoadWithOverviewMode(true);
		wb.getSettings().setUseWideViewPort(true);
		
		// The intent is expected to carry extras; a missing email or URL value becomes an empty
		// string below.
		Bundle b = getIntent().getExtras();
		String email = b.getString("msgEmail");
		String urlTpv = b.getString("msgUrlTpv");
		if(email == null){
			email = "";
		}
		if(urlTpv == null){
			urlTpv = "";
		}
		if(DEBUG){
			String tarjeta = b.getString("msgTarjeta");
			String mes = b.getString("msgMesCad");
			String anno = b.getString("msgAnnoCad");
			// In debug mode each card value passed in the intent wins, and configuration values
			// fill only the missing ones; the CVV always comes from configuration.
			if(tarjeta == null){
				tarjeta = TabsActivity.getCONFIGURACION().getTarjetaNumDebug();
			}
			if(mes == null){
				mes = TabsActivity.getCONFIGURACION().getTarjetaCaducidadMesDebug();
			}
			if(anno == null){
				anno = TabsActivity.getCONFIGURACION().getTarjetaCaducidadAnnoDebug();
			}
			String ccv = TabsActivity.getCONFIGURACION().getTarjetaCCVDebug();
			if(email.equals("")){
				email = "prueba@correo.example";
			}
			// fillJavascript returns nothing for an empty value, so that field gets no statement.
			// For example, fillJavascript("mes", "05") yields
			// document.getElementsByName('mes')[0].value='05'; and such statements are joined
			// after the javascript: prefix. The tail floats the BOT element left and makes the
			// first child of FOOTER's second child call Android.cancelaUsuario when clicked.
			javascript = "javascript:"+fillJavascript("numero_tarjeta", tarjeta)+fillJavascript("mes", mes)+
					fillJavascript("anno", anno)+fillJavascript(getString(R.string.email), email)+"cambiarTamanioCVV();"+fillJavascript("cvv_cvc", ccv)+
					" document.getElementById('BOT').style.cssFloat='left'; function myalert(){Android.cancelaUsuario();} document.getElementById('FOOTER').children[1].children[0].onclick=myalert;";
		}
		else{
			// Outside debug only the e-mail field is prefilled; the layout change and the footer
			// hook stay the same.
			javascript = "javascript:"+fillJavascript(getString(R.string.email), email)+
					" document.getElementById('BOT').style.cssFloat='left';function myalert(){Android.cancelaUsuario();} document.getElementById('FOOTER').children[1].children[0].onclick=myalert;";
		}
		
		// Needed both for the gateway page and for the javascript: URL run on each finished page.
		wb.getSettings().setJavaScriptEnabled(true);
		wb.getSettings().setLoadWithOverviewMode(true);
		wb.getSettings().setUseWideViewPort(true);
		wb.setInitialScale(120);
		Log.i("Pararela", "Email utilizado : "+email);
		
		// The client below cancels the load on any SSL error and reruns the injection script after
		// every page finishes.
		wb.setWebViewClient(new SSLTolerentWebViewClient());
		//Url del TPV para hacer el post(recoge los datos por la url.)
		if(DEBUG){
			// Debug only: the merchant OK and KO return parameters are pointed at a different
			// host.
			urlTpv = urlTpv.replaceAll("Ds_Merchant_UrlOK=http://www.empresa.example", "Ds_Merchant_UrlOK=http://192.168.1.240").replaceAll("Ds_Merchant_UrlKO=http://www.empresa.example", "Ds_Merchant_UrlKO=http://192.168.1.240");
		}
		if(DEBUG){
			Log.i("Pararela", "URL real: "+urlTpv.substring(0, urlTpv.indexOf("?")));	
		}
		// The URL must contain '?': everything before the first one is the POST target and
		// everything after it is the body. For example, a?x=1&y=2 posts x=1&y=2 to a. With no '?',
		// indexOf gives -1 and substring(0, -1) throws.
		wb.postUrl(urlTpv.substring(0, urlTpv.indexOf("?")), extractGetToPostData(urlTpv));
		// Registers this interface under the name Android, which the injected myalert function
		// calls.
		wb.addJavascriptInterface(new WebAppInterface(this), "Android");
	}
	
	private byte[] extractGetToPostData(String url){
		String params = url.substring(url.indexOf("?")+1);
		if(DEBUG){
			Log.i("Pararela", "Parámetros: "+params);
		}
		return EncodingUtils.getBytes(params, "base64");
	}
	
	private String fillJavascript(String name, String value){
		// Empty values produce no statement, so the page keeps its own value for that field.
		if(value.equals("")){
			return "";
		}
		String getIt = "document.getElementsByName('";
		String valueTag = "')[0].value='";
		return getIt+name+valueTag+value+"';";
	}
	
	private class SSLTolerentWebViewClient extends WebViewClient {

		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
			Log.w("Pararela", "onReceivedSslError: " + error.toString());
			// Cancels rather than proceeds, so a page with a certificate error is not loaded.
			handler.cancel();
		}
		
		@Override	
		public void onPageFinished(WebView view, String url){
			if (DEBUG) {
				Log.i("Pararela", "onpagefinished: url  - " + url);
				Log.i("Pararela", javascript);
			}
			// Runs on every finished page, including later pages of the flow, so the script's
			// lookups are attempted each time.
			wb.loadUrl(javascript);
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			if (DEBUG) {
				Log.i("Pararela", "onLoadResource: load " + url);
			}
		}
	}
	
	/**
	 * Failures are only logged and the caller is not told, so in that case no result is set.
	 */
	protected void makeConsulta(String[] parameters, Handler handler){
		try{
			server.downloadParameters(parameters, handler);
			Log.i("VentaMovil", "parametros consultados");
		}
		catch(Exception e){
			Log.e("VentaMovil", e.getMessage());
		}
	}
	
	@Override
	public void onBackPressed(){
		// getUrl can be null before any page has loaded; it is treated as empty and falls to the
		// last branch.
		String currentURL = wb.getUrl();
		if(currentURL == null){
			currentURL = "";
		}
		if (DEBUG) {
			Log.i("PasarelaPago", "OnBack: " + currentURL);
		}
		// primera ventana, en que se introducen los datos bancarios
		if (currentURL.startsWith("https://sis-t.redsys.es:25443/sis/realizarPago")
				|| currentURL.startsWith("https://sis-t.redsys.es:25443/sis/pagoTarjeta")) {

			Log.i("PasarelaPago", "primera ventana, introducir datos");
			showOnCloseDialog();
		// ventana de introducción de password	
		} else if (currentURL.startsWith("https://sis-t.redsys.es:25443/sis/pago3DSecure")) {  //Ventana password
			Log.i("PasarelaPago", "pendiente de finalizar");
			// On the authentication page, back does not leave; it asks the page to run its own
			// abrirURL function.
			wb.loadUrl("javascript:abrirURL();");
		// operación finalizada (dependiendo de si se ha pagado o no lanzar un diálogo más o menos amable)	
		} else if (currentURL.matches("^https?://192.168.1.240/VentaOnlinePruebas.*")
				|| currentURL.matches("https?://www.empresa.example/VentaOnlinePruebas.*") )  { // operación finalizada
			// The first press only warns; primerMensaje then stays false, and each later press
			// asks whether to cancel.
			if (primerMensaje) {
				Log.i("PasarelaPago", "operación finalizada, primer aviso");
				String mensaje = "Ha efectuado el pago, pero todavía no ha sido confirmado. Si sale ahora podría darse un comportamiento anómalo.";
				showMessage(mensaje);
				primerMensaje = false;
			} else {
				Log.i("PasarelaPago", "operación finalizada, aviso n");
				String mensaje = "Si lleva mucho tiempo en esta ventana es posible que haya sucedido algún problema. Si no puede ver los billetes y se ha efectuado el pago, póngase en contacto con nuestro servicio de atención al cliente. ¿Desea salir?";
				showYesNoMessage(mensaje, "¡Atención!", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent();
					    intent.putExtra(MSG_RESULT, "Operación cancelada por el usuario");
					    setResult(RESULT_CANCELED, intent);
					    finish();
					}
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
			}
		// ventana intermedia cargando o pagina que no controle cierre en activity		
		} else {
			Log.i("PasarelaPago", "¿qué web es ésta?");
			// Unrecognised pages step back in WebView history; only when there is no history does
			// back cancel the operation.
			if (wb.canGoBack()) {
				wb.goBack();	
			} else {
				Intent intent = new Intent();
			    intent.putExtra(MSG_RESULT, "Operación cancelada por el usuario");
			    setResult(RESULT_CANCELED, intent);
			    finish();
			}
		}
	}
	
	private void showOnCloseDialog() {
		String mensaje = "Si sale ahora cancelará la operación y no comprará sus billetes. ¿Está seguro de que desea salir?";
		showYesNoMessage(mensaje, "¡Atención!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent();
			    intent.putExtra(MSG_RESULT, "Operación cancelada por el usuario");
			    setResult(RESULT_CANCELED, intent);
			    finish();
			}
		}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
	}
	
	/**
	 * Gives subclasses a way to reach the default back behaviour, which the override above never
	 * calls.
	 */
	protected void realOnBackPressed() {
		super.onBackPressed();
	}
	
	class WebAppInterface {
	    Context mContext;
	    /**
	     * Shared by pagoOK and pagoError so that only the first result report from the page is
	     * acted on; later calls are ignored.
	     */
	    private boolean sent = false;
	    
	    /** Instantiate the interface and set the context */
	    WebAppInterface(Context c) {
	        mContext = c;
	    }

	    /** Show a toast from the web page */
	    @JavascriptInterface
	    public void showToast(String toast) {
	    	Log.i("Interface", "Llamada desde web ");
	        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	    }
	    
	    @JavascriptInterface
	    public void cancelaUsuario(){
	    	showOnCloseDialog();
	    }
	    
	    @JavascriptInterface
	    public void pagoOK(String ref, String compra, String importe, String fecha, String firma){
	    	String text = "Web dice pago OK: "+ref;
	    	Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
	    	Log.i("Pasarela", text);
	    	if(!sent){
	    		// The request is built from the page's values plus a fixed second parameter. sent
	    		// is set before the request, so a repeated call cannot resend it.
	    		String[] parameters = {server.serverbuyRef(ref, compra, importe, fecha, firma), "GETFLAGREPLY completandocompra"};
	    		sent = true;
	    		makeConsulta(parameters, handler);
	    	}
	    }
	    
	    @JavascriptInterface
	    public void pagoError(String ref, String msg, String compra, String importe, String fecha, String firma){
	    	Log.i("Pasarela", "Pago error");
	    	String text = "Su operación "+ref+" finalizó con error. "+msg;
	    	// An error after an earlier report is ignored; otherwise the caller gets the reference
	    	// and message as a canceled result.
	    	if(!sent){
	    		Intent intent = new Intent();
				intent.putExtra(MSG_RESULT, text);
			    setResult(RESULT_CANCELED, intent);
			    sent = true;
			    finish();
	    	}
	    }
	}
}
