/*
 * Runs the first step of buying or changing a ticket: the user picks an origin, a destination, an
 * outbound date and an optional return, plus either a ticket count or a fare discount. Start-up
 * data (stations, discounts, config and the date limit) comes either from a string cached in the
 * activity or from a server request, and handlerInitParams handles both. Picking an origin
 * requests its destinations through handlerDestino. Clicks reach the Functor inner classes through
 * the idFunciones map filled in the constructor, and DatePickerFragment writes the chosen dates
 * straight into this fragment's fields. isOK decides whether the user can move to the next step,
 * and getDataBundle then packs the choices for it; in modify mode loadArguments supplies a Billete
 * whose fixed route replaces the station choices.
 */
package com.sylaro.ventamovil.view.compra;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.sylaro.utils.NicePrinting;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.model.Billete;
import com.sylaro.ventamovil.model.Descuentos;
import com.sylaro.ventamovil.model.MyDate;
import com.sylaro.ventamovil.model.Vueltas;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.serverObjects.ConfigReply;
import com.sylaro.ventamovil.server.serverObjects.ServerDestinos;
import com.sylaro.ventamovil.server.serverObjects.ServerInitConfigReply;
import com.sylaro.ventamovil.view.elements.HorizontalNumberPicker;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;
import com.sylaro.ventamovil.view.elements.MyDatePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.ListIterator;

import org.json.JSONException;

/**
 * 
 * @brief Elegir origenes y destinos con calendarios en la compra
 *
 */
@SuppressLint("ValidFragment")
public class CompraOrigenDestino extends InsideParentFragment {
	/**
	 * Outbound date, set by DatePickerFragment.onDateSet; isOK needs it before moving on.
	 */
	private Date fechaIda = null;
	private Date fechaVuelta = null;
	/**
	 * Indices into origenes and destinos, with -1 meaning nothing is chosen, which isOK rejects.
	 * Choosing a new origin resets selectedDestino to -1 because the destinations are reloaded for
	 * that origin.
	 */
	private int selectedOrigen = -1;
	private int selectedDestino = -1;
	/**
	 * Ticket count carried between restoreState and getDataBundle; modify mode forces it to 1.
	 */
	private int numeroBilletes = 1;
	/**
	 * Labels shown in the discount dialog. Once the init reply arrives they follow the order of
	 * descuentos, so a dialog index works for both arrays.
	 */
	private String[] listaDescuentos = { "Sin descuento" };
	private boolean idaYVuelta = false;
	private Descuentos[] descuentos;
	private Vueltas[] origenes;
	private Vueltas[] destinos;
	/**
	 * Set by loadArguments; locks the route and one-way choice in restoreState and changes what
	 * getDataBundle sends.
	 */
	private boolean esModificarCompra = false;
	private Billete billeteModificar = null;
	/**
	 * Latest date the pickers allow, parsed from the init reply; showCalendario can move it
	 * earlier when an open ticket is being closed.
	 */
	private Date fechaLimite;
	private ConfigReply configReply;
	/**
	 * The chosen discount label and its code, with "0" when no discount is chosen; the code is
	 * sent as msgDescuentoCodeHorarios.
	 */
	private String tarifaTexto = "Sin descuento";
	private String tarifaCode = "0";
	/**
	 * Set from the return date dialog. When true, isOK accepts the screen without a return date.
	 */
	private boolean vueltaAbierta = false;

	/**
	 * True shows the ticket-count picker and false shows the discount selector. False also lets
	 * the init reply through without a config block.
	 */
	protected boolean isCompra;

	/**
	 * Defaults to purchase mode; onCreate then takes the real mode from the saved state when there
	 * is one.
	 */
	public CompraOrigenDestino() {
		this(true);
	}

