/*
 * Sustituto (stand-in) del servidor de venta de la empresa, que no se puede tener, y de la página de pago
 * con tarjeta del banco (TPV). No es ninguno de los dos: responde en 127.0.0.1 con datos propios
 * (stub/datos.json) y lo que se le vende, para ejecuciones y pruebas. El TPV sustituto nunca cobra: una
 * referencia sólo queda pagada cuando una prueba llama a marcarPagado(ref).
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sustituto del servidor de venta y del TPV del banco. Recibe por POST las
 * órdenes de una consulta, una por línea, y responde un objeto JSON con la parte de cada orden bajo su
 * clave, calculada con sus datos y sus ventas. El TPV (/tpv/...) es una página que muestra el pago como
 * pendiente hasta que una prueba llama a marcarPagado.
 */
public class ServidorVentas {

	private static final DateTimeFormatter DIA = DateTimeFormatter.ofPattern("yyyyMMdd");
	private static final DateTimeFormatter DIA_HORA = DateTimeFormatter.ofPattern("yyyyMMdd H:mm");
	private static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("H:mm");
	/** KEY='valor' (puede llevar comas dentro de las comillas) o KEY=valor hasta la siguiente coma. */
	private static final Pattern PAR = Pattern.compile("(\\w+)=(?:'([^']*)'|([^,']*))");
	private static final String[] CAMPOS_USUARIO = {"NOM", "AP1", "AP2", "DNI", "TEL", "FAX", "DIR", "EMA", "USER",
			"TIP", "CDD", "CDP", "PRV", "PAI"};

	private final HttpServer http;
	private final JSONObject datos;
	private final Map<String, JSONObject> usuarios = new LinkedHashMap<>();
	private final Map<String, Reserva> reservas = new LinkedHashMap<>();
	private final Map<String, JSONObject> billetes = new LinkedHashMap<>();
	private final Map<String, String> correos = new HashMap<>();
	private final SecureRandom azar = new SecureRandom();
	private String aviso;
	private int ultimaVersion, versionCritica;
	private int siguienteRef = 10000001, siguienteBil = 50000001, siguienteUsuario = 1;

	/** Arranca el sustituto en 127.0.0.1, en un puerto libre. */
	public static ServidorVentas arrancar() {
		try {
			return new ServidorVentas();
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("No se pudo arrancar el servidor de venta sustituto", e);
		}
	}

	private ServidorVentas() throws IOException, JSONException {
		try (InputStream in = ServidorVentas.class.getResourceAsStream("datos.json")) {
			datos = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		aviso = datos.getString("aviso");
		ultimaVersion = datos.getJSONObject("versiones").getInt("ultima");
		versionCritica = datos.getJSONObject("versiones").getInt("critica");
		JSONArray semilla = datos.getJSONArray("usuarios");
		for (int i = 0; i < semilla.length(); i++) {
			JSONObject s = semilla.getJSONObject(i);
			JSONObject u = new JSONObject().put("ID", s.getString("ID"));
			for (String campo : CAMPOS_USUARIO)
				u.put(campo, s.optString(campo));
			u.put("digest", sha256(s.getString("PASSWORD")));
			usuarios.put(u.getString("ID"), u);
			siguienteUsuario = Math.max(siguienteUsuario, Integer.parseInt(u.getString("ID")) + 1);
		}
		// The server listens only on the loopback address, on a port the system picks because 0 is
		// passed, so the app can reach it only from the same machine. The address changes on every
		// run and is known only through getUrl.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		http.createContext("/serverJSON/service.asmx", this::atenderServicio);
		http.createContext("/tpv/", this::atenderTpv);
		http.start();
	}

	/** Dirección del servicio, para la propiedad del sistema ventamovil.server. */
	public String getUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/serverJSON/service.asmx";
	}

	public void parar() {
		http.stop(0);
	}

	/** Lo que hace el banco cuando el cliente paga: única forma de que una referencia quede pagada. */
	public synchronized void marcarPagado(String ref) {
		Reserva r = reservas.get(ref);
		if (r == null)
			throw new IllegalArgumentException("Referencia desconocida: " + ref);
		r.pagada = true;
	}

	/**
	 * Lo que pasa cuando vence el plazo de una reserva mientras se paga: deja de retener sus plazas,
	 * pero aún se compra si se paga, con otras plazas si las suyas se vendieron entre tanto.
	 */
	public synchronized void caducar(String ref) {
		Reserva r = reservas.get(ref);
		if (r == null)
			throw new IllegalArgumentException("Referencia desconocida: " + ref);
		r.caducada = true;
	}

	public synchronized void setVersiones(int last, int critical) {
		ultimaVersion = last;
		versionCritica = critical;
	}

	public synchronized void setAviso(String texto) {
		aviso = texto;
	}

	/**
	 * Último correo que se habría enviado a esa dirección (GETNEWPASS), o null. La nueva contraseña va en
	 * la última línea, tras "Contraseña: ".
	 */
	public synchronized String ultimoCorreo(String email) {
		return correos.get(email.trim().toLowerCase(Locale.ROOT));
	}

	// ---------------------------------------------------------------- HTTP

