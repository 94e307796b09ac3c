/*
 * Shows the details of one saved ticket and lets the user modify it or cancel it. The ticket
 * arrives as a serialized Billete in the fragment arguments. For a user who is not logged in, the
 * ticket is first checked with the server through handlerGetRef. That reply either replaces the
 * ticket and fills the views or, when a permission flag is "2" or "-2", removes it from saved
 * tickets and goes back. Button1 runs OnModificar, which either confirms closing an open return
 * directly or asks the server through handlerGetRefModif before handing the ticket to
 * TabBillete.modifyBillete. Button2 runs OnEliminar, which passes the fragment to the parent tab
 * with the ELIMINA action, and getDataBundle supplies the reference and ticket number for that
 * step.
 */
package com.sylaro.ventamovil.view.billetes;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.sylaro.ventamovil.ParentTabFragment;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.model.Billete;
import com.sylaro.ventamovil.model.BilletesGuardados;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.server.ErrorCodes;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.serverObjects.ModifRefReply;
import com.sylaro.ventamovil.server.serverObjects.ServerAnulaBilleteReply;
import com.sylaro.ventamovil.server.serverObjects.ServerGetBilletesReply;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;
import com.sylaro.ventamovil.view.tabs.TabBillete;

import java.text.DecimalFormat;

import org.json.JSONException;

public class BilleteIndividual extends InsideParentFragment {
	
