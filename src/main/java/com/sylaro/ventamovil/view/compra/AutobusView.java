/*
 * Bus seat-selection screen that draws a seat map from a server structure and occupancy reply and
 * lets the user pick one seat per traveller. onActivityCreated reads the arguments and then calls
 * serverPetition, which sends two queries: one for the seat map, handled by handler, and one for
 * the bike price, handled by handlerBiciIda or handlerBiciVuelta. The next button stays disabled
 * until both replies have arrived, in either order, which the plazasRecibidas and biciRecibida
 * flags track. A closed round trip runs this twice, first for the outbound leg and then for the
 * return leg, switched by idaSeleccionada. goBack and the Siguiente action move between the two
 * passes, and getDataBundle exports the chosen seats once isOK holds.
 */
package com.sylaro.ventamovil.view.compra;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.model.Asiento;
import com.sylaro.ventamovil.model.Etapas;
import com.sylaro.ventamovil.model.Servicio;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.serverObjects.AutobusReply;
import com.sylaro.ventamovil.server.serverObjects.BiciReply;
import com.sylaro.ventamovil.server.serverObjects.ServerBusOcupacion;
import com.sylaro.ventamovil.server.serverObjects.ServerBusStruct;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

import org.json.JSONException;

public class AutobusView extends com.sylaro.ventamovil.view.elements.InsideParentFragment {
	
	/**
	 * Bundle keys under which getDataBundle stores the selected Asiento arrays for the outbound
	 * and return legs.
	 */
	public static String msgPlazasIda="msgPlazasIda",msgPlazasVuelta="msgPlazasVuelta";
	
	//Variable que indica al Back si vuelve atrás en la vuelta o en la ida
	private boolean idaSeleccionada = false;
	/**
	 * True when the return date is open; then no return seats are chosen and only the outbound
	 * list is checked.
	 */
	private boolean vueltaAbierta;
	/**
	 * Seats required per leg, read from msgNumBilletes; isOK needs exactly this many, and
	 * myPersonalOnClick never keeps more.
	 */
	private int nViajeros;
	private boolean isVuelta;
	/**
	 * vuelta is never null after loadArguments: without a closed return it holds one dummy stage
	 * with an empty expedition code, so serverPetition can always read vuelta.getETAPAS()[0].
	 */
	private Servicio ida,vuelta;
	/**
	 * Selections in click order, oldest first, so the oldest is dropped when the limit is
	 * exceeded; null means the leg was discarded or never requested.
	 */
	private LinkedList<AsientoView> selectedSeatsVuelta, selectedSeatsIda;
	/**
	 * sinNumerar mirrors the leg currently shown and is read by AsientoView both when a seat is
	 * built and when it is clicked.
	 */
	private boolean isModificarCompra=false,
					 	plazasRecibidas=false,
					 	biciRecibida=false,
					 	sinNumerarIda=false,
					 	sinNumerarVuelta=false,
					 	sinNumerar=false;
	
	
	/* (non-Javadoc)
	 * @see com.sylaro.ventamovil.view.elements.InsideParentFragment#AutobusView()
	 */
	public AutobusView() {
		super();
		// Binds the next button id to the Siguiente action through the parent's idFunciones map.
		idFunciones.put(R.id.buttonAutobusSiguiente,new Siguiente());
	}
	