	/**
	 * Registers in idFunciones the Functor to run for each clickable view id.
	 */
	public CompraOrigenDestino(boolean isVentaDirecta) {
		isCompra=isVentaDirecta;
		// Mapeado de vistas y funciones asociadas
				idFunciones.put(R.id.buttonOrigen, new ShowOrigenes());
				idFunciones.put(R.id.buttonDestino, new ShowDestinos());
				idFunciones.put(R.id.buttonIdaFecha, new ShowIdaCalendario());
				idFunciones.put(R.id.buttonVueltaFecha, new ShowVueltaCalendario());
				idFunciones.put(R.id.buttonOrigenSiguiente, new Siguiente());
				idFunciones.put(R.id.toggleIdaVuelta, new ToggleIda());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated through the no-argument constructor, the mode comes from the saved state.
		if (savedInstanceState != null)
			isCompra = savedInstanceState.getBoolean("isCompra", isCompra);

		// Starts empty, so when the lookup throws (for example when the activity is not a
		// TabsActivity) the check below falls through to a server request.
		String s = "";
		try {
			s = ((TabsActivity) getActivity()).getReceivedOrigenes();
		} catch (Exception e) {
			Log.e("CompraOrigenDestino",
					"Error obteniendo origenes de actividad: " + e.getMessage());
			NicePrinting.printStackTraceToLog("CompraOrigenDestino", e);
		}
		// Both branches lead to handlerInitParams: either a fresh request, or the cached string
		// wrapped in a Message and sent to the handler directly.
		if (s.isEmpty()) {
			Log.i("CompraOrigenDestino", "NO información inicial en splash, cargar ahora");
			makeConsulta(server.getConfigInitParams(), handlerInitParams);
		} else {
			Log.i("CompraOrigenDestino", "Se obtuvo información inicial en splash");
			Message initMessage = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("receivedString", s);
			initMessage.setData(bundle);
			handlerInitParams.sendMessage(initMessage);
		}

		// Sets billeteModificar and esModificarCompra, which the init handler, restoreState and
		// getDataBundle all read.
		loadArguments(getArguments());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that a recreation through the no-argument constructor keeps the same mode.
		outState.putBoolean("isCompra", isCompra);
	}

	/*
	 * Handler para trabajar con con objeto Venta
	 */
	MyHandler<ServerInitConfigReply> handlerInitParams = new MyHandler<ServerInitConfigReply>(
			ServerInitConfigReply.class, "") {
		@Override
		public void doAction(ServerInitConfigReply o) throws IllegalStateException, JSONException,
				NullPointerException {

			// The reply is used when it exists and either carries the config block or this screen
			// is not in purchase mode; otherwise the user sees a server-problem message.
			if (o != null && (o.GETCONFIGREPLY != null || !isCompra)) {
				origenes = o.GETESTACIONESREPLY;
				descuentos = o.GETDESCUENTOSREPLY;
				// The discounts are also stored in TabsActivity, where code outside this fragment
				// can reach them.
				TabsActivity.setDescuentos(descuentos);

				String fechaLimiteString="";
				if (o.GETDEFAULTSREPLY != null) {
					fechaLimiteString= o.GETDEFAULTSREPLY.FECHALIMITE;	
				}
				
				if (descuentos != null) {
					Log.i("VentaMovil", "Longitud DESCUENTOS " + o.GETDESCUENTOSREPLY.length);
					listaDescuentos = getDescuentosNames(descuentos);
				} else {
					Log.e("VentaMovil", "ini.GETDESCUENTOSREPLY NO RECIBIDO o nulo");
				}
				configReply = o.GETCONFIGREPLY;
				if (configReply == null) {
					Log.e("VentaMovil",
							"CompraOrigenDestino.handlerInitParams - GETCONFIGREPLY null en ServerInitConfigReply");
				}

				try {
					// Expects yyyyMMdd text. When the defaults block is missing the string stays
					// empty, parsing fails into the catch, and both fechaLimite and the label stay
					// as they were.
					fechaLimite = new SimpleDateFormat("yyyyMMdd").parse(fechaLimiteString);
					String extraText="";
					// In modify mode the label also explains what can change: closing an open
					// ticket shows its deadline, and any other ticket lists the editable fields.
					if (esModificarCompra) {
						if (billeteModificar != null && billeteModificar.isBilleteAbierto()) {
							extraText = "\nPara cerrar el billete seleccione fecha, hora, autobús y plaza en la expedición de vuelta."
									
									+"\n Plazo de cierre hasta: "+ billeteModificar.getPlazoDateString();
						} else {
							extraText = "\nDatos que puede modificar: fecha, hora, autobús y asiento."
									+ "\nPara modificar otros datos deberá personarse en taquilla o anular su billete asumiendo los posibles gastos.";
						}
					}
					((TextView) CompraOrigenDestino.this.getActivity().findViewById(
							R.id.compraViewFechaLimite)).setText(getResources().getString(
							R.string.venta_disponible_hasta)
							+ new MyDate(fechaLimite).stringForDateWithoutWeekday()+extraText);

				} catch (ParseException e) {
					Log.e("VentaMovil", "CompraOrigenDestino Error formateando fecha limite: "
							+ fechaLimiteString + ": " + e.getMessage());
				}
				Log.i("CompraOrigenDestino", "Recibida " + fechaLimiteString + " - limit: "
						+ ((fechaLimite != null) ? fechaLimite : "invalid limit"));
			} else {
				Log.e("VentaMovil",
						"CompraOrigenDestino serverInitConfig reply uno de los dos nulo(ini == null || ini.GETCONFIGREPLY==null)");
				if (parentTab != null) {
					parentTab
							.showMessage("El servidor está experimentando problemas. Si la incidencia persiste, por favor contacte con el servicio técnico.");
				}
			}

			// Runs after either branch, as onError and onNullReply also do, so the origin button
			// that ShowOrigenes disabled before its request comes back on after any answer, except
			// in modify mode where the route is fixed.
			setEnabledId(R.id.buttonOrigen, !esModificarCompra);

		}

		@Override
		public void onError(ServerInitConfigReply o) {
			setEnabledId(R.id.buttonOrigen, !esModificarCompra);
		}

		@Override
		public void onNullReply() {

			setEnabledId(R.id.buttonOrigen, !esModificarCompra);
		}
	};

