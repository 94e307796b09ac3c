/*
 * Shows the user's bought tickets in three sections: pending, past and open. When the user is
 * logged in, onActivityCreated reuses the tickets stored on the device if the parent tab's last
 * update is under ten minutes old; otherwise it queries GETBILLETES, and the handler filters the
 * reply, stores it and stamps the update time. Clicking a pending or open ticket records its index
 * and which list it came from, and getDataBundle passes that ticket to the next step. When the
 * next step reports a cancellation, loadArguments removes that ticket from the in-memory set.
 */
package com.sylaro.ventamovil.view.billetes;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sylaro.ventamovil.ParentTabFragment;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.model.Billete;
import com.sylaro.ventamovil.model.BilletesGuardados;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.serverObjects.ServerAnulaBilleteReply;
import com.sylaro.ventamovil.server.serverObjects.ServerGetBilletesReply;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;
import com.sylaro.ventamovil.view.elements.ListLinearLayoutBilletes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.StringTokenizer;

import org.json.JSONException;

public class BilletesComprados extends InsideParentFragment {
	public static final String msgBilleteIndividual = "msgBilleteIndividual";

	private ListLinearLayoutBilletes billetesPendientes;
	private ListLinearLayoutBilletes billetesPasados;
	private ListLinearLayoutBilletes billetesAbiertos;

	/**
	 * These section wrappers are hidden whole when their list is empty. The pending tickets
	 * instead toggle their list against the no-tickets text.
	 */
	private LinearLayout layoutPasadosBillete;
	private LinearLayout layoutAbiertosBillete;

	private ArrayList<ListLinearLayoutBilletes.Listable> listaBilletesPendientes;
	private ArrayList<ListLinearLayoutBilletes.Listable> listaBilletesPasados;
	private ArrayList<ListLinearLayoutBilletes.Listable> listaBilletesAbiertos;

	/**
	 * The tickets currently shown. This is null when none were stored or when filtering the last
	 * reply left none.
	 */
	private BilletesGuardados billetesGuardados = null;
	
