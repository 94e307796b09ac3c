/*
 * Lets the user pick and cancel tickets from one purchase. loadArguments takes a purchase
 * reference and a config from the arguments and asks the server for that purchase's tickets.
 * handlerGetRef drops the tickets whose ALLOWANUL marks them as not cancellable, deletes those
 * from the stored tickets and fills a multi-select list with the rest. Meanwhile onCreate loads
 * the fee configuration into the shared config field, either from the activity's cached JSON or
 * from the server, and updateInfoLabel and OnEliminar both read that field. The delete button
 * sends the selected tickets to the server, and handlerAnulacion removes them from storage, shows
 * the refund note and goes back.
 */
package com.sylaro.ventamovil.view.billetes;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sylaro.utils.NicePrinting;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.model.Billete;
import com.sylaro.ventamovil.model.BilletesGuardados;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.server.ErrorCodes;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.serverObjects.ConfigReply;
import com.sylaro.ventamovil.server.serverObjects.ServerAnulaBilleteReply;
import com.sylaro.ventamovil.server.serverObjects.ServerBuyRefReply;
import com.sylaro.ventamovil.server.serverObjects.ServerInitConfigReply;
import com.sylaro.ventamovil.view.compra.MensajesActivity;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;
import com.sylaro.ventamovil.view.elements.ListLinearLayoutBilletes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ListIterator;
import java.util.StringTokenizer;

import org.json.JSONException;

public class BilletesBorrar extends InsideParentFragment {
	public static final String msgBilleteIndividual = "msgBilleteIndividual";
	
	private ArrayList<ListLinearLayoutBilletes.Listable> listaBilletes;
	
	/**
	 * Fee settings. loadArguments sets this from the arguments and handlerConfigReply may replace
	 * it, so whichever runs last decides the fee text and the fee sent with a cancellation. When
	 * it is null, no fee is shown or sent.
	 */
	private ConfigReply config;
	