	/*
	 * Handler para trabajar con con objetos : Destinos
	 */
	MyHandler<ServerDestinos> handlerDestino = new MyHandler<ServerDestinos>(ServerDestinos.class, "") {
		@Override
		public void doAction(ServerDestinos o) throws IllegalStateException, JSONException,
				NullPointerException {
			if (o != null) {

				// These destinations belong to the origin picked in itemSelected, which disabled
				// the destination button until this reply arrived.
				destinos = o.SETORIGENREPLY;
				getActivity().findViewById(R.id.buttonDestino).setEnabled(true);

			} else {
				Log.i("VentaMovil", "es nulo!! :(");
			}
		}

		// On an error or an empty reply the destination button stays disabled; picking the origin
		// again sends a new request.
		@Override
		public void onError(ServerDestinos o) {

		}

		@Override
		public void onNullReply() {

		}
	};

	/*
	 * Obtener el bundle con los datos de la fragment si ha introducido todos
	 * los datos correctamente
	 * 
	 * @see
	 * com.sylaro.ventamovil.view.elements.InsideParentFragment#getDataBundle
	 * ()
	 */
	@Override
	public Bundle getDataBundle() {
		// Returns null unless isOK passes, so the next step only receives complete data.
		Bundle b = null;

		if (isOK()) {
			// Reuses the argument bundle when there is one, so keys already in it, such as
			// msgEsModificarCompra, go on to the next step.
			b = (previousInfo == null) ? new Bundle() : previousInfo;

			// When changing a ticket, the route and insurance flag come from the ticket itself.
			// The station indices, set to 0 in restoreState, are not read here.
			if (esModificarCompra) {
				b.putString("msgOrigen", billeteModificar.ORIGENCODE);
				b.putString("msgDestino", billeteModificar.DESTINOCODE);
				b.putString("msgOrigenName", billeteModificar.ORIGENDESC);
				b.putString("msgDestinoName", billeteModificar.DESTINODESC);
				if(billeteModificar.SEGURO != null)
					b.putBoolean("msgSeguroDeViaje", billeteModificar.SEGURO.equals("1"));

			} else {
				b.putString("msgOrigen", origenes[selectedOrigen].getCode());
				b.putString("msgDestino", destinos[selectedDestino].getCode());
				b.putString("msgOrigenName", origenes[selectedOrigen].getName());
				b.putString("msgDestinoName", destinos[selectedDestino].getName());
			}
			
			// Only purchase mode has a ticket-count picker; in the other mode the count is always
			// 1.
			if(isCompra){
				HorizontalNumberPicker hnp = (HorizontalNumberPicker) container
						.findViewById(R.id.numberPickerBilletes);
				numeroBilletes = hnp.getValue();
				b.putInt("msgNumBilletes", hnp.getValue());
			}
			else{
				b.putInt("msgNumBilletes", 1);
			}
			b.putString("msgDescuentoCodeHorarios",  tarifaCode);

			if (idaYVuelta) {
				// An open return has no chosen date, so one day after the outbound date is sent:
				// an outbound of 10 March gives 11 March at the same time of day.
				if (vueltaAbierta) {
					
					Calendar c = Calendar.getInstance();
					c.setTime(fechaIda);					
					c.add(Calendar.DATE, 1);
					b.putLong("msgFechaVuelta", c.getTimeInMillis());
				} else {
					b.putLong("msgFechaVuelta", fechaVuelta.getTime());
				}
			}
			b.putBoolean("msgIsVuelta", idaYVuelta);
			b.putBoolean("msgIsVueltaAbierta", vueltaAbierta);
			
			//Obtenemos el valor por disfecto CON o ABI
			String tipoVuelta;
			// Default return type: SIN for one-way, ABI for an open return, CON for a return with
			// a fixed date.
			if (idaYVuelta) {
				if (vueltaAbierta) {
					tipoVuelta = "ABI";
				} else {
					tipoVuelta = "CON";
				}
			} else {
				tipoVuelta = "SIN";
			}
			
			//Sobreescribimos el valor por defecto con el que envió el servidor, o SIN si no envió ninguno.
			if(isModificar() && !vueltaAbierta){
				Log.i("CompraOrigenDestino","CompraOrigenDestino: modificar && !vueltaAbierta");
				
				if(billeteModificar.TVUELTA != null && !billeteModificar.TVUELTA.isEmpty()){
					Log.i("CompraOrigenDestino","CompraOrigenDestino: VERDAD --> billeteModificar.TVUELTA!=null && !billeteModificar.TVUELTA.isEmpty() --> " + billeteModificar.TVUELTA);
					tipoVuelta = billeteModificar.TVUELTA;
				}else{
					Log.i("CompraOrigenDestino","CompraOrigenDestino: MENTIRA --> billeteModificar.TVUELTA!=null && !billeteModificar.TVUELTA.isEmpty()");
					tipoVuelta = "SIN";
				}
				
			}
			
			Log.i("CompraOrigenDestino","CompraOrigenDestino: TipoVuelta: " + tipoVuelta);
			b.putString("msgTipoVuelta", tipoVuelta);
			// fechaIda cannot be null here, because isOK required it.
			b.putLong("msgFechaIda", fechaIda.getTime());
			b.putSerializable("msgDescuentos", descuentos);
			b.putSerializable("msgConfigReply", configReply);
		}
		return b;
	}