	/* (non-Javadoc)
	 * @see com.sylaro.ventamovil.view.elements.InsideParentFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// createdView is what the handlers and AsientoView search for views in; the handlers check
		// it for null before touching it.
		createdView = super.onCreateView(inflater, container, savedInstanceState, R.layout.autobus_view);
		return createdView;
	}

	/* (non-Javadoc)
	 * @see com.sylaro.ventamovil.view.elements.InsideParentFragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// Must run before serverPetition, which reads ida, vuelta and nViajeros.
    	loadArguments(previousInfo);
    	serverPetition();
	}
	
	/**
	 * Añade y colorea los asientos según el JSON STRUCT, y las marca ocupadas u libres en base al JSON OCUPACION,
	 * proporcionados por el servidor
	 * @param struct ServerBusStruct con la información del mapa y posición de los asientos (no marca los disponibles)
	 * @param ocupacion ServerBusOcupacion con la información de qué asientos del struct están ocupados
	 * @throws IllegalStateException
	 * @throws NullPointerException
	 */
	private void addAsientos(ServerBusStruct struct, ServerBusOcupacion ocupacion) throws IllegalStateException, NullPointerException{
		Log.i("VentaMovil", "Añadiendo asientos");
		
		// Clearing first keeps seats and labels from a previous pass (the other leg, or after
		// goBack) from piling up.
		AbsoluteLayout layout=(AbsoluteLayout) createdView.findViewById(R.id.layoutAutobus);
		layout.removeAllViews();
		
		//Imagen del bus
		ImageView mybus=(ImageView) createdView.findViewById(R.id.imageViewBus);
		//Calculo de proporcion movimiento eje X
		double propx=(double)mybus.getWidth()/(double) struct.getH();
		//Calculo de proporcion movimiento eje Y
		double propy=(double)mybus.getHeight()/(double)struct.getW();
		Log.i("VentaMovil","AutobusView mybus W: "+mybus.getWidth()+" - busstruct W: "+struct.getW());
		Log.i("VentaMovil","AutobusView mybus H: "+mybus.getHeight()+" - busstruct H: "+struct.getH());
		Log.i("VentaMovil","AutobusView Props X: "+propx+" - H:"+propy);
		Log.i("VentaMovil","AutobusView SeatSize H: "+struct.getSeatH()+", W: "+struct.getSeatW());
		//Tamaño del dibujo de un asiento libre
		Drawable iseat=getResources().getDrawable(R.drawable.asiento_gris_claro);
		if(iseat!=null)
			Log.i("VentaMovil","AutobusView Dibujo H: "+iseat.getIntrinsicHeight()+" - W: "+iseat.getIntrinsicWidth());
		//Posición horizontal de partida de la imagen del bus
		int Xmin = (int)mybus.getX();
		Log.i("VentaMovil", "AutobusView Bus getY() " + layout.getY());
		// The first nViajeros free seats are preselected by clicking them below, which fills the
		// current leg's list.
		ArrayList<String> defaultSelected = ocupacion.getFirstFreeSeats(nViajeros);
		for (Asiento as : struct.STRUCT) {
			// Skips background, row-number and EL elements, so only seats and stairs are drawn.
			if (!as.NAME.equals("FOND") && !as.NAME.trim().equals("L")
					&& ! as.TYPE.equals("EL")) {//Quitamos el "FOND" y los numeros de las filas
				// Server coordinates are scaled by the image-to-structure ratios; for example,
				// with propy 0.5 a seat at X 100 lands 50 pixels from Xmin.
				int x = (int) (as.getX() * propy);
				int y = (int) Math.floor(as.getY() * propx);
				AsientoView auxSeat = new AsientoView(getActivity(),as, ocupacion);
				int offsetX = 0;
				// Seats whose server X is below 40 are pushed 12 pixels further right.
				if (as.getX() < 40) offsetX=+12;
				// Each seat is sized to its drawable's intrinsic size and placed at offsetX + Xmin
				// + x across and y + 10 down.
				AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(auxSeat.getDrawable().getIntrinsicWidth(), auxSeat.getDrawable().getIntrinsicHeight(),offsetX + Xmin + x, y + 10);
				layout.addView(auxSeat, params);				
				// Only AS seats are auto-clicked; this depends on serverPetition having already
				// created the list for the current leg.
				if (as.TYPE.trim().equals("AS") &&defaultSelected.contains(as.NAME.trim())) {
					auxSeat.myPersonalOnClick();
				}
			}			
		}
		// Returns the map to the top after each redraw.
		ScrollView scroll = (ScrollView) createdView.findViewById(R.id.scrollViewAutobus);
		scroll.smoothScrollTo(0, 0);
	}
	
	
    
	
    class Siguiente extends Functor{
    	/* (non-Javadoc)
    	 * @see com.sylaro.ventamovil.view.elements.InsideParentFragment.Functor#execute()
    	 */
    	@Override
		public void execute() {
    		Log.i("VentaMovil", "seleccion horarios siguiente");
			// Both lists are reset to empty by serverPetition rather than null, so this branch
			// only fires before any petition has started.
			if(selectedSeatsIda==null)
				parentTab.showMessage("Todavía no están seleccionadas las plazas de ida");
			else if(selectedSeatsVuelta==null && isVuelta && !vueltaAbierta && !idaSeleccionada){
				// On a closed round trip, the first press confirms the outbound seats (kept in
				// selectedSeatsIda) and loads the return map instead of advancing.
				idaSeleccionada=true;
				serverPetition();
			}else if(isOK()){
				Log.i("VentaMovil", "¿Todo correcto en bus?? "+isOK());
				parentTab.siguiente(AutobusView.this);
			}else
				parentTab.showMessage("Todavía faltan plazas por seleccionar");
			
		}
    }
    
