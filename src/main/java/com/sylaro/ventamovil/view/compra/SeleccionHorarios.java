/*
 * A screen in the ticket-buying or ticket-changing flow that shows the outbound and, when wanted,
 * return services for a trip, keeps the total price in step with what is selected, and passes the
 * chosen services on to the next step. onCreateView finds the two lists and calls loadArguments,
 * which stores the Bundle in previousInfo and reads the change-ticket data. onActivityCreated then
 * calls fillViews, which fills the header texts and builds a query with server.getEtapas that goes
 * to makeConsulta along with handler. handler.doAction loads the Servicio replies into etapasIda
 * and etapasVuelta. Each list click recomputes the price from those arrays, indexed by the lists'
 * selected positions, and getDataBundle later reads the same positions.
 */
package com.sylaro.ventamovil.view.compra;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylaro.ventamovil.GenericFunctions;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.model.Billete;
import com.sylaro.ventamovil.model.MyDate;
import com.sylaro.ventamovil.model.Servicio;
import com.sylaro.ventamovil.server.ErrorCodes;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.serverObjects.ConfigReply;
import com.sylaro.ventamovil.server.serverObjects.ServerEtapasReply;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;
import com.sylaro.ventamovil.view.elements.ListLinearLayoutBilletes;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;

/**
 * The only constructor takes an argument, which the ValidFragment lint check flags; this
 * annotation silences it.
 */
@SuppressLint("ValidFragment")
public class SeleccionHorarios extends InsideParentFragment {

	/**
	 * Open return: no return list is shown, and the return is priced with importeVueltaAbierta
	 * instead of a selected service.
	 */
	private boolean vueltaAbierta;
	private String origenID;
	private String tipoVuelta;
	private String destinoID;
	private boolean isVuelta;
	private View createdView;
	/**
	 * Entries are Servicio objects from the reply, cast back wherever they are read; their
	 * positions must match the indexes returned by getSelectedItemIndex on the matching list.
	 */
	protected ArrayList<ListLinearLayoutBilletes.Listable> etapasIda; 
	protected ArrayList<ListLinearLayoutBilletes.Listable> etapasVuelta; 
	private ListLinearLayoutBilletes lstOpcionesIda, lstOpcionesVuelta;
	private int nBilletes = 0;
	private Billete billeteModificar = null;
	private boolean isModificarCompra = false;
	/**
	 * In euros after the reply's cents are divided by 100; stays 0 when the reply has no amount or
	 * it fails to parse.
	 */
	private double importeVueltaAbierta = 0d;
	/**
	 * Deadline text that getDataBundle hands on for an open return; set only by
	 * updateVueltaAbiertaText.
	 */
	private String vueltaAbiertaPlazo = "";
	/**
	 * Stays null if the arguments carry no config; prices are then shown without fees and a
	 * warning is given.
	 */
	private ConfigReply config;
	/**
	 * Keys under which getDataBundle stores the selected outbound and return services.
	 */
	public static final String msgEtapaIda = "msgEtapaIda", msgEtapaVuelta ="msgEtapaVuelta";
	
	/**
	 * Advances the parent only when isOK holds, so the next step never gets a bundle without a
	 * selected outbound.
	 */
	class Siguiente extends Functor{
		public void execute() {
			Log.i("Horarios", "seleccion horarios siguiente");
			if(isOK()){
				parentTab.siguiente(SeleccionHorarios.this);
			}
			else{
				parentTab.showMessage("Debe seleccionar algún horario.");
			}
		}
	}
	
	/**
	 * False means this screen is used outside direct sale: the Siguiente button is hidden, and it
	 * stays disabled until a reply arrives.
	 */
	protected boolean isCompra;
	
	public SeleccionHorarios(boolean isVentaDirecta) {
		super();
		this.isCompra = isVentaDirecta;
		if(isVentaDirecta) {
			// Siguiente is registered under the button id only for direct sale; otherwise that
			// button has no action here.
			idFunciones.put(R.id.buttonHorariosSiguiente, new Siguiente());
		}
		etapasIda = new ArrayList<ListLinearLayoutBilletes.Listable>();
		etapasVuelta =new ArrayList<ListLinearLayoutBilletes.Listable>();
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(!isCompra)
			container.findViewById(R.id.buttonHorariosSiguiente).setVisibility(View.GONE);
		// previousInfo was set by loadArguments in onCreateView, which the fragment lifecycle runs
		// before onActivityCreated.
		fillViews(previousInfo);
	}
	
