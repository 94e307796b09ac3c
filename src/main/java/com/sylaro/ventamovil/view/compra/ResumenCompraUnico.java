/*
 * Drives the last step of a bus ticket purchase or ticket modification, from the argument bundle
 * to the payment result. onActivityCreated calls loadArguments to read the bundle into fields,
 * disables the Accept button, sends a setRef request through sendPetition, and fills the
 * passenger, seat and conditions views. For a purchase, handlerCheckRef shows the price and asks
 * for a payment gateway URL; handlerRefTpv stores that URL and enables Accept, which then opens
 * PasarelaPagoActivity. For a modification, Accept sends CERRARREF or MODIFREF to handlerModify,
 * which either finishes at once or opens the gateway. Every gateway outcome comes back through
 * onActivityResult with request code 107, and handlerEstadoRef also feeds into it. refBill,
 * urltpv, viajerosInfo and isModificarCompra are the state these steps share.
 */
package com.sylaro.ventamovil.view.compra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sylaro.utils.NicePrinting;
import com.sylaro.ventamovil.GenericFunctions;
import com.sylaro.ventamovil.GenericFunctions.InfoGastos;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.model.Asiento;
import com.sylaro.ventamovil.model.Billete;
import com.sylaro.ventamovil.model.BilletesGuardados;
import com.sylaro.ventamovil.model.Descuentos;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.model.Servicio;
import com.sylaro.ventamovil.model.User;
import com.sylaro.ventamovil.server.ErrorCodes;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.serverObjects.ConfigReply;
import com.sylaro.ventamovil.server.serverObjects.ServerBuyRefReply;
import com.sylaro.ventamovil.server.serverObjects.ServerCheckRefByRefReply;
import com.sylaro.ventamovil.server.serverObjects.ServerSetRefReply;
import com.sylaro.ventamovil.view.elements.AdaptadorListaTarifas;
import com.sylaro.ventamovil.view.elements.AdaptadorListaTarifas.InfoTarifas;
import com.sylaro.ventamovil.view.elements.DatosContacto;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;
import com.sylaro.ventamovil.view.elements.ListLinearLayoutBilletes;
import com.sylaro.ventamovil.view.elements.ListLinearLayoutTarifas;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ListIterator;

import org.json.JSONException;

/**
 * Summary screen hosted inside a parent tab. The button behaviour comes from the functors
 * registered in the constructor, and most views are filled from the bundle kept in previousInfo.
 */
public class ResumenCompraUnico extends InsideParentFragment {
	/**
	 * Keys for extras of the payment activity Intent; abrirPasarela sets msgEmail and msgUrlTpv.
	 */
	public static final String msgEmail = "msgEmail";
	public static final String msgTarjeta = "msgTarjeta";
	public static final String msgUrlTpv = "msgUrlTpv";
	public static final String msgMesCad = "msgMesCad";
	public static final String msgAnnoCad = "msgAnnoCad";
	private String idOrigen, idDestino;
	private String nameOrigen, nameDestino;
	private String apellido1, nombre, dni;
	private AdaptadorListaTarifas adapterViajeros;
	private boolean isVuelta, vueltaAbierta;
	private String plazoVueltaAbierta; // Sólo tiene valor si vueltaAbierta
	/**
	 * Booking reference from the setRef reply. It starts empty and is quoted in the CERRARREF,
	 * MODIFREF and GETESTADOREF commands.
	 */
	private String refBill;
	/**
	 * Chooses between the modification flow (a ticket is passed in "msgTabsArgument") and the
	 * normal purchase flow.
	 */
	private boolean isModificarCompra=false;
	private Servicio servicioIda, servicioVuelta;
	private Billete billeteModificar;
	private Descuentos[] descuentos;
	private String[] listaDescuentos;
	private Asiento[] asientosIda, asientosVuelta;
	private String tipoVuelta;
	/**
	 * The same list instance is given to adapterViajeros in onCreateView, so loadArguments refills
	 * it in place instead of replacing it. Its size is the traveller count used for fees and
	 * insurance.
	 */
	private ArrayList<AdaptadorListaTarifas.InfoTarifas> viajerosInfo;
	private User usr;
	/**
	 * Gateway URL from the checkRefByRef reply. It is null until handlerRefTpv runs, which is why
	 * Accept stays disabled in a purchase until then.
	 */
	private String urltpv;
	private boolean sinnumerarIda, sinnumerarVuelta;
	private boolean seguroViaje;
	private ListLinearLayoutTarifas lstTarifasEquipajes;
	/**
	 * Fee configuration from "msgConfigReply", passed as is to the fee and insurance calculations;
	 * it stays null if that key cannot be read.
	 */
	private ConfigReply config;

