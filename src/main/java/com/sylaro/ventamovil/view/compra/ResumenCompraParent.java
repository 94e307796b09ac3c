/*
 * Holds the purchase data shared by the summary screens and writes it into the layout each
 * subclass names through getIdLayout. The call order matters. onCreateView inflates createdView.
 * loadArguments then copies contact details, the route, each leg's service, the seats and the
 * per-traveller fares from a Bundle into protected fields. rellenaCampos reads those fields into
 * the view: a contact line, one block per traveller fare, and the passenger-and-seat list for the
 * outbound leg and, if there is a return leg, for that one too. When there is no return leg, the
 * return section is removed from the screen.
 */
package com.sylaro.ventamovil.view.compra;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylaro.utils.NicePrinting;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.model.Asiento;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.model.Servicio;
import com.sylaro.ventamovil.model.User;
import com.sylaro.ventamovil.view.elements.AdaptadorListaTarifas;
import com.sylaro.ventamovil.view.elements.DatosContacto;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;
import com.sylaro.ventamovil.view.elements.ListLinearLayoutBilletes;
import com.sylaro.ventamovil.view.elements.MyThinTextView;

import java.util.ArrayList;

/**
 * Clase que representa la pestaña con el resumen de la compra.<br><br>
 * Puede ser dos cosas: Un resumen de lo ya comprado, o un resumen de la operacion que se va a realizar.<br>
 * <p>A su vez, en este fragment se mantienen operativas 2 tipos de funcionalidades:</p>
 * <ul>
 * <li> Por un lado la de leer las condiciones de la contratación</li>
 * <li> Por otro la de aceptar realizar la compra ( Indispensable si es resumen previo pago )</li>
 * </ul>
 */
@Deprecated
public abstract class ResumenCompraParent extends InsideParentFragment {
    
	/**
	 * Contact name, first surname and DNI, read from the DatosContacto keys and shown in the
	 * header lines.
	 */
	protected String nombre;
	protected String apellido1;
	protected String dni;
	/**
	 * Route stop ids and display names. The names build the leg titles, and the ids go to
	 * subclasses' server requests.
	 */
	protected String idOrigen;
	protected String idDestino;
	protected String nameOrigen;
	protected String nameDestino;
	/**
	 * Set only when vuelta is true. For a one-way trip it stays at its previous value.
	 */
	protected Servicio servicioIda;
	protected Servicio servicioVuelta;
	protected boolean vuelta;
	/**
	 * Read only by this class's loadArguments; subclasses that override that method without
	 * reading the key leave it null.
	 */
	protected String tipoVuelta;
	/**
	 * One seat per traveller on each leg. The return array is filled only when vuelta is true.
	 */
	protected Asiento asientosIda[];
	protected Asiento asientosVuelta[];
	/**
	 * Fare details for each traveller. rellenaCampos adds one description block per entry.
	 */
	protected AdaptadorListaTarifas.InfoTarifas viajerosInfo[];
	/**
	 * Either the logged-in user or a guest User with ID "0" built from the contact keys.
	 */
	protected User usr;
		
	/**
	 * Identificador para la url
	 */
	static public final String msgUrlTpv = "msgUrlTpv";
	/**
	 * Identificador para email
	 */
	static public final String msgEmail = "msgEmail";
	/**
	 * Identificador para número de tarjeta
	 */
	static public final String msgTarjeta = "msgTarjeta";
	/**
	 * Identificador para mes de caducidad de tarjeta
	 */
	static public final String msgMesCad = "msgMesCad";
	/**
	 * Identificador para año de caducidad de tarjeta
	 */
	static public final String msgAnnoCad = "msgAnnoCad";
	
	
	/**
	 * Layout resource inflated by onCreateView, supplied by each subclass.
	 */
	public abstract int getIdLayout();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		createdView = super.onCreateView(inflater, container, savedInstanceState, getIdLayout());
		
