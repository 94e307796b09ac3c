/*
 * Base Android Handler that turns a server reply string from the message data into a reply of type
 * T and hands it to one subclass callback. Text starting with "ERROR" goes straight to onError.
 * Other text is parsed as JSON, unwrapped from nameReply when set and populated into T. It then
 * goes to doAction when its ERROR is null or "0", to onError otherwise, and to onNullReply when
 * parsing fails or yields null.
 */
package com.sylaro.ventamovil.server;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sylaro.utils.MyJSONParser;
import com.sylaro.utils.NicePrinting;
import com.sylaro.servercomm.serverobjects.BasicServerReply;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler base para las respuestas del servidor.
 * Debe ser sobreescrita con los métodos de interés 
 *
 * @param <T>
 */
public abstract class MyHandler<T extends BasicServerReply>  extends Handler {

	String received = "";
    Class<T> replyClass;
	/**
	 * An empty nameReply means the reply fields sit at the top of the JSON; the constructor turns
	 * null into "" for that case.
	 */
	String nameReply = "";

	public MyHandler(Class<T> itsClass, String _nameReply) {
		replyClass = itsClass;
        if (_nameReply == null) {
            _nameReply = "";
        }
		this.nameReply = _nameReply;
	}


	/**
	 * Text over 4000 characters is logged verbosely in 4000-character pieces: 9000 characters give
	 * chunkCount 2 and pieces 0–3999, 4000–7999 and 8000–8999. Shorter text is logged whole at
	 * info level.
	 */
	public static void truncateLog(String TAG, String sb) {
		if(sb.length() > 4000) {
		  Log.v(TAG, "sb.length = " + sb.length());
		  int chunkCount = sb.length() / 4000;     // integer division
		  for(int i = 0; i <= chunkCount; i++) {
		    int max = 4000 * (i + 1);
		    if(max >= sb.length()) {
		      Log.v(TAG, "chunk " + i + " of " + chunkCount + ":" + sb.substring(4000 * i));
		    } else {
		      Log.v(TAG, "chunk " + i + " of " + chunkCount + ":" + sb.substring(4000 * i, max));
		    }
		  }
		} else {
		  Log.i(TAG, sb);
		}
	}
	
	public String getReceivedText() {
		return received;
	}

	public abstract void onNullReply();
	public abstract void doAction(T reply) throws IllegalStateException,JSONException, NullPointerException;
	public abstract void onError(T reply);

	@Override
	public void handleMessage(Message message) {
		
		String myValue = message.getData().getString("receivedString");
		truncateLog("VentaMovil", "MyHandler receivedString: " + myValue);
		// A missing string becomes "Error", which fails the case-sensitive "ERROR" test and the
		// JSON parse, so it ends in onNullReply.
		received = myValue != null ? myValue : "Error";
		
		// Text that starts with "ERROR" is not a JSON object, so onError alone ends the request.
		if (received.startsWith("ERROR")) {
			Log.w("VentaMovil", "MyHandler.handlemessage ERROR: " + received);
			try {
				// replyClass needs an accessible no-argument constructor. The whole text goes into
				// ERROR, and any failure here, including one thrown by onError, is only logged.
				T ini = replyClass.newInstance(); 
				ini.ERROR = received;
				onError(ini);
			} catch (InstantiationException e) {
				Log.e("VentaMovil", "MyHandler.handlemessage error InstantiationException" + e.getMessage());
				NicePrinting.printStackTraceToLog("MyHanlder", e);
			} catch (IllegalAccessException e) {
				Log.e("VentaMovil", "MyHandler.handlemessage error IllegalAccessException" + e.getMessage());
				NicePrinting.printStackTraceToLog("MyHanlder", e);
			} catch (Exception e) {
				Log.e("VentaMovil", "MyHandler.handlemessage error general exception " + e.getMessage());
				NicePrinting.printStackTraceToLog("MyHanlder", e);
			}
			return;
		}
		
		JSONObject jobj;
		try {
			JSONObject jobjAux;
			MyJSONParser.setPrivacyLevel(2);
			jobj = new JSONObject(received);
			if (jobj != null) {
				if (nameReply.isEmpty()) {
					jobjAux = jobj;
				} else {
					// If the named key is missing, this throws a JSONException, handled below.
					jobjAux = jobj.getJSONObject(nameReply);
				}
				T ini = MyJSONParser.populateObjectFromJSON(replyClass, jobjAux);
				if (ini != null) {
					if (ini.ERROR != null && !ini.ERROR.equalsIgnoreCase("0")) {
						Log.e("MyHandler", "Error " + ini.ERROR);
						onError(ini);
					} else {
						doAction(ini);
					}
					
				} else {
					Log.e("MyHandler", "Objeto parseado nulo! :(");
					onNullReply();
				}
			}
		} catch (JSONException e) {
			Log.e("MyHandler", e.getMessage());
			// A reply that can't be read ("" when the server can't be reached), or lacks the named
			// reply, ends the request as no reply does.
			try {
				onNullReply();
			} catch (IllegalStateException | NullPointerException e1) {
				Log.w("MyHandler", "Ventana movida " + e1.getMessage());
			}
		} catch (IllegalStateException e) {
			Log.w("MyHandler", "Ventana movida IllegalStateException: " + e.getMessage());
		} catch (NullPointerException e) {
			Log.w("MyHandler", "Ventana movida NullPointerException: " + e.getMessage());
			NicePrinting.printStackTraceToLog("MyHandler", e);
		}
	}



}