	/**
	 * Registers one functor per button id in the inherited idFunciones map and sets defaults that
	 * loadArguments may overwrite.
	 */
	public ResumenCompraUnico() {
		refBill = "";
		plazoVueltaAbierta =""; 
		// One placeholder name, kept when the bundle carries no readable "msgDescuentos".
		listaDescuentos = new String[]{"Sin descuento"};
		sinnumerarIda = false;
		sinnumerarVuelta = false;
		seguroViaje = false;
		isModificarCompra =false;
		idFunciones.put(R.id.resumenButtonLeer, new LeerCondiciones());
		idFunciones.put(R.id.resumenButtonAcepto, new AceptarCompra());
		viajerosInfo = new ArrayList<AdaptadorListaTarifas.InfoTarifas>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inherited helper inflates resumen_compra and becomes createdView, which every later
		// findViewById call depends on.
		createdView = super.onCreateView(inflater, container, savedInstanceState, R.layout.resumen_compra);

		// A fresh list and adapter are made on each view creation. They start empty and are filled
		// when onActivityCreated calls loadArguments.
		viajerosInfo = new ArrayList<AdaptadorListaTarifas.InfoTarifas>();
		adapterViajeros = new AdaptadorListaTarifas(getActivity(), viajerosInfo, this);

		View auxv;
		// The layout must contain this view, because the calls below use lstTarifasEquipajes
		// without a null check.
		if((auxv=createdView.findViewById(R.id.LstTarifasEquipajesResumen))!=null){
			lstTarifasEquipajes = (ListLinearLayoutTarifas) (auxv);
		}
		lstTarifasEquipajes.removeAllViews();
		lstTarifasEquipajes.setAdapter(adapterViajeros);
		lstTarifasEquipajes.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		lstTarifasEquipajes.notifyDataSetChanged();
		
		return createdView;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters: sendPetition and rellenaCampos read the fields that loadArguments sets.
		// Accept stays disabled until a server reply enables it, so it cannot be pressed before a
		// reference exists.
		loadArguments(previousInfo);
		setEnabledId(R.id.resumenButtonAcepto, false);
		sendPetition();
		rellenaCampos();
	}

	@Override
	public Bundle getDataBundle(){
		Bundle b = new Bundle();
		if(previousInfo!=null){
			b = new Bundle(previousInfo);
		}
		return b;
	}

	@Override
	public boolean isOK(){
		return false;
	}
	
