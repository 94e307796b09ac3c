/*
 * Android Handler that turns a server reply into a typed callback. handleMessage reads the raw
 * text from the message bundle under "receivedString", logs it, parses it as JSON, optionally
 * steps into the child object named by nameReply, and fills a replyClass instance through
 * MyJSONParser. The reply's cod field then picks doAction, onError or onNullReply, which
 * subclasses supply. addArgument stores a Reenviable for subclasses to read. VoidHandler is a
 * concrete subclass that only prints each outcome and adds a String overload checking for an OK
 * marker.
 */
package com.sylaro.servercomm;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sylaro.servercomm.serverobjects.BasicServerReply;
import com.sylaro.utils.MyJSONParser;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class MyHandler<T extends BasicServerReply> extends Handler {
	public interface Reenviable{	
	}
	
	/**
	 * Set only through addArgument; protected so subclass callbacks can read it.
	 */
	protected Reenviable sentArguments;
	
	/**
	 * Raw text of the last handled message, stored before null is replaced, so getReceivedText can
	 * return null.
	 */
	String received="";

	Class<T> replyClass;
	String nameReply;
	
	public MyHandler(Class<T> vreplyClass, String vnameReplyBase) {
		this.replyClass=vreplyClass;
		// A null base name becomes empty, which handleMessage reads as "parse the top-level
		// object".
		if (vnameReplyBase==null) vnameReplyBase=""; 
		nameReply=vnameReplyBase;
	}
	
	
	/**
	 * Replaces any earlier argument and returns this, so it can be chained straight after the
	 * constructor.
	 */
	public MyHandler<T> addArgument(Reenviable arg){
		sentArguments=arg;		
		return this;
	}

	/**
	 * Strings over 4000 characters are logged in 4000-character chunks; for example, length 9000
	 * gives chunkCount 2 and chunks [0,4000), [4000,8000) and [8000,9000), the last taken by
	 * substring to the end.
	 */
	protected void truncateLog(String TAG, String sb) {
		if (sb.length() > 4000) {
			Log.v(TAG, "sb.length = " + sb.length());
			int chunkCount = sb.length() / 4000; // integer division
			for (int i = 0; i <= chunkCount; i++) {
				int max = 4000 * (i + 1);
				if (max >= sb.length()) {
					Log.v(TAG, "chunk " + i + " of " + chunkCount + ":" + sb.substring(4000* i));
				} else {
					Log.v(TAG, "chunk " + i + " of " + chunkCount + ":" + sb.substring( 4000* i, max));
				}
			}
		} else {
			Log.i(TAG, sb );
		}
	}
	
	public String getReceivedText(){
		return received;
	}
	
	@Override
	public void handleMessage(Message msg) {
		String recibido=msg.getData().getString("receivedString");
		truncateLog("MyHandler", "receivedString: "+recibido);
		received=recibido;

		if (recibido==null) recibido="";
		// Empty text and text starting with "Error " skip parsing and go straight to onNullReply.
		if (recibido.length()!=0 && !recibido.startsWith("Error ")){
			try {
				MyJSONParser.setPrivacyLevel(0);
				MyJSONParser.DEBUG=false;
				JSONObject jobj = new JSONObject(recibido);
				if (jobj != null) {
					JSONObject jobjAux=jobj;
					if (nameReply.length()!= 0){
						// getJSONObject throws JSONException when the key is absent, which ends in
						// onNullReply.
						jobjAux=jobj.getJSONObject(nameReply);
					}
					T ini=MyJSONParser.populateObjectFromJSON(replyClass, jobjAux);
					if (ini != null) {
						// A missing, empty or case-insensitive "OK" cod counts as success.
						if (ini.cod==null || ini.cod.length()==0 || ini.cod.equalsIgnoreCase("OK")){
							Log.e("MyHandler","Todo ok: doAction");
							doAction(ini);
						}else{
							//ERROR
							Log.e("MyHandler","Handler Error "+ini.cod);
							onError(ini);
						}
					}else{
						//ERROR
						Log.e("MyHandler","Objeto parseado nulo! :(");
						onNullReply();
					}
				}
			} catch (JSONException e) {
				Log.e("MyHandler", "Error convertiendo a JSON. " + e.getMessage());
				//ERROR
				onNullReply();
			}catch(IllegalStateException e){
				Log.w("MyHandler","Ventana movida IllegalStateException: "+e.getMessage());
				onNullReply();
			}catch(NullPointerException e){
				Log.w("MyHandler","Ventana movida NullPointerException: "+e.getMessage());
				e.printStackTrace();
				onNullReply();
			}
		}else{
			//ERROR
			Log.e("MyHandler","Problema recibiendo: "+recibido);
			onNullReply();
		}
	}

	abstract public void doAction(T reply) throws IllegalStateException, JSONException,NullPointerException;
	abstract public void onError(T ini);
	abstract public void onNullReply();
	
	public static class VoidHandler extends MyHandler<BasicServerReply>{
		String tagName;

		public VoidHandler(Class<BasicServerReply> vreplyClass, String vnameReplyBase) {
			super(vreplyClass, vnameReplyBase);
		}
		
		public VoidHandler(String tagName){
			this(BasicServerReply.class,"");
			this.tagName=tagName;
		}
		
		/**
		 * Overload, not the Handler override: it is called directly with a string and only checks
		 * for the "<string>OK</string>" marker, without JSON parsing or the callbacks.
		 */
		public void handleMessage( String recibido){
			truncateLog("VoidHanlder "+tagName+" ", " receivedString: "+recibido);
			String todok="<string>OK</string>";
			if (recibido==null || !recibido.contains(todok)){
				System.out.println("VoidHanlder error envio: "+tagName);
			}else{
				System.out.println("VoidHanlder enviado correctamente al servidor: "+tagName);
			}
		}

		@Override
		public void doAction(BasicServerReply ini) throws IllegalStateException,
				JSONException, NullPointerException {
			System.out.println("VoidHanlder action ok "+tagName);
		}

		@Override
		public void onError(BasicServerReply ini) {
			System.out.println("VoidHanlder error reply "+tagName);
			
		}

		@Override
		public void onNullReply() {
			System.out.println("VoidHanlder null reply "+tagName);
		}

		
		
	}
}
