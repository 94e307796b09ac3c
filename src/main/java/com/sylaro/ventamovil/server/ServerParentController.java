package com.sylaro.ventamovil.server;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.sylaro.servercomm.KSoap;
import com.sylaro.ventamovil.SplashActivity;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.ValoresConfigurables;
import com.sylaro.ventamovil.model.Asiento;
import com.sylaro.ventamovil.model.Billete;
import com.sylaro.ventamovil.model.MyDate;
import com.sylaro.ventamovil.model.Servicio;
import com.sylaro.ventamovil.model.User;
import com.sylaro.ventamovil.view.elements.AdaptadorListaTarifas.InfoTarifas;


/**
 * Comunicación con el servidor de venta. Construye el texto de cada orden y envía las órdenes de una
 * consulta, una por línea y seguidas de uid, por POST a la dirección de la configuración (o a la de la
 * propiedad del sistema "ventamovil.server"). La respuesta llega al Handler como "receivedString",
 * vacía si no se pudo contactar con el servidor.
 */
public class ServerParentController {

	/** Línea "UNIQUEID id" que acompaña a cada consulta. */
	public static String uid;

	public ServerParentController() {
	}

	/**
	 * Envía las órdenes en un hilo aparte (con KSoap) y entrega la respuesta al handler.
	 */
	public void downloadParameters(String[] params, Handler h) {
		String cuerpo = TextUtils.join("\n", params);
		if (uid != null)
			cuerpo += "\n" + uid;
		String direccion = getDireccion();
		Log.i("VentaMovil", "ServerParentController enviando a " + direccion + ": " + cuerpo);
		new KSoap(direccion).consulta(cuerpo, h);
	}

	private static String getDireccion() {
		String direccion = System.getProperty("ventamovil.server");
		if (direccion != null)
			return direccion;
		ValoresConfigurables conf = SplashActivity.getCONFIGURACION();
		if (conf == null)
			conf = TabsActivity.getCONFIGURACION();
		return conf.getServer();
	}

	/**
	 * Quita de un texto lo que rompería una orden (comillas, punto y coma, saltos de línea y barras
	 * invertidas) y los espacios de los extremos. null da "".
	 */
	public static String reformatStringForServer(String s) {
		if (s == null)
			return "";
		return s.replaceAll("['\";\r\n\\\\]", "").trim();
	}

	private static String flag(boolean b) {
		return b ? "1" : "0";
	}

	public String[] getConfigInitParams() {
		return new String[] { "GETCONFIG", "GETESTACIONES", "GETDESCUENTOS", "GETDEFAULTS" };
	}

	public String getEtapas(String origenID, String destinoID, MyDate fechaIda, MyDate fechaVuelta, int nBilletes,
			String tipoVuelta, String descuentoCode, String biciida, String bicivuelta, String nbil) {
		return "GETETAPAS ORIGEN='" + origenID + "',DESTINO='" + destinoID
				+ "',FECHAIDA='" + fechaIda.stringThatServerUnderstands()
				+ "',FECHAVUELTA='" + fechaVuelta.stringThatServerUnderstands()
				+ "',NBILLETES='" + nBilletes + "',TVUELTA='" + tipoVuelta + "',DESCUENTO='" + descuentoCode
				+ "',BICIIDA='" + biciida + "',BICIVUELTA='" + bicivuelta + "',NBIL='" + nbil + "'";
	}

	/**
	 * [0] el mapa del autobús y [1] su ocupación, de la expedición de vuelta si vueltaPetition.
	 */
	public String[] getBusStruct(String origenID, String destinoID, boolean vueltaPetition, int nViajeros,
			String expedicionIda, String expedicionVuelta) {
		String exp = vueltaPetition ? expedicionVuelta : expedicionIda;
		return new String[] {
				"GETBUSSTRUCT IDEXP='" + exp + "'",
				"GETBUSOCUPACION ORIGEN='" + origenID + "',DESTINO='" + destinoID + "',IDEXP='" + exp
						+ "',VUELTA='" + flag(vueltaPetition) + "',NVIAJEROS='" + nViajeros + "'" };
	}

