package com.sylaro.servercomm;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sylaro.servercomm.serverobjects.ServerVersionReply;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Cliente del servicio cuya dirección recibe al construirse. Cada consulta se envía por POST en un hilo
 * aparte y la respuesta llega al MyHandler como "receivedString", vacía si no se pudo contactar.
 */
public class KSoap {

	private final String servicio;

	public KSoap(String servicio) {
		this.servicio = servicio;
	}

	public void getVersion(MyHandler<ServerVersionReply> handler) {
		consulta("GETVERSION plataforma='android'", handler);
	}

	/** Envía el texto de la consulta y entrega la respuesta al handler. */
	public void consulta(final String orden, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				String recibido = "";
				try {
					HttpURLConnection conexion = (HttpURLConnection) new URL(servicio).openConnection();
					conexion.setRequestMethod("POST");
					conexion.setDoOutput(true);
					conexion.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
					OutputStream os = conexion.getOutputStream();
					os.write(orden.getBytes("UTF-8"));
					os.close();
					InputStream is = conexion.getInputStream();
					ByteArrayOutputStream leido = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int n;
					while ((n = is.read(buffer)) != -1)
						leido.write(buffer, 0, n);
					is.close();
					conexion.disconnect();
					recibido = leido.toString("UTF-8");
				} catch (Exception e) {
					Log.e("KSoap", "Error comunicando con " + servicio + ": " + e);
				}
				Message mensaje = new Message();
				Bundle datos = new Bundle();
				datos.putString("receivedString", recibido);
				mensaje.setData(datos);
				handler.sendMessage(mensaje);
			}
		}.start();
	}
}
