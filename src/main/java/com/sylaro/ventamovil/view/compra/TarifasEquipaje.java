/*
 * Builds the purchase step where each traveller picks a discount fare, fills in any document or
 * date it needs, and can opt into travel insurance. Trip data arrives in the argument Bundle:
 * loadArguments fills the fields, then sendPetition sends a check request built from them and the
 * current traveller list. Dialogs from showTarifasList and showCalendario write back into the
 * shared viajerosInfo list, which AdaptadorListaTarifas renders. getDataBundle passes that list
 * and the insurance flag on, but only once every entry reports isOK.
 */
package com.sylaro.ventamovil.view.compra;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sylaro.utils.NicePrinting;
import com.sylaro.ventamovil.GenericFunctions;
import com.sylaro.ventamovil.GenericFunctions.InfoGastos;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.model.Asiento;
import com.sylaro.ventamovil.model.Descuentos;
import com.sylaro.ventamovil.model.Servicio;
import com.sylaro.ventamovil.server.ErrorCodes;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.serverObjects.BiciReply;
import com.sylaro.ventamovil.server.serverObjects.ConfigReply;
import com.sylaro.ventamovil.server.serverObjects.ServerCheckRefReply;
import com.sylaro.ventamovil.view.elements.AdaptadorListaTarifas;
import com.sylaro.ventamovil.view.elements.AdaptadorListaTarifas.InfoTarifas;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;
import com.sylaro.ventamovil.view.elements.MyThinTextView;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.ListIterator;

import org.json.JSONException;

public class TarifasEquipaje extends InsideParentFragment {
	/**
	 * Argument keys used only to pass the trip dates and the return flag from showCalendario to
	 * DatePickerFragment.
	 */
	private static final String msgDateIda = "msgDateIda";
	private static final String msgDateVuelta = "msgDateVuelta";
	private static final String msgIsVuelta = "msgIsVuelta";
	private Date fechaIda;
	private Date fechaVuelta;
	private boolean isVuelta;
	private boolean vueltaAbierta;
	private String idOrigen;
	private String idDestino;

	protected Serializable etapasIda;
	protected Serializable etapasVuelta;
	private LinearLayout footerView;

	private Servicio servicioIda;
	private Servicio servicioVuelta;
	private Asiento[] asientosIda;
	private Asiento[] asientosVuelta;
	
	private View createdView;
	private Descuentos[] descuentos;
	/**
	 * Parallel to descuentos by index, so a dialog item index picks both the shown name and the
	 * Descuentos entry. Until loadArguments replaces it, it holds a single default name.
	 */
	private String[] listaDescuentos = {"Sin descuento"};

	protected AdaptadorListaTarifas adapterViajeros;
	/**
	 * One InfoTarifas per ticket; the same list is handed to the adapter and read by the date
	 * picker through parentCompra.
	 */
	protected ArrayList<InfoTarifas> viajerosInfo = new ArrayList<InfoTarifas>();
	
	private BiciReply biciIda;
	private BiciReply biciVuelta;
	private String tipoVuelta;

	private boolean isModificarCompra = false;
	
	/**
	 * Supplies the insurance price used in restoreState; stays null when the argument is missing
	 * or fails to cast.
	 */
	private ConfigReply config = null;
	
	/**
	 * Set from the insurance checkbox by ToggleSeguro, restored from the arguments, and sent both
	 * in the check request and in getDataBundle.
	 */
	private boolean seguroViaje = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The footer holds the Next button, the conditions button and the insurance block; it is
		// added to the list so it scrolls after the traveller rows.
		createdView = super.onCreateView(inflater, container, savedInstanceState, R.layout.tarifas_equipaje);


		adapterViajeros = new AdaptadorListaTarifas(getActivity(), viajerosInfo, this);