	/* (non-Javadoc)
	 * @see com.sylaro.ventamovil.view.elements.InsideParentFragment#getDataBundle()
	 */
	@Override
	public Bundle getDataBundle() {
		// The copy also carries the bike prices that the bike handlers wrote into previousInfo.
		Bundle b=new Bundle(previousInfo);
		if(isOK()){
			// Seats are exported only when the counts are complete; otherwise the caller gets the
			// plain copy.
			b.putSerializable(msgPlazasIda, getAsientosList(selectedSeatsIda));
			b.putBoolean("msgSinNumerarIda", sinNumerarIda);
			b.putBoolean("msgSinNumerarVuelta", sinNumerarVuelta);
			if(isVuelta && !vueltaAbierta)
				b.putSerializable(msgPlazasVuelta, getAsientosList(selectedSeatsVuelta));
		}
		return b;
	}

	/* (non-Javadoc)
	 * @see com.sylaro.ventamovil.view.elements.InsideParentFragment#isOK()
	 */
	@Override
	public boolean isOK() {
		// For example, with nViajeros 2 on a closed return, two outbound seats and one return seat
		// give false.
		boolean result=true;
		if(isVuelta && !vueltaAbierta){
			if(selectedSeatsIda==null
				|| selectedSeatsVuelta==null
				|| selectedSeatsIda.size()!=nViajeros
				|| selectedSeatsVuelta.size()!=nViajeros)
				result=false;
		}else
			if(	selectedSeatsIda==null
					|| selectedSeatsIda.size()!=nViajeros)
					result=false;
		return result;
	}

	/* (non-Javadoc)
	 * @see com.sylaro.ventamovil.view.elements.InsideParentFragment#restoreState()
	 */
	@Override
	protected void restoreState() {
		
	}
	
	/**
	 * Returns true when the caller should leave this screen, and false when it stayed and reloaded
	 * the outbound map.
	 */
	public boolean goBack(){
		boolean result=false;
		
		// En caso de ser una ida y vuelta cerrada y haberse seleccionado las plazas de la ida vuelve al menú de plazas de ida
		if(isVuelta && !vueltaAbierta && idaSeleccionada){
			// Going back from the return map discards both legs, so the outbound seats must be
			// chosen again.
			idaSeleccionada=false;
			selectedSeatsVuelta=null;
			selectedSeatsIda=null;
			serverPetition();
			
		}else{
			idaSeleccionada=false;
			//Descarta las plazas seleccionadas
			selectedSeatsVuelta=null;
			selectedSeatsIda=null;
			// Selections are discarded here too, so re-entering the screen starts from empty
			// lists.
			result=true;
		}
		
		return result;
	}
	
	/**
	 * Realiza la petición al servidor. La petición puede ser de ida o de vuelta (vueltaPetition)
	 */
	private void serverPetition(){
		// Only the second pass of a closed round trip asks for the return leg's map.
		boolean vueltaPetition=false;
		//En caso de que una vuelta ya haya sido seleccionada hay que pedir el struct para las plazas de vuelta
		if(isVuelta && !vueltaAbierta && idaSeleccionada){
			vueltaPetition=true;
		}
		//En este fragmento, la respuesta de plazas del servidor se procesa en "handler"
		if(vueltaPetition){
			// A fresh list for the requested leg resets that leg's selection before seats are
			// preselected in addAsientos.
			selectedSeatsVuelta=new LinkedList<AsientoView>();
			sinNumerarVuelta=false;
		}else{
			selectedSeatsIda=new LinkedList<AsientoView>();
			sinNumerarIda=false;
		}
		Log.i("Autobus", "Ida: " + ida);
		// The first stage's expedition code is passed for both services; for a trip without a
		// closed return, vuelta's code is the empty dummy.
		String busparam[]=server.getBusStruct(
				ida.getOrigenID(),
				ida.getDestinoID(),
				vueltaPetition,
				nViajeros,
				ida.getETAPAS()[0].getExpedicionCode(),
				vuelta.getETAPAS()[0].getExpedicionCode());		
		// The first two values from getBusStruct are sent with a GETFLAG plazas marker.
		String[] parameters= {busparam[0],busparam[1],"GETFLAG plazas"};
		
		Button next=(Button) createdView.findViewById(R.id.buttonAutobusSiguiente);
		// Both flags are reset and the button disabled, so a reply left over from the previous
		// pass cannot enable it early.
		plazasRecibidas=false;
		biciRecibida=false;
		if(next!=null)
			next.setEnabled(false);
		
		makeConsulta(parameters,handler);
		// Se hace con handlerBiciIda o handlerBiciVuelta en función de la petición
		if(vueltaPetition){
			// The return leg's bike price swaps origin and destination and uses the return
			// service's expedition code.
			String[] parametersBici={"GETPRECIOBICI ORIGEN="+ida.getDestinoID()+",DESTINO="+ida.getOrigenID()+",IDEXP="+vuelta.getETAPAS()[0].getExpedicionCode()};		
			makeConsulta(parametersBici,handlerBiciVuelta);
		}else{
			String[] parametersBici={"GETPRECIOBICI ORIGEN="+ida.getOrigenID()+",DESTINO="+ida.getDestinoID()+",IDEXP="+ida.getETAPAS()[0].getExpedicionCode()};		
			makeConsulta(parametersBici,handlerBiciIda);
		}
	}
	
