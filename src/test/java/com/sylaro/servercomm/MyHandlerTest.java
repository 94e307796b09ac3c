/*
 * Checks which callback MyHandler chooses for each reply text. recibir builds a handler for
 * ServerVersionReply and wraps the text in a Message whose Bundle holds it under "receivedString".
 * It calls handleMessage directly and returns the callback recorded in llamada. JSON with no cod,
 * or with cod "OK", reaches doAction; any other cod reaches onError; HTML or empty text reaches
 * onNullReply.
 */
package com.sylaro.servercomm;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sylaro.servercomm.serverobjects.ServerVersionReply;

/** The paths of MyHandler for the reply texts KSoap hands it. */
@RunWith(RobolectricTestRunner.class)
public class MyHandlerTest {

	/**
	 * Set by whichever callback ran, as its name plus the reply field it received.
	 */
	private String llamada;

	/** Hands the text to a handler as KSoap does and tells which method it called. */
	private String recibir(String texto) {
		MyHandler<ServerVersionReply> handler = new MyHandler<ServerVersionReply>(ServerVersionReply.class, "") {
			public void doAction(ServerVersionReply r) { llamada = "doAction " + r.LASTVERSION; }
			public void onError(ServerVersionReply r) { llamada = "onError " + r.cod; }
			public void onNullReply() { llamada = "onNullReply"; }
		};
		Bundle datos = new Bundle();
		datos.putString("receivedString", texto);
		Message mensaje = new Message();
		mensaje.setData(datos);
		// Reset on every call, so a path that calls no callback returns null instead of the
		// previous result.
		llamada = null;
		handler.handleMessage(mensaje);
		return llamada;
	}

	@Test
	public void respuestaBienConErrorIlegibleYVacia() {
		assertEquals("doAction 8", recibir("{\"LASTVERSION\":8}"));
		assertEquals("doAction 8", recibir("{\"cod\":\"OK\",\"LASTVERSION\":8}"));
		// A cod other than "OK" turns the reply into an error, even though LASTVERSION was read.
		assertEquals("onError 500", recibir("{\"cod\":\"500\",\"LASTVERSION\":8}"));
		assertEquals("onNullReply", recibir("<html>Error</html>"));
		assertEquals("onNullReply", recibir(""));
	}
}