	/**
	 * Datos del viaje comunes a CHECKREF y SETREF. Las listas por viajero van separadas por ";".
	 */
	private String datosViaje(String idOrigen, String idDestino, boolean isVuelta, boolean vueltaAbierta,
			String tipoVuelta, Servicio servicioIda, Servicio servicioVuelta, Asiento[] asientosIda,
			Asiento[] asientosVuelta, InfoTarifas[] viajeros, boolean isModificarCompra, boolean seguroViaje) {
		String tarifas = "", documentos = "", fechas = "", biciIda = "", biciVuelta = "", bultos = "";
		int nBilletes = asientosIda.length;
		if (viajeros != null) {
			nBilletes = viajeros.length;
			for (int i = 0; i < viajeros.length; i++) {
				String sep = (i == 0) ? "" : ";";
				tarifas += sep + viajeros[i].getTarifa();
				documentos += sep + reformatStringForServer(viajeros[i].getDocumento());
				fechas += sep + viajeros[i].getFechaForServer();
				biciIda += sep + viajeros[i].getBiciIdaForServer();
				biciVuelta += sep + viajeros[i].getBiciVueltaForServer();
				bultos += sep + viajeros[i].getNBultos();
			}
		}
		return "ORIGEN='" + idOrigen + "',DESTINO='" + idDestino + "',TVUELTA='" + tipoVuelta
				+ "',VUELTA='" + flag(isVuelta) + "',VUELTAABIERTA='" + flag(vueltaAbierta)
				+ "',EXPIDA='" + servicioIda.ETAPAS[0].EXPEDICIONCODE
				+ "',EXPVUELTA='" + (servicioVuelta != null ? servicioVuelta.ETAPAS[0].EXPEDICIONCODE : "")
				+ "',PLAZASIDA='" + Asiento.arrayToString(asientosIda)
				+ "',PLAZASVUELTA='" + (asientosVuelta != null ? Asiento.arrayToString(asientosVuelta) : "")
				+ "',NBILLETES='" + nBilletes + "',TARIFAS='" + tarifas + "',DOCUMENTOS='" + documentos
				+ "',FECHASDTO='" + fechas + "',BICIIDA='" + biciIda + "',BICIVUELTA='" + biciVuelta
				+ "',BULTOS='" + bultos + "',MODIF='" + flag(isModificarCompra) + "',SEGURO='" + flag(seguroViaje) + "'";
	}

	/**
	 * Comprueba el viaje antes de pedir los datos del comprador. El primer argumento no se usa.
	 */
	public String checkRef(boolean b, String idOrigen, String idDestino, boolean isVuelta, boolean vueltaAbierta,
			String tipoVuelta, Servicio servicioIda, Servicio servicioVuelta, Asiento[] asientosIda,
			Asiento[] asientosVuelta, InfoTarifas[] viajeros, boolean isModificarCompra, boolean seguroViaje) {
		return "CHECKREF " + datosViaje(idOrigen, idDestino, isVuelta, vueltaAbierta, tipoVuelta, servicioIda,
				servicioVuelta, asientosIda, asientosVuelta, viajeros, isModificarCompra, seguroViaje);
	}

	/**
	 * Reserva la operación con los datos del comprador; usr null envía IDU='0' y datos vacíos.
	 */
	public String setRef(String idOrigen, String idDestino, boolean isVuelta, boolean vueltaAbierta,
			String tipoVuelta, Servicio servicioIda, Servicio servicioVuelta, Asiento[] asientosIda,
			Asiento[] asientosVuelta, InfoTarifas[] viajeros, User usr, boolean isModificarCompra, boolean seguroViaje) {
		User u = (usr != null) ? usr : new User();
		return "SETREF " + datosViaje(idOrigen, idDestino, isVuelta, vueltaAbierta, tipoVuelta, servicioIda,
				servicioVuelta, asientosIda, asientosVuelta, viajeros, isModificarCompra, seguroViaje)
				+ ",IDU='" + reformatStringForServer(u.getUserID())
				+ "',NOM='" + reformatStringForServer(u.NOM) + "',AP1='" + reformatStringForServer(u.AP1)
				+ "',AP2='" + reformatStringForServer(u.AP2) + "',DNI='" + reformatStringForServer(u.DNI)
				+ "',TEL='" + reformatStringForServer(u.TEL) + "',EMA='" + reformatStringForServer(u.EMA) + "'";
	}

	public String checkRefByRef(String ref) {
		return "CHECKREF REF='" + ref + "'";
	}

	public String serverbuyRef(String ref, String compra, String importe, String fecha, String firma) {
		return "BUYREF REF='" + ref + "',COMPRA='" + compra + "',IMPORTE='" + importe + "',FECHA='" + fecha
				+ "',FIRMA='" + firma + "'";
	}

	public String getBilleteRef(String numref, String bil) {
		return "GETBILLETES REF='" + numref + "',BIL='" + bil + "'";
	}

	public String getModifRef(String numref, String bil) {
		return "GETMODIFREF REF='" + numref + "',BIL='" + bil + "'";
	}

	public String getImporteModif(String numref, String bil) {
		return "GETIMPORTEMODIF REF='" + numref + "',BIL='" + bil + "'";
	}

	public String getAnulaRef(String ref, String bil) {
		return "GETANULAREF REF='" + ref + "',BIL='" + bil + "'";
	}

	/**
	 * Anula los billetes elegidos, todos de la referencia del primero.
	 */
	public String getAnulaBilletes(Billete[] billetes, User user, String gastosAnul) {
		String bils = "";
		for (int i = 0; i < billetes.length; i++)
			bils += ((i == 0) ? "" : ",") + billetes[i].BIL;
		return "ANULABILL REF='" + billetes[0].NUMREF + "',BILLETES='" + bils
				+ "',IDU='" + ((user != null) ? user.getUserID() : "0") + "',GASTOS='" + gastosAnul + "'";
	}

	public String getNewPass(String mail) {
		return "GETNEWPASS EMA='" + reformatStringForServer(mail) + "'";
	}
}