	/**
	 * The index inside the list last clicked, or -1 before any click. preseleccionadoEsAbierto
	 * tells whether that list is the open one or the pending one.
	 */
	private int preseleccionado = -1;
	private boolean preseleccionadoEsAbierto = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {        
	
	    createdView = super.onCreateView(inflater, container, savedInstanceState, R.layout.billetes_comprados);
	    // Runs before the views are looked up, which is fine because it uses no views. It only
	    // acts when this fragment instance already holds tickets and a selection from an earlier
	    // click.
	    loadArguments(getArguments());
	    
	    billetesPendientes = (ListLinearLayoutBilletes) createdView.findViewById(R.id.billetesPendientesBillete);
	    billetesPasados = (ListLinearLayoutBilletes) createdView.findViewById(R.id.billetesPasadosBillete);
	    billetesAbiertos = (ListLinearLayoutBilletes) createdView.findViewById(R.id.billetesAbiertosBillete);
	    
	    
	    billetesPendientes.setBilletesComprados(true);
	    billetesPasados.setBilletesComprados(true);
	    billetesAbiertos.setBilletesComprados(false);
	    
	    
	    layoutPasadosBillete = (LinearLayout) createdView.findViewById(R.id.layoutPasadosBillete);
	    layoutAbiertosBillete = (LinearLayout) createdView.findViewById(R.id.layoutAbiertosBillete);
	    
	    // Past tickets are display-only and cannot be clicked or selected.
	    billetesPasados.setClickableItems(false);
	    
	    billetesPasados.setPreselectIfOne(false);
	    
	    billetesPendientes.setPreselectIfOne(false);
	    billetesPendientes.setOnItemClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// The index and the list are saved before moving on, so getDataBundle hands over
				// the right ticket and loadArguments can remove it later.
				preseleccionado = billetesPendientes.getSelectedItemIndex();
				preseleccionadoEsAbierto = false;
				parentTab.siguiente(BilletesComprados.this);
			}
		});
	    
	    billetesAbiertos.setPreselectIfOne(false);
	    billetesAbiertos.setShowIconAsiento(false);
	    billetesAbiertos.setOnItemClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				preseleccionado = billetesAbiertos.getSelectedItemIndex();
				preseleccionadoEsAbierto = true;
				parentTab.siguiente(BilletesComprados.this);
			}
		});
	    billetesAbiertos.setShowIconAsiento(false);
	    idFunciones.put(R.id.buttonCompradosAddBillete, new OnAddBillete());
	    
	    return createdView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    if (LogedUser.isLogedIn()) {
		    Calendar c = Calendar.getInstance();
		    // c is ten minutes ago, and compareTo < 1 means the last update is at or after c. For
		    // example, at 12:00 an update made at 11:55 reuses the stored tickets, while one made
		    // at 11:40 queries the server.
		    c.add(Calendar.MINUTE, -10);
		    if (	parentTab!=null && parentTab.getLastUpdate()!=null && c!=null && 
		    		(c.compareTo(parentTab.getLastUpdate())<1) ) 
		    {
		    	Log.i("BilletesComprados","No se hace nueva petición de billetes. Tomando de guardados.");
		    	billetesGuardados = BilletesGuardados.retrieveBilletesFromMemory(getActivity());
		    	showBilletes();
		    }
		    else {
			    // The reply goes to handler, and the stored tickets are shown only if that query
			    // fails.
			    String[] parameters = { "GETBILLETES USER='"+LogedUser.getUser().getUserID()+"'"};
		    	makeConsulta(parameters,handler);
			        	
		    	if (getActivity()!=null)
		    		Toast.makeText(getActivity(), "Consultando billetes al servidor...", Toast.LENGTH_LONG).show();
	        }
		    
		    
		    Log.i("BilletesComprados","Preseleccionado: "+preseleccionado);
	    }
	    else {
	    	// Logged-out users only see the tickets stored on the device.
	    	billetesGuardados = BilletesGuardados.retrieveBilletesFromMemory(getActivity());
	    	showBilletes();
	    }
	    	
	}
	
	MyHandler<ServerGetBilletesReply> handler = 
			new MyHandler<ServerGetBilletesReply>(ServerGetBilletesReply.class, ""){

		@Override
		public void doAction(ServerGetBilletesReply ini) throws IllegalStateException, JSONException, NullPointerException {
				Log.i("BilletesGuardados","Handler No hubo error");

					 ArrayList<Billete> billetesValidos = new ArrayList<Billete>();
					 
					 // An empty or missing ticket array leaves billetesGuardados as it was, so
					 // whatever was shown before is shown again.
					 if (ini != null && ini.GETBILLETESREPLY!=null && ini.GETBILLETESREPLY.length > 0) {
						 
						// Tickets with ALLOWANUL "-2" or "2" are dropped. From tickets valued "1",
						// "2" and "0", two are kept.
						for (Billete b : ini.GETBILLETESREPLY) 
							if(!b.ALLOWANUL.equals("-2") && !b.ALLOWANUL.equals("2")) 
								billetesValidos.add(b);
						
						if (billetesValidos.size()>0) {
							billetesGuardados = new BilletesGuardados(
									billetesValidos.toArray(new Billete[0]),
									getActivity());
							
							// Only a non-empty filtered set is stored. When every ticket is
							// filtered out, the stored copy is left untouched and nothing is
							// shown.
							billetesGuardados.storeBilletesToMemory(getActivity());
						 }
						else
							billetesGuardados = null;
					 }
					 
					 showBilletes();
					 // Stamping the time here starts the ten-minute window. The failure paths do
					 // not stamp it, so the next visit queries the server again.
					 parentTab.setLastUpdate(Calendar.getInstance());
					
		}

		@Override
		public void onError(ServerGetBilletesReply ini) {
			Log.i("BilletesGuardados","Handler error");
			// On failure, the last stored tickets are shown instead.
			billetesGuardados = BilletesGuardados.retrieveBilletesFromMemory(getActivity());
			showBilletes();
		}

		@Override
		public void onNullReply() {
			Log.i("BilletesGuardados","Handler null reply");
			billetesGuardados = BilletesGuardados.retrieveBilletesFromMemory(getActivity());
			showBilletes();
		}
	};

	private void showBilletes(){
		
		// Each section is filled and shown only when it has tickets.
		if (billetesGuardados != null){
			if (billetesGuardados.billetes != null)
				Log.i("Billetes","Total billetes: "+billetesGuardados.billetes.length);
			
			if (billetesGuardados.hayPasados()) {
				Log.i("Billetes","Hay pasados: "+billetesGuardados.billetesPasados.length);
				listaBilletesPasados = new ArrayList<ListLinearLayoutBilletes.Listable>(Arrays.asList(billetesGuardados.billetesPasados));
				billetesPasados.addDataList(listaBilletesPasados);
				billetesPasados.refreshDrawableState();
				layoutPasadosBillete.setVisibility(View.VISIBLE);
			}else{
				layoutPasadosBillete.setVisibility(View.GONE);
			}

			if (billetesGuardados.hayAbiertos()){
				Log.i("Billetes","Hay abiertos: "+billetesGuardados.billetesAbiertos.length);
				listaBilletesAbiertos = new ArrayList<ListLinearLayoutBilletes.Listable>(Arrays.asList(billetesGuardados.billetesAbiertos));
				billetesAbiertos.addDataList(listaBilletesAbiertos);
				billetesAbiertos.refreshDrawableState();
				layoutAbiertosBillete.setVisibility(View.VISIBLE);
			}else{
				layoutAbiertosBillete.setVisibility(View.GONE);
			}

			if (billetesGuardados.hayPendientes()){
				Log.i("Billetes","Hay pendientes: "+billetesGuardados.billetesPendientes.length);
				listaBilletesPendientes = new ArrayList<ListLinearLayoutBilletes.Listable>(Arrays.asList(billetesGuardados.billetesPendientes));
				billetesPendientes.addDataList(listaBilletesPendientes);
				billetesPendientes.refreshDrawableState();
				
				billetesPendientes.setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.billetesNoCompradosTexto).setVisibility(View.GONE);
			}else{
				getActivity().findViewById(R.id.billetesNoCompradosTexto).setVisibility(View.VISIBLE);
				billetesPendientes.setVisibility(View.GONE);
			}
		}else{
			// With no tickets at all, the pending list and the past section are hidden and the
			// no-tickets text is shown. The open section's visibility is not changed here.
			getActivity().findViewById(R.id.billetesNoCompradosTexto).setVisibility(View.VISIBLE);
			billetesPendientes.setVisibility(View.GONE);
			layoutPasadosBillete.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Splits on ';' and skips empty tokens, so "a;;b" gives {"a","b"}.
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
	
	@Override
	protected void restoreState() {
	}

	@Override
	public void loadArguments(Bundle args) {
		Log.i("VentaMovil","load arguments");
		if (args != null) {
			// A cancellation reply passed back under this key means the ticket at preseleccionado
			// was cancelled.
			ServerAnulaBilleteReply infoAnulacion = (ServerAnulaBilleteReply) args.get("msgBilleteIndividualEliminado");
			
			if(infoAnulacion!=null && billetesGuardados!=null && preseleccionado>=0) {
				// El billete ha sido eliminado; asegurar actualización. El índice es de la lista pulsada.
				if(preseleccionadoEsAbierto) {
					// Open tickets are rebuilt into a new array without that index, while pending
					// ones go through BilletesGuardados.delete. For index 1 of {A,B,C}, the open
					// array becomes {A,C}.
					ArrayList<Billete> abiertos = new ArrayList<Billete>(Arrays.asList(billetesGuardados.billetesAbiertos));
					// preseleccionado is an int, so remove drops the element by position, not by
					// object.
					abiertos.remove(preseleccionado);
					billetesGuardados.billetesAbiertos = abiertos.toArray(new Billete[0]);
				}
				else
					billetesGuardados.delete(preseleccionado);
			}
		}
	}

	@Override
	public boolean isOK() {
	    return false;
	}

	@Override
	public Bundle getDataBundle() {
	    Bundle b = new Bundle();
	    // The flag picks the list that the last click came from. If that list is null, the bundle
	    // is returned empty.
	    if (preseleccionadoEsAbierto) {
	    	if (billetesAbiertos!=null)
	    		b.putSerializable(msgBilleteIndividual, billetesAbiertos.getSelectedItem());
	    }
	    else
		if (billetesPendientes!=null)
			b.putSerializable(msgBilleteIndividual, billetesPendientes.getSelectedItem());
	    
	    return b;
	}

	/**
	 * OnModificar and OnEliminar toggle the same text view: OnModificar shows it and OnEliminar
	 * hides it.
	 */
	class OnModificar extends Functor{
		@Override
		public void execute() {
			getActivity().findViewById(R.id.billetesCompradosTextViewModificar).setVisibility(View.VISIBLE);
		}
	}
	
    class OnEliminar extends Functor{
		@Override
		public void execute() {
			getActivity().findViewById(R.id.billetesCompradosTextViewModificar).setVisibility(View.GONE);		
		}
	}
    
    /**
     * Moves on with the REGISTRA action. It is bound to the add-ticket button in onCreateView.
     */
    class OnAddBillete extends Functor{
		@Override
		public void execute() {
	        parentTab.siguiente(BilletesComprados.this,ParentTabFragment.MultipleActionType.REGISTRA);		
		}
	}
}