    /**
     * Processes the seat map reply: sets the button label and title for the current mode, records
     * the leg's unnumbered flag, then draws the seats.
     */
    MyHandler<AutobusReply> handler=new MyHandler<AutobusReply>(AutobusReply.class,"")
    		{
				@Override
				public void doAction(AutobusReply ini) throws IllegalStateException, NullPointerException {
					ServerBusOcupacion busOccupy=ini.GETBUSOCUPACIONREPLY;
					ServerBusStruct busStruct=ini.GETBUSSTRUCTREPLY;
					if(busStruct==null)
						Log.e("Autobus", "Struct es nulo!! :(");
					if(busOccupy==null)
						Log.e("Autobus", "Ocupacion es nulo!! :(");
					if(createdView!=null){
						Button next=(Button) createdView.findViewById(R.id.buttonAutobusSiguiente);
						// The default label is replaced for the first pass of a closed round trip
						// and for purchase changes.
						next.setText("Ir a tarifas");
						//Es ida y vuelta y la ida aún no se ha seleccionado
						if(isVuelta && !vueltaAbierta && !idaSeleccionada)
							next.setText("Ir a plazas de vuelta");
						TextView title=(TextView) createdView.findViewById(R.id.textViewBus);
						if(isModificarCompra){
							title.setText("Plaza");
							next.setText("Continuar");
						}else if(isVuelta && idaSeleccionada){
							title.setText("Plazas para la vuelta");
							// The unnumbered flag is set before addAsientos because AsientoView
							// reads it when deciding whether a seat is clickable.
							setSinNumerarVuelta(vuelta.isSinNumerar());
						}else if(isVuelta)
						{
							title.setText("Plazas para la ida");
							setSinNumerarIda(ida.isSinNumerar());
						}else{
							title.setText("Plazas");
							setSinNumerarIda(ida.isSinNumerar());
						}
						// The button is enabled only if the bike price already arrived; a missing
						// structure or occupancy is treated as an error.
						if(busStruct!=null && busOccupy!=null){
							addAsientos(busStruct, busOccupy);
							//Se recibió antes el precio de bici, el botón se ejecuta
							next.setEnabled(biciRecibida);
							plazasRecibidas=true;
						}
						else
							onError(ini);
					}
					
				}

				@Override
				public void onError(AutobusReply ini) {
					// Shows a message and leaves the screen through the activity's back handling.
					parentTab.showMessage("Hubo un error tratando de obtener las plazas, por favor vuelta a intentarlo.");
					getActivity().onBackPressed();
				}

				@Override
				public void onNullReply() {
					Log.w("AutobusView", "Objeto ini nulo ");
					// A null reply goes the same way as an error.
					onError(null);
				}  			
    		};
    MyHandler<BiciReply>
    	handlerBiciIda=new MyHandler<BiciReply>(BiciReply.class,"SETDATOSBICI"){

				@Override
				public void doAction(BiciReply ini) throws IllegalStateException, JSONException, NullPointerException {
					if(previousInfo!=null){
						// The reply is stored under msgPrecioBiciIda, so getDataBundle passes it
						// on.
						previousInfo.putSerializable("msgPrecioBiciIda", ini);
						Log.i("AutobusView", "PRECIO BICI ida: "+ini.getPrecioBici());
					}
					//Llego el struct de plazas, el botón se ejecuta
					Button next=(Button)createdView.findViewById(R.id.buttonAutobusSiguiente);
					if(next!=null)
						next.setEnabled(plazasRecibidas);
					biciRecibida=true;
				}

				@Override
				public void onError(BiciReply ini) {
					// A failed bike price keeps the button disabled; a later seat reply also
					// leaves it off because biciRecibida stays false.
					Button next=(Button)createdView.findViewById(R.id.buttonAutobusSiguiente);
					if(next!=null)
						next.setEnabled(false);
				}

				@Override
				public void onNullReply() {
					Button next=(Button)createdView.findViewById(R.id.buttonAutobusSiguiente);
					if(next!=null)
						next.setEnabled(false);
				}
    		
    	},
    	handlerBiciVuelta=new MyHandler<BiciReply>(BiciReply.class,"SETDATOSBICI"){

			@Override
			public void doAction(BiciReply ini) throws IllegalStateException, JSONException, NullPointerException {
				if(previousInfo!=null){
					// Stored under msgPrecioBiciVuelta; the rest mirrors handlerBiciIda.
					previousInfo.putSerializable("msgPrecioBiciVuelta", ini);
					Log.i("AutobusView", "PRECIO BICI vuelta: "+ini.getPrecioBici());
				}
				//Llego el struct de plazas, el botón se ejecuta
				Button next=(Button)createdView.findViewById(R.id.buttonAutobusSiguiente);
				biciRecibida=true;
				if(next!=null)
					next.setEnabled(plazasRecibidas);
			}

			@Override
			public void onError(BiciReply ini) {
				Button next=(Button)createdView.findViewById(R.id.buttonAutobusSiguiente);
				if(next!=null)
					next.setEnabled(false);
			}

			@Override
			public void onNullReply() {
				Button next=(Button)createdView.findViewById(R.id.buttonAutobusSiguiente);
				if(next!=null)
					next.setEnabled(false);
			}
    		
    	};
	/* (non-Javadoc)
	 * @see com.sylaro.ventamovil.view.elements.InsideParentFragment#loadArguments(android.os.Bundle)
	 */
	@Override
	public void loadArguments(Bundle args) {
		// A null bundle leaves all state unchanged.
		if(args!=null){
			previousInfo=args;
			// Defaults to false when the key is absent.
			isModificarCompra=(args.containsKey("msgEsModificarCompra"))?args.getBoolean("msgEsModificarCompra"):false;
			try{
				Log.i("AutobusView", "autobus " + args.getString("msgOrigenName"));
			}catch(Exception e){
				Log.i("AutobusView", "Mi fallo " + e.getMessage());
			}
			// Bundle.getInt yields 0 when the key is missing, so no seats are required and
			// selection cannot hold any.
			nViajeros=args.getInt("msgNumBilletes");
			isVuelta=args.getBoolean("msgIsVuelta");
			vueltaAbierta=args.getBoolean("msgIsVueltaAbierta");
			ida=(Servicio)args.getSerializable("msgEtapaIda");
			Log.i("AutobusView", "ida: " + ida);
			Log.i("AutobusView", "bus pasajeros: "+nViajeros + " ¿isvuelta? "+isVuelta);
			vuelta=new Servicio();
			// Sin vuelta cerrada se crea una etapa ficticia con código de expedición vacío
			if(isVuelta && vueltaAbierta==false){
				vuelta=(Servicio)args.getSerializable("msgEtapaVuelta");
				Log.i("AutobusView", "Vuelta: " + vuelta);
			}
			else{
				Etapas[] aux = new Etapas[1];
				aux[0] = new Etapas();
				aux[0].EXPEDICIONCODE = "";
				vuelta.setETAPAS(aux);
			}
			
		}
		
	}
	
