/*
 * Shows the summary screen for a purchase that has already been made, inside a parent tab. Its two
 * buttons are tied to actions through the inherited idFunciones map: one shows the contract
 * conditions and the other starts the payment activity. loadArguments copies the purchase data
 * from the incoming Bundle into the inherited fields and keeps that Bundle as previousInfo.
 * Finalizar reads previousInfo when it builds the payment Intent, so arguments must be loaded
 * before the button is pressed. The payment activity returns its reply under request code 107, and
 * onActivityResult only logs it.
 */
package com.sylaro.ventamovil.view.compra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylaro.utils.NicePrinting;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.model.Asiento;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.model.Servicio;
import com.sylaro.ventamovil.model.User;
import com.sylaro.ventamovil.server.ErrorCodes;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.serverObjects.ServerBuyRefReply;
import com.sylaro.ventamovil.server.serverObjects.ServerSetRefReply;
import com.sylaro.ventamovil.view.elements.DatosContacto;

import java.io.Serializable;

import org.json.JSONException;

/**
 * Runs the purchase-summary flow. The read button opens the conditions and the accept button opens
 * the payment gateway through Finalizar.
 */
@Deprecated
public class ResumenCompraFinalizada extends ResumenCompraParent
{
	/**
	 * Registers the Functor for each button id when the fragment is constructed, before any view
	 * exists.
	 */
	public ResumenCompraFinalizada()
	{
		idFunciones.put(R.id.resumenButtonLeer, new LeerCondiciones());
		idFunciones.put(R.id.resumenButtonAcepto, new Finalizar());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Inflates the layout named by getIdLayout through the parent's four-argument overload and
		// keeps the result in createdView, where the parent's fill methods look up their widgets.
		createdView = super.onCreateView(inflater, container, savedInstanceState, getIdLayout());
		return createdView;
	}
	
	@Override
	public Bundle getDataBundle() 
	{
		// Returns a new Bundle with the same entries as previousInfo, so a caller that adds keys
		// does not change the stored arguments; if nothing was loaded, the result is empty.
		Bundle b = new Bundle();
		if(previousInfo != null)
		{
			b = new Bundle(previousInfo);
		}
		return b;
	}
	
	@Override
	public boolean isOK() 
	{
		// Always reports the step as not complete.
		return false;
	}
	
	@Override
	protected void restoreState() 
	{
	}
		
	/**
	 * When a user is logged in, the caller's Bundle is changed in place: the user's name, first
	 * surname, DNI and email overwrite the contact keys, so later reads of those keys see the
	 * account data. Otherwise a guest User with ID "0" is built from whatever contact keys are
	 * present. Missing keys give null fields.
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
			
			// Keeps the same Bundle instance, including the keys written above, and does not copy
			// it.
			previousInfo = args;
			
			try
			{
				// The log call has its own try so that a failure while logging cannot stop the
				// field loading below.
				Log.i("VentaMovil", "resumen "+args.getString("msgOrigenName"));
			}
			catch(Exception e)
			{
				Log.e("VentaMovil", "Mi fallo "+e.getMessage());
			}
			
			// All reads share one try block, so an exception such as a failed cast stops at that
			// read, and the later fields keep their earlier values.
			try
			{
				idOrigen = args.getString("msgOrigen");
				idDestino = args.getString("msgDestino");
				nameOrigen = args.getString("msgOrigenName");
				nameDestino = args.getString("msgDestinoName");
				// getBoolean returns false for a missing key. In that case the return-leg service
				// and seats are not read and keep whatever they held before.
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
			}		
			catch(Exception e)
			{
				Log.e("ResumenCompra", "Algo no se leyó bien de args..."+e.getMessage());
				NicePrinting.printStackTraceToLog("ResumenCompra", e);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only request code 107, the code Finalizar uses, with RESULT_OK is handled. Any other
		// code or result is ignored.
		switch(requestCode)
		{
		case 107:
			switch(resultCode)
			{
			case Activity.RESULT_OK:
				// A missing extra leaves result null, so the field access on ini throws. That case
				// and a reply of the wrong type are both caught and only logged.
				Serializable result = data.getSerializableExtra("Msg_result_activity");
				ServerBuyRefReply ini = null;
				try
				{
					ini = (ServerBuyRefReply)result;
					Log.i("ResumenCompra", "Resultado reasign: " + ini.REASIGN);
					Log.i("ResumenCompra", "Resultado billetes: " + ini.BILLETES.length);
				}
				catch(Exception e)
				{
					Log.e("ResumenCompra", "Error cast: "+e.getMessage());
					NicePrinting.printStackTraceToLog("ResumenCompra", e);
				}
				break;	
			}					
		}		
	}

	/**
	 * Parses replies tagged "SETREFREPLY" into ServerSetRefReply. On success it only logs, and a
	 * null reply is ignored.
	 */
	MyHandler<ServerSetRefReply> handlerCheckRef = new MyHandler<ServerSetRefReply>(ServerSetRefReply.class, "SETREFREPLY")  
	{
		@Override
		public void doAction(ServerSetRefReply ini) throws IllegalStateException, JSONException, NullPointerException 
		{
			Log.i("ResumenCompra", "Handler 2 No hubo error");			
		}
		
		@Override
		public void onNullReply() {}
		
		@Override
		public void onError(ServerSetRefReply ini)
		{
			// Turns the reply's error code into a message and shows it through the parent tab.
			parentTab.showMessage( ErrorCodes.getErrorStringForCode(ini.ERROR));
		}
	};

	@Override
	public int getIdLayout() {
		
		return R.layout.resumen_compra_fin;
	}
	
	/**
	 * Starts the payment activity and passes only the email extra.
	 */
	class Finalizar extends Functor
	{

		@Override
		public void execute() 
		{
			Log.i("ResumenCompra", "Aceptar Compra");
			Intent tpvIntent = new Intent(getActivity(), PasarelaPagoActivity.class);
			// Uses the logged-in user's email; otherwise reads msgMail from previousInfo, which
			// must already have been set by loadArguments.
			if(LogedUser.isLogedIn())
				tpvIntent.putExtra("msgEmail", LogedUser.getUser().EMA);
			else
				tpvIntent.putExtra("msgEmail", previousInfo.getString(DatosContacto.msgMail));
			// Request code 107 sends the activity's result back to onActivityResult above.
			startActivityForResult(tpvIntent, 107);
		}			
	}
	
	/**
	 * Opens MensajesActivity and tells it through an int extra which layout to show, here the
	 * conditions layout.
	 */
	class LeerCondiciones extends Functor
	{
		@Override
		public void execute() 
		{
			Log.i("ResumenCompra", "Leer condiciones");
			Intent i = new Intent(getActivity(), MensajesActivity.class);
			Bundle b = new Bundle();
			b.putInt("msgIdLayoutMensajeActivity", R.layout.condiciones);
			i.putExtras(b);
            startActivity(i);
		}		
	}
	
}