	/*
	 * 
	 * @see com.sylaro.ventamovil.view.elements.InsideParentFragment#isOK()
	 */
	@Override
	public boolean isOK() {
		boolean ok = false;
		// Both stations and an outbound date are required. For a return trip, either the return is
		// open or it is on or after the outbound date: outbound 12 May with return 10 May fails,
		// and a return on 12 May passes because compareTo returns 0.
		if (selectedOrigen > -1 && selectedDestino > -1 && fechaIda != null) {
			if (!idaYVuelta) {
				ok = true;
			} else if (vueltaAbierta) {
				ok = true;
			} else if (fechaVuelta != null && fechaIda.compareTo(fechaVuelta) <= 0) {
				ok = true;
			}
		}
		Log.i("VentaMovil", "CompraOrigen Isok? " + ok);
		return ok;
	}

	public boolean isVueltaAbierta() {
		return vueltaAbierta;
	}

	private void setVueltaAbierta(boolean abierta) {
		vueltaAbierta = abierta;
	}

	private String splitName(String name) {

		int maxSize = 9;
		String splitted = "";

		if (name.length() > maxSize) {
			// This splits on whitespace, optionally followed by "-" and another space. For
			// example, "San Juan de la Cruz" (19 characters, over 9) becomes "San Juan \nde la
			// \nCruz ". A word is added to the current line while the line is empty or the line
			// length plus the word stays at or below 9, so trailing spaces can make a line longer
			// than 9.
			String[] array = name.split("\\s-?\\s?");
			ListIterator<String> li = Arrays.asList(array).listIterator();
			String linea = "";

			while (li.hasNext()) {
				String aux = li.next();

				if (linea.isEmpty() || linea.length() + aux.length() <= maxSize) {
					linea = linea.concat(aux + " ");

				} else {
					splitted = splitted.concat(linea + "\n");

					linea = aux + " ";
				}

			}

			// The last line is added without a trailing newline.
			splitted = splitted.concat(linea);

			return splitted;
		}

		else
			return name;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.sylaro.ventamovil.view.elements.InsideParentFragment#onCreateView
	 * (android.view.LayoutInflater, android.view.ViewGroup,
	 * android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.compra_origen_destino);
	}

	/**
	 * 
	 * @brief Muestra listado del lo de tarifas
	 * 
	 */
	public void showTarifasList() {

		// The dialog needs the container's context; if getting it throws, the list is simply not
		// shown.
		AlertDialog.Builder builder;
		try {
			builder = new AlertDialog.Builder(container.getContext());
		} catch (Exception e) {
			Log.e("CompraOrigenDestino", "Error con selectlist" + e.getMessage());
			return;
		}

		builder.setTitle("Seleccione su descuento");

		builder.setItems(listaDescuentos, new DialogInterface.OnClickListener() {
			// Toast para mostrar el item que ha sido seleccionado.
			public void onClick(DialogInterface dialog, int item) {
				Toast.makeText(container.getContext(), listaDescuentos[item],
						Toast.LENGTH_SHORT).show();
				// The dialog index is valid for both listaDescuentos and descuentos.
				itemSelected(item);

			}
		});

		AlertDialog ad = builder.create();
		ad.show();
	};

	private void itemSelected(int item) {
		Log.i("CompraOrigenDestino", "ItemDescuento " + item);
		tarifaTexto = listaDescuentos[item];
		((TextView) getActivity().findViewById(R.id.textViewTarifasTarifa)).setText(tarifaTexto);

		// The index is used for both arrays. This relies on listaDescuentos having been built from
		// descuentos by getDescuentosNames, which keeps their order; without descuentos only the
		// default "Sin descuento" entry is listed, code "0".
		tarifaCode = (descuentos == null) ? "0" : descuentos[item].code;
	}