		ListView lstTarifasEquipajes = (ListView) createdView.findViewById(R.id.LstTarifasEquipajes);
		footerView = (LinearLayout) inflater.inflate(R.layout.button_grey, null);
		Button bu = (Button) footerView.findViewById(R.id.buttonGreySiguiente);
		bu.setOnClickListener(new OnClickListener( ) {

			@Override
			public void onClick(View v) {
				Log.i("VentaMovil", "tarifas equipajes siguiente");
				// When the form is incomplete, the loop checks whether every traveller has picked
				// a fare. If all have, the missing data must be another field, so the generic
				// message is shown; otherwise the user is asked to pick a fare.
				if (!isOK() ) {
					boolean descuentosSeleccionados = true;
					for (InfoTarifas info : viajerosInfo) {
						if (descuentosSeleccionados && info.isSeleccionado())
							descuentosSeleccionados = true;
						else
							descuentosSeleccionados = false;
					}

					String s = descuentosSeleccionados?"Complete todos los campos por favor.":"Por favor, seleccione su tipo de tarifa.";
					parentTab.showMessage(s);
				}
				else	
					parentTab.siguiente(TarifasEquipaje.this);
			}
		});
		
		Button bucon = (Button) footerView.findViewById(R.id.tarifasEquipajesButtonCondiciones);
		bucon.setOnClickListener(new OnClickListener( ) {
			
			@Override
			public void onClick(View v) {
				new LeerCondiciones().execute();
			}
			
		});
        // The baggage conditions button and the insurance block are shown only when the global
        // configuration enables them.
        bucon.setVisibility( (TabsActivity.getCONFIGURACION().showCondicionesEquipaje())?View.VISIBLE:View.GONE);
        