	/**
	 * Bundle keys under which getDataBundle passes the ticket's reference and ticket number on to
	 * the next step.
	 */
	public static final String msgBilleteBil = "msgBilleteBil";
	public static final String msgBilleteRef = "msgBilleteRef";
	public static final String msgBilleteIndividualEliminado = "msgBilleteIndividualEliminado";
	/**
	 * Ticket being shown: it is loaded from the arguments, then replaced by the server's copy when
	 * the verification reply is valid.
	 */
	private Billete billete;
	/**
	 * Returned by isOK; eliminaBillete sets it to false before passing the fragment on.
	 */
	private boolean eliminado= false;
	/**
	 * Cached from the last fillViews run and read by the modify reply when it re-enables buttons,
	 * so it stays false until the views have been filled once.
	 */
	private boolean isBilleteAbierto=false;
	
	
	/**
	 * Handles the combined reply to the two queries sent by OnModificar. An error code inside
	 * BUYREFREPLY sends the user back. Otherwise the permission flags decide whether to confirm a
	 * modification, refuse it or treat the ticket as no longer valid.
	 */
	MyHandler<ModifRefReply> handlerGetRefModif = new MyHandler<ModifRefReply>(ModifRefReply.class, "") {
		
		@Override
	    public void doAction(ModifRefReply ini) throws IllegalStateException, JSONException, NullPointerException {
			Log.i("BilleteBorrar", "handlerGetRefModif No hubo error");
        	
			//ERROR dentro del BUYREFREPLY
        	if(ini.BUYREFREPLY.ERROR!= null && !ini.BUYREFREPLY.ERROR.isEmpty() && !ini.BUYREFREPLY.ERROR.equals("0")){
        		Log.i("BilleteBorrar", "handlerGetRefModif No hubo error --> PERO SÍ dentro de ini.BUYREFREPLY");
        		parentTab.showMessage(ErrorCodes.getErrorStringForCode(ini.BUYREFREPLY.ERROR));
        		
        		//GO BACK
        		parentTab.goBack();
        	}else{
        		//habilitar botones
            		getActivity().findViewById(R.id.button2).setEnabled(ini.BUYREFREPLY.ALLOWANUL.equals("1") && !isBilleteAbierto);
        		// Cancel is enabled only for "1" on a ticket without an open return, while modify
        		// stays enabled for an open return whatever the flag says, the same rule fillViews
        		// applies.
        		getActivity().findViewById(R.id.button1).setEnabled(ini.BUYREFREPLY.ALLOWMODIF.equals("1") || isBilleteAbierto);
            	
            	//Caso en el que los dos botones están deshabilitados
        		if(!ini.BUYREFREPLY.ALLOWANUL.equals("-2") && !ini.BUYREFREPLY.ALLOWMODIF.equals("-2") && !ini.BUYREFREPLY.ALLOWANUL.equals("2") && !ini.BUYREFREPLY.ALLOWMODIF.equals("2")){
            		// Only ALLOWMODIF equal to "1" leads to the confirmation dialog; any other
            		// value that is not "2" or "-2" only shows the refusal message.
            		if(ini.BUYREFREPLY.ALLOWMODIF.equals("1")){	    
            			parentTab.showYesNoMessage(
            	    			"¿Está seguro de modificar este billete?"
            	    			, null
            	    			, new DialogInterface.OnClickListener() {
            						
            						@Override
            						public void onClick(DialogInterface dialog, int which) {
            							dialog.dismiss();
            							
            							Log.i("VentaMovil", "BilleteIndividual.handlerGetRefModif() - billete.importeanul = " + BilleteIndividual.this.billete +
            								" - GETIMPORTEMODIFREPLY recibido: "+ini.GETIMPORTEMODIFREPLY);
            							
            							//Añadir info pedida al servidor al billete antes de modificarlo
            							if(ini.BUYREFREPLY != null && ini.BUYREFREPLY.BILLETES!=null && ini.BUYREFREPLY.BILLETES.length>0){
            								// Only the first ticket of BUYREFREPLY is read, and
            								// only its TVUELTA is copied onto the shown ticket
            								// before it is modified.
            								Billete buyRefBil=ini.BUYREFREPLY.BILLETES[0];
            								//TVUELTA
            								BilleteIndividual.this.billete.TVUELTA = buyRefBil.TVUELTA;
            							}
            							// GETIMPORTEMODIFREPLY is copied into IMPORTEANUL only
            							// when it is non-empty; otherwise the ticket keeps the
            							// amount it already had.
            							if(ini.GETIMPORTEMODIFREPLY != null && !ini.GETIMPORTEMODIFREPLY.isEmpty()){
            								//IMPORTEANUL
            								BilleteIndividual.this.billete.IMPORTEANUL = ini.GETIMPORTEMODIFREPLY;
            							}
            							
            							Log.i("VentaMovil", "BilleteIndividual.handlerGetRefModif() - BilleteIndividual.this.billete.TVUELTA " +
            								BilleteIndividual.this.billete.TVUELTA);
            							((TabBillete)parentTab).modifyBillete(BilleteIndividual.this.billete);
            						}
									
            					}, 
            					new DialogInterface.OnClickListener() {
            						
            						@Override
            						public void onClick(DialogInterface dialog, int which) {
            							// Declining leaves button1 in the state the reply set it
            							// to.
            							dialog.cancel();
            						}
            					});
            		}
            		else{
            			parentTab.showMessage("No está permitida la modificación este billete.");	
            		}                		
            	}else{
            		//ANULA BILLETE
            		billeteAnulado(ini.BUYREFREPLY.BILLETES);
              }
        	}
		}

		// Unlike handlerGetRef, a null reply here also returns to the previous screen. Without a
		// parentTab, only a log entry is written.
		@Override
		public void onNullReply() {
			if (parentTab != null) {	
				parentTab.showMessage("Hubo un problema comunicando con el servidor, vuelva a intentarlo.");
				parentTab.goBack();
			}
			else {
				Log.e("VentaMovil", "BilleteIndividual handlerGetRefModif NO HAY PARENTTAB onNullReply: Hubo un problema comunicando con el servidor, vuelva a intentarlo.");
			}
		}
		
		// Shows the text mapped from the top-level ERROR code and goes back; without a parentTab
		// the same text is only logged.
		@Override
	    public void onError(ModifRefReply ini) {
			
	    	if (parentTab != null) {
	    		Log.i("VentaMovil", "BilleteIndividual$handlerGetRefModif.onError() preshow");
	    		parentTab.showMessage(
		        		ErrorCodes.getErrorStringForCode(ini.ERROR));
		    	Log.i("VentaMovil", "BilleteIndividual$handlerGetRefModif.onError() aftershow pregoback");
				
		    	parentTab.goBack();
		    	Log.i("VentaMovil", "BilleteIndividual$handlerGetRefModif.onError() aftergoback");
	    	}
	    	else {
	    		Log.e("VentaMovil", "BilleteIndividual handlerGetRefModif NO HAY PARENTTAB onError: " + ErrorCodes.getErrorStringForCode(ini.ERROR));
	    	}
	    }
			
		
	};
	
	
	
	
	