	@Override
	protected void restoreState() {
		Log.i("CompraOrigenDestino", "Restaurando estado pasado...");
		Log.i("CompraOrigenDestino", "container: " + ((container != null) ? " existe " : "es nulo ."));

		// The maximum ticket count comes from the global configuration. The picker is set up in
		// both modes even when it is hidden.
		final HorizontalNumberPicker hnps = (HorizontalNumberPicker) container.findViewById(R.id.numberPickerBilletes);
		hnps.setMinValue(1);
		hnps.setMaxValue(TabsActivity.getCONFIGURACION().getMaxNumBilletes());

		if(isCompra){
			hnps.setValue(numeroBilletes);
			container.findViewById(R.id.compra_billetes_layout).setVisibility(View.VISIBLE);
			container.findViewById(R.id.compra_billetes_descuentos).setVisibility(View.GONE);
		}
		else{
			container.findViewById(R.id.compra_billetes_layout).setVisibility(View.GONE);
			container.findViewById(R.id.compra_billetes_descuentos).setVisibility(View.VISIBLE);
			((TextView) container.findViewById(R.id.textViewTarifasTarifa)).setText(tarifaTexto);
			//Setear la función del boton descuentos
			container.findViewById(R.id.compra_billetes_descuentos).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showTarifasList();
				}
			});
		}

		// Modify mode fixes the route and forces one way with a single ticket. Setting both
		// indices to 0 lets isOK's station check pass, while getDataBundle reads the stations from
		// billeteModificar.
		if (esModificarCompra) {
			setEnabledId(R.id.toggleIdaVuelta, false);
			getActivity().findViewById(R.id.toggleIdaVuelta).setVisibility(View.GONE);
			idaYVuelta = false;

			setEnabledId(R.id.buttonOrigen, false);
			setEnabledId(R.id.buttonDestino, false);

			((Button) container.findViewById(R.id.buttonOrigen)).setText(splitName(billeteModificar.ORIGENDESC));
			((Button) container.findViewById(R.id.buttonDestino)).setText(splitName(billeteModificar.DESTINODESC));
			
			selectedDestino = 0;
			selectedOrigen = 0;

			((TextView) container.findViewById(R.id.textViewIda)).setText("Seleccione nueva fecha");

			numeroBilletes = 1;
			hnps.setEnabled(false);
			
			container.findViewById(R.id.compra_billetes_layout).setVisibility(View.GONE);
			hnps.setVisibility(View.GONE);
		} else {
			// Labels are only restored for choices that exist; enabling the destination button
			// matches what handlerDestino does once destinations are loaded.
			if (origenes != null && selectedOrigen >= 0)
				((Button) container.findViewById(R.id.buttonOrigen)).setText(splitName(origenes[selectedOrigen].getName()));
			if (destinos != null) {
				setEnabledId(R.id.buttonDestino, true);

				if (selectedDestino >= 0)
					((Button) container.findViewById(R.id.buttonDestino)).setText(splitName(destinos[selectedDestino].getName()));
			}
		}
		Log.i("CompraOrigenDestino",
				"IdaYVuelta: " + ((idaYVuelta) ? " marcado" : " no marcado"));

		// The return-date row is visible only for round trips, matching what ToggleIda does.
		getActivity().findViewById(R.id.compra_vueltaLayout).setVisibility(
				(idaYVuelta) ? View.VISIBLE : View.GONE);

		if (fechaIda != null) {
			((TextView) getActivity().findViewById(R.id.textViewIdaFecha)).setText(DateFormat
					.format("EEEE, dd/MM/yy", fechaIda));
		}

		if (fechaVuelta != null) {
			((TextView) getActivity().findViewById(R.id.textViewVueltaFecha)).setText(DateFormat
					.format("EEEE, dd/MM/yy", fechaVuelta));
		}

		// Runs after the return date is shown, so the open-return text replaces any date.
		if (vueltaAbierta) {
			((TextView) getActivity().findViewById(R.id.textViewVueltaFecha))
					.setText("Vuelta abierta");
		}
		Log.i("CompraOrigenDestino", "Restored!");
	}

	/**
	 * @brief Obtiene un array de strings con los nombres de los descuentos
	 * @param src array de descuentos
	 * @return String[] los nombres de los descuentos
	 */
	private String[] getDescuentosNames(Descuentos[] src) {
		// Keeps the order of src, so a dialog index also picks the matching Descuentos entry.
		String[] dst = new String[src.length];
		int i = 0;
		for (Descuentos d : src)
			dst[i++] = d.name;
		return dst;
	}

	/**
	 * 
	 * @brief Muestra el listado con las opciones de orígenes y destinos a las
	 *        que se puede hacer compra
	 * @param items
	 *            El elementos del listado
	 * @param origen
	 *            Saber si es el origen o el destino
	 * 
	 */
	private void showSelectList(final String[] items, final boolean origen) {

		AlertDialog.Builder builder;
		String title;
		try {
			Log.i("VentaMovil", "contex");

			builder = new AlertDialog.Builder(container.getContext());
			if (origen)
				title = "Seleccione su origen";
			else
				title = "Seleccione su destino";
		} catch (Exception e) {
			Log.e("VentaMovil", "Petar context" + e.getMessage());
			return;
		}

		builder.setTitle(title);

		builder.setItems(items, new DialogInterface.OnClickListener() {
			// Toast para mostrar el item que ha sido seleccionado.
			public void onClick(DialogInterface dialog, int item) {
				Toast.makeText(container.getContext(), items[item],
						Toast.LENGTH_SHORT).show();
				itemSelected(item, origen);

			}
		});

		AlertDialog ad = builder.create();
		ad.show();
		// Turns back on the button that ShowOrigenes or ShowDestinos disabled before building the
		// list.
		setEnabledId((origen) ? R.id.buttonOrigen : R.id.buttonDestino, true);

	}

	/**
	 * 
	 * @brief Respond to item selected in the select list origen or destino
	 * @param item
	 *            the item selected
	 * @param origen
	 *            if it's origen or not
	 * 
	 */
	private void itemSelected(int item, boolean origen) {
		Log.i("VentaMovil", "itemSelected : " + item);
		if (origen) {
			selectedOrigen = item;
			// Requests the destinations for this origin; the destination button stays disabled
			// until handlerDestino turns it back on.
			String[] parameters = { "SETORIGEN " + origenes[item].getCode(), "GETFLAG config" };
			getActivity().findViewById(R.id.buttonDestino).setEnabled(false);
			makeConsulta(parameters, handlerDestino);
			((Button) container.findViewById(R.id.buttonOrigen)).setText(splitName(origenes[item].getName()));

			// The old destination came from the previous origin's list, so it is cleared and its
			// label reset.
			selectedDestino = -1;
			((Button) container.findViewById(R.id.buttonDestino)).setText(getResources().getString(
					R.string.destino));
		} else {
			selectedDestino = item;

			((Button) container.findViewById(R.id.buttonDestino)).setText(splitName(destinos[item].getName()));
		}
	}

	/*
	 * Funcion para mostrar un calendario donde se selecciona una fecha
	 */
	private void showCalendario(int viewId, Date fecha, boolean ida) {
		// This fragment is passed as the target so the picker can find it again after a
		// recreation.
		DialogFragment newFragment = new DatePickerFragment(ida, this);

		Bundle b = new Bundle();
		b.putInt("viewID", viewId);
		b.putBoolean("ida", ida);
		// With no date chosen yet, the dialog opens on today.
		if (fecha == null)
			fecha = new Date();

		if (billeteModificar != null)
			Log.i("VentaMovil", "OrigenDestino.showCalendario() plazodate "
					+ (billeteModificar.getPlazoDate()));
		// An open ticket being closed cannot go past its own deadline. With a sales limit of 30
		// June, a ticket deadline of 15 June and today before 15 June, the limit becomes 15 June;
		// once the deadline has passed, the sales limit stays. With no sales limit, the deadline
		// is used.
		if (esModificarCompra && billeteModificar != null && billeteModificar.isBilleteAbierto()) {

			Log.i("VentaMovil", "OrigenDestino.showCalendario() cambiando fechalimite ");
			// Solo cambiamos el valor de fecha limite si ésta existe
			if (fechaLimite != null) {
				Log.i("VentaMovil", "OrigenDestino.showCalendario() fechalimite era " + fechaLimite);
				Date today = new Date();
				// Si es despues del plazo del billete, el plazo es el del
				// billete
				// salvo que ya hubiese pasado el plazo del billete, en cuyo
				// caso respetamos el limite anterior
				if (fechaLimite.after(billeteModificar.getPlazoDate())
						&& today.before(billeteModificar.getPlazoDate())) {
					fechaLimite = billeteModificar.getPlazoDate();
				}
				Log.i("VentaMovil", "OrigenDestino.showCalendario() fechalimite pasa a ser "
						+ fechaLimite);
			} else
				fechaLimite = billeteModificar.getPlazoDate();

		}
		b.putLong("fecha", fecha.getTime());
		if (fechaLimite != null) {
			b.putLong("fechalimite", fechaLimite.getTime());
		}

		newFragment.setArguments(b);
		newFragment.show(getFragmentManager(), "datePicker");

	}

	/**
	 * Cargar los argumentos
	 * 
	 * @param b
	 */
	@Override
	public void loadArguments(Bundle b) {

		// Only a bundle with msgTabsArgument switches to modify mode; it is kept as previousInfo
		// so getDataBundle adds to it.
		if (b == null || !b.containsKey("msgTabsArgument")) {
			Log.i("CompraOrigenDestino", "Sin argumentos");
			billeteModificar = null;
			esModificarCompra = false;
		} else {
			Log.i("CompraOrigenDestino", "Había argumentos");
			previousInfo = b;
			try {

				billeteModificar = (Billete) b.getSerializable("msgTabsArgument");
				esModificarCompra = true;
				previousInfo.putBoolean("msgEsModificarCompra", esModificarCompra);

			} catch (Exception e) {
				Log.e("CompraOrigenDestino", "Error obteniendo arg de tab:  " + e.getMessage());
				billeteModificar = null;
				esModificarCompra = true;
			}
		}

	}

	public boolean isModificar() {
		return esModificarCompra;
	}

	class ShowOrigenes extends Functor {
		// Metodo para las opciones de los origenes
		@Override
		public void execute() {
			Log.i("VentaMovil", "execute");
			// Without stations, shows a message and asks for the init data again;
			// handlerInitParams turns the button back on whatever the outcome.
			if (origenes != null) {
				setEnabledId(R.id.buttonOrigen, false);
				showSelectList(Vueltas.vueltasArrayToNames(origenes), true);
			} else {
				setEnabledId(R.id.buttonOrigen, false);
				parentTab
						.showMessage("Todavía no se han descargado las estaciones de origen.\nCompruebe su conexión a internet.");
				Log.i("CompraOrigenDestino", "NO  hay datos en orígenes, hacer petición:");
				makeConsulta(server.getConfigInitParams(), handlerInitParams);
			}
		}
	}

	class ShowDestinos extends Functor {
		ShowDestinos() {
		}

		// Metodo para las opciones de los destinos
		@Override
		public void execute() {
			// Checks loaded destinations first, then whether an origin was picked, so the message
			// says which step is missing.
			if (destinos != null) {
				setEnabledId(R.id.buttonDestino, false);
				showSelectList(Vueltas.vueltasArrayToNames(destinos), false);
			} else if (selectedOrigen < 0) {
				parentTab.showMessage("Primero tiene que seleccionar un origen");
			} else {
				parentTab
						.showMessage("Todavía no se han descargado las estaciones de destino.\nCompruebe su conexión a internet.");
			}
		}

	}

	class ShowIdaCalendario extends Functor {
		ShowIdaCalendario() {

		}

		// Metodo para introducir la fecha de ida
		@Override
		public void execute() {
			showCalendario(R.id.textViewIdaFecha, fechaIda, true);
		}
	}

	class ShowVueltaCalendario extends Functor {
		ShowVueltaCalendario() {
		}

		// Metodo para introducir la fecha de vuelta
		@Override
		public void execute() {
			// The return picker gets the outbound date, which DatePickerFragment uses as its
			// earliest allowed day.
			showCalendario(R.id.textViewVueltaFecha, fechaIda, false);
		}
	}

	class ToggleIda extends Functor {
		// Metodo para cambiar a solo ida/ida y vuelta
		@Override
		public void execute() {
			// Reads the toggle's own checked state, so idaYVuelta always follows what the button
			// shows.
			idaYVuelta = ((ToggleButton) getActivity().findViewById(R.id.toggleIdaVuelta))
					.isChecked();

			getActivity().findViewById(R.id.compra_vueltaLayout).setVisibility(
					(idaYVuelta) ? View.VISIBLE : View.GONE);
		}
	}

	class Siguiente extends Functor {
		// Metodo para pasar al siguiente select view
		@Override
		public void execute() {
			Log.d("OrigenDestino", "CLIC EN SIGUIENTE");
			// The parent only moves on when every required field is set.
			if (CompraOrigenDestino.this.isOK()) {
				CompraOrigenDestino.this.parentTab.siguiente(CompraOrigenDestino.this);
			} else {
				CompraOrigenDestino.this.parentTab
						.showMessage("Por favor, seleccione todos los campos");
			}
		}

	}

	@SuppressLint("ValidFragment")
	public static class DatePickerFragment extends DialogFragment implements
			MyDatePickerDialog.OnDateSetListener {
		private MyDatePickerDialog dp;
		boolean ida = true;
		private CompraOrigenDestino parentCompra;

		/**
		 * This constructor is used when Android recreates the fragment. ida and parentCompra are
		 * then taken from the arguments and the target fragment in onCreateDialog.
		 */
		public DatePickerFragment() {
		}

		// Por favor utilice esta definicion explicitamente con CompraOrigen
		public DatePickerFragment(boolean ida, CompraOrigenDestino parent) { // si
																				// ida
																				// es
																				// falso
																				// pondremos
																				// mindate=fechaIda
			this.parentCompra = parent;
			this.ida = ida;
			setTargetFragment(parent, 0);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Rebuilds ida and parentCompra from the arguments and the target fragment, so both
			// constructors end up in the same state.
			Bundle b = getArguments();
			ida = b.getBoolean("ida");
			parentCompra = (CompraOrigenDestino) getTargetFragment();
			Date d = new Date(b.getLong("fecha"));
			// The deprecated Date getters split the start date into fields for the dialog.
			int anyo = d.getYear();
			int mes = d.getMonth();
			int dia = d.getDate();

			dp = new MyDatePickerDialog(getActivity(), this, anyo, mes, dia);

			dp.setTitle("Seleccione fecha");
			try {
				if (ida) {
					Date di = new Date();
					// fecha mínima: el día de hoy
					dp.getDatePicker().setMinDate(new Date(di.getYear(), di.getMonth(), di.getDate()).getTime());
				} else {
					// For the return picker, "fecha" is the outbound date (or now if none is
					// chosen yet), because ShowVueltaCalendario passes fechaIda. The return can
					// therefore fall on the same day but not earlier.
					dp.getDatePicker().setMinDate(d.getTime());
				}
			} catch (Exception e) {
				Log.e("VentaMovil",
						"OrigenDestino$DatePickerFragment.onCreateDialog() error setMinDate "
								+ e + ": " + e.getMessage());
			}

			dp.setCancelable(false);
			dp.setCanceledOnTouchOutside(false);
			// The open-return option is offered only in the return picker, and only when the
			// global configuration allows it.
			dp.setVueltaAbiertaEnabled(!ida
					&& TabsActivity.getCONFIGURACION().isVueltaAbiertaEnabled());

			try {
				if (b.containsKey("fechalimite")) {
					
					Date fl = new Date(b.getLong("fechalimite"));
					if (fl != null) {
						Log.i("VentaMovil",
								"OrigenDestino$DatePickerFragment.onCreateDialog() hay fechalimite "
										+ fl);

						// Si el límite es anterior al min indicado, lo
						// desactivamos usando min+1día
						if (fl.getTime() >= dp.getDatePicker().getMinDate()) {
							Log.i("VentaMovil",
									"OrigenDestino$DatePickerFragment.onCreateDialog() fecha limite ok >= que min"
											+ new Date(dp.getDatePicker().getMinDate()));
							// fecha máxima: la fecha límite
							dp.getDatePicker().setMaxDate(fl.getTime());
						} else {
							// A limit earlier than the minimum would leave no valid day, so the
							// maximum becomes the minimum plus one day: minimum 1 June with limit
							// 20 May gives 2 June.
							Calendar c = Calendar.getInstance();

							c.setTimeInMillis(dp.getDatePicker().getMinDate());
							c.add(Calendar.DATE, 1);
							Log.i("VentaMovil",
									"OrigenDestino$DatePickerFragment.onCreateDialog() fecha limite < que min"
											+ new Date(dp.getDatePicker().getMinDate())
											+ " - Utilizamos min+1día");
							// fecha máxima: el día siguiente a la fecha mínima
							dp.getDatePicker().setMaxDate(c.getTimeInMillis());
						}

					}
				}

			} catch (Exception e) {
				Log.e("OrigenDestino", "Error con fecha limite " + e.getMessage());
			}

			return dp;

		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			Bundle b = getArguments();

			// DatePicker gives the full year, while this Date constructor expects the year minus
			// 1900, so 2024 becomes 124; the result is local midnight of that day.
			Date fechaSeleccionada = new Date(year - 1900, month, day);
			if (ida)
				parentCompra.fechaIda = fechaSeleccionada;
			else {
				parentCompra.fechaVuelta = fechaSeleccionada;
				// The open-return flag is read from the dialog each time a return date is set.
				parentCompra.setVueltaAbierta(dp.isVueltaAbierta());
			}
			try {
				// showCalendario put the id of the label to update into the arguments.
				View v = getActivity().findViewById(b.getInt("viewID"));

				if (!ida && dp.isVueltaAbierta()) {
					((TextView) v).setText("Vuelta abierta");
				} else {
					((TextView) v).setText(DateFormat.format("EEEE, dd/MM/yy", fechaSeleccionada));
				}

			} catch (Exception e) {
				Log.e("OrigenDestino", "Error seleccionando fecha " + e.getMessage());
			}
		}

	}

}