	/**
	 * Records the outbound leg's flag and also updates the shared flag and the note text.
	 */
	private void setSinNumerarIda(boolean sinn){
		sinNumerarIda=sinn;
		setSinNumerar(sinn);
	}
	
	private void setSinNumerarVuelta(boolean sinn){
		sinNumerarVuelta=sinn;
		setSinNumerar(sinn);
	}
	/**
	 * Updates the note text only when the view and the note exist.
	 */
	private void setSinNumerar(boolean sinNumerar){
		this.sinNumerar=sinNumerar;
		if(createdView!=null){
			View msg=createdView.findViewById(R.id.autobusViewNotaOrientativa);
			if(msg!=null){
				if(sinNumerar){
					((TextView)msg).setText("Plano orientativo.\n En este servicio los billetes son sin numerar");
				}else{
					((TextView)msg).setText("Plano orientativo.");
				}
			}
		}
	}
	
	/**
	 * Converts the selection to an array in click order; getDataBundle calls it only after isOK
	 * has ruled out null lists.
	 */
	public Asiento[] getAsientosList(LinkedList<AsientoView> src){
		Asiento[] asientos = new Asiento[src.size()];
		int i=0;
		for(ListIterator<AsientoView> li=src.listIterator();li.hasNext();)
			asientos[i++]=li.next().as;
		return asientos;
	}
	