	private void atenderServicio(HttpExchange ex) throws IOException {
		try {
			String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null)
				host = "127.0.0.1:" + http.getAddress().getPort();
			enviar(ex, 200, "application/json; charset=UTF-8", responder(cuerpo, host));
		} catch (Exception e) {
			e.printStackTrace();
			enviar(ex, 500, "text/plain; charset=UTF-8", "ERROR " + e);
		}
	}

	/** TPV sustituto: muestra el estado del pago del pedido Ds_Merchant_Order (en la URL o en el cuerpo). */
	private void atenderTpv(HttpExchange ex) throws IOException {
		// Every path under /tpv/ gets this same status page, including the ok, ko and notificacion
		// addresses that urlTpv puts in the link. The page asks for no card details, never calls
		// Ds_Merchant_MerchantURL back and never sends the browser on to Ds_Merchant_UrlOK or
		// Ds_Merchant_UrlKO. A card-payment gateway that takes these parameters does notify the
		// merchant URL and redirect to the OK or KO address once the customer has paid.
		Map<String, String> p = formulario(ex.getRequestURI().getRawQuery());
		p.putAll(formulario(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String ref = p.getOrDefault("Ds_Merchant_Order", "");
		boolean pagada;
		synchronized (this) {
			Reserva r = reservas.get(ref);
			pagada = r != null && r.pagada;
		}
		String estado = pagada ? "Pago realizado" : "Pago pendiente";
		String html = "<html><head><meta charset=\"utf-8\"><title>TPV (sustituto)</title></head><body>"
				+ "<h1>" + estado + "</h1>"
				+ "<p>Pedido: " + html(ref) + "</p>"
				+ "<p>Importe: " + html(euros(entero(p.get("Ds_Merchant_Amount")))) + " €</p>"
				+ "<p>Página de pago sustituta: no cobra nada.</p></body></html>";
		enviar(ex, 200, "text/html; charset=UTF-8", html);
	}

	private static void enviar(HttpExchange ex, int codigo, String tipo, String texto) throws IOException {
		byte[] bytes = texto.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(codigo, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static Map<String, String> formulario(String texto) {
		Map<String, String> m = new HashMap<>();
		if (texto == null)
			return m;
		for (String par : texto.split("&")) {
			int i = par.indexOf('=');
			if (i > 0)
				m.put(URLDecoder.decode(par.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---------------------------------------------------------------- órdenes

	/** Un error de una orden: su código va como ERROR dentro de la parte de esa orden. */
	private static class Fallo extends Exception {
		private static final long serialVersionUID = 1L;

		Fallo(String codigo) {
			super(codigo);
		}
	}

	private interface Parte {
		Object valor() throws Fallo, JSONException;
	}

	private static void parte(JSONObject r, String clave, Parte p) throws JSONException {
		try {
			r.put(clave, p.valor());
		} catch (Fallo f) {
			r.put(clave, new JSONObject().put("ERROR", f.getMessage()));
		}
	}

	synchronized String responder(String cuerpo, String host) throws JSONException {
		String[] lineas = cuerpo.split("\r?\n");
		String uidLeido = null;
		for (String l : lineas) {
			if (l.trim().startsWith("UNIQUEID "))
				uidLeido = l.trim().substring(9).trim();
		}
		final String uid = uidLeido;
		JSONObject r = new JSONObject();
		for (String linea : lineas) {
			String l = linea.trim();
			if (l.isEmpty())
				continue;
			int sp = l.indexOf(' ');
			String orden = (sp < 0 ? l : l.substring(0, sp)).toUpperCase(Locale.ROOT);
			final String resto = sp < 0 ? "" : l.substring(sp + 1).trim();
			final Map<String, String> p = argumentos(resto);
			switch (orden) {
			case "UNIQUEID":
				break;
			case "GETFLAG":
			case "GETFLAGREPLY":
				r.put("GETFLAGREPLY", resto);
				break;
			case "GETVERSION":
				r.put("LASTVERSION", ultimaVersion);
				r.put("CRITICALVERSION", versionCritica);
				break;
			case "GETAVISOS":
				r.put("GETAVISOSREPLY", aviso);
				break;
			case "GETCONFIG":
				r.put("GETCONFIGREPLY", new JSONObject(datos.getJSONObject("config").toString()));
				break;
			case "GETESTACIONES":
				r.put("GETESTACIONESREPLY", estaciones(null));
				break;
			case "SETORIGEN":
				r.put("SETORIGENREPLY", estaciones(resto));
				break;
			case "GETDESCUENTOS":
				r.put("GETDESCUENTOSREPLY", descuentos());
				break;
			case "GETDEFAULTS":
				r.put("GETDEFAULTSREPLY", new JSONObject().put("FECHALIMITE", limite().format(DIA)));
				break;
			case "GETETAPAS":
				parte(r, "GETETAPASREPLY", () -> etapas(p, uid));
				break;
			case "GETBUSSTRUCT":
				parte(r, "GETBUSSTRUCTREPLY", () -> estructura(p));
				break;
			case "GETBUSOCUPACION":
				parte(r, "GETBUSOCUPACIONREPLY", () -> ocupacionAutobus(p, uid));
				break;
			case "GETPRECIOBICI":
				parte(r, "SETDATOSBICI", () -> bicis(p, uid));
				break;
			case "CHECKREF":
				parte(r, "CHECKREFREPLY", () -> p.containsKey("REF") ? urlPago(p, host) : comprobar(p, uid));
				break;
			case "SETREF":
				parte(r, "SETREFREPLY", () -> reservar(p, uid));
				break;
			case "BUYREF":
			case "GETESTADOREF":
				parte(r, "BUYREFREPLY", () -> comprar(arg(p, "REF")));
				break;
			case "MODIFREF":
			case "CERRARREF":
				parte(r, "BUYREFREPLY", () -> modificar(p, host, orden.equals("CERRARREF")));
				break;
			case "GETMODIFREF":
			case "GETANULAREF":
				parte(r, "BUYREFREPLY", () -> consultarBillete(p, orden.equals("GETANULAREF")));
				break;
			case "GETIMPORTEMODIF":
				JSONObject b = billete(arg(p, "REF"), arg(p, "BIL"));
				r.put("GETIMPORTEMODIFREPLY", b == null ? "" : b.getString("IMPORTE"));
				break;
			case "ANULABILL":
				parte(r, "ANULABILLREPLY", () -> anular(p));
				break;
			case "GETBILLETES":
				listarBilletes(r, p);
				break;
			case "ASIGNABILLETE":
				r.put("RES_ASIGNABILLETE", asignar(p));
				break;
			case "GETUSERDATA":
				r.put("GETUSERDATAREPLY", datosUsuario(arg(p, "USER"), arg(p, "PASS")));
				break;
			case "SETUSERDATA":
				parte(r, "SETUSERDATAREPLY", () -> guardarUsuario(p));
				break;
			case "GETNEWPASS":
				parte(r, "GETNEWPASSREPLY", () -> nuevaContrasena(arg(p, "EMA")));
				break;
			default:
				r.put("ERROR", "4001");
			}
		}
		return r.toString();
	}

	private static Map<String, String> argumentos(String resto) {
		Map<String, String> m = new HashMap<>();
		Matcher x = PAR.matcher(resto);
		while (x.find())
			m.putIfAbsent(x.group(1).toUpperCase(Locale.ROOT), x.group(2) != null ? x.group(2) : x.group(3).trim());
		return m;
	}

	private static String arg(Map<String, String> p, String clave) {
		return p.getOrDefault(clave, "");
	}

	// ---------------------------------------------------------------- datos fijos

	private static LocalDate hoy() {
		return LocalDate.now();
	}

	private static LocalDateTime ahora() {
		return LocalDateTime.now();
	}

	private LocalDate limite() throws JSONException {
		return hoy().plusDays(datos.getInt("diasVenta"));
	}

	private int config(String clave) throws JSONException {
		return entero(datos.getJSONObject("config").optString(clave));
	}

	private String nombreEstacion(String code) throws JSONException {
		JSONArray es = datos.getJSONArray("estaciones");
		for (int i = 0; i < es.length(); i++) {
			if (es.getJSONObject(i).getString("CODE").equals(code))
				return es.getJSONObject(i).getString("NAME");
		}
		return "";
	}

	/** Sin origen: las estaciones de las que sale alguna ruta; con origen: los destinos que sirve. */
	private JSONArray estaciones(String origen) throws JSONException {
		Set<String> codigos = new HashSet<>();
		JSONArray rutas = datos.getJSONArray("rutas");
		for (int i = 0; i < rutas.length(); i++) {
			JSONObject ruta = rutas.getJSONObject(i);
			if (origen == null)
				codigos.add(ruta.getString("origen"));
			else if (ruta.getString("origen").equals(origen))
				codigos.add(ruta.getString("destino"));
		}
		JSONArray res = new JSONArray();
		JSONArray es = datos.getJSONArray("estaciones");
		for (int i = 0; i < es.length(); i++) {
			if (codigos.contains(es.getJSONObject(i).getString("CODE")))
				res.put(new JSONObject(es.getJSONObject(i).toString()));
		}
		return res;
	}

	private int precioRuta(String origen, String destino) throws JSONException {
		JSONArray rutas = datos.getJSONArray("rutas");
		for (int i = 0; i < rutas.length(); i++) {
			JSONObject ruta = rutas.getJSONObject(i);
			if (ruta.getString("origen").equals(origen) && ruta.getString("destino").equals(destino))
				return ruta.getInt("precio");
		}
		return 0;
	}

	private JSONArray descuentos() throws JSONException {
		JSONArray res = new JSONArray();
		JSONArray ds = datos.getJSONArray("descuentos");
		for (int i = 0; i < ds.length(); i++) {
			JSONObject d = ds.getJSONObject(i);
			JSONObject s = new JSONObject();
			for (String campo : new String[] {"code", "name", "txtdocumento", "txtfecha", "comprobacion", "anos"})
				s.put(campo, d.getString(campo));
			res.put(s);
		}
		return res;
	}

	private JSONObject descuento(String code) throws JSONException {
		JSONArray ds = datos.getJSONArray("descuentos");
		for (int i = 0; i < ds.length(); i++) {
			if (ds.getJSONObject(i).getString("code").equals(code))
				return ds.getJSONObject(i);
		}
		return null;
	}

	/** Precio con el descuento aplicado, redondeado al céntimo. */
	private int tarifa(int precio, String code) throws JSONException {
		JSONObject d = descuento(code);
		int porcentaje = d == null ? 0 : d.optInt("porcentaje");
		return (precio * (100 - porcentaje) + 50) / 100;
	}

	/** Gastos de gestión de una operación, como los calcula la aplicación con la misma configuración. */
	private int gastos(boolean modif, boolean vuelta, boolean abierta, int n) throws JSONException {
		int tipo = config("TIPOTASA");
		if (tipo == 0)
			return 0;
		int g = modif ? config("GASTOSMODIF") : config("GASTOSCOMPRA") + (abierta ? config("GASTOSCIERRE") : 0);
		if (tipo == 2 || tipo == 3)
			g = n * g * ((tipo == 3 && vuelta) ? 2 : 1);
		int max = config("GASTOSMAXOPERACION");
		return (max > 0 && g > max) ? max : g;
	}

	// ---------------------------------------------------------------- expediciones

	/** Un horario en una fecha; su código es EXPEDICIONCODE = "<id del horario>-<yyyyMMdd>". */
	private class Expedicion {
		final JSONObject horario;
		final LocalDate fecha;

		Expedicion(JSONObject horario, LocalDate fecha) {
			this.horario = horario;
			this.fecha = fecha;
		}

		String codigo() {
			return horario.optString("id") + "-" + fecha.format(DIA);
		}

		String origen() {
			return horario.optString("origen");
		}

		String destino() {
			return horario.optString("destino");
		}

		LocalDateTime salida() {
			return fecha.atTime(LocalTime.parse(horario.optString("salida"), HORA));
		}

		LocalDateTime llegada() {
			LocalDateTime l = fecha.atTime(LocalTime.parse(horario.optString("llegada"), HORA));
			return l.isBefore(salida()) ? l.plusDays(1) : l;
		}

		boolean sinNumerar() {
			return horario.optBoolean("sinNumerar");
		}

		JSONObject autobus() throws JSONException {
			return datos.getJSONObject("autobuses").getJSONObject(horario.optString("autobus"));
		}

		List<String> asientos() throws JSONException {
			List<String> nombres = new ArrayList<>();
			JSONArray as = autobus().getJSONArray("asientos");
			for (int i = 0; i < as.length(); i++) {
				if (as.getJSONObject(i).getString("TYPE").equals("AS"))
					nombres.add(as.getJSONObject(i).getString("NAME"));
			}
			return nombres;
		}

		int precio() throws JSONException {
			return horario.has("precio") ? horario.getInt("precio") : precioRuta(origen(), destino());
		}
	}

	private static boolean circula(JSONObject h, LocalDate f) {
		return h.optString("dias").contains(String.valueOf(f.getDayOfWeek().getValue()));
	}

	/** La expedición de ese código si el horario existe y circula ese día; si no, null. */
	private Expedicion expedicion(String codigo) throws JSONException {
		int g = codigo.lastIndexOf('-');
		if (g < 0)
			return null;
		LocalDate f;
		try {
			f = LocalDate.parse(codigo.substring(g + 1), DIA);
		} catch (DateTimeParseException e) {
			return null;
		}
		JSONArray hs = datos.getJSONArray("horarios");
		for (int i = 0; i < hs.length(); i++) {
			JSONObject h = hs.getJSONObject(i);
			if (h.getString("id").equals(codigo.substring(0, g)) && circula(h, f))
				return new Expedicion(h, f);
		}
		return null;
	}

	private Expedicion expedicionConocida(String codigo) throws Fallo, JSONException {
		Expedicion e = expedicion(codigo);
		if (e == null)
			throw new Fallo("3001");
		return e;
	}

	/** Expedición todavía a la venta, del trayecto pedido; si no, Fallo(codigo). */
	private Expedicion expedicionEnVenta(String codigo, String origen, String destino, String fallo)
			throws Fallo, JSONException {
		Expedicion e = expedicion(codigo);
		if (e == null || !e.origen().equals(origen) || !e.destino().equals(destino)
				|| e.salida().isBefore(ahora()) || e.fecha.isAfter(limite()))
			throw new Fallo(fallo);
		return e;
	}

	/** Lo ocupado en una expedición: billetes no anulados y reservas pendientes. */
	private static class Ocupacion {
		final Set<String> plazas = new HashSet<>();
		int cuantas;
		int bicis;
	}

	/** Las reservas sin pagar del mismo dispositivo (uid) no cuentan: son la compra en curso. */
	private Ocupacion ocupacion(Expedicion e, String uid) {
		String cod = e.codigo();
		Ocupacion o = new Ocupacion();
		for (JSONObject b : billetes.values()) {
			if (anulado(b) || !cod.equals(b.optString("EXP")))
				continue;
			o.cuantas++;
			if (!b.optString("PLZ").isEmpty())
				o.plazas.add(b.optString("PLZ"));
			if ("1".equals(b.optString("BICIS")))
				o.bicis++;
		}
		for (Reserva r : reservas.values()) {
			if (!r.retiene() || (uid != null && uid.equals(r.uid) && !r.pagada))
				continue;
			if (cod.equals(r.ida.codigo())) {
				o.cuantas += r.n;
				o.plazas.addAll(r.plazasIda);
				o.bicis += unos(r.bicisIda);
			}
			if (r.vueltaExp != null && cod.equals(r.vueltaExp.codigo())) {
				o.cuantas += r.n;
				o.plazas.addAll(r.plazasVuelta);
				o.bicis += unos(r.bicisVuelta);
			}
		}
		return o;
	}

	private int libres(Expedicion e, String uid) throws JSONException {
		return e.asientos().size() - ocupacion(e, uid).cuantas;
	}

	// ---------------------------------------------------------------- horarios y autobús

	private JSONObject etapas(Map<String, String> p, String uid) throws Fallo, JSONException {
		String origen = arg(p, "ORIGEN"), destino = arg(p, "DESTINO"), tipo = arg(p, "TVUELTA");
		String dto = arg(p, "DESCUENTO").isEmpty() ? "0" : arg(p, "DESCUENTO");
		String nbil = arg(p, "NBIL");
		int n = Math.max(1, entero(arg(p, "NBILLETES")));
		boolean modif = !nbil.isEmpty() && !nbil.equals("0");
		if (modif && billetes.containsKey(nbil))
			dto = billetes.get(nbil).getString("DTOVIAJEROS");
		if (descuento(dto) == null)
			throw new Fallo("3202");
		JSONArray ida = servicios(origen, destino, arg(p, "FECHAIDA"), n, dto, "1".equals(arg(p, "BICIIDA")), uid);
		boolean conVuelta = !modif && tipo.equals("CON");
		JSONArray vuelta = conVuelta
				? servicios(destino, origen, arg(p, "FECHAVUELTA"), n, dto, "1".equals(arg(p, "BICIVUELTA")), uid)
				: new JSONArray();
		if (ida.length() == 0 && conVuelta && vuelta.length() == 0)
			throw new Fallo("2003");
		if (ida.length() == 0)
			throw new Fallo("2000");
		if (conVuelta && vuelta.length() == 0)
			throw new Fallo("2001");
		String abierta = (!modif && tipo.equals("ABI")) ? String.valueOf(n * tarifa(precioRuta(destino, origen), dto)) : "";
		return new JSONObject()
				.put("DATOSIDA", new JSONObject().put("SERVICIOS", ida))
				.put("DATOSVUELTA", new JSONObject().put("SERVICIOS", vuelta))
				.put("IMPORTEVUELTAABIERTA", abierta);
	}

	/** Servicios del trayecto en esa fecha aún a la venta y con plazas para n viajeros. */
	private JSONArray servicios(String origen, String destino, String fecha, int n, String dto, boolean bici, String uid)
			throws JSONException {
		JSONArray res = new JSONArray();
		LocalDate f;
		try {
			f = LocalDate.parse(fecha, DIA);
		} catch (DateTimeParseException e) {
			return res;
		}
		if (f.isBefore(hoy()) || f.isAfter(limite()))
			return res;
		List<Expedicion> lista = new ArrayList<>();
		JSONArray hs = datos.getJSONArray("horarios");
		for (int i = 0; i < hs.length(); i++) {
			JSONObject h = hs.getJSONObject(i);
			Expedicion e = new Expedicion(h, f);
			if (e.origen().equals(origen) && e.destino().equals(destino) && circula(h, f) && !e.salida().isBefore(ahora()))
				lista.add(e);
		}
		lista.sort(Comparator.comparing(Expedicion::salida));
		for (Expedicion e : lista) {
			int libres = libres(e, uid);
			if (libres < n)
				continue;
			String precio = String.valueOf(tarifa(e.precio(), dto) + (bici ? datos.getInt("precioBici") : 0));
			String salida = e.salida().format(DIA_HORA), llegada = e.llegada().format(DIA_HORA);
			JSONObject etapa = new JSONObject()
					.put("EMPRESA", "SOCIBUS")
					.put("HSALIDA", salida)
					.put("HLLEGADA", llegada)
					.put("SINNUMERAR", e.sinNumerar() ? "1" : "0")
					.put("PLAZO", String.valueOf(datos.getInt("plazoVueltaAbierta")))
					.put("PLAZASLIBRES", String.valueOf(libres))
					.put("EXPEDICIONCODE", e.codigo())
					.put("NCOCHE", e.horario.optString("coche"))
					.put("PLIST", "")
					.put("TIPO", e.horario.optString("tipo"))
					.put("OCUPACION", String.valueOf(e.asientos().size() - libres))
					.put("PARADAS", "")
					.put("PRECIOE", precio)
					.put("ORIGEN", nombreEstacion(origen));
			String[] totales = new String[n];
			Arrays.fill(totales, precio);
			res.put(new JSONObject()
					.put("origenID", origen)
					.put("destinoID", destino)
					.put("HSALIDA", salida)
					.put("HLLEGADA", llegada)
					.put("PRECIOE", precio)
					.put("TOTALE", String.join(",", totales))
					.put("ENLACE", "")
					.put("ENLACECODE", "")
					.put("ETAPAS", new JSONArray().put(etapa)));
		}
		return res;
	}

	private JSONObject estructura(Map<String, String> p) throws Fallo, JSONException {
		JSONObject bus = expedicionConocida(arg(p, "IDEXP")).autobus();
		return new JSONObject()
				.put("STRUCT", new JSONArray(bus.getJSONArray("asientos").toString()))
				.put("H", bus.getString("H"))
				.put("W", bus.getString("W"))
				.put("SEATH", bus.getString("SEATH"))
				.put("SEATW", bus.getString("SEATW"));
	}

	/** Cada asiento con STATE "1" ocupado o "0" libre; sin numerar, se ocupan los primeros. */
	private JSONObject ocupacionAutobus(Map<String, String> p, String uid) throws Fallo, JSONException {
		Expedicion e = expedicionConocida(arg(p, "IDEXP"));
		Ocupacion o = ocupacion(e, uid);
		JSONArray asientos = new JSONArray();
		List<String> nombres = e.asientos();
		for (int i = 0; i < nombres.size(); i++) {
			boolean ocupado = e.sinNumerar() ? i < o.cuantas : o.plazas.contains(nombres.get(i));
			asientos.put(new JSONObject().put("NAME", nombres.get(i)).put("STATE", ocupado ? "1" : "0"));
		}
		return new JSONObject().put("ASIENTOS", asientos);
	}

	private JSONObject bicis(Map<String, String> p, String uid) throws Fallo, JSONException {
		Expedicion e = expedicionConocida(arg(p, "IDEXP"));
		int disponibles = Math.max(0, datos.getInt("bicisPorAutobus") - ocupacion(e, uid).bicis);
		return new JSONObject().put("PRECIO", euros(datos.getInt("precioBici"))).put("DISPONIBLES", String.valueOf(disponibles));
	}

	// ---------------------------------------------------------------- compra

	/** Una operación (SETREF): retiene plazas y bicicletas hasta que se compra o se sustituye. */
	private static class Reserva {
		String ref, uid, idu, nom, ap1, ap2, dni, tel, ema;
		String origen, destino;
		boolean vuelta, abierta, modif, seguro;
		Expedicion ida, vueltaExp;
		List<String> plazasIda = new ArrayList<>(), plazasVuelta = new ArrayList<>();
		int n;
		String[] tarifas, documentos, fechas, bicisIda, bicisVuelta, bultos;
		int importe, importePago;
		boolean pagada, comprada, liberada, caducada, reasignada;
		/** Billete que cambia esta operación cuando la modificación o el cierre esperan al pago. */
		String billeteACambiar;
		boolean cierre;
		List<String> emitidos = new ArrayList<>();

		boolean retiene() {
			return !comprada && !liberada && !caducada;
		}
	}

	/** Los datos del viaje de CHECKREF y SETREF, comprobados; la reserva aún no se guarda. */
	private Reserva viaje(Map<String, String> p, String uid) throws Fallo, JSONException {
		Reserva r = new Reserva();
		r.uid = uid;
		r.origen = arg(p, "ORIGEN");
		r.destino = arg(p, "DESTINO");
		r.vuelta = "1".equals(arg(p, "VUELTA"));
		r.abierta = r.vuelta && "1".equals(arg(p, "VUELTAABIERTA"));
		r.modif = "1".equals(arg(p, "MODIF"));
		r.seguro = "1".equals(arg(p, "SEGURO"));
		r.n = entero(arg(p, "NBILLETES"));
		if (r.n < 1)
			throw new Fallo("3009");
		r.tarifas = lista(arg(p, "TARIFAS"), r.n, "0");
		r.documentos = lista(arg(p, "DOCUMENTOS"), r.n, "");
		r.fechas = lista(arg(p, "FECHASDTO"), r.n, "");
		r.bicisIda = lista(arg(p, "BICIIDA"), r.n, "0");
		r.bicisVuelta = lista(arg(p, "BICIVUELTA"), r.n, "0");
		r.bultos = lista(arg(p, "BULTOS"), r.n, "0");
		boolean conVuelta = r.vuelta && !r.abierta;
		r.ida = expedicionEnVenta(arg(p, "EXPIDA"), r.origen, r.destino, "3001");
		if (conVuelta)
			r.vueltaExp = expedicionEnVenta(arg(p, "EXPVUELTA"), r.destino, r.origen, "3002");
		r.plazasIda = plazas(r.ida, arg(p, "PLAZASIDA"), r.n, uid);
		comprobarBicis(r.ida, r.bicisIda, uid);
		if (conVuelta) {
			r.plazasVuelta = plazas(r.vueltaExp, arg(p, "PLAZASVUELTA"), r.n, uid);
			comprobarBicis(r.vueltaExp, r.bicisVuelta, uid);
		}
		for (int i = 0; i < r.n; i++)
			comprobarDescuento(r.tarifas[i], r.documentos[i], r.fechas[i], conVuelta ? r.vueltaExp.fecha : r.ida.fecha, r.ida.fecha);
		for (int i = 0; i < r.n; i++) {
			r.importe += precioIda(r, i);
			if (conVuelta)
				r.importe += precioVuelta(r, i);
			if (r.abierta)
				r.importe += precioAbierta(r, i);
		}
		r.importePago = r.importe + gastos(false, r.vuelta, r.abierta, r.n)
				+ (r.seguro ? config("PRECIOSEGURO") * r.n : 0);
		return r;
	}

	/** Plazas pedidas si están libres; sin numerar sólo cuenta que quepan (no se guardan nombres). */
	private List<String> plazas(Expedicion e, String texto, int n, String uid) throws Fallo, JSONException {
		Ocupacion o = ocupacion(e, uid);
		List<String> asientos = e.asientos();
		if (asientos.size() - o.cuantas < n)
			throw new Fallo("3004");
		if (e.sinNumerar())
			return new ArrayList<>();
		List<String> nombres = new ArrayList<>();
		for (String s : texto.split(",")) {
			if (!s.trim().isEmpty())
				nombres.add(s.trim());
		}
		if (nombres.size() != n)
			throw new Fallo("3003");
		Set<String> vistas = new HashSet<>();
		for (String nombre : nombres) {
			if (!asientos.contains(nombre))
				throw new Fallo("3003");
			if (o.plazas.contains(nombre) || !vistas.add(nombre))
				throw new Fallo("3005");
		}
		return nombres;
	}

	private void comprobarBicis(Expedicion e, String[] bicis, String uid) throws Fallo, JSONException {
		int pedidas = unos(bicis);
		if (pedidas > 0 && datos.getInt("bicisPorAutobus") - ocupacion(e, uid).bicis < pedidas)
			throw new Fallo("4004");
	}

	/**
	 * Un descuento que pide documento y fecha (los dos textos de ayuda) necesita ambos; la fecha se
	 * comprueba según comprobacion: 1 no caducada el día del viaje, 2 anterior a la ida menos anos
	 * años, 3 dentro de los anos años anteriores al viaje.
	 */
	private void comprobarDescuento(String code, String documento, String fecha, LocalDate viaje, LocalDate ida)
			throws Fallo, JSONException {
		JSONObject d = descuento(code);
		if (d == null)
			throw new Fallo("3202");
		if (d.getString("txtdocumento").isEmpty() || d.getString("txtfecha").isEmpty())
			return;
		if (documento.isEmpty() || fecha.isEmpty())
			throw new Fallo("3202");
		LocalDate f;
		try {
			f = LocalDate.parse(fecha, DIA);
		} catch (DateTimeParseException e) {
			throw new Fallo("3201");
		}
		int anos = entero(d.getString("anos"));
		boolean vale;
		switch (d.getString("comprobacion")) {
		case "1":
			vale = !f.isBefore(viaje);
			break;
		case "2":
			vale = !f.isAfter(ida.minusYears(anos));
			break;
		case "3":
			vale = !f.isBefore(viaje.minusYears(anos).plusDays(1)) && !f.isAfter(viaje);
			break;
		default:
			vale = true;
		}
		if (!vale)
			throw new Fallo("3202");
	}

	private int extras(Reserva r, int i, String[] bicis) throws JSONException {
		return ("1".equals(bicis[i]) ? datos.getInt("precioBici") : 0) + entero(r.bultos[i]) * datos.getInt("precioBulto");
	}

	private int precioIda(Reserva r, int i) throws JSONException {
		return tarifa(r.ida.precio(), r.tarifas[i]) + extras(r, i, r.bicisIda);
	}

	private int precioVuelta(Reserva r, int i) throws JSONException {
		return tarifa(r.vueltaExp.precio(), r.tarifas[i]) + extras(r, i, r.bicisVuelta);
	}

	private int precioAbierta(Reserva r, int i) throws JSONException {
		return tarifa(precioRuta(r.destino, r.origen), r.tarifas[i]);
	}

	private JSONObject comprobar(Map<String, String> p, String uid) throws Fallo, JSONException {
		viaje(p, uid);
		return new JSONObject().put("ERROR", "0");
	}

	/** SETREF: sustituye las reservas sin pagar del mismo dispositivo y retiene las plazas. */
	private JSONObject reservar(Map<String, String> p, String uid) throws Fallo, JSONException {
		Reserva r = viaje(p, uid);
		r.idu = arg(p, "IDU").isEmpty() ? "0" : arg(p, "IDU");
		r.nom = arg(p, "NOM");
		r.ap1 = arg(p, "AP1");
		r.ap2 = arg(p, "AP2");
		r.dni = arg(p, "DNI");
		r.tel = arg(p, "TEL");
		r.ema = arg(p, "EMA");
		if (uid != null) {
			for (Reserva otra : reservas.values()) {
				if (uid.equals(otra.uid) && otra.retiene() && !otra.pagada)
					otra.liberada = true;
			}
		}
		r.ref = String.valueOf(siguienteRef++);
		reservas.put(r.ref, r);
		return new JSONObject().put("REF", r.ref).put("IMPORTE", String.valueOf(r.importe));
	}

	private JSONObject urlPago(Map<String, String> p, String host) throws Fallo, JSONException {
		Reserva r = reservas.get(arg(p, "REF"));
		if (r == null || r.liberada)
			throw new Fallo("3009");
		if (r.comprada)
			throw new Fallo("3010");
		return new JSONObject().put("URLTPV", urlTpv(host, r));
	}

	/** Página de pago de este mismo servidor (host de la petición) para el importe a cobrar. */
	private static String urlTpv(String host, Reserva r) {
		String base = "http://" + host + "/tpv/";
		return base + "realizarPago?Ds_Merchant_Amount=" + r.importePago
				+ "&Ds_Merchant_Order=" + r.ref
				+ "&Ds_Merchant_MerchantURL=" + base + "notificacion"
				+ "&Ds_Merchant_UrlOK=" + base + "ok"
				+ "&Ds_Merchant_UrlKO=" + base + "ko";
	}

	/** BUYREF / GETESTADOREF: emite los billetes (o aplica la modificación) de una referencia pagada. */
	private JSONObject comprar(String ref) throws Fallo, JSONException {
		Reserva r = reservas.get(ref);
		if (r == null || r.liberada || (!r.comprada && !r.pagada))
			throw new Fallo("4002");
		if (!r.comprada) {
			if (r.billeteACambiar != null)
				cambiar(r, billetes.get(r.billeteACambiar), r.cierre);
			else if (r.modif)
				throw new Fallo("4002");
			else {
				r.reasignada = r.caducada && (reasignar(r.ida, r.plazasIda)
						| (r.vueltaExp != null && reasignar(r.vueltaExp, r.plazasVuelta)));
				emitir(r);
			}
		}
		JSONArray lista = new JSONArray();
		for (String bil : r.emitidos)
			lista.put(salida(billetes.get(bil)));
		return new JSONObject().put("BILLETES", lista).put("REASIGN", r.reasignada ? "1" : "0");
	}

	/** Cambia las plazas que ya tiene otro por las libres más próximas; true si cambió alguna. */
	private boolean reasignar(Expedicion e, List<String> plazas) throws Fallo, JSONException {
		Set<String> ocupadas = ocupacion(e, null).plazas;
		List<String> asientos = e.asientos();
		boolean cambio = false;
		for (int i = 0; i < plazas.size(); i++) {
			if (!ocupadas.contains(plazas.get(i)))
				continue;
			int p = asientos.indexOf(plazas.get(i));
			String mejor = null;
			for (String a : asientos) {
				if (!ocupadas.contains(a) && !plazas.contains(a) && (mejor == null
						|| Math.abs(asientos.indexOf(a) - p) < Math.abs(asientos.indexOf(mejor) - p)))
					mejor = a;
			}
			if (mejor == null)
				throw new Fallo("3004");
			plazas.set(i, mejor);
			cambio = true;
		}
		return cambio;
	}

	private void emitir(Reserva r) throws JSONException {
		boolean conVuelta = r.vuelta && !r.abierta;
		int total = r.n * (r.vuelta ? 2 : 1);
		for (int i = 0; i < r.n; i++) {
			JSONObject b = billeteNuevo(r, i, total, r.origen, r.destino, r.vuelta ? "CON" : "SIN");
			ponerServicio(b, r.ida, i < r.plazasIda.size() ? r.plazasIda.get(i) : "");
			ponerBici(b, r.bicisIda[i]);
			b.put("TIPO", r.vuelta ? "IDA" : "SENCILLO").put("IMPORTE", String.valueOf(precioIda(r, i)));
			r.emitidos.add(b.getString("BIL"));
			if (conVuelta) {
				b = billeteNuevo(r, i, total, r.destino, r.origen, "CON");
				ponerServicio(b, r.vueltaExp, i < r.plazasVuelta.size() ? r.plazasVuelta.get(i) : "");
				ponerBici(b, r.bicisVuelta[i]);
				b.put("TIPO", "VUELTA").put("IMPORTE", String.valueOf(precioVuelta(r, i)));
				r.emitidos.add(b.getString("BIL"));
			} else if (r.abierta) {
				b = billeteNuevo(r, i, total, r.destino, r.origen, "ABI");
				b.put("SALIDA", "19000101 0:00").put("LLEGADA", "19000101 0:00").put("FIDA", "19000101")
						.put("EXP", "-1").put("PLZ", "-1").put("COCHE", "")
						.put("PLAZO", r.ida.fecha.plusDays(datos.getInt("plazoVueltaAbierta")).format(DIA));
				ponerBici(b, "0");
				b.put("TIPO", "VUELTA").put("IMPORTE", String.valueOf(precioAbierta(r, i)));
				r.emitidos.add(b.getString("BIL"));
			}
		}
		r.comprada = true;
	}

	private JSONObject billeteNuevo(Reserva r, int i, int total, String origen, String destino, String tvuelta)
			throws JSONException {
		String bil = String.valueOf(siguienteBil++);
		JSONObject b = new JSONObject()
				.put("EMP", "SOCIBUS").put("NUMREF", r.ref).put("BIL", bil).put("IDU", r.idu)
				.put("NOM", r.nom).put("AP1", r.ap1).put("AP2", r.ap2).put("NIF", r.dni)
				.put("FECHA", hoy().format(DIA)).put("ESTADO", "VENDIDO").put("SEGURO", r.seguro ? "1" : "0")
				.put("DTOVIAJEROS", r.tarifas[i]).put("DTODOC", r.documentos[i]).put("DTOFECHA", r.fechas[i])
				.put("SMS", "0").put("TEXT", "").put("OBSERVACIONES", "").put("NUMMODIF", "")
				.put("TVUELTA", tvuelta).put("TVUELTADESC", descripcionVuelta(tvuelta))
				.put("CONTROL", String.valueOf(Math.abs((r.ref + bil).hashCode()) % 100000))
				.put("NBILLETES", String.valueOf(total)).put("IMPORTEANUL", "")
				.put("ORIGENCODE", origen).put("DESTINOCODE", destino)
				.put("ORIGENDESC", nombreEstacion(origen)).put("DESTINODESC", nombreEstacion(destino));
		billetes.put(bil, b);
		return b;
	}

	private static String descripcionVuelta(String tvuelta) {
		return tvuelta.equals("SIN") ? "Sólo ida" : tvuelta.equals("ABI") ? "Vuelta abierta" : "Ida y vuelta";
	}

	private static void ponerServicio(JSONObject b, Expedicion e, String plaza) throws JSONException {
		b.put("SALIDA", e.salida().format(DIA_HORA)).put("LLEGADA", e.llegada().format(DIA_HORA))
				.put("FIDA", e.fecha.format(DIA)).put("EXP", e.codigo())
				.put("PLZ", e.sinNumerar() ? "" : plaza).put("COCHE", e.horario.optString("coche")).put("PLAZO", "");
	}

	private void ponerBici(JSONObject b, String bici) throws JSONException {
		b.put("BICIS", "1".equals(bici) ? "1" : "0")
				.put("DATOSBICIS", "1".equals(bici) ? "Bicicleta " + euros(datos.getInt("precioBici")) : "");
	}

	// ---------------------------------------------------------------- modificación y cierre

	/**
	 * MODIFREF / CERRARREF: con la reserva hecha en modo modificación, cambia el billete al nuevo
	 * servicio. Si el nuevo precio supera al del billete, se paga la diferencia (URLTPV) y el cambio se
	 * hace en BUYREF.
	 */
	private JSONObject modificar(Map<String, String> p, String host, boolean cierre) throws Fallo, JSONException {
		JSONObject b = billetes.get(arg(p, "NBILLETEORIGINAL"));
		Reserva r = reservas.get(arg(p, "REF"));
		if (b == null)
			throw new Fallo("5000");
		if (r == null || !r.modif || !r.retiene())
			throw new Fallo("3009");
		JSONObject actual = salida(b);
		if (abierto(b) != cierre || anulado(b) || (!cierre && !actual.getString("ALLOWMODIF").equals("1"))
				|| !r.origen.equals(b.getString("ORIGENCODE")) || !r.destino.equals(b.getString("DESTINOCODE")))
			throw new Fallo("4001");
		int diferencia = r.importe - entero(b.getString("IMPORTE"));
		if (diferencia > 0) {
			r.billeteACambiar = b.getString("BIL");
			r.cierre = cierre;
			r.importePago = diferencia + (cierre ? 0 : gastos(true, false, false, 1));
			return new JSONObject().put("URLTPV", urlTpv(host, r));
		}
		cambiar(r, b, cierre);
		return new JSONObject().put("BILLETES", new JSONArray().put(salida(b))).put("REASIGN", "0");
	}

	/** El billete pasa al servicio de la reserva; conserva referencia y número. */
	private void cambiar(Reserva r, JSONObject b, boolean cierre) throws JSONException {
		ponerServicio(b, r.ida, r.plazasIda.isEmpty() ? "" : r.plazasIda.get(0));
		ponerBici(b, r.bicisIda[0]);
		if (cierre)
			b.put("TVUELTA", "CON").put("TVUELTADESC", descripcionVuelta("CON"));
		else
			b.put("NUMMODIF", String.valueOf(entero(b.getString("NUMMODIF")) + 1));
		b.put("IMPORTE", String.valueOf(Math.max(r.importe, entero(b.getString("IMPORTE")))));
		r.comprada = true;
		r.emitidos.add(b.getString("BIL"));
	}

	// ---------------------------------------------------------------- billetes

	private static boolean anulado(JSONObject b) {
		return "ANULADO".equals(b.optString("ESTADO"));
	}

	private static boolean abierto(JSONObject b) {
		return "19000101".equals(b.optString("FIDA"));
	}

	private int reembolso(JSONObject b) throws JSONException {
		return Math.max(0, entero(b.getString("IMPORTE")) - config("GASTOSANUL"));
	}

	/**
	 * El billete como lo recibe la aplicación: ALLOWANUL / ALLOWMODIF "-2" si está anulado, "0" si ya
	 * salió (o venció el plazo del abierto); ALLOWANUL "0" también si fue modificado. IMPORTEANUL: lo
	 * que se reembolsaría al anularlo (o lo reembolsado).
	 */
	private JSONObject salida(JSONObject b) throws JSONException {
		JSONObject s = new JSONObject(b.toString());
		if (anulado(b))
			return s.put("ALLOWANUL", "-2").put("ALLOWMODIF", "-2");
		boolean pasado = abierto(b)
				? LocalDate.parse(b.getString("PLAZO"), DIA).isBefore(hoy())
				: LocalDateTime.parse(b.getString("SALIDA"), DIA_HORA).isBefore(ahora());
		boolean modificado = !b.getString("NUMMODIF").isEmpty();
		return s.put("ALLOWANUL", (pasado || modificado) ? "0" : "1")
				.put("ALLOWMODIF", pasado ? "0" : "1")
				.put("IMPORTEANUL", String.valueOf(reembolso(b)));
	}

	private JSONObject billete(String ref, String bil) {
		JSONObject b = billetes.get(bil);
		return (b != null && b.optString("NUMREF").equals(ref)) ? b : null;
	}

	/** GETBILLETES USER='id' (los del usuario; 5004 si no tiene) o REF=..,BIL=.. (5000 si no existe). */
	private void listarBilletes(JSONObject r, Map<String, String> p) throws JSONException {
		JSONArray lista = new JSONArray();
		if (p.containsKey("USER")) {
			String user = arg(p, "USER");
			for (JSONObject b : billetes.values()) {
				if (!user.equals("0") && user.equals(b.getString("IDU")))
					lista.put(salida(b));
			}
			if (lista.length() == 0)
				r.put("ERROR", "5004");
		} else {
			JSONObject b = billete(arg(p, "REF"), arg(p, "BIL"));
			if (b == null)
				r.put("ERROR", "5000");
			else
				lista.put(salida(b));
		}
		r.put("GETBILLETESREPLY", lista);
	}

	/**
	 * GETMODIFREF: el billete y sus permisos. GETANULAREF: todos los billetes de la referencia; ALLOWANUL
	 * de la respuesta "1" si el pedido se puede anular, "0" si fue modificado, "-2" si está anulado y
	 * "-1" en otro caso.
	 */
	private JSONObject consultarBillete(Map<String, String> p, boolean anulacion) throws Fallo, JSONException {
		JSONObject b = billete(arg(p, "REF"), arg(p, "BIL"));
		if (b == null)
			throw new Fallo("5000");
		JSONObject s = salida(b);
		JSONArray lista = new JSONArray();
		String anul = s.getString("ALLOWANUL");
		if (anulacion) {
			for (JSONObject otro : billetes.values()) {
				if (otro.getString("NUMREF").equals(b.getString("NUMREF")))
					lista.put(salida(otro));
			}
			if (!anul.equals("1") && !anul.equals("-2"))
				anul = b.getString("NUMMODIF").isEmpty() ? "-1" : "0";
		} else
			lista.put(s);
		return new JSONObject().put("BILLETES", lista).put("ALLOWANUL", anul).put("ALLOWMODIF", s.getString("ALLOWMODIF"));
	}

	/** ANULABILL: anula los billetes (de la referencia y anulables) y devuelve importe menos gastos. */
	private JSONObject anular(Map<String, String> p) throws Fallo, JSONException {
		List<JSONObject> elegidos = new ArrayList<>();
		for (String bil : arg(p, "BILLETES").split(",")) {
			if (bil.trim().isEmpty())
				continue;
			JSONObject b = billete(arg(p, "REF"), bil.trim());
			if (b == null)
				throw new Fallo("5000");
			if (!salida(b).getString("ALLOWANUL").equals("1"))
				throw new Fallo("4001");
			elegidos.add(b);
		}
		if (elegidos.isEmpty())
			throw new Fallo("4001");
		int total = 0;
		for (JSONObject b : elegidos) {
			int reembolso = reembolso(b);
			b.put("ESTADO", "ANULADO").put("IMPORTEANUL", String.valueOf(reembolso));
			total += reembolso;
		}
		return new JSONObject().put("REEMBOLSO", String.valueOf(total));
	}

	/** ASIGNABILLETE: el billete pasa al usuario si existe, no está anulado y no es de otro. */
	private String asignar(Map<String, String> p) throws JSONException {
		JSONObject b = billete(arg(p, "NREF"), arg(p, "NBIL"));
		String idu = arg(p, "IDU");
		if (b == null || anulado(b) || !usuarios.containsKey(idu)
				|| !(b.getString("IDU").equals("0") || b.getString("IDU").equals(idu)))
			return "0";
		b.put("IDU", idu);
		return "1";
	}

	// ---------------------------------------------------------------- usuarios

	private JSONObject datosUsuario(String user, String pass) throws JSONException {
		for (JSONObject u : usuarios.values()) {
			if (u.getString("USER").equalsIgnoreCase(user) && u.getString("digest").equalsIgnoreCase(pass)) {
				JSONObject s = new JSONObject().put("ID", u.getString("ID"));
				for (String campo : CAMPOS_USUARIO)
					s.put(campo, u.getString(campo));
				return s.put("PASS", "").put("OLDPASS", "").put("COMISION", "0").put("ERROR", "0");
			}
		}
		return new JSONObject().put("ERROR", "1000");
	}

	private JSONObject buscarUsuario(String campo, String valor, String salvoId) throws JSONException {
		for (JSONObject u : usuarios.values()) {
			if (u.getString(campo).equalsIgnoreCase(valor) && !u.getString("ID").equals(salvoId))
				return u;
		}
		return null;
	}

	/**
	 * SETUSERDATA: ID "0" crea el usuario (3101 sin usuario o contraseña); si no, actualiza el de ese ID
	 * (3104 si no existe). 3100 nombre de usuario ya usado, 3105 correo ya usado, 3102 OLDPASS no
	 * coincide. La contraseña sólo cambia con OLDPASS correcto.
	 */
	private JSONObject guardarUsuario(Map<String, String> p) throws Fallo, JSONException {
		String id = arg(p, "ID").isEmpty() ? "0" : arg(p, "ID");
		String user = arg(p, "USER"), ema = arg(p, "EMA"), pass = arg(p, "PASS"), oldpass = arg(p, "OLDPASS");
		JSONObject u;
		if (id.equals("0")) {
			if (user.isEmpty() || pass.isEmpty())
				throw new Fallo("3101");
			if (buscarUsuario("USER", user, null) != null)
				throw new Fallo("3100");
			if (!ema.isEmpty() && buscarUsuario("EMA", ema, null) != null)
				throw new Fallo("3105");
			u = new JSONObject().put("ID", String.valueOf(siguienteUsuario++)).put("digest", pass.toLowerCase(Locale.ROOT));
			for (String campo : CAMPOS_USUARIO)
				u.put(campo, "");
			usuarios.put(u.getString("ID"), u);
		} else {
			u = usuarios.get(id);
			if (u == null)
				throw new Fallo("3104");
			if (!user.isEmpty() && buscarUsuario("USER", user, id) != null)
				throw new Fallo("3100");
			if (!ema.isEmpty() && buscarUsuario("EMA", ema, id) != null)
				throw new Fallo("3105");
			if (!oldpass.isEmpty()) {
				if (!oldpass.equalsIgnoreCase(u.getString("digest")))
					throw new Fallo("3102");
				if (!pass.isEmpty())
					u.put("digest", pass.toLowerCase(Locale.ROOT));
			}
		}
		for (String campo : CAMPOS_USUARIO) {
			if (p.containsKey(campo) && !(campo.equals("USER") && user.isEmpty()))
				u.put(campo, p.get(campo));
		}
		return new JSONObject().put("ERROR", "0");
	}

	/** GETNEWPASS: nueva contraseña al azar, "enviada" al correo (ver ultimoCorreo). */
	private JSONObject nuevaContrasena(String ema) throws Fallo, JSONException {
		JSONObject u = ema.isEmpty() ? null : buscarUsuario("EMA", ema, null);
		if (u == null)
			throw new Fallo("1001");
		String letras = "abcdefghjkmnpqrstuvwxyz23456789";
		StringBuilder nueva = new StringBuilder();
		for (int i = 0; i < 8; i++)
			nueva.append(letras.charAt(azar.nextInt(letras.length())));
		u.put("digest", sha256(nueva.toString()));
		// Nothing is mailed. The text is only kept in memory under the trimmed, lower-cased
		// address, a later GETNEWPASS for the same address replaces it, and ultimoCorreo is the
		// only way to read it.
		correos.put(ema.trim().toLowerCase(Locale.ROOT), "Para: " + u.getString("EMA") + "\n"
				+ "Asunto: Nueva contraseña\n\n"
				+ "Usuario: " + u.getString("USER") + "\n"
				+ "Contraseña: " + nueva);
		return new JSONObject().put("ERROR", "0");
	}

	// ---------------------------------------------------------------- utilidades

	private static int entero(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static int unos(String[] flags) {
		int n = 0;
		for (String f : flags) {
			if ("1".equals(f))
				n++;
		}
		return n;
	}

	/** Valores por viajero separados por ";", completados hasta n con el valor por omisión. */
	private static String[] lista(String texto, int n, String omision) {
		String[] partes = texto.split(";", -1);
		String[] res = new String[n];
		for (int i = 0; i < n; i++)
			res[i] = (i < partes.length && !partes[i].trim().isEmpty()) ? partes[i].trim() : omision;
		return res;
	}

	private static String euros(int centimos) {
		return String.format(Locale.ROOT, "%.2f", centimos / 100d);
	}

	private static String sha256(String texto) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(texto.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