	/**
	 * Receives the services reply for the query sent by fillViews.
	 */
	MyHandler<ServerEtapasReply> handler = new MyHandler<ServerEtapasReply>(ServerEtapasReply.class, "GETETAPASREPLY") {
		@Override
		public void onNullReply() {			
		}
		@Override
		public void onError(ServerEtapasReply ini) {
			parentTab.showMessage(ErrorCodes.getErrorStringForCode(ini.ERROR));
			// On a server error the message is shown and the flow steps back, since there is
			// nothing to choose from.
			parentTab.goBack();
		}
		@Override
		public void doAction(ServerEtapasReply ini) throws IllegalStateException,
		JSONException, NullPointerException {
			
			Log.i("Horarios", "Longitud etapas ida: "+ini.DATOSIDA.SERVICIOS.length);
			// Cleared first so that a repeated reply replaces the options rather than adding to
			// them.
			etapasIda.clear();
			for(Servicio s: ini.DATOSIDA.SERVICIOS){
				etapasIda.add(s);
			}
			lstOpcionesIda.addDataList( etapasIda);
			if(isVuelta){
				// With an open return the reply's return services are not used; only the
				// open-return amount is read.
				if(!vueltaAbierta){
					etapasVuelta.clear();
					for(Servicio s: ini.DATOSVUELTA.SERVICIOS){
						etapasVuelta.add(s);
					}				
					lstOpcionesVuelta.addDataList( etapasVuelta );
				}
				else {
					if(ini.IMPORTEVUELTAABIERTA!=null && !ini.IMPORTEVUELTAABIERTA.isEmpty()){
						try {
							// El importe llega en céntimos; se descarta la parte tras la coma
							String imp = ini.IMPORTEVUELTAABIERTA;
							// For example "1250,00" becomes "1250", which gives 12.5 euros.
							if(imp.contains(",")) imp = imp.substring(0, imp.indexOf(","));
							importeVueltaAbierta = Double.parseDouble(imp) / 100d;
						}
						catch(Exception e) {
							// On a parse failure importeVueltaAbierta keeps its earlier value.
							Log.e("VentaMovil", "SeleccionHorarios error parseando importeVueltaAbierta " + ini.IMPORTEVUELTAABIERTA + ": "+ e.getMessage());
						}						
					}
					// A single service was preselected above, before this amount was known.
					updatePrecioTotal();
				}
			}
			if(!isCompra) {
				// Re-enables the button that fillViews disabled while the reply was pending.
				View v = getActivity().findViewById(R.id.buttonHorariosSiguiente);
				if(v!=null)
					v.setEnabled(true);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		createdView = super.onCreateView(inflater, container, savedInstanceState, R.layout.seleccion_horarios);
		lstOpcionesIda = (ListLinearLayoutBilletes) createdView.findViewById(R.id.LstOpcionesIda);
		lstOpcionesVuelta = (ListLinearLayoutBilletes) createdView.findViewById(R.id.LstOpcionesVuelta);
		lstOpcionesIda.setBilletesComprados(false);
		// Both lists are set up the same way, except that the billetesComprados and seat-icon
		// flags are off for each.
		lstOpcionesIda.setPreselectIfOne(true);
		lstOpcionesVuelta.setPreselectIfOne(true);
		lstOpcionesVuelta.setBilletesComprados(false);
		lstOpcionesIda.setShowIconAsiento(false);
		lstOpcionesVuelta.setShowIconAsiento(false);
		lstOpcionesIda.setOnItemClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Log.i("VentaMovil", "Clicado item IDA ");
				ListLinearLayoutBilletes.ViewHolderBilletes holder = (ListLinearLayoutBilletes.ViewHolderBilletes) v.getTag();
				Log.i("VentaMovil", "holder: " + holder.getTituloA().getText() + " ");
				
				updatePrecioTotal();
				// The deadline text is refreshed only when a valid outbound is selected, because
				// updateVueltaAbiertaText indexes etapasIda with the selected position.
				if(vueltaAbierta && isOK()) {
					updateVueltaAbiertaText();
				}
			}
		});
		lstOpcionesVuelta.setOnItemClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Log.i("VentaMovil", "Clicado item VUELTA"); 
				updatePrecioTotal();
			}
		});
		// Arguments are read here so that previousInfo exists before onActivityCreated calls
		// fillViews.
		loadArguments(getArguments());
		return createdView;
	}
	
	/**
	 * Reads the selected outbound's plazo in one of three forms. An empty value means no deadline.
	 * A value with '/' or '-' is taken as a date and shown as is. A value made only of digits is a
	 * day count added to the departure date. For example, plazo "30" gives the departure date plus
	 * 30 days, formatted dd/MM/yyyy, with Calendar carrying over months and years.
	 */
	private void updateVueltaAbiertaText() {
		Log.i("VentaMovil", "SeleccionHorarios.updateVueltaAbiertaText() createdView: " + createdView);
		// Callers check isOK first, so the selected index is not negative here.
		String plazo = ((Servicio)etapasIda.get(lstOpcionesIda.getSelectedItemIndex())).getPlazo();
		if(plazo==null || plazo.isEmpty()) {
			vueltaAbiertaPlazo = "";
			createdView.findViewById(R.id.textViewHorariosVueltaAbierta).setVisibility(View.VISIBLE);
			((TextView)createdView.findViewById(R.id.textViewHorariosVueltaAbierta)).setText("Vuelta abierta");
		}
		else if(plazo.contains("/") || plazo.contains("-")){
			vueltaAbiertaPlazo = plazo;
			createdView.findViewById(R.id.textViewHorariosVueltaAbierta).setVisibility(View.VISIBLE);
			((TextView)createdView.findViewById(R.id.textViewHorariosVueltaAbierta)).setText("Vuelta abierta con plazo hasta " + plazo);
		}
		else {	
			// Plazo expresado en días desde la fecha de salida
			if(plazo.matches("\\d+")) {
				try {
					int plazoDias = Integer.parseInt(plazo);
					Date salidaDate = ((Servicio)etapasIda.get(lstOpcionesIda.getSelectedItemIndex())).getDateSalida();
					Log.i("VentaMovil", "SeleccionHorarios.updateVueltaAbiertaText() - Plazo: " + plazo + " dateSalida: " + salidaDate );
					// With no departure date nothing changes, and vueltaAbiertaPlazo keeps its
					// previous value.
					if (salidaDate!=null) {
						Calendar myCal = new GregorianCalendar();
						myCal.setTime(salidaDate);
						myCal.add(Calendar.DAY_OF_YEAR, plazoDias);
						SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
						vueltaAbiertaPlazo = sdf.format(myCal.getTime());
						View vueltaAbiertaView = createdView.findViewById(R.id.textViewHorariosVueltaAbierta);
						if(vueltaAbiertaView!=null) {
							((TextView)vueltaAbiertaView).setText("Plazo vuelta abierta " + vueltaAbiertaPlazo);
							vueltaAbiertaView.setVisibility(View.VISIBLE);
						}
					}
				}
				catch(Exception e) {
					Log.e("VentaMovil", "SeleccionHorarios.updateVueltaAbiertaText() - Error parseando plazo: " + plazo + " -  Excepción: " + e.getMessage());
				}
			}
			else {
				// Any other format is only logged, and the previous deadline and text stay.
				Log.i("VentaMovil", "SeleccionHorarios.updateVueltaAbiertaText() - Campo plazo no contiene números ni barras ni guiones. Valor: " + plazo);
			}
		}
	}

	/**
	 * Runs only with a valid selection. For a change to a ticket that is not open, the price
	 * becomes the ticket's change amount, and the bottom bar is shown only if that amount is
	 * positive. Otherwise the outbound price is added to the selected return, or to the
	 * open-return amount. For example, 20.00 plus 15.50 gives 35.50 before fees.
	 */
	private void updatePrecioTotal() {
		if(isOK()){
			double precio = ((Servicio)etapasIda.get(lstOpcionesIda.getSelectedItemIndex())).getTotalPrecio();
			if(isModificarCompra && billeteModificar!=null && !billeteModificar.isBilleteAbierto()){
				double impmod = billeteModificar.getImporteModificacion();
				createdView.findViewById(R.id.horarios_bottomlayout).setVisibility(impmod>0?View.VISIBLE:View.GONE);
				Log.i("VentaMovil", "SeleccionHorarios.updatePrecioTotal() Modifación de billete. Diferencia de precios: " + impmod);
				precio = impmod;
			}
			else {
				if(isVuelta && !vueltaAbierta) {
					precio += ((Servicio)etapasVuelta.get(lstOpcionesVuelta.getSelectedItemIndex())).getTotalPrecio();
				}
				else if(vueltaAbierta) {
					precio += importeVueltaAbierta;
				}
			}
			// Fees are applied only when config is present. Without it the raw price is shown and
			// a warning is given if parentTab exists.
			if(config != null){
				Log.i("VentaMovil", "Tipotasa: "+config.getTipoTasa());
				GenericFunctions.InfoGastos ig = GenericFunctions.importeConGastos(precio, nBilletes, config, isModificarCompra, isVuelta, vueltaAbierta || (billeteModificar!=null && billeteModificar.isBilleteAbierto() ));
				precio = ig.total;
				// A total of zero hides the bottom bar.
				createdView.findViewById(R.id.horarios_bottomlayout).setVisibility(precio > 0 ?View.VISIBLE:View.GONE);
			}
			else if(parentTab != null)
				parentTab.showMessage("El servidor está experimentando problemas y el importe mostrado puede no ser correcto.");
			
			// Formats with the default locale, so the decimal separator may be a comma.
			String total = String.format("%.2f €", precio);
			((TextView)createdView.findViewById(R.id.textViewHorariosDatosPrecio)).setText(total);
		}
	}
	
	/**
	 * A null Bundle leaves previousInfo and the change-ticket fields unchanged.
	 */
	public void loadArguments(Bundle args) {
		Log.i("VentaMovil", "load arguments");
		
		if(args != null) {
			previousInfo = args;
			isModificarCompra = args.containsKey("msgEsModificarCompra")?args.getBoolean("msgEsModificarCompra"):false;
			if(isModificarCompra ) {
				try {
					// If the argument is missing or of another type, billeteModificar becomes
					// null, and the change-ticket pricing and bike flags are skipped.
					billeteModificar = (Billete)args.getSerializable("msgTabsArgument");
				}
				catch(Exception e) {
					Log.e(SeleccionHorarios.class.getSimpleName(), "Error obteniendo arg de tab:  "+e.getMessage());
					billeteModificar = null;
				}
			}	
		}
	}
	
	
	private void fillViews(Bundle args) {
		// Without arguments no query is sent, so the lists stay empty.
		if(args==null) {
			Log.w(SeleccionHorarios.class.getSimpleName(), "fillViews: el args estaba vacío");
			return;
		}
		try {

			Log.i("VentaMovil", "seleccion "+args.getString("msgOrigenName"));
				
			origenID = args.getString("msgOrigen");
			destinoID = args.getString("msgDestino");
			String origenName = args.getString("msgOrigenName");
			String destinoName = args.getString("msgDestinoName");
			long fechaIda = args.getLong("msgFechaIda");
			isVuelta =  args.getBoolean("msgIsVuelta");
			vueltaAbierta =  args.getBoolean("msgIsVueltaAbierta");
			// A one-way trip still sends a return date to getEtapas, using the outbound date.
			long fechaVuelta = fechaIda;
			if(isVuelta){
				fechaVuelta = args.getLong("msgFechaVuelta");
			}
			// getInt gives 0 when the key is absent.
			nBilletes = args.getInt("msgNumBilletes");
			Log.i("SelecciónHorarios", origenID + " "+destinoID +" "+new Date(fechaIda)+" "+new Date(fechaVuelta));
			
			String idaExtra = "";
			
			// When changing a ticket, the outbound line gets no "Ida: " prefix and the return line
			// is hidden further down.
			if(!isModificarCompra){
				idaExtra="Ida: ";
			}
			
			((TextView)createdView.findViewById(R.id.textViewHorariosIda)).setText(idaExtra+origenName+" - "+destinoName);
			
			if(isVuelta){
				String vueltaText= "Vuelta: "+ destinoName +" - "+origenName;
				if(vueltaAbierta) {
					createdView.findViewById(R.id.textViewHorariosVueltaAbierta).setVisibility(View.VISIBLE);
					((TextView)createdView.findViewById(R.id.textViewHorariosVueltaAbierta)).setText("Vuelta abierta");
					lstOpcionesVuelta.setVisibility(View.GONE);
				}
				else {
					createdView.findViewById(R.id.textViewHorariosVueltaAbierta).setVisibility(View.GONE);
					lstOpcionesVuelta.setVisibility(View.VISIBLE);
				}
				((TextView)createdView.findViewById(R.id.textViewHorariosVuelta)).setText(vueltaText);
				
			} else {
				((TextView)createdView.findViewById(R.id.textViewHorariosVuelta)).setText("Sin viaje de vuelta");
				lstOpcionesVuelta.setVisibility(View.GONE);
			}
			
			
			createdView.findViewById(R.id.textViewHorariosVuelta).setVisibility(isModificarCompra?View.GONE:View.VISIBLE);
			
			
			((TextView)createdView.findViewById(R.id.textViewHorariosDatosViajeros)).setText(nBilletes+ " viajero"+(nBilletes>1?"s":""));
			createdView.findViewById(R.id.horarios_bottomlayout).setVisibility(isModificarCompra?View.GONE:View.VISIBLE);
			
			// In direct sale the discount code is always "0"; otherwise it is taken from the
			// arguments, which may give null.
			String descuentoCode = "0";
			if(!isCompra)
				descuentoCode = args.getString("msgDescuentoCodeHorarios");
			
			
			// bicivuelta is always sent as "0". biciida and nbil change only when an existing
			// ticket is being changed.
			String biciida = "0";
			String bicivuelta = "0";
			String nbil = "0";
			
			if(isModificarCompra && billeteModificar!=null) {
				nbil = billeteModificar.BIL;
				if(billeteModificar.BICIS!=null && billeteModificar.BICIS.equals("1")) biciida = "1";
			}
			
			tipoVuelta = args.getString("msgTipoVuelta");
			
			
			// handler.doAction fills the lists once this query's reply is handled.
			makeConsulta(
					new String[]{server.getEtapas(origenID, destinoID, new MyDate(fechaIda), new MyDate(fechaVuelta), nBilletes, tipoVuelta, descuentoCode,biciida,bicivuelta,nbil), "GETFLAG servicios"},
					handler);
			
			// Kept disabled until handler.doAction enables it.
			if(!isCompra)
				getActivity().findViewById(R.id.buttonHorariosSiguiente).setEnabled(false);
		
			Serializable aux = args.getSerializable("msgConfigReply");
			if(aux!=null) {
				config = (ConfigReply) aux;
			}
			
			// Called with a zero amount, and only the fee part, ig.gastos, is used here, to show
			// the fees included.
			GenericFunctions.InfoGastos ig = GenericFunctions.importeConGastos(0, nBilletes, config, isModificarCompra, isVuelta, vueltaAbierta);
			if(ig.hasGastos()){
				((TextView)createdView.findViewById(R.id.textViewHorariosGastosTitle)).setText(ig.gastos +"€ de gastos incluidos");
				createdView.findViewById(R.id.textViewHorariosGastosTitle).setVisibility(View.VISIBLE);
			}
			else {
				createdView.findViewById(R.id.textViewHorariosGastosTitle).setVisibility(View.GONE);
			}

		}
		catch(ClassCastException e) {
			Log.e("VentaMovil", "SeleccionHorarios.fillViews() ClassCastException..."+e.getMessage());
		}
		catch(Exception e) {
			Log.e("VentaMovil","No se habría cargado todavía la vista..."+e.getMessage());
		}
	}


	/**
	 * Returns null unless isOK holds. Otherwise it copies previousInfo and adds the selected
	 * services, setting the origin and destination ids on the Servicio objects held in the lists.
	 */
	@Override
	public Bundle getDataBundle() {
		Log.i("VentaMovil", "Get data bundle from horarios");
		if(isOK()){
			Bundle bundle = new Bundle(previousInfo);
			Log.i("Horarios", "Lista ida selected item: "+lstOpcionesIda.getSelectedItemIndex());
			Log.i("Horarios", "Etapas ida length "+etapasIda.size());
			Servicio ida = (Servicio)etapasIda.get(lstOpcionesIda.getSelectedItemIndex()) ;
			ida.setOrigenID(origenID);
			ida.setDestinoID(destinoID);
			bundle.putSerializable(msgEtapaIda,ida );
			Log.i("Horarios", "Sevicio seleccionado etapas: "+ ida.getETAPAS().length);
			Log.i("Horarios", "Sevicio seleccionado: "+ ida);
			if(isVuelta && !vueltaAbierta){
				Servicio vuelta = (Servicio)etapasVuelta.get(lstOpcionesVuelta.getSelectedItemIndex());
				// The return runs from the destination back to the origin, so the ids are swapped.
				vuelta.setDestinoID(origenID);
				vuelta.setOrigenID(destinoID);
				bundle.putSerializable(msgEtapaVuelta,vuelta);
			}
			if(vueltaAbierta) {
				// May be "" when the plazo was empty, or when the deadline text was never
				// computed.
				bundle.putString("msgVueltaAbiertaPlazo", vueltaAbiertaPlazo);
			}
			Log.i("Horarios", "Data ida id "+ida.getOrigenID());
			return bundle;
		} else {
			Log.w("Horarios", "No es ok");
			return null;
		}
	}


	@Override
	public boolean isOK() {
		Log.i("AutobusView","Ida "+lstOpcionesIda.getSelectedItemIndex() + " - Vuelta: "+lstOpcionesVuelta.getSelectedItemIndex());
		return 
				!(lstOpcionesIda.getSelectedItemIndex()<0 ||(isVuelta && !vueltaAbierta &&lstOpcionesVuelta.getSelectedItemIndex()<0));
	}

	@Override
	protected void restoreState() {
		Log.i("Horarios","Restaurando estado pasado...");
		Log.i("Horarios",container!=null? " existe ":"es nulo .");
		Log.i("Horarios","Restored!");
		
	}



}