	private ListLinearLayoutBilletes billetesLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {        
	
	    createdView = super.onCreateView(inflater, container, savedInstanceState, R.layout.billetes_borrar);
	    
	    billetesLayout = (ListLinearLayoutBilletes) createdView.findViewById(R.id.billetesBorrarBillete);
	    billetesLayout.setBilletesComprados(true);
	    // A lone ticket comes already selected, and several tickets can go into one cancellation
	    // request.
	    billetesLayout.setPreselectIfOne(true);
	    billetesLayout.enableMultiselection(true);
	    
	    // Binds the delete button to OnEliminar, which sends whatever is selected at the moment it
	    // is pressed.
	    idFunciones.put(R.id.buttonBorrarBilletes, new OnEliminar());
	    
	    // Each call with non-null arguments sends its own ref query, so it runs here only.
	    loadArguments(getArguments());
	    return createdView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Stays empty if the activity is not a TabsActivity or the lookup throws, and an empty
	    // value makes the code query the server for the configuration.
	    String json = "";
	    try{
	    	json = ((TabsActivity)this.getActivity()).getReceivedOrigenes();
	    }
	    catch(Exception e) {
	    	Log.e("BilletesBorrar", "Error obteniendo init  info de actividad: "+e.getMessage());
	    	NicePrinting.printStackTraceToLog("BilletesBorrar", e);
	    }
	    
	    if (json.isEmpty()) {
	    	Log.i("BilletesBorrar","NO información inicial en splash, cargar ahora");
		    makeConsulta(server.getConfigInitParams(), handlerConfigReply);
	    }
	    else{
	    	Log.i("BilletesBorrar","Se obtuvo información inicial en splash");
	    	
	    	// Wraps the cached JSON under "receivedString" and posts it to handlerConfigReply, so
	    	// the data received at the splash screen needs no second server call.
	    	Message msg = new Message(); 
	    	Bundle b = new Bundle();
	    	b.putString("receivedString",json);
	    	msg.setData(b);
	    	
	    	handlerConfigReply.sendMessage(msg);
	    }
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    billetesLayout.setOnItemClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Runs again on every item click, so the delete button is enabled only while at
				// least one ticket is selected.
				getActivity().findViewById(R.id.buttonBorrarBilletes).setEnabled(billetesLayout.isAnySelected());
			}
		});
	    
	    Button bucon = (Button) getActivity().findViewById(R.id.billetesBorrarButtonCondiciones);
	    bucon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {     
	        	Log.i("BilletesBorrar", getActivity().getString(R.string.leer_condiciones));
				// Opens the cancellation conditions by passing MensajesActivity the layout id to
				// show, under msgIdLayoutMensajeActivity.
				Intent intent = new Intent(getActivity(),MensajesActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("msgIdLayoutMensajeActivity", R.layout.condiciones_anulacion);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Splits on ';' with StringTokenizer, which skips empty tokens. For example, "a;;b;" gives
	 * {"a","b"} and an empty string gives an empty array. countTokens is read before any token is
	 * consumed, so the array size matches the loop exactly.
	 */
	protected String[] tokeniza(String src)
	{
		StringTokenizer st=new StringTokenizer(src,";");
		String[] ret=new String[st.countTokens()];
		int i=0;
		while(st.hasMoreElements())
			ret[i++]=st.nextToken();
		
		return ret;
	}
	
	MyHandler<ServerBuyRefReply> handlerGetRef =
			new MyHandler<ServerBuyRefReply>(ServerBuyRefReply.class, "BUYREFREPLY") {

		@Override
		public void doAction(ServerBuyRefReply ini)
				throws IllegalStateException, JSONException,
				NullPointerException {
				Log.i("BilleteBorrar","handlerGetRef BUYREFREPLY No hubo error");
				// A reply-level ALLOWANUL of "1" means the purchase may be cancelled. Each ticket
				// is then judged by its own ALLOWANUL.
				if (ini.ALLOWANUL.equals("1")) {
					listaBilletes = new ArrayList<ListLinearLayoutBilletes.Listable>(Arrays.asList(ini.BILLETES));
					ListIterator<ListLinearLayoutBilletes.Listable> li = listaBilletes.listIterator();
					ArrayList<Billete> borrables = new ArrayList<Billete>();
					// Take out of the list the tickets that cannot be cancelled
					while(li.hasNext()) {
						Billete aux = (Billete)li.next();
						// Tickets valued "2", "-2" or "0" are removed, and any other value keeps
						// the ticket. For tickets valued "1", "0" and "2", the list keeps only the
						// first, and the other two go to borrables.
						if (!(aux.ALLOWANUL.equals("2") || aux.ALLOWANUL.equals("-2") || aux.ALLOWANUL.equals("0"))) {
							if (aux.isBilleteAbierto())
								Log.i("BilleteBorrar","Un billete abierto no se podía anular, pero ya sí. TVUELTA"+aux.TVUELTA);
							continue;
						}
						Log.i("BilleteBorrar","El valor de ALLOWANUL debe ser 1 para anular. ALLOWANUL: " + aux.ALLOWANUL);
						borrables.add(aux);
						// The removal must go through the ListIterator, because removing through
						// the list itself while iterating would throw
						// ConcurrentModificationException.
						li.remove();
					}
					
					// Non-cancellable tickets are also deleted from the tickets kept on the
					// device, which BilletesComprados reads whenever it does not query the server.
					if (borrables.size()>0)
						BilletesGuardados.deleteBilleteFromMemory(borrables.toArray(new Billete[0]), getActivity());
					
					// With nothing left to cancel, the screen leaves before touching the layout.
					if (listaBilletes.size()==0) 
					{
						parentTab.showMessage("No está permitida la anulación de estos billetes. Consulte las condiciones de anulación.");
						parentTab.goBack();
						return;
					}
								
					billetesLayout.setShowOutInfo(true);
					
					billetesLayout.addDataList(listaBilletes);
					billetesLayout.refreshDrawableState();
					// Called here as well as from handlerConfigReply, because either reply may
					// arrive first.
					updateInfoLabel();
				}
				else {
					// A reply value of "0" gets its own message, and every value other than "1" or
					// "0" gets the generic refusal.
					if (ini.ALLOWANUL.equals("0")) {
						parentTab.showMessage("Un billete modificado no puede ser anulado.");
						parentTab.goBack();
					}
					else
						{
								parentTab.showMessage("No está permitida la anulación de estos billetes. Posiblemente ya los anuló anteriormente.");
						parentTab.goBack();
					}
					
				}
		}

		@Override
		public void onError(ServerBuyRefReply ini) {
			// Without a ticket list the screen has nothing to show, so both failure paths go back.
			parentTab.showMessage(ErrorCodes.getErrorStringForCode(ini.ERROR));
			
			parentTab.goBack();
		}

		@Override
		public void onNullReply() {
			parentTab.showMessage("Hubo un problema comunicando con el servidor, vuelva a intentarlo.");
			
			parentTab.goBack();
		}
	};
	
	MyHandler<ServerAnulaBilleteReply> handlerAnulacion =
			new MyHandler<ServerAnulaBilleteReply>(ServerAnulaBilleteReply.class, "ANULABILLREPLY") {

		@Override
		public void doAction(ServerAnulaBilleteReply ini)
				throws IllegalStateException, JSONException,
				NullPointerException {
				Log.i("BilleteBorrar","handlerAnulacion ANULABILLREPLY No hubo error");
				// Clearing the last update makes BilletesComprados query the server again, since
				// it reuses stored tickets only when the last update is non-null and recent.
				parentTab.setLastUpdate(null);
				// The selection is read when the reply arrives, so it must still match what
				// OnEliminar sent.
				Billete[] billetesBorrando = billetesLayout.getMultiSelectedItem();

				BilletesGuardados.deleteBilleteFromMemory(billetesBorrando, getActivity());
				
			// show the refund note, then go back
					parentTab.showMessage(ini.getNotaReembolso(),new DialogInterface.OnClickListener() {
					
					// Going back waits until the user dismisses the refund note.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						parentTab.goBack();						
					}
				});
		}

		@Override
		public void onError(ServerAnulaBilleteReply ini) {
			// Cancellation failures only show a message and stay on the screen, so the selection
			// remains and the user can press delete again.
			parentTab.showMessage(ErrorCodes.getErrorStringForCode(ini.ERROR));
		}

		@Override
		public void onNullReply() {
			parentTab.showMessage("Hubo un problema comunicando con el servidor, vuelva a intentarlo.");
		}
	};

	MyHandler<ServerInitConfigReply> handlerConfigReply =
			new MyHandler<ServerInitConfigReply>(ServerInitConfigReply.class, "") {

		@Override
		public void doAction(ServerInitConfigReply ini)
				throws IllegalStateException, JSONException,
				NullPointerException {
				if (ini != null) {
					// Both the discounts part and the config part are required. If either is
					// missing, nothing is stored and config keeps its earlier value.
					if (ini.GETDESCUENTOSREPLY != null && ini.GETCONFIGREPLY != null) {
						config = ini.GETCONFIGREPLY;
						TabsActivity.setDescuentos(ini.GETDESCUENTOSREPLY);
						updateInfoLabel();
					}
					else if (parentTab != null)
						parentTab.showMessage("El servidor está experimentando problemas. Si la incidencia persiste, por favor contacte con el servicio técnico.");
				}
				else
					Log.i("VentaMovil","es nulo!! :(");
		}

		// Failures are ignored here, so config keeps whatever the arguments gave, and the label
		// shows a fee only if that config has one.
		@Override
		public void onError(ServerInitConfigReply ini) {
		}

		@Override
		public void onNullReply() {
		}
	};

	@Override
	protected void restoreState() {
	}

	@Override
	public void loadArguments(Bundle args) {
		Log.i("VentaMovil","load arguments");
		if (args!=null){
			String ref = args.getString("msgBilleteRef"); 
			String bil = args.getString("msgBilleteBil");
			
			// Overwrites any config set earlier, and a null here removes the fee text until
			// handlerConfigReply sets config.
			config = (ConfigReply) args.getSerializable("msgConfigReply");
			
			// The reference and ticket strings come straight from the arguments, and the reply
			// goes to handlerGetRef.
			String parameters[] = {server.getAnulaRef(ref, bil)};
			
			makeConsulta(parameters, handlerGetRef);
			
		}
	}

	private void updateInfoLabel() {
		// The catch covers calls made while the fragment has no activity or the text view is
		// missing. In that case the label is left as it was.
		try {
			String aux = "";
			// The whole text is rebuilt on every call, so repeated calls never stack the fee
			// sentence.
			if (config!=null && config.hasGastosAnul())
				aux = " \nLa anulación supone un gasto de gestión de "+ 
						config.getGastosAnulacion() 
						+ " que se descontará al reembolso que le corresponda.";
			
			((TextView)getActivity().findViewById(R.id.billetesBorrarTextView)).setText(
					"Mostrando los billetes disponibles comprados en esta operación, seleccione los billetes que desea anular."+aux);
		}
		catch(Exception e){
			Log.e("BilletesBorrar","Error actualizando información de gastos de anulación.");
		}
	
	}

	@Override
	public boolean isOK() {
	    return false;
	}

	@Override
	public Bundle getDataBundle() {
	    return new Bundle();
	}
	
    class OnEliminar extends Functor{
		@Override
		public void execute() {
			Billete[] billetes = billetesLayout.getMultiSelectedItem();
			Log.i("BilletesBorrar","Seleccionados: "+Arrays.toString(billetes));

			String gastosAnul = "";
			// Without a fee in config, an empty string is sent as the fee.
			if (config != null && config.hasGastosAnul())
				gastosAnul = config.GASTOSANUL;
			
			String[] parameters = { server.getAnulaBilletes(billetes,LogedUser.getUser(),gastosAnul) };				
        	// handlerAnulacion receives the reply.
        	makeConsulta(parameters,handlerAnulacion);
		}
	}
}