	/**
	 * Seat image that knows its Asiento and, while selected, a label TextView drawn over it.
	 */
	class AsientoView extends ImageView{
		private Asiento as;
		private TextView name = null;
		boolean isEspecial=false;
		public AsientoView(Context context,Asiento as,ServerBusOcupacion ocupacion) {		
			super(context);
			this.as=as;			
	    	// Stairs get their own image and no click listener.
	    	if(as.TYPE.trim().equalsIgnoreCase("ES"))
	    		setImageResource(R.drawable.escalera_medio);
	    	else{	    		
	    		boolean ocup=ocupacion.isOcupado(as.NAME);
	    		// A seat counts as special only when it is free.
	    		isEspecial=!ocup && ocupacion.isEspecial(as.NAME);
	        	setImageResource((ocup)?R.drawable.asiento_gris_oscuro:((isEspecial)?R.drawable.asiento_especial:R.drawable.asiento_gris_claro));
	        	// Only free seats become clickable, and none when the leg is unnumbered;
	        	// auto-selection in addAsientos still selects them.
	        	if(!sinNumerar && (!ocup || isEspecial))
	        		this.setOnClickListener(new OnClickListener(){

	    				@Override
	    				public void onClick(View v) {
	    					myPersonalOnClick();
	    										
	    				}
	        			
	        		});	
	    	}
		}
		
		/**
		 * Removes the label if present, so calling it twice is harmless.
		 */
		private void removeLabel(){
	    	if(name != null){
	    		AbsoluteLayout layout=(AbsoluteLayout) createdView.findViewById(R.id.layoutAutobus);
	    		layout.removeView(name);
	    		name= null;
	    	}    	
	    }
	    //Da formato al TextView del asiento
	    private void addLabel(){
	    	// The label reuses the seat's layout params, so it sits exactly over the seat.
	    	AbsoluteLayout layout=(AbsoluteLayout) createdView.findViewById(R.id.layoutAutobus);
	    	AbsoluteLayout.LayoutParams params=(AbsoluteLayout.LayoutParams) this.getLayoutParams();
	    	name = new TextView(getActivity());
	    	Log.i("Autobus", "Asiento: -" + as.NAME + "-");
    		
    		name.setTextColor(Color.WHITE);
    		name.setLayoutParams(params);
    		name.setGravity(Gravity.CENTER_HORIZONTAL);
    		if (name != null)
	    		name.setText(as.NAME.trim());
    		
    		layout.addView(name, params);
	    }
		
		/**
		 * Clicking an already selected seat does nothing, so there is no deselect; a new seat is
		 * appended and the oldest is dropped once the leg holds more than nViajeros.
		 */
		public void myPersonalOnClick() {
			LinkedList<AsientoView> selectedSeats;
			if(isVuelta && !vueltaAbierta && idaSeleccionada)
				selectedSeats=selectedSeatsVuelta;
			else
				selectedSeats=selectedSeatsIda;
			if(!selectedSeats.contains(this)){
				selectedSeats.add(this);
				setImageResource(R.drawable.asiento_seleccionado);
	    		if(!sinNumerar)
	    			addLabel();
				// For example, with nViajeros 2 and seats A and B chosen, clicking C gives size 3,
				// so A is removed and gets back its free or special image.
				if(selectedSeats.size()>=nViajeros + 1){
					AsientoView quitado=selectedSeats.removeFirst();
					quitado.setImageResource((quitado.isEspecial)?R.drawable.asiento_especial:R.drawable.asiento_gris_claro);
		    		quitado.removeLabel();
				}
		    }
		}		
		
	}
	
}