		return createdView;
	}
	
	@Override
	public Bundle getDataBundle() 
	{
		// Copies previousInfo into a new Bundle, or returns an empty one if no arguments were
		// loaded.
		Bundle b = new Bundle();
		if(previousInfo != null)
		{
			b = new Bundle(previousInfo);						
		}
		return b;
	}
	
	/**
	 * Requires createdView to be inflated and loadArguments to have set viajerosInfo, the seat
	 * arrays and the services. A null viajerosInfo makes the loop below throw.
	 */
	protected void rellenaCampos()
	{
		TextView nombreTextView = (TextView) createdView.findViewById(R.id.textViewResumenNombre);
		nombreTextView.setText("Nombre: "+nombre + " " + apellido1);
		TextView dniTextView = (TextView) createdView.findViewById(R.id.textViewResumenDNI);
		
		dniTextView.setText("DNI: "+dni);
		
		LinearLayout descBilletes = (LinearLayout) createdView.findViewById(R.id.resumenDescripcionLayout);
		
		// Appends the fare blocks in array order, so traveller N's block is child N-1.
		for(AdaptadorListaTarifas.InfoTarifas it : viajerosInfo)
		{
			descBilletes.addView(createInfoBilletes(it));
		}
		
		// Quita la regla separadora del último bloque de billetes
		try
		{
			// The last child is the last fare block, and its last child is the ruler, which
			// createInfoBilletes always adds last. With no fare entries, getChildAt(-1) returns
			// null, and the resulting exception is caught and logged.
			ViewGroup deslayout = (ViewGroup)descBilletes.getChildAt(descBilletes.getChildCount() - 1);
			deslayout.removeViewAt(deslayout.getChildCount() - 1);
		}
		catch(Exception e)
		{
			Log.e("ResumenCompra", "Error eliminando última línea "+ e.getMessage());
			NicePrinting.printStackTraceToLog("ResumenCompra", e);
		}	
		
		// The outbound leg is always filled; the return leg only when vuelta is true.
		rellenaResumenViajeros(true);
		
		if(vuelta)
			rellenaResumenViajeros(false);
		else
		{
			Log.i("VentaMovil", "Eliminar layout vuelta de la pantalla. INTENTAR");
			try
			{
				// For a one-way trip, the return section is detached from its parent. If the view
				// is missing or its parent is not a LinearLayout, the failure is logged and the
				// section stays.
				LinearLayout layoutVuelta = (LinearLayout)createdView.findViewById(R.id.resumenViajerosVueltaLayout);
				LinearLayout p = (LinearLayout)layoutVuelta.getParent();
				p.removeView(layoutVuelta);
			}
			catch(Exception e)
			{
				Log.e("VentaMovil", "No se pudo eliminar layout "+e.getMessage());
			}
		}
	}
	
	/**
	 * Chooses the view ids, title and seats for one leg. The return title swaps the stops: with
	 * nameOrigen "A" and nameDestino "B" the titles are "IDA: A - B" and "VUELTA: B - A".
	 */
	private void rellenaResumenViajeros(boolean ida)
	{
		
		LinearLayout layout;
		ListLinearLayoutBilletes billete;
		String title;
		int idTitle;
		Asiento asientos[];
		if(ida)
		{
			layout = (LinearLayout) createdView.findViewById(R.id.resumenViajerosIdaLayout);
			billete = (ListLinearLayoutBilletes) createdView.findViewById(R.id.resumenBilleteIda);
			
			title = "IDA: "+nameOrigen+" - "+nameDestino;
			idTitle = R.id.titleResumenIda;
			asientos = asientosIda;
		}
		else
		{
			layout = (LinearLayout) createdView.findViewById(R.id.resumenViajerosVueltaLayout);
			billete = (ListLinearLayoutBilletes) createdView.findViewById(R.id.resumenBilleteVuelta);
			
			title = "VUELTA: "+nameDestino+" - "+nameOrigen;
			idTitle = R.id.titleResumenVuelta;
			asientos = asientosVuelta;
		}
		// Sets the list as not bought and not clickable, so it only displays the service.
		billete.setBilletesComprados(false);
		billete.setClickableItems(false);
		
		TextView tvTitle = (TextView)layout.findViewById(idTitle);
		tvTitle.setText(title);
		
		// A one-element list holding that leg's Servicio, which is used here as a Listable.
		ArrayList<ListLinearLayoutBilletes.Listable> serv = new ArrayList<ListLinearLayoutBilletes.Listable>(1);
		serv.add(ida ? servicioIda : servicioVuelta);
		billete.addDataList(serv);
		
		// Numbering starts at 1. The post-increment in the text gives two seats named 12 and 13
		// the lines "Viajero 1 … Asiento: 12" and "Viajero 2 … Asiento: 13".
		int i = 1;
		
		for(Asiento a : asientos)
		{
			MyThinTextView tv = new MyThinTextView(getActivity(), null);
			tv.setText("Viajero "+i+++"\t\t\t Asiento: "+a.NAME);
			layout.addView(tv);
		}	
	}
	
	/**
	 * Builds one vertical block: a white spacer, then the fare text, the luggage and the bicycle
	 * answer, a plain spacer, and finally a dark-grey ruler 2 pixels high. The ruler must stay
	 * last, because rellenaCampos removes the last child of the final block.
	 */
	private View createInfoBilletes(AdaptadorListaTarifas.InfoTarifas info)
	{
		LinearLayout ll = new LinearLayout(getActivity());
		
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		
		
		MyThinTextView tarifa = new MyThinTextView(getActivity(), null);
		tarifa.setText(info.tarifaTexto);
		MyThinTextView equipaje = new MyThinTextView(getActivity(), null);
		equipaje.setText(info.getEquipaje());
		MyThinTextView bici = new MyThinTextView(getActivity(), null);
		// The answer depends only on the outbound bicycle flag of this fare entry.
		bici.setText("¿Bicicleta? "+(info.isBicicletaIda() ? "Sí" : getResources().getString(R.string.no)));
		
		View ruler = new View(getActivity());
		ruler.setBackgroundColor(getResources().getColor(R.color.dark_grey));
		
		View blankruler = new View(getActivity());
		
		blankruler.setBackgroundColor(getResources().getColor(R.color.white));
		
		View blankruler1 = new View(getActivity());
		
		ll.addView(blankruler);
		ll.addView(tarifa);
		ll.addView(equipaje);
		ll.addView(bici);
		ll.addView(blankruler1);
		ll.addView(ruler,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
		
		return ll;
	}	
	
	/**
	 * Works like the subclass version, but also reads tipoVuelta. When a user is logged in, the
	 * caller's Bundle is overwritten with the account's contact data and kept as previousInfo.
	 */
	@Override
	public void loadArguments(Bundle args)
	{		
		if(args != null)
		{
			if(LogedUser.isLogedIn())
			{
				args.putString(DatosContacto.msgNombre, LogedUser.getUser().NOM);
				args.putString(DatosContacto.msgApellido1, LogedUser.getUser().AP1);
				args.putString(DatosContacto.msgDNI, LogedUser.getUser().DNI);
				args.putString(DatosContacto.msgMail, LogedUser.getUser().EMA);
				usr = LogedUser.getUser();
			}
			else
			{
				usr = new User();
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
			
			previousInfo = args;
			
			try
			{
				Log.i("VentaMovil", "resumen "+args.getString("msgOrigenName"));
			}
			catch(Exception e)
			{
				Log.e("VentaMovil", "Mi fallo "+e.getMessage());
			}
			
			try
			{
				idOrigen = args.getString("msgOrigen");
				idDestino = args.getString("msgDestino");
				nameOrigen = args.getString("msgOrigenName");
				nameDestino = args.getString("msgDestinoName");
				vuelta = args.getBoolean("msgIsVuelta");
				servicioIda = (Servicio)args.getSerializable("msgEtapaIda");
				if(vuelta)
					servicioVuelta = (Servicio)args.getSerializable("msgEtapaVuelta");
				asientosIda = (Asiento[])args.getSerializable(AutobusView.msgPlazasIda);
				if(vuelta)
					asientosVuelta = (Asiento[])args.getSerializable(AutobusView.msgPlazasVuelta);
				viajerosInfo = TarifasEquipaje.extractInfoTarifasFromSerializable(args.getSerializable("msgInfoViajeros"));
				nombre = args.getString(DatosContacto.msgNombre);
				apellido1 = args.getString(DatosContacto.msgApellido1);
				dni = args.getString(DatosContacto.msgDNI);
				// Read last in the shared try block, so an earlier failed read leaves it unset.
				tipoVuelta = args.getString("msgTipoVuelta");
			}		
			catch(Exception e)
			{
				Log.e("ResumenCompra", "Algo no se leyó bien de args..."+e.getMessage());
				NicePrinting.printStackTraceToLog("ResumenCompra", e);
			}
		}
	}
	
	
}