	@Override
	protected void restoreState() {
		Log.i("ResumenCompra","restoreState()");
		if(viajerosInfo != null && adapterViajeros != null) {
			viajerosInfo.clear();
			adapterViajeros.clear();
			adapterViajeros.notifyDataSetChanged();
			if(lstTarifasEquipajes != null) {
				lstTarifasEquipajes.setAdapter(adapterViajeros);
				lstTarifasEquipajes.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Builds the setRef command from every trip field and sends it along with "GETFLAG
	 * confirmacion"; handlerCheckRef receives the reply. Any exception, such as a null outbound
	 * service after a failed load, is only logged, no request goes out and Accept stays disabled.
	 */
	private void sendPetition(){

			try{
				Log.i("ResumenCompra", "Haciendo consulta...");
				// These log lines already dereference servicioIda and asientosIda, so a missing
				// outbound leg ends in the catch block.
				Log.i("ResumenCompra", "Fecha - "+ servicioIda.getDateSalida());
				Log.i("ResumenCompra", "Asientos- "+ asientosIda.length+" - "+ Asiento.arrayToString(asientosIda));
				Log.i("ResumenCompra", "Descuentos- "+ viajerosInfo.size()+" - "+ Arrays.toString(viajerosInfo.toArray(new InfoTarifas[0])));
				String[] parameters = new String[]{
						server.setRef(idOrigen, idDestino, isVuelta, vueltaAbierta, tipoVuelta, servicioIda, servicioVuelta, asientosIda, asientosVuelta, viajerosInfo.toArray(new InfoTarifas[0]), usr, isModificarCompra, seguroViaje), 
						"GETFLAG confirmacion"};
				makeConsulta(parameters, this.handlerCheckRef);

			} catch (Exception e) {
				Log.e("ResumenCompra", "Algo fue mal creando consulta..."+e.getMessage());
				NicePrinting.printStackTraceToLog("ResumenCompra", e);
			} 
	}

	/**
	 * Fills the buyer line, always fills the outbound section, and then shapes the return section
	 * to the trip type before setting the conditions text and title.
	 */
	private void rellenaCampos(){
		Log.i("ResumenCompra", "rellenaCampos");
		((TextView)createdView.findViewById(R.id.textViewResumenNombre)).setText("Nombre: " + nombre + " " + apellido1);
		((TextView)createdView.findViewById(R.id.textViewResumenDNI)).setText("DNI: " + dni);
		rellenaResumenViajeros(true);
		if(isVuelta){
			// An open return has no service or seats to list, so its ticket list is hidden and the
			// return deadline text is shown instead.
			if (vueltaAbierta){
				String titlev = "Vuelta : " + nameDestino + " - " + nameOrigen;
				LinearLayout layout = (LinearLayout) createdView.findViewById(R.id.resumenViajerosVueltaLayout);
				((TextView)layout.findViewById(R.id.titleResumenVuelta)).setText(titlev);
				createdView.findViewById(R.id.resumenBilleteVuelta).setVisibility(View.GONE);
				
				View vueltaAbiertaView = createdView.findViewById(R.id.textViewHorariosVueltaAbierta);
				if(vueltaAbiertaView != null) {
					((TextView)vueltaAbiertaView).setText("Plazo vuelta abierta " + plazoVueltaAbierta );
					vueltaAbiertaView.setVisibility(View.VISIBLE);
				}
				
			}else{
				// A fixed return gets the same ticket and seat rows as the outbound leg.
				rellenaResumenViajeros(false);
			}
		}else{
			Log.i("VentaMovil","Eliminar layout vuelta de la pantalla.");
    		// For a one-way trip the return layout is removed from its parent, not just hidden. A
    		// failure here is only logged.
    		try{
    			//quitamos layout de vuelta por COMPLETO 
    			LinearLayout layoutVuelta = (LinearLayout) createdView.findViewById(R.id.resumenViajerosVueltaLayout);
    			LinearLayout p = (LinearLayout)layoutVuelta.getParent();
    			p.removeView(layoutVuelta);
    		}catch(Exception e){
    			Log.e("VentaMovil","No se pudo eliminar layout "+e.getMessage());
    		}
		}
		// Cargamos los textos de las condiciones
		String textCond;
		// A modification takes its conditions text from the shared configuration; a purchase uses
		// a fixed text.
		if(isModificarCompra)
			textCond = TabsActivity.getCONFIGURACION().getCondicionesResumenOnModificar();
		else
			textCond = "Lea detenidamente las condiciones de compra y de viaje. Después pulse \'Acepto las condiciones\' para poder comprar los billetes."; 
		((TextView)createdView.findViewById(R.id.resumen_compra_condicionesTextView)).setText(textCond);
		
		String titleCond;
		if(isModificarCompra)
			titleCond = "Condiciones de modificación";
		else
			titleCond = "Condiciones de compra"; 
		((TextView)createdView.findViewById(R.id.resumen_compra_condicionesTitle)).setText(titleCond);

		//En caso de modificar, el apartado de Condiciones se muestra según la configuración
		if (isModificarCompra) {
			// Only modifications let the configuration hide the conditions block; for purchases it
			// keeps the layout's visibility.
			setVisibilityToId( (TabsActivity.getCONFIGURACION().getShowCondicionesResumenOnModificar()?View.VISIBLE:View.GONE), R.id.resumenCondicionesCompra);
		}
	}

	/**
	 * The ida flag picks the outbound or return views, title, seats and "unnumbered" flag. The
	 * method adds the leg's service as one non-clickable ticket item, then inflates one row per
	 * seat. For example, two seats give "Viajero 1" and "Viajero 2", each showing the seat name,
	 * or "SN" when the leg is unnumbered.
	 */
	private void rellenaResumenViajeros(boolean ida){
		LinearLayout layoutViajeros;
		ListLinearLayoutBilletes billete;
		String title;
		Asiento[] asientos;
		int idTitle;
		if(ida){
			layoutViajeros = (LinearLayout) createdView.findViewById(R.id.resumenViajerosIdaLayout);
			billete = (ListLinearLayoutBilletes) createdView.findViewById(R.id.resumenBilleteIda);
			// In a modification the outbound title has no "Ida: " prefix.
			String s = ( isModificarCompra ? "" : "Ida: ");
			title = s + nameOrigen + " - " + nameDestino;
			idTitle = R.id.titleResumenIda;
			asientos = asientosIda;
		}else{
			layoutViajeros = (LinearLayout) createdView.findViewById(R.id.resumenViajerosVueltaLayout);
			billete = (ListLinearLayoutBilletes) createdView.findViewById(R.id.resumenBilleteVuelta);
			title = "Vuelta: " + nameDestino + " - " + nameOrigen;
			idTitle = R.id.titleResumenVuelta;
			asientos = asientosVuelta;
		}
		billete.setBilletesComprados(false);
		billete.setShowAsientoLine(false);
		((TextView)layoutViajeros.findViewById(idTitle)).setText(title);
		ArrayList<ListLinearLayoutBilletes.Listable> serv =
				new ArrayList<ListLinearLayoutBilletes.Listable>(1);
		// The ticket list gets a list of exactly one element, the service of the chosen leg.
		serv.add(ida?servicioIda:servicioVuelta);
		billete.setClickableItems(false);
		billete.addDataList(serv);
		if(ida){
			LinearLayout idaAsientos = (LinearLayout) createdView.findViewById(R.id.resumenViajerosIdaAsientosLayout);
			int plaza = 1;
			for(Asiento a:asientos){
				LayoutInflater li = LayoutInflater.from(getActivity());
				View v = li.inflate(R.layout.listitem_viajero_plaza, null);
				((TextView)v.findViewById(R.id.textViewViajeroN)).setText("Viajero "+plaza++);
				String s =  (sinnumerarIda ? "SN" : a.NAME);
				((TextView)v.findViewById(R.id.textViewViajeroNPlaza)).setText("Plaza: "+s);
				idaAsientos.addView(v);
			}
		}else{
			LinearLayout vueltaAsientos = (LinearLayout) createdView.findViewById(R.id.resumenViajerosVueltaAsientosLayout);
			int plaza = 1;
			for(Asiento a:asientos){
				LayoutInflater li = LayoutInflater.from(getActivity());
				View v = li.inflate(R.layout.listitem_viajero_plaza, null);
				((TextView)v.findViewById(R.id.textViewViajeroN)).setText("Viajero "+plaza++);
				String s =  (sinnumerarVuelta ? "SN" : a.NAME);
				((TextView)v.findViewById(R.id.textViewViajeroNPlaza)).setText("Plaza: "+s);
				vueltaAsientos.addView(v);
			}
		}
	}

	/**
	 * Used by retrieveUserData only when nobody is logged in. In that case it builds a new User
	 * with ID "0" from the contact keys in args, and with null args the new user stays empty.
	 */
	private User retrieveUserDataOLD(Bundle args){
		User usr;
		if(LogedUser.isLogedIn())
			usr = LogedUser.getUser();
		else
			usr = new User();
		if(args != null) {
			if (LogedUser.isLogedIn()) {
				args.putString(DatosContacto.msgNombre, LogedUser.getUser().NOM);
				args.putString(DatosContacto.msgApellido1, LogedUser.getUser().AP1);
				args.putString(DatosContacto.msgDNI, LogedUser.getUser().DNI);
				args.putString(DatosContacto.msgMail, LogedUser.getUser().EMA);
			} else {
				usr.ID = "0";
				usr.NOM = args.getString(DatosContacto.msgNombre);
				usr.AP1 = args.getString(DatosContacto.msgApellido1);
				usr.AP2 = args.getString(DatosContacto.msgApellido2);
				usr.DNI = args.getString(DatosContacto.msgDNI);
				usr.TEL = args.getString(DatosContacto.msgTelefono);
				usr.DIR = args.getString(DatosContacto.msgNombre);
				usr.EMA = args.getString(DatosContacto.msgMail);
				usr.CDD = args.getString(DatosContacto.msgNombre);
				usr.CDP = args.getString(DatosContacto.msgNombre);
				usr.PRV = args.getString(DatosContacto.msgNombre);
				usr.PAI = args.getString(DatosContacto.msgNombre);
				usr.TIP = args.getString(DatosContacto.msgNombre);
			}
		}
		return usr;
	}
	
	/**
	 * A logged-in user is refreshed: keys present in args overwrite fields of the object
	 * returned by LogedUser.getUser(), and absent keys leave fields untouched. When nobody is
	 * logged in, a guest user is built from the contact data in args.
	 */
	private User retrieveUserData(Bundle args){
		// This assigns the usr field directly as well as returning it, so the logged-in user
		// object itself is updated.
		if(LogedUser.isLogedIn()){
			usr = LogedUser.getUser();
			
			if(args != null) {
				if (args.containsKey(DatosContacto.msgNombre))
					usr.NOM = args.getString(DatosContacto.msgNombre);
				if (args.containsKey(DatosContacto.msgApellido1))
					usr.AP1 = args.getString(DatosContacto.msgApellido1);
				if (args.containsKey(DatosContacto.msgApellido2))
					usr.AP2 = args.getString(DatosContacto.msgApellido2);		
				if (args.containsKey(DatosContacto.msgDNI))		
					usr.DNI = args.getString(DatosContacto.msgDNI);
				if (args.containsKey(DatosContacto.msgTelefono))	
					usr.TEL = args.getString(DatosContacto.msgTelefono);
				if (args.containsKey(DatosContacto.msgMail))
					usr.EMA = args.getString(DatosContacto.msgMail);
			}
		} else
			usr = retrieveUserDataOLD(args);
			return usr;
	}
	


	@Override
	public void loadArguments(Bundle args){
		Log.i("VentaMovil","ResumenCompraUnico.loadArguments()");
		previousInfo = args;
		this.isModificarCompra = false;
		// A missing key means a normal purchase.
		this.isModificarCompra = ( args.containsKey("msgEsModificarCompra") ? args.getBoolean("msgEsModificarCompra"):false);
		try{
			Log.i("VentaMovil","ResumenCompraUnico.loadArguments() origen: "+ args.getString("msgOrigenName"));
			
			if (isModificarCompra){
				this.billeteModificar = (Billete) args.getSerializable("msgTabsArgument");
				// A modification has a single traveller entry built from the ticket's discount
				// fields; its bike flag is true only when BICIS equals "1".
				InfoTarifas[] viajerosInfo = new InfoTarifas[]{new InfoTarifas(billeteModificar.DTOVIAJEROS, 0, billeteModificar.BICIS .equals("1"), false)};
				Log.i("VentaMovil","ResumenCompraUnico.loadArguments() ismodificar: billeteModificar.DTOVIAJEROS "+ billeteModificar.DTOVIAJEROS );

				viajerosInfo[0].tarifaTexto = billeteModificar.getDescuentoName();
				viajerosInfo[0].setDocumento(billeteModificar.DTODOC);
				viajerosInfo[0].setFechaFromServer(billeteModificar.DTOFECHA);
				// The entry is written into args so the shared code below reads it under the same
				// key as a purchase.
				args.putSerializable("msgInfoViajeros", viajerosInfo);
				// Datos comprador
				args.putString(DatosContacto.msgNombre, billeteModificar.NOM);
				args.putString(DatosContacto.msgApellido1, billeteModificar.AP1);
				args.putString(DatosContacto.msgApellido2, billeteModificar.AP2);
				args.putString(DatosContacto.msgDNI, billeteModificar.NIF);
			}
		}catch(Exception e){
			Log.e("VentaMovil","Mi fallo " + e.getMessage());
		}
		
		try {
			// Sets the usr field that sendPetition passes to setRef.
			usr = retrieveUserData(args); 
			
			
			idOrigen = args.getString("msgOrigen");
			idDestino = args.getString("msgDestino");

			nameOrigen = args.getString("msgOrigenName");
			nameDestino = args.getString("msgDestinoName");
			isVuelta = args.getBoolean("msgIsVuelta");

			vueltaAbierta = args.getBoolean("msgIsVueltaAbierta");
			// The deadline is kept only for an open return with the key present; otherwise it
			// keeps its previous value, "" by default.
			if ( vueltaAbierta && args.containsKey("msgVueltaAbiertaPlazo"))
				 this.plazoVueltaAbierta = args.getString("msgVueltaAbiertaPlazo");
			
			servicioIda = (Servicio) args.getSerializable("msgEtapaIda");
			// Return service and seats are read only for round trips. On a one-way trip they keep
			// earlier values, null on first load.
			if (isVuelta)
				servicioVuelta = (Servicio) args.getSerializable("msgEtapaVuelta");
			asientosIda = (Asiento[]) args.getSerializable(AutobusView.msgPlazasIda);
			if (isVuelta)
				asientosVuelta = (Asiento[]) args.getSerializable(AutobusView.msgPlazasVuelta);
			tipoVuelta = args.getString("msgTipoVuelta");
			
			nombre = args.getString(DatosContacto.msgNombre);
			apellido1 = args.getString(DatosContacto.msgApellido1);
			dni = args.getString(DatosContacto.msgDNI);

			sinnumerarIda = args.getBoolean("msgSinNumerarIda");
			sinnumerarVuelta = args.getBoolean("msgSinNumerarVuelta");
			seguroViaje = args.getBoolean("msgSeguroDeViaje");
			try {
				Log.i("VentaMovil","ResumenCompra stTarifasEquipajes: " + lstTarifasEquipajes + " - adapterViajeros: "+adapterViajeros);
				// The traveller list is refreshed only when onCreateView has already made the
				// adapter; in the normal order it has, since onActivityCreated calls this method.
				if(adapterViajeros!=null && this.viajerosInfo!=null){
					Serializable aux = args.getSerializable("msgInfoViajeros") ;
					InfoTarifas[] viajerosInfoAux = TarifasEquipaje.extractInfoTarifasFromSerializable(aux);
					try {
						// If discounts cannot be read, listaDescuentos keeps its previous value.
						descuentos = (Descuentos[]) args.getSerializable("msgDescuentos") ;
						listaDescuentos = getDescuentosNames(descuentos);
					}
					catch(Exception e1){
						Log.e("VentaMovil", "EResumenCompra rror capturando descuentos "+e1.getMessage());
					}
					try {   
		  				// The list and the adapter are both cleared before adding, so repeated
		  				// loads do not duplicate travellers.
		  				this.viajerosInfo.clear(); 				 
		  				adapterViajeros.clear();
		  				this.viajerosInfo.addAll(Arrays.asList(viajerosInfoAux));
		  				changeNameTarifas0();
		  				Log.i("VentaMovil", "ResumenCompraUnico.loadArguments() - viajerosInfoAux"+ Arrays.toString(viajerosInfoAux));
		  				Log.i("VentaMovil", "ResumenCompraUnico.loadArguments() - viajerosInfoAux as list "+ String.valueOf(Arrays.asList(viajerosInfoAux)));
		  				Log.i("VentaMovil", "ResumenCompraUnico.loadArguments() - viajerosInfoAux as lis size "+ Arrays.asList(viajerosInfoAux).size());
		  				Log.i("VentaMovil", "ResumenCompraUnico.loadArguments() - viajerosInfo.size() "+ this.viajerosInfo.size());
		  		
		  				// Tells the adapter the trip type before it is bound again.
		  				adapterViajeros.setIsVuelta(isVuelta);
		  				adapterViajeros.setIsVueltaAbierta(vueltaAbierta);
		  				if(lstTarifasEquipajes != null) {
		  					lstTarifasEquipajes.removeAllViews();
		  					lstTarifasEquipajes.setAdapter(adapterViajeros);
		  					lstTarifasEquipajes.notifyDataSetChanged();
		  				}
		  				adapterViajeros.notifyDataSetChanged();
		  				Log.i("ResumenCompra",  " adapterViajeros count: "+ adapterViajeros.getCount());
		  			} catch (Exception	 e) {
		  				Log.e("VentaMovil", "ResumenCompraUnico.loadArguments() - error asignando adapterViajeros  "+e.getMessage());
		  			}
				}
		}
		catch(Exception e1){
			Log.e("VentaMovil","ResumenCompraUnico.loadArguments() - error asignando adapterViajeros  "+e1.getMessage());
		}
		
		}catch(Exception e){
			Log.e("ResumenCompra", "Algo no se leyó bien de args..."+e.getMessage());
			NicePrinting.printStackTraceToLog("ResumenCompra", e);
			return;
		}
		try {
			// Read in its own try block, so a failure here leaves config as it was and only logs.
			config = (ConfigReply)args.getSerializable("msgConfigReply");
		} catch(Exception e) {
			Log.e("ResumenCompra", "Error capturando descuentos " +e.getMessage());
		}
	}

	private void changeNameTarifas0() {
		ListIterator<InfoTarifas> li = viajerosInfo.listIterator();
		while(li.hasNext()) {
			InfoTarifas info = li.next();
			Log.i("VentaMovil", "ResumenCompra.changeNameTarifas0 - "+info.getTarifa());
			if(info.getTarifa().equals("0")) {
				Log.i("VentaMovil", "ResumenCompra.changeNameTarifas0 - NO HACEMOS cambio "+info.tarifaTexto+" por "+listaDescuentos[0]);
				Log.e("VentaMovil", "ResumenCompra.changeNameTarifas0 - NO HACEMOS cambio "+info.tarifaTexto+" por "+listaDescuentos[0]);
			}else if(listaDescuentos != null){
				
			}
		}
	}

	/**
	 * Copies the discount names in array order; for example, two discounts give a two-element
	 * array of their names. A null array throws, and loadArguments catches that.
	 */
	private String[] getDescuentosNames(Descuentos[] src) {
		String[] dst = new String[src.length];
		int i=0;
		for(Descuentos d:src)
			dst[i++] = d.name;
		return dst;
	}
	
	////////
	//MyHandler
	////////
	MyHandler<ServerSetRefReply> handlerCheckRef = new MyHandler<ServerSetRefReply>(ServerSetRefReply.class,"SETREFREPLY") {
		// Reply to setRef. refBill is stored in both branches because the commands sent later
		// quote it.
		@Override
		public void doAction( ServerSetRefReply ini)
				throws IllegalStateException, JSONException, NullPointerException {
			Log.i("ResumenCompra", "Handler 2 No hubo error");
			// In a modification Accept is enabled at once, since payment, if any, is decided later
			// by the MODIFREF or CERRARREF reply.
			if(isModificarCompra){
				setEnabledId(R.id.resumenButtonAcepto,true);
				refBill = ini.REF;

				//Calculamos importe y lo mostramos
				if(billeteModificar != null && billeteModificar.isBilleteAbierto()){
					//Si es cierre lo ocultamos
					(getActivity().findViewById(R.id.linearResumenPrecioTotal)).setVisibility(View.GONE);	
				}else{
					if(billeteModificar != null){
						// The modification amount is shown whatever its sign; the branches below
						// only log.
						double impmod = billeteModificar.getImporteModificacion();
						updatePrecioTotal(R.id.textViewResumenPrecioTotal, impmod);
						if(impmod>0)
							Log.i("VentaMovil","impmod>0 = "+impmod);
						else{
							Log.i("VentaMovil","impmod<0 escondemos importe");
						}
					}
				}
			}else{
				//Si no es modificación hay que mostrar precio y esperar a pasarela
				String[] parameters = new String[]{server.checkRefByRef(ini.REF),"GETFLAG pasarela"};
				(getActivity().findViewById(R.id.linearResumenPrecioTotal)).setVisibility(View.VISIBLE);	
				// The purchase price comes from the reply in cents, and Accept stays disabled
				// until handlerRefTpv delivers the gateway URL.
				updatePrecioTotal(R.id.textViewResumenPrecioTotal, ini.IMPORTE);
				setEnabledId(R.id.resumenButtonAcepto,false);
				refBill = ini.REF;
				makeConsulta(parameters, handlerRefTpv);
			}
		}
		@Override
		public void onError( ServerSetRefReply ini) {
			// The server error code becomes a message; Accept stays disabled, so no payment can
			// start without a reference.
			parentTab.showMessage(ErrorCodes.getErrorStringForCode(ini.ERROR));
		}
		@Override
		public void onNullReply() {
			Log.i("ResumenCompra", "Handler null reply");
			parentTab.showMessage("Ocurrió un error de comunicación con el servidor. Inténtelo de nuevo más tarde");
		}
	};

	MyHandler<ServerCheckRefByRefReply> handlerRefTpv = new MyHandler<ServerCheckRefByRefReply>(ServerCheckRefByRefReply.class,"CHECKREFREPLY") {
		@Override
		public void doAction( ServerCheckRefByRefReply ini)
				throws IllegalStateException, JSONException, NullPointerException {
			Log.i("ResumenCompra", "Handler 3 No hubo error");
			// In a purchase, this is the only place that enables Accept, and it does so once the
			// URL is known.
			urltpv = ini.URLTPV;
			setEnabledId(R.id.resumenButtonAcepto,true);
		}
		@Override
		public void onError( ServerCheckRefByRefReply ini) {
			parentTab.showMessage(ErrorCodes.getErrorStringForCode(ini.ERROR));			
		}
		@Override
		public void onNullReply() {
			Log.i("ResumenCompra", "Handler null reply");
			parentTab.showMessage("Ocurrió un error de comunicación con el servidor. Inténtelo de nuevo más tarde");
		}
	};
	
	MyHandler<ServerBuyRefReply> handlerModify = new MyHandler<ServerBuyRefReply>(ServerBuyRefReply.class,"BUYREFREPLY") {
		@Override
		public void doAction( ServerBuyRefReply ini)
				throws IllegalStateException, JSONException, NullPointerException {
			Log.i("ResumenCompra", "Handler No hubo error");
			Log.i("ResumenCompra", "Resultado: "+ini.REASIGN);
			
			
			
			// Tickets in the reply mean the change finished with no payment. With no tickets but a
			// gateway URL, payment is still due. With neither, the user gets an error message.
			if (ini.BILLETES != null ){
				// Borrar Last Update 
				parentTab.setLastUpdate(null);
								
				String aux = (billeteModificar != null && billeteModificar.isBilleteAbierto() ? "Cierre de billete finalizado" : "Modificación finalizada");
				transacciónCorrecta (ini, aux +" satisfactoriamente.");
			}else{
				if ( !(ini.URLTPV == null || ini.URLTPV.isEmpty()) ){
					abrirPasarela(ini.URLTPV);
				}else{
					Log.e("ResumenCompra", "ResumenCompra handlerModify.doAction() --> BUYREF vacío!?!! ");
					String s = (billeteModificar != null && billeteModificar.isBilleteAbierto() ? "el cierre" : "la modificación");
					parentTab.showMessage("Ocurrió un error de comunicación con el servidor y no se completó "+s+" de su billete.");
				}
			}
		}
		@Override
		public void onError( ServerBuyRefReply ini) {
			Log.i("ResumenCompra", "Handler error");
			parentTab.showMessage(ErrorCodes.getErrorStringForCode(ini.ERROR));			
		}
		@Override
		public void onNullReply() {
			Log.i("ResumenCompra", "Handler null reply");
			parentTab.showMessage("Ocurrió un error de comunicación con el servidor. Inténtelo de nuevo más tarde");
		}
	};

	MyHandler<ServerBuyRefReply> handlerEstadoRef = new MyHandler<ServerBuyRefReply>(ServerBuyRefReply.class,"BUYREFREPLY") {
		@Override
		public void doAction( ServerBuyRefReply ini)
				throws IllegalStateException, JSONException, NullPointerException {
			Log.i("ResumenCompra", "Handler No hubo error");
			Log.i("ResumenCompra", "Resultado: "+ini.REASIGN);
			// Sends the status reply into onActivityResult under code 107, as if the gateway had
			// answered. On success the extra is the reply object; on error it is the error code
			// string; on a null reply it is a message text. Each of these takes the OK or CANCELED
			// branch there, so one status query is all it takes.
			Intent intent = new Intent();
			intent.putExtra("Msg_result_activity", ini);
			onActivityResult(107, Activity.RESULT_OK, intent);
		}
		@Override
		public void onError( ServerBuyRefReply ini) {
			Log.i("ResumenCompra", "Handler error");
			Intent intent = new Intent();
			intent.putExtra("Msg_result_activity", ini.ERROR);
			onActivityResult(107, Activity.RESULT_CANCELED, intent);
		}
		@Override
		public void onNullReply() {
			Log.i("ResumenCompra", "Handler null reply");
			Intent intent = new Intent();
			intent.putExtra("Msg_result_activity", "Hubo un error de comunicación con el servidor. Por favor, verifique que sus billetes han sido comprados correctamente.");
			onActivityResult(107, Activity.RESULT_CANCELED, intent);
		}
	};

	////////
	//Functors
	////////

	class LeerCondiciones extends Functor{

		@Override
		public void execute() {
			Log.i("ResumenCompra", "Leer condiciones");
			// Opens MensajesActivity with the conditions layout id in the bundle.
			Intent intent = new Intent(getActivity(), MensajesActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("msgIdLayoutMensajeActivity", R.layout.condiciones);
			intent.putExtras(bundle);
			startActivity(intent);
		}

	}

	class AceptarCompra extends Functor{

		@Override
		public void execute() {
			// In a modification billeteModificar must be set. An open ticket is closed with
			// CERRARREF and any other ticket is changed with MODIFREF, both quoting the original
			// ticket number and refBill.
			if(isModificarCompra){
				Log.i("ResumenCompra", "MODIFICAR Compra");
				//Si el billete está abierto hay que confirmar el cierre
				if ( billeteModificar.isBilleteAbierto() ){
					String[] parameters = new String[]{"CERRARREF NBILLETEORIGINAL='"+billeteModificar.BIL+"',REF='"+refBill+"'"};
					makeConsulta(parameters, handlerModify);
				}else{
					String[] parameters = new String[]{"MODIFREF NBILLETEORIGINAL='"+billeteModificar.BIL+"',REF='"+refBill+"'"};
					makeConsulta(parameters, handlerModify);
				}			
			}else{
				Log.i("ResumenCompra", "Aceptar Compra");
				// In a purchase this opens the gateway URL that handlerRefTpv stored.
				abrirPasarela(urltpv);
			}
		}
	}

	/**
	 * Takes the email from the logged-in user, or else from the contact data in previousInfo.
	 * Request code 107 routes the result back to onActivityResult.
	 */
	public void abrirPasarela(String url) {
		Intent intent = new Intent(getActivity(), PasarelaPagoActivity.class);
		if(LogedUser.isLogedIn()){
			intent.putExtra(msgEmail, LogedUser.getUser().EMA);
		}else{
			intent.putExtra(msgEmail, previousInfo.getString(DatosContacto.msgMail));			
		}
		intent.putExtra("randomShit", "random");
		intent.putExtra(msgUrlTpv, url);
		intent.putExtra("randomShit2", "more random");
		startActivityForResult(intent, 107);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles only code 107, which both the gateway activity and handlerEstadoRef use.
		if (requestCode == 107) {
			if (resultCode == Activity.RESULT_OK) {
				// On OK the extra must be a ServerBuyRefReply; if it is not, the error is only
				// logged and no message is shown.
				Serializable result = data	.getSerializableExtra("Msg_result_activity");
				try {
					ServerBuyRefReply ini = (ServerBuyRefReply)result;
					
					String alertmsg = (billeteModificar != null && isModificarCompra ?"Modificación":"Compra" )+ " finalizada con éxito";
					// A REASIGN value that is present, non-empty and not "0" replaces the success
					// text with the seat reassignment notice. A value of "0" keeps the normal
					// message.
					if(ini.REASIGN!=null && !ini.REASIGN.isEmpty() && !ini.REASIGN.equals("0"))
						alertmsg = "Las plazas que había seleccionado fueron vendidas durante el proceso de compra por lo que se le han asignado otras lo más próximas posible.";
					transacciónCorrecta(ini,alertmsg);
				}catch(Exception e){
					Log.e("ResumenCompra", "Error cast: "+e.getMessage());
					NicePrinting.printStackTraceToLog("ResumenCompra", e);
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// El usuario ha cancelado la compra/modificación. Podemos volver a mostrar el TextView de importe y el botón
				try{
					// After a cancellation a new reference is requested, so Accept becomes enabled
					// again only after a fresh reply (and, for a purchase, a fresh gateway URL).
					setEnabledId(R.id.resumenButtonAcepto,false);
					sendPetition();
					String errorCode = data.getStringExtra("Msg_result_activity");
					// An all-digit extra such as "12" is treated as a server error code. Any other
					// String is shown as a titled error. A non-String extra or null data throws,
					// and the catch shows the generic cancellation message.
					if (errorCode != null && !errorCode.isEmpty() && errorCode.matches("\\d+") ){
						parentTab.showMessage(ErrorCodes.getErrorStringForCode(errorCode));
					}else{
						Serializable result = data.getSerializableExtra("Msg_result_activity") ;
						String res = (String)result;
						if (res != null)
							parentTab.showTitledMessage(res, "Error");
					}	
				}catch(Exception e){
					Log.e("ResumenCompra", "Error obteniendo mensaje de error tras cancelar pago: " + e.getMessage());
					parentTab.showMessage((billeteModificar != null && isModificarCompra ?"Modificación":"Compra" )+" cancelada.\nSi lo desea, puede intentarlo de nuevo." );
				}
			} else {
				// Any other result code leaves the outcome unknown, so the server is asked for the
				// state of refBill and handlerEstadoRef reports back here.
				Toast.makeText(getActivity(), "Consultando estado de la compra...",
						Toast.LENGTH_SHORT).show();
				String[] parameters = new String[] { "GETESTADOREF REF='"
						+ refBill + "'" };
				makeConsulta(parameters, handlerEstadoRef);
			}
		}
	}
	
	/**
	 * Shows the message, hides the conditions, and turns Accept into a "Continuar" button that
	 * moves the parent tab forward. Only then does it store the tickets, so a reply without
	 * BILLETES still leaves the screen switched and just logs the exception.
	 */
	private void transacciónCorrecta (ServerBuyRefReply ini, String mensaje){
		parentTab.showMessage(mensaje);
		// Borrar Last Update 
		parentTab.setLastUpdate(null);
		
		getActivity().findViewById(R.id.resumenCondicionesCompra).setVisibility(View.GONE);
		getActivity().findViewById(R.id.resumenButtonAcepto).setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				parentTab.siguiente(ResumenCompraUnico.this);		
			}
		});
		((Button)getActivity().findViewById(R.id.resumenButtonAcepto)).setText("Continuar");
		try {
			getActivity().setTitle("Compra satisfactoria");
			storeBilletes(ini);
			Log.i("ResumenCompra", "Resultado reasign: "+ini.REASIGN);
			Log.i("ResumenCompra", "Resultado billetes: "+ini.BILLETES.length);
		}catch(Exception e){
			Log.e("ResumenCompra", "Error cast: "+e.getMessage());
			NicePrinting.printStackTraceToLog("ResumenCompra", e);
		}

		
	}
	
	/**
	 * Wraps the received tickets in BilletesGuardados and has it store them in memory.
	 */
	private void storeBilletes(ServerBuyRefReply info) {
		Log.i("Resumen", "Hemos recibido: " + info.BILLETES.length);
		BilletesGuardados billetes = new BilletesGuardados(info.BILLETES, getActivity());
		Log.i("Resumen", "Billetes totales: " + billetes.billetes.length);
		billetes.storeBilletesToMemory(getActivity());
	}

	/**
	 * 
	 * @param idView el id de la vista donde poner el importe
	 * @param iniImporte importe a poner tal cual está en el ini (en céntimos, como una string)
	 * 
	 * Formatea el precio total de la compra para el número de viajeros y con gastos
	 */
	private void updatePrecioTotal(int idView, String iniImporte) {
		// Null or empty counts as "0". For example, "2350" gives 23.50, while an unparseable value
		// is logged and the price stays 0.0.
		if(iniImporte == null || iniImporte.isEmpty())
			iniImporte = "0";
		double precio = 0.0;
		try{
			precio = Double.parseDouble(iniImporte.trim()) / 100d;
		}catch(Exception e){
			Log.e("VentaMovil", "ConfigReply.getImporte() Error convirtiendo a double: "+iniImporte);
		}
		updatePrecioTotal(idView, precio);
	}
	private void updatePrecioTotal(int idView, double precio) {
		InfoGastos ig;
		// Fees depend on the number of travellers and the trip type. The figure shown at the end
		// is ig.total plus the insurance of a purchase.
		ig = GenericFunctions.importeConGastos(precio, viajerosInfo.size(), config, isModificarCompra, isVuelta, vueltaAbierta);
		// The fees line is shown only when the calculation reports fees.
		double total = ig.total;
		
		((TextView)createdView.findViewById(R.id.textViewResumenGastosTitle)).setText( ig.gastos+"€ de gastos incluidos");
		createdView.findViewById(R.id.textViewResumenGastosTitle).setVisibility(ig.hasGastos()?View.VISIBLE:View.GONE);
		
		// Insurance is added only for purchases. Its line appears only when seguroViaje is set,
		// and it takes a plural "s" when there is more than one traveller.
		if(!isModificarCompra) {
			InfoGastos igs = GenericFunctions.importeConSeguro(total, viajerosInfo.size(), config, isModificarCompra, seguroViaje);
			total = igs.total;
			((TextView)createdView.findViewById(R.id.textViewResumenSeguroViaje)).setText( igs.gastos+"€ del seguro incluido"+(viajerosInfo.size()>1?"s":""));
			createdView.findViewById(R.id.textViewResumenSeguroViaje).setVisibility((seguroViaje?View.VISIBLE:View.GONE));
		}
		
		// Two decimals with the default locale's separator; for example, 23.5 is shown as "23.50
		// €" or "23,50 €".
		String total1 = String.format("%.2f €", total);
		((TextView)getActivity().findViewById(idView)).setText(total1);
	}

	/**
	 * Exposes whether this screen is in the modification flow.
	 */
	public boolean isModificar() {
		return this.isModificarCompra;
	}

	
}