	/**
	 * Handles the verification reply requested by verificaBilleteDeslogueado for a logged-out
	 * user.
	 */
	MyHandler<ServerGetBilletesReply> handlerGetRef = new MyHandler<ServerGetBilletesReply>(ServerGetBilletesReply.class, "") {
		
		@Override
	    public void doAction(ServerGetBilletesReply ini) throws IllegalStateException, JSONException, NullPointerException {
			Log.i("BilleteBorrar", "Handler No hubo error");		
			// Only the first ticket of the reply is used. A null or empty reply or null first
			// element is handled as a null reply.
			if(ini.GETBILLETESREPLY!=null && ini.GETBILLETESREPLY.length>0 && ini.GETBILLETESREPLY[0]!=null){
				//habilitar botones
				getActivity().findViewById(R.id.button2).setEnabled(ini.GETBILLETESREPLY[0].ALLOWANUL.equals("1"));
				getActivity().findViewById(R.id.button1).setEnabled(ini.GETBILLETESREPLY[0].ALLOWMODIF.equals("1"));
            	
				//Caso en el que los dos botones están deshabilitados
				if(ini.GETBILLETESREPLY[0].ALLOWANUL.equals("-2") || ini.GETBILLETESREPLY[0].ALLOWMODIF.equals("-2") || ini.GETBILLETESREPLY[0].ALLOWANUL.equals("2") || ini.GETBILLETESREPLY[0].ALLOWMODIF.equals("2")){
            		// Any flag equal to "2" or "-2" marks the ticket as no longer valid, so
            		// billeteAnulado removes every ticket in the reply array from the saved
            		// tickets.
            		Log.i("BilleteBorrar", "El billete ha sido anulado");
            		billeteAnulado(ini.GETBILLETESREPLY);                		
            	}else{
            		// The server copy replaces the argument ticket, so fillViews shows the
            		// server's values and caches its open-return state.
            		billete=ini.GETBILLETESREPLY[0];
            		fillViews();
            	}
			}else{
				onNullReply();
			}
		}
			
		// Errors show the mapped message and go back, whereas the null reply below only shows a
		// message and leaves the screen open.
		@Override
	    public void onError(ServerGetBilletesReply ini) {
		    	parentTab.showMessage(ErrorCodes.getErrorStringForCode(ini.ERROR));
				parentTab.goBack();
	    }
			
		@Override
		public void onNullReply() {
			parentTab.showMessage("Hubo un problema comunicando con el servidor, vuelva a intentarlo.");
		}
	};

		
		
		
		
		
  /**
   * Handles a cancellation reply. Success passes the fragment to the parent with ELIMINA, an error
   * only shows the mapped message and stays on screen, and a null reply does nothing.
   */
  MyHandler<ServerAnulaBilleteReply> handler = new MyHandler<ServerAnulaBilleteReply>(ServerAnulaBilleteReply.class,"ANULABILLREPLY") {
		
		@Override
	    public void doAction(ServerAnulaBilleteReply ini) throws IllegalStateException, JSONException, NullPointerException {
        		Log.i("BilleteIndividual", "Handler No hubo error");
        		parentTab.siguiente(BilleteIndividual.this, ParentTabFragment.MultipleActionType.ELIMINA);
		}

		@Override
		public void onNullReply() {
            
		}
		
		@Override
	    public void onError(ServerAnulaBilleteReply ini) {
		    	parentTab.showMessage(ErrorCodes.getErrorStringForCode(ini.ERROR));
				
	    }
      };
	
		

	/**
	 * Registers each button id with its action object in idFunciones, so button1 runs OnModificar
	 * and button2 runs OnEliminar.
	 */
	public BilleteIndividual() {
		idFunciones.put(R.id.button1, new OnModificar());
		idFunciones.put(R.id.button2, new OnEliminar());
	}

	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The arguments must be loaded before the verification step, because
		// verificaBilleteDeslogueado reads billete.NUMREF and billete.BIL.
		createdView = super.onCreateView(inflater, container, savedInstanceState, R.layout.billete_individual);
		
		loadArguments(getArguments());
		