        View seguroLayout = footerView.findViewById(R.id.tarifasSeguroViajeLayout);
        if (seguroLayout != null) {
        	seguroLayout.setVisibility( (TabsActivity.getCONFIGURACION().isSeguroViajeEnabled())?View.VISIBLE:View.GONE);
        	if (TabsActivity.getCONFIGURACION().isSeguroViajeEnabled()) {
                View vbu = seguroLayout.findViewById(R.id.tarifaButtonLeer);
                if (vbu != null)
                	vbu.setOnClickListener(new OnClickListener() {

        				@Override
        				public void onClick(View v) {
        					new LeerCondicionesSeguro().execute();
        				}
        			});
                // Each checkbox change runs ToggleSeguro, which re-reads the box rather than
                // trusting isChecked, so the flag also stays false when insurance is disabled.
                View vcb = footerView.findViewById(R.id.checkBoxTarifasSeguroViaje);
                if ( vcb != null ) {
                	((CheckBox) vcb).setOnCheckedChangeListener(new OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							new ToggleSeguro().execute();
						}
					});
                }
        	}
        }

        
		// The footer is added before setAdapter because older ListView versions only accept
		// footers added before an adapter is set.
		lstTarifasEquipajes.addFooterView(footerView);
		
		lstTarifasEquipajes.setAdapter(adapterViajeros);
		lstTarifasEquipajes.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lstTarifasEquipajes.setItemsCanFocus(true);
	    lstTarifasEquipajes.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

		return createdView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // Order matters: arguments must be loaded before sendPetition reads the services, seats
        // and traveller list. Default discount selection runs afterwards and only has an effect if
        // descuentos was loaded, because itemSelected returns early otherwise.
        loadArguments(previousInfo);
        sendPetition();
        if (viajerosInfo != null && TabsActivity.getCONFIGURACION().isDescuentoSeleccionadoPorDefecto()) {
			Log.i("VentaMovil", "TarifasEquipaje marcando descuento seleccionado por defecto");
			for (int i = 0; i < viajerosInfo.size(); ++i)
				this.itemSelected(0, i);
        }

	}

	/**
	 * Sends one request made of the checkRef payload and a GETFLAG command, with replies going to
	 * handler. If servicioIda or asientosIda were never loaded, the log lines throw and the catch
	 * only logs, so nothing is sent.
	 */
	private void sendPetition() {
		try {
			Log.i("VentaMovil", "TarifasEquipaje sendPetition()...");
			Log.i("VentaMovil", "TarifasEquipaje Fecha - " + servicioIda.getDateSalida() );
			Log.i("VentaMovil", "TarifasEquipaje Asientos- " + asientosIda.length + " - " + Asiento.arrayToString(asientosIda) );
			Log.i("VentaMovil", "TarifasEquipaje Descuentos- " + viajerosInfo.size() + " - " + Arrays.toString(viajerosInfo.toArray(new InfoTarifas[0])) );

		    makeConsulta(
		    		new String[]{
		    				server.checkRef(false,
		    								idOrigen, idDestino,
		    								isVuelta, vueltaAbierta, tipoVuelta,
		    								servicioIda, servicioVuelta,
		    								asientosIda, asientosVuelta,
		    								viajerosInfo.toArray(new InfoTarifas[0]),
		    								isModificarCompra,
		    								seguroViaje),
		    				"GETFLAG datosviajeros"
		    		},
		    		handler
			);
		} catch (Exception e) {
			Log.e("ResumenCompra", "Algo fue mal creando consulta checkref en TarifasEquipajes..." + e.getMessage());
			NicePrinting.printStackTraceToLog("ResumenCompra", e);
		} 
	
	}
	
	/**
	 * Handles the checkRef reply. A success only logs. A server error shows the mapped message and
	 * leaves the screen through the back action. An empty reply shows a retry message and stays on
	 * the screen.
	 */
	MyHandler<ServerCheckRefReply> handler = new MyHandler<ServerCheckRefReply>(ServerCheckRefReply.class, "CHECKREFREPLY") {
		@Override
		public void doAction(ServerCheckRefReply ini) throws IllegalStateException, JSONException, NullPointerException {
			Log.i("ResumenCompra", "Handler 1 correcto");
		}
		
		@Override
		public void onError(ServerCheckRefReply ini) {
			parentTab.showMessage(ErrorCodes.getErrorStringForCode(ini.ERROR));
			getActivity().onBackPressed();
		}

		@Override
		public void onNullReply() {
			parentTab.showMessage("Hubo un error revisando su solicitud, por favor vuelta a intentarlo.");
		}
	};

	@Override
	public Bundle getDataBundle() {
		Bundle bundle = null;
		Log.i("VentaMovil", "Tarifas Get data bundle ESTAMOS TRABAJANDOLE");
		// Returns null while any traveller entry is incomplete. Otherwise it copies all previous
		// arguments and adds the traveller array under the same key that loadArguments reads back,
		// plus the insurance flag.
		if (isOK()) {
			bundle = new Bundle(previousInfo);
			Log.i("VentaMovil", "Tarifas previous " + ((previousInfo != null)?"no null":"null"));		
			
			changeNameTarifas0();		
			
			bundle.putSerializable("msgInfoViajeros", viajerosInfo.toArray());
			bundle.putBoolean("msgSeguroDeViaje", seguroViaje);
		}
		return bundle;
	}

	private void changeNameTarifas0() {
		ListIterator<InfoTarifas> li = viajerosInfo.listIterator();
		while (li.hasNext()) {
			InfoTarifas it = li.next();
			Log.i("VentaMovil", "TarifasEquipaje.changeNameTarifas0 - " + it.getTarifa());
			if (it.getTarifa().equals("0")) {
				Log.i("VentaMovil", "TarifasEquipaje.changeNameTarifas0 - NO LO HACEMOS cambiamos " + it.tarifaTexto + " por " + listaDescuentos[0]);
				Log.e("VentaMovil", "TarifasEquipaje.changeNameTarifas0 - NO LO HACEMOS cambiamos " + it.tarifaTexto + " por " + listaDescuentos[0]);
			}
		}
	}

	/**
	 * An empty traveller list counts as complete, so zero tickets passes straight through.
	 */
	@Override
	public boolean isOK() {
		for (InfoTarifas i : viajerosInfo) {
			if (!i.isOK() )
				return false;
		}

		return true;
	}

	/**
	 * Reads the trip step by step. Each group sits in its own try, so a bad value only leaves that
	 * group's fields unset and logs the error. Traveller count is reconciled last, and the adapter
	 * is refreshed if it already exists.
	 */
	@Override
	public void loadArguments(Bundle args) {
		Log.i("TarifasEquipaje", "load arguments");
		if (args != null) {
			previousInfo = args;
	
			try {
				Log.i("TarifasEquipaje", "tarifas " + args.getString("msgOrigenName") );
				fechaIda = new Date(args.getLong("msgFechaIda"));
				fechaVuelta = new Date(args.getLong("msgFechaVuelta"));
				isVuelta = args.getBoolean("msgIsVuelta");
				vueltaAbierta = args.getBoolean("msgIsVueltaAbierta");
				tipoVuelta = args.getString("msgTipoVuelta");
			} catch (Exception e){
				Log.e("TarifasEquipaje", "Error capturando fechas " + e.getMessage());
			}
			idOrigen = args.getString("msgOrigen");
			idDestino = args.getString("msgDestino");
			
	
			try {
				servicioIda = (Servicio) args.getSerializable("msgEtapaIda");
				// Return service and seats are read only for a closed return trip; for an open
				// return they stay null.
				if (isVuelta && !vueltaAbierta)
					servicioVuelta = (Servicio) args.getSerializable("msgEtapaVuelta");
				
				Log.i("TarifasEquipaje", "horarios cargados");
				
				asientosIda = (Asiento[]) args.getSerializable(AutobusView.msgPlazasIda);
				if (isVuelta && !vueltaAbierta)
					asientosVuelta = (Asiento[]) args.getSerializable(AutobusView.msgPlazasVuelta);
				Log.i("TarifasEquipaje", "autobus cargado");
			} catch (Exception e) {
				Log.e("TarifasEquipaje", "Error asientos " + e.getMessage() );
			}
	
			try {
				// Restores travellers saved by getDataBundle when the user comes back to this
				// step. The Bundle may return the array as a plain Object array, so it is copied
				// through extractInfoTarifasFromSerializable.
				Serializable aux = args.getSerializable("msgInfoViajeros");
				if (aux != null) {
					viajerosInfo = new ArrayList<InfoTarifas>(
							Arrays.asList(extractInfoTarifasFromSerializable(aux))
							);
				}
			} catch (Exception e) {
				Log.e("TarifasEquipaje", "Error viajerosInfo" + e.getMessage() );
			}
						
			if (args.containsKey("msgPrecioBiciIda"))
				biciIda = (BiciReply) args.getSerializable("msgPrecioBiciIda");
			if (args.containsKey("msgPrecioBiciVuelta"))
				biciVuelta = (BiciReply) args.getSerializable("msgPrecioBiciVuelta");
			
			// The adapter is created in onCreateView, so these flags are only pushed when the view
			// already exists.
			if (adapterViajeros != null)
				adapterViajeros.setBicisInfo(biciIda, biciVuelta);
			
			if (adapterViajeros != null) 
				adapterViajeros.setIsVuelta(isVuelta);
			if (adapterViajeros != null)
				adapterViajeros.setIsVueltaAbierta(vueltaAbierta);
						
			try {
				// Builds the free bicycle space text. For example, with a return trip, 3 outbound
				// and 2 return spaces it reads "Espacio disponible para 3 bicicletas en el
				// trayecto de ida." followed by a line about 2 spaces on the return.
				if (!isModificarCompra) {
					if (TabsActivity.getCONFIGURACION().isBicicletaEnabled()) {
						String bicisDisp = "";
						if (biciIda != null) {
							bicisDisp = "Espacio disponible para " + biciIda.DISPONIBLES + " bicicletas en ";
							bicisDisp += (isVuelta?"el trayecto de ida.":"este trayecto.");
						}
						if (isVuelta && biciVuelta != null) {
							bicisDisp += "\nEspacio para " + biciVuelta.DISPONIBLES + " bicicletas en el trayecto de vuelta.";
						}
						((TextView) getActivity().findViewById(R.id.textViewTarifasBicisDisponibles)).setText(bicisDisp);
					}
					else {
						View v = getActivity().findViewById(R.id.textViewTarifasBicisDisponibles);
						if (v != null)
							v.setVisibility(View.GONE);
					}
				}
			}
			catch (NullPointerException e) {
				Log.i("TarifasEquipaje", "algo no inicializado en bicis disponibles " + e.getMessage() );
			}
			
			// A missing discount array makes getDescuentosNames throw, which is caught here, so
			// listaDescuentos keeps its previous names.
			try {
				descuentos = (Descuentos[]) args.getSerializable("msgDescuentos");
				listaDescuentos = getDescuentosNames(descuentos);
			} catch (Exception e) {
				Log.e("TarifasEquipaje", "Error capturando descuentos " + e.getMessage() );
			}

			try {
				config =  (ConfigReply) args.getSerializable("msgConfigReply");
			} catch (Exception e) {
				Log.e("TarifasEquipaje", "Error obteniendo configReply " + e.getMessage() );
			}

			// If the restored list size differs from the ticket count, it is rebuilt with blank
			// entries and earlier choices are dropped. For example, 2 saved entries against 3
			// tickets becomes 3 fresh InfoTarifas; a count of 0 leaves the list empty.
			int nViajeros = args.getInt("msgNumBilletes");
			seguroViaje = args.getBoolean("msgSeguroDeViaje", false);

			Log.i("TarifasEquipaje", "Lista frente a argumento: " + viajerosInfo.size() + " - " + nViajeros);
			if ( viajerosInfo.size() != nViajeros ) {
				viajerosInfo.clear();
				while (--nViajeros >= 0)
					viajerosInfo.add(new InfoTarifas());
			}
			
			try {
				adapterViajeros.notifyDataSetChanged();
			} catch (NullPointerException e) {
				Log.i("TarifasEquipaje", "adapter todavía no inicializado, normal " + e.getMessage());					
			}
		}
	}

	/**
	 * Copies an arbitrary array of InfoTarifas into a typed array by reflection. It returns null
	 * when the value is not an array, is empty, or its first element is not InfoTarifas; only the
	 * first element's type is checked before the casts.
	 */
	public static InfoTarifas[] extractInfoTarifasFromSerializable(Serializable s) {
		InfoTarifas[] tarifas = null;
		try {
			if (s.getClass().isArray()){
				if (Array.getLength(s) > 0 && 
						Array.get(s, 0) instanceof InfoTarifas) {
					tarifas = new InfoTarifas[Array.getLength(s)];
	
					for (int i = 0; i < tarifas.length; ++i) {
						tarifas[i] = (InfoTarifas) Array.get(s, i);
						Log.i("TarifasEquipaje", i + " TarifasEquipaje.extractInfoTarifasFromSerializable() Recuperado InfoTarifas " + tarifas[i] );
					}
				}
				else
					Log.e("VentaMovil", "TarifasEquipaje.extractInfoTarifasFromSerializable() El array no es InfoTarifas o está vacío!  " + s);
			}
			else
				Log.e("VentaMovil", "TarifasEquipaje.extractInfoTarifasFromSerializable() ¡Pero si no es un array!  " + s);
		} catch (Exception e) {
			Log.e("VentaMovil", "TarifasEquipaje.extractInfoTarifasFromSerializable() Error extractInfoTarifasFromSerializable() " + e.getMessage() );
		}
		return tarifas;
	}
	
	/**
	 * Output has the same length and order as the input, which keeps dialog indexes aligned with
	 * descuentos.
	 */
	private String[] getDescuentosNames(Descuentos[] src) {
		String[] dst = new String[src.length];
		int i = 0;
		for (Descuentos d : src)
			dst[i++] = d.name;
		
		return dst;
	}

	/**
	 * Opens a list dialog of discount names for one traveller; the tapped index goes to
	 * itemSelected. If container is not usable, the builder creation throws and no dialog is
	 * shown.
	 */
	public void showTarifasList(final int posViajero) {
		final AlertDialog.Builder builder;
		try {
			builder = new AlertDialog.Builder(container.getContext());
		}
		catch (Exception e) {
			Log.e("TarifasEquipaje", "Error con selectlist" + e.getMessage() );
			return;
		}
		builder.setTitle("Seleccione su descuento");
		builder.setItems(listaDescuentos,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int item) {
						itemSelected(item, posViajero);
					}
				});

		AlertDialog ad = builder.create();
		
		ad.show();
	}

	private void itemSelected(int itemDescuento, int posViajero) {
		Log.i("TarifasEquipaje", "ItemDescuento " + itemDescuento + " --\t posViajero " + (posViajero+1));
		// Out-of-range traveller or discount indexes and unloaded data are ignored silently.
		// Otherwise code, position, label and both field hints all come from the same discount
		// index, so later showCalendario can find the discount again from tarifaPosition.
		if (viajerosInfo == null || viajerosInfo.size() <= posViajero || descuentos == null || descuentos.length <= itemDescuento) return;

		viajerosInfo.get(posViajero).setTarifa(descuentos[itemDescuento].code);
		viajerosInfo.get(posViajero).setTarifaPosition(itemDescuento);
		viajerosInfo.get(posViajero).tarifaTexto = listaDescuentos[itemDescuento];
		viajerosInfo.get(posViajero).setDocumentoHint(descuentos[itemDescuento].txtdocumento);
		viajerosInfo.get(posViajero).setFechaHint(descuentos[itemDescuento].txtfecha);
		
		if (adapterViajeros != null)
			adapterViajeros.notifyDataSetChanged();
	}

	/**
	 * Refreshes the list and rebuilds the insurance texts from config. The "XXX" placeholder in
	 * the read-conditions text is replaced by the insurance price.
	 */
	@Override
	protected void restoreState() {
		Log.i("VentaMovil", "Restaurando estado pasado...");
		Log.i("VentaMovil", ((container!=null)?" existe ":"es nulo ."));
		if (viajerosInfo != null) {
			adapterViajeros.notifyDataSetChanged();
			
			for (InfoTarifas viajero: viajerosInfo) {
				Log.i("VentaMovil", viajero.getEquipaje() + " - " + viajero.getTarifa() +
					                " - bicida: " + viajero.isBicicletaIda() + " - bicivuelta " + viajero.isBicicletaVuelta());
				Log.i("VentaMovil", viajero.toString() );
			}
			
			if ( config != null && footerView != null) {
				View vtext = footerView.findViewById(R.id.tarifaSeguroLeerTextview);
				if (config != null && vtext != null) {
					String textoLeer = ((TextView) vtext).getText().toString();
					((TextView) vtext).setText(textoLeer.replace("XXX", config.getPrecioSeguro()));
				}
				View textCheckBox = footerView.findViewById(R.id.textViewTarifasSeguroViaje);
				// The insurance total is computed on a base amount of 0.0 for the current
				// traveller count, so only the insurance charge is shown beside the checkbox.
				InfoGastos ig = GenericFunctions.importeConSeguro(0.0, viajerosInfo.size(), config, isModificarCompra, true);
				String importeSeguros = " (" + ig.gastos + " €)";
				if (textCheckBox != null && getResources() != null)
					((TextView) textCheckBox).setText( getResources().getString(R.string.seguro_viaje_checkbox) + importeSeguros);
				
				// setChecked only fires the change listener when the state actually changes;
				// ToggleSeguro then recomputes the same value from the box.
				View vcb = footerView.findViewById(R.id.checkBoxTarifasSeguroViaje);
				if ( vcb != null ) {
					((CheckBox) vcb).setChecked(seguroViaje);
				}
			}
		}
		Log.i("VentaMovil", "Restored!");
	}

	/**
	 * The traveller's stored tarifaPosition selects the Descuentos entry that decides the picker's
	 * limits. The return date counts only for a closed return, matching how loadArguments loads
	 * the return service.
	 */
	public void showCalendario(MyThinTextView view, int posViajero) {
		int tarifa = viajerosInfo.get(posViajero).getTarifaPosition();
		Log.i("Tarifas", "ShowCalendario con tarifa index: " + tarifa);
		DialogFragment newFragment = new DatePickerFragment(this, view, descuentos[tarifa], posViajero);
		Bundle b = new Bundle();
		b.putLong(msgDateIda, fechaIda.getTime());
		b.putLong(msgDateVuelta, fechaVuelta.getTime());
		b.putBoolean(msgIsVuelta, isVuelta && !vueltaAbierta);
		newFragment.setArguments(b);
		newFragment.show(getFragmentManager(), "datePicker");
	}
	

	/**
	 * Date dialog for one traveller's field. The discount's comprobacion decides which trip date
	 * anchors the calendar and how its limits are set, using the discount's anos value. The chosen
	 * date is written back into the parent's traveller list and into the tapped text view.
	 */
	@SuppressLint("ValidFragment")
	public static class DatePickerFragment extends DialogFragment
	implements OnDateSetListener {
		public DatePickerFragment(TarifasEquipaje parent,
				MyThinTextView view, Descuentos des, int posViajero) {
			this.posViajero = posViajero;
			parentCompra = parent;
			textview = view;
			Log.i("Tarifas", "DatePicker para descuento: " + des.code + " - " + des.name);
			comprobacion = des.comprobacion;
			// anos must be numeric text; otherwise parseInt throws NumberFormatException here,
			// before the dialog exists.
			anos = Integer.parseInt(des.anos);
	    }


		private int posViajero;
		private TarifasEquipaje parentCompra;
		private MyThinTextView textview;
		private String comprobacion;
		private int anos;
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle b = getArguments();
			Date ida = new Date(b.getLong(msgDateIda));
			Date vuelta = new Date(b.getLong(msgDateVuelta));
			boolean isVuelta = b.getBoolean(msgIsVuelta);
			
			int year;
			int month;
			int day;
			DatePickerDialog dp = null;
			
			Log.i("ResumenCompra", "¿ida y vuelta? " + isVuelta);
			Log.i("ResumenCompra", "Años a restar " + anos);
			Log.i("ResumenCompra", "Fecha ida " + ida);
			Log.i("ResumenCompra", "Fecha vuelta " + vuelta);
			Log.i("ResumenCompra", "Comprobacion " + comprobacion);
			// Case "1" opens on the anchor date and blocks earlier days, so only dates on or after
			// the outbound (or closed-return) date can be picked.
			if ( comprobacion.equals("1") ) {
				Date d = (isVuelta)?vuelta:ida;
				year    = d.getYear() + 1900;
				month   = d.getMonth();
				day     = d.getDate();
				// Create a new instance of DatePickerDialog and return it
				
				dp = new DatePickerDialog(getActivity(), this, year, month, day);
				dp.getDatePicker().setMinDate(d.getTime());
				
			}
			else if ( comprobacion.equals("2") ) {
				// Case "2" works in Date's 1900-based years. It opens on, and caps the range at,
				// the outbound date moved back by anos years. For example, with anos 4 the latest
				// selectable day is exactly four years before the outbound date.
				Date d = ida;
				year    = d.getYear() - anos;
				month   = d.getMonth();
				day     = d.getDate();

				dp = new DatePickerDialog(getActivity(), this, year + 1900, month, day);
				dp.getDatePicker().setMaxDate(new Date(year, month, day).getTime());
				
			}
			else if ( comprobacion.equals("3") ) {
				// Case "3" opens floor(anos/2) years before the anchor date, one day later. The
				// minimum is a further ceil(anos/2) years back, so the range spans anos years
				// ending at the anchor. For example, with anos 5 it opens 2 years back; the
				// minimum is 5 years back plus one day and the maximum is the anchor date.
				Date d = (isVuelta)?vuelta:ida;
				year    = d.getYear() - (int) Math.floor(anos/2.0);
				month   = d.getMonth();
				day     = d.getDate() + 1;
				Log.i("ResumenCompra", "Year " + year + " - Mindateyear: " + 
									   (year - (int) Math.ceil(anos/2.0)));
				
				// Date.getYear() counts from 1900, the dialog expects the full year
				dp = new DatePickerDialog(getActivity(), this, year + 1900, month, day);
				dp.getDatePicker().setMinDate(new Date(year - (int) Math.ceil(anos/2.0), month, day).getTime() );
				dp.getDatePicker().setMaxDate(d.getTime());
			}
			else {
				// Any other comprobacion value opens on the outbound date with no limits.
				Log.e("TarifasEquipaje", "No existe el valor de comprobación " + comprobacion);
				dp = new DatePickerDialog(getActivity(), this, ida.getYear() + 1900, ida.getMonth(), ida.getDate());
			}
			// The dialog cannot be dismissed by the back key or an outside tap, so the user must
			// confirm a date.
			dp.setCancelable(false);
			dp.setCanceledOnTouchOutside(false);
			Log.i("ResumenCompra", "dp min " + new Date(dp.getDatePicker().getMinDate()));
			Log.i("ResumenCompra", "dp max " + new Date(dp.getDatePicker().getMaxDate()));
			return dp;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// The picker gives a full year and a 0-based month, which match Date's constructor
			// once 1900 is subtracted.
			Date selectedDate = new Date(year - 1900, month, day);

			Log.i("TarifasEquipaje", "fecha seleccionada " + selectedDate.toString() );
			
			try {
				// If posViajero is out of range or the row's text view is gone, the exception is
				// only logged and the date is not shown.
				parentCompra.viajerosInfo.get(posViajero).setFecha(selectedDate);
				textview.setText(parentCompra.viajerosInfo.get(posViajero).getFechaForTarifas());
			} catch (Exception e) {
				Log.e("TarifasEquipaje", "Error asignando fecha al textview: " + e.getMessage());
			}
		} 
	}
	
	// Leer condiciones equipaje 
	class LeerCondiciones extends InsideParentFragment.Functor {
		@Override
		public void execute() {
			Log.i("TarifasEquipajes", "Leer condiciones");
			Intent intent = new Intent(getActivity(), MensajesActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("msgIdLayoutMensajeActivity",R.layout.condiciones_equipaje);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	// Leer condiciones seguro viaje
	class LeerCondicionesSeguro extends InsideParentFragment.Functor {
		@Override
		public void execute() {
			Log.i("TarifasEquipajes", "Leer condiciones seguro");
			Intent intent = new Intent(getActivity(), MensajesActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("msgIdLayoutMensajeActivity",R.layout.condiciones_seguro);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
	
	/**
	 * Looks the checkbox up through the activity, not the footer, and does nothing once the
	 * fragment is detached.
	 */
	class ToggleSeguro extends InsideParentFragment.Functor {
		@Override
		public void execute() {
			if (getActivity() != null) {
				seguroViaje = TabsActivity.getCONFIGURACION().isSeguroViajeEnabled() && 
							  ((CheckBox) getActivity().findViewById(R.id.checkBoxTarifasSeguroViaje)).isChecked();
			}
		}
	}

}