		// Only logged-out users trigger a server check. fillViews is private and is reached only
		// from handlerGetRef and restoreState, so for a logged-in user the ticket appears once
		// restoreState runs.
		if(!LogedUser.isLogedIn()){
			verificaBilleteDeslogueado();
		}
		return createdView;
	}
	
	@Override
	public boolean isOK() {
		return eliminado;
	}
	
	@Override
	public Bundle getDataBundle() {
		Bundle b = new Bundle();
		// cuando hay dos campos, se ponen como dos msgXXX en vez de msgListaXXX
		b.putString(msgBilleteRef, billete.NUMREF);
		b.putString(msgBilleteBil, billete.BIL);
		return b;
	}

	@Override
	public void loadArguments(Bundle args) {

		// A null bundle leaves billete and previousInfo untouched; a failing cast is caught and
		// logged, and billete keeps its earlier value.
		if(args != null) {
			previousInfo = args;
			try {
				billete = (Billete)args.getSerializable("msgBilleteIndividual");
			}
			catch (Exception e) {
				Log.e("billeteIndividual", "Error loadArguments " + e.getMessage());
			}
		}        
	}
	
	/**
	 * Copies the ticket's fields into the layout and sets button states and row visibility; when
	 * billete is null it only logs.
	 */
	private void fillViews() {
		
		if(billete != null) {
			Log.i("billteIndividual", billete.ORIGENDESC);
			Log.i("billteIndividual", billete.DESTINODESC);
			setValueToId(billete.NOM, R.id.billeteIndividualTextViewNombre);
			setValueToId(billete.AP1+" "+billete.AP2, R.id.billeteIndividualTextViewApellidos);
			setValueToId(billete.ORIGENDESC, R.id.billeteIndividualTextViewOrigen);
			setValueToId(billete.DESTINODESC, R.id.billeteIndividualTextViewDestino);
			isBilleteAbierto = billete.isBilleteAbierto();
			getActivity().findViewById(R.id.button2).setEnabled(billete.ALLOWANUL.equals("1") && !isBilleteAbierto);
			getActivity().findViewById(R.id.button1).setEnabled(billete.ALLOWMODIF.equals("1") || isBilleteAbierto);
			if(!isBilleteAbierto){ //vuelta normal             		
				((Button)getActivity().findViewById(R.id.button1)).setText("Modificar");
				// SALIDA is expected as eight digits, a space and a time, so "YYYYMMDD HH:MM"
				// becomes the date "DD/MM/YYYY" and the time "HH:MM". If the pattern does not
				// match, replaceAll returns the whole string for both fields.
				String fecha = billete.SALIDA.replaceAll("(\\d\\d\\d\\d)(\\d\\d)(\\d\\d) (.+)", "$3/$2/$1");
				String hora  = billete.SALIDA.replaceAll("(\\d\\d\\d\\d)(\\d\\d)(\\d\\d) (.+)", "$4");
				setValueToId(fecha, R.id.billeteIndividualTextViewFecha);
	
				setValueToId(hora, R.id.billeteIndividualTextViewHora);
				
				// A null or empty seat is shown as "Sin numerar".
				setValueToId((billete.PLZ != null)&&!billete.PLZ.isEmpty() ? billete.PLZ : "Sin numerar", R.id.billeteIndividualTextViewAsiento);
				
				setValueToId(billete.COCHE, R.id.billeteIndividualTextViewCoche);
				String auxt=billete.TIPO;
				// NUMMODIF is appended to TIPO when present; for example TIPO "A" with NUMMODIF
				// "1" shows as "A1".
				if((billete.NUMMODIF != null) && !billete.NUMMODIF.isEmpty())
					auxt=auxt.concat(billete.NUMMODIF);
				setValueToId(auxt, R.id.billeteIndividualTextViewTipo);
			}else{
				// An open return never allows cancellation, which overrides the flag set just
				// above; button1 becomes the close-return action.
				getActivity().findViewById(R.id.button2).setEnabled(false);  
				((Button)getActivity().findViewById(R.id.button1)).setText("Cerrar Vuelta");
				//block fecha
				String fecha = billete.PLAZO.replaceAll("(\\d\\d\\d\\d)(\\d\\d)(\\d\\d)(.*)", "$3/$2/$1");
				// PLAZO only needs eight leading digits and anything after them is dropped. The
				// date row is retitled as the closing deadline, and the time, coach, type and seat
				// rows are hidden.
				setValueToId("Plazo cierre", R.id.billeteIndividualTextViewFechaTitle); 
				setValueToId(fecha, R.id.billeteIndividualTextViewFecha);
				setVisibilityToId(View.GONE, R.id.tableRowHora);
				setVisibilityToId(View.GONE, R.id.tableRowCoche);
				setVisibilityToId(View.GONE, R.id.tableRowTipo);
				setVisibilityToId(View.GONE, R.id.tableRowPlaza);
			}
			// Default amount text; when bicycles are booked it is overwritten further down with
			// the ticket price minus the bike price.
			setValueToId(billete.getSubSubtituloB(), R.id.billeteIndividualTextViewImporte);
			setValueToId(billete.NIF, R.id.billeteIndividualTextViewDni);			
			
			setValueToId(billete.NUMREF, R.id.billeteIndividualTextViewReferencia);
			setValueToId(billete.BIL, R.id.billeteIndividualTextViewNBillete);
			// DTOVIAJEROS "0" shows no discount and hides the document rows. Any other value shows
			// the discount name, the document and DTOFECHA as DD/MM/YYYY.
			if (billete.DTOVIAJEROS.equals("0")) {
				setValueToId("Sin descuento", R.id.billeteIndividualTextViewDescuento);
				getActivity().findViewById(R.id.tableRowDocumento).setVisibility(View.GONE);
				getActivity().findViewById(R.id.tableRowFechaDoc).setVisibility(View.GONE);
			} else {
				String descuento= billete.getDescuentoName();
				setValueToId(descuento, R.id.billeteIndividualTextViewDescuento);
				setValueToId(billete.DTODOC, R.id.billeteIndividualTextViewDocumento);
				setValueToId(billete.DTOFECHA.replaceAll("(\\d\\d\\d\\d)(\\d\\d)(\\d\\d).*", "$3/$2/$1"), R.id.billeteIndividualTextViewDescuentoFecha);

				getActivity().findViewById(R.id.tableRowDocumento).setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.tableRowFechaDoc).setVisibility(View.VISIBLE);
			}
			setValueToId(billete.OBSERVACIONES, R.id.billeteIndividualTextViewObs);
			
			// A null BICIS leaves all the bike rows as the layout had them.
			if(billete.BICIS != null){				
				if(billete.BICIS.equals("1")){
					// DATOSBICIS is split at its last space into a description and a price, so
					// "Bici 5" gives "Bici" and " 5". Without a space, the whole text is the
					// description and the price is "0".
					String aux, aux2, datosbicis;
					//debe ser "Sí con descipcion" pero porque vez tenga un 1 sin info de momento se mostrará sí
					if(billete.DATOSBICIS != null && !billete.DATOSBICIS.isEmpty())
						datosbicis=billete.DATOSBICIS;
					else 
						datosbicis="Sí";
					//extraer descripcion
                	if(datosbicis.contains(" ")) 
                		aux=datosbicis.substring(0, datosbicis.lastIndexOf(" "));
                	else 
                		aux=datosbicis;
                	
                	getActivity().findViewById(R.id.tableRowImporteBici).setVisibility(View.VISIBLE);
                	setValueToId(aux, R.id.billeteIndividualTextViewBicicleta);
                	//extraer precio
                	if(datosbicis.contains(" ")) 
                		aux2= datosbicis.substring( datosbicis.lastIndexOf(" "));
                	else
                		aux2= "0";
                	// The price keeps its leading space, so it shows as " 5 €".
                	setValueToId(aux2.concat(" €"), R.id.billeteIndividualTextViewImporteBicicleta);
                	//1.- Mostrar importe total del billete que viene del server
                	try{
                		// IMPORTE is in cents: "2500" shows a total of "25.0 €", and the ticket
                		// price is 25.0 minus 5, formatted as "20 €". Double.parseDouble ignores
                		// the leading space of the bike price.
                		double importeTotal = Double.parseDouble(billete.IMPORTE)/100;                		
                		 aux=importeTotal+" €";                		
                		setValueToId(aux, R.id.billeteIndividualTextViewImporteTotal);
                		getActivity().findViewById(R.id.tableRowImporteTotal).setVisibility(View.VISIBLE);
                		//2.- Mostrar importe billete calculado con el importeTotal - importeBicicleta
                		double importeBillete = ((Double.parseDouble(billete.IMPORTE)/100)-Double.parseDouble(aux2));                		
                		String auxImpBil= new DecimalFormat("##.##").format(importeBillete)+" €";                		
                		setValueToId(auxImpBil , R.id.billeteIndividualTextViewImporte);                		
                	}catch(Exception e){
                		// A bad IMPORTE leaves both amount rows as they were. A bad bike price
                		// fails only after the total row is shown, so just the ticket amount keeps
                		// its earlier text.
                		Log.e("VentaMovil", "Error parseando importes de billete y bici: "+billete.IMPORTE + " - "+aux2);
                	}
                	
				}else {
					// Any BICIS value other than "1" shows the "no" string and hides both bike
					// amount rows.
					setValueToId(getActivity().getString(R.string.no), R.id.billeteIndividualTextViewBicicleta);
					getActivity().findViewById(R.id.tableRowImporteBici).setVisibility(View.GONE);
					getActivity().findViewById(R.id.tableRowImporteTotal).setVisibility(View.GONE);
				}
			}
			//has seguro
			if(billete.hasSeguro()){
				setValueToId("Contratado", R.id.billeteIndividualTextViewSeguroViaje);
				getActivity().findViewById(R.id.tableRowSeguroViaje).setVisibility(View.VISIBLE);
			}				
			else
				getActivity().findViewById(R.id.tableRowSeguroViaje).setVisibility(View.GONE);
			
		}else{
			Log.e("BillteIndividual", "Problema en BilleteIndividual.fillViews() --> No se recibió billete");
		}
		
	}
	
	
	/**
	 * Asks the server for the ticket by reference and ticket number; the reply goes to
	 * handlerGetRef, and a long toast is shown while waiting.
	 */
	private void verificaBilleteDeslogueado(){
		
		Log.i("billteIndividual", "Verificar billete de usuarios no logueados");
		String[] parameters = {server.getBilleteRef(billete.NUMREF, billete.BIL)};
		makeConsulta(parameters, handlerGetRef);
		Toast.makeText(getActivity(), "Verificando billete...", Toast.LENGTH_LONG).show();	
	}	
	
	
	/**
	 * Removes the given tickets from the saved tickets before telling the user. Going back happens
	 * only from the message's click listener.
	 */
	private void billeteAnulado(Billete[] b){
		BilletesGuardados.deleteBilleteFromMemory(b, getActivity());
		
		parentTab.showMessage(
				"Éste es un billete no válido."
				, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						parentTab.goBack();
					}
				});
	}
	
	@Override
	protected void restoreState() {
		// Redraws from the current billete, which may be the argument copy or the server copy.
		Log.i("billteIndividual", "restorestate");
		fillViews();
	}
	
	/**
	 * eliminado is cleared before the hand-off, so isOK reports false at that point.
	 */
	private void eliminaBillete() {
		eliminado  = false;
		parentTab.siguiente(this, ParentTabFragment.MultipleActionType.ELIMINA);
	}	


	class OnEliminar extends Functor {

		@Override
		public void execute() {
			eliminaBillete();
		}
		
	}

	
	class OnModificar extends Functor {

		@Override
		public void execute() {
			// Button1 is disabled while a decision is pending. Here only the declined close-return
			// dialog re-enables it; on the server path, handlerGetRefModif sets its state.
			setEnabledId(R.id.button1, false);
			// Reads the ticket's own open-return state rather than the cached isBilleteAbierto.
			if(billete.isBilleteAbierto()){
							parentTab.showYesNoMessage(
								"¿Está seguro de que desea cerrar la fecha de vuelta de este billete?"
								, null
								, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
											((TabBillete)parentTab).modifyBillete(billete);
									}
								}, 
								new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
										setEnabledId(R.id.button1, true);
									}
								});
			}
			else{
				// Two queries are sent together, the modify reference check and the modify amount.
				// They are answered in one ModifRefReply, and handlerGetRefModif reads its
				// BUYREFREPLY and GETIMPORTEMODIFREPLY fields.
				String[] parameters = {server.getModifRef(billete.NUMREF, billete.BIL) ,server.getImporteModif(billete.NUMREF, billete.BIL)};
				makeConsulta(parameters, handlerGetRefModif);
				Toast.makeText(getActivity(), 
						"Consultando la posibilidad de modificación...", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
}
