/*
 * Shows the purchase summary before payment and readies the payment gateway through a chain of two
 * server requests. Once the activity is created, it loads previousInfo into the parent's fields,
 * disables the accept button, sends setRef built from those fields, and fills the screen.
 * handlerCheckRef takes the returned reference and sends checkRefByRef. handlerRefTpv stores the
 * gateway URL in urltpv and only then enables accept. AceptarCompra passes that URL and the email
 * to the payment activity under request code 107.
 */
package com.sylaro.ventamovil.view.compra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sylaro.utils.NicePrinting;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.model.Asiento;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.server.ErrorCodes;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.serverObjects.ServerBuyRefReply;
import com.sylaro.ventamovil.server.serverObjects.ServerCheckRefByRefReply;
import com.sylaro.ventamovil.server.serverObjects.ServerSetRefReply;
import com.sylaro.ventamovil.view.elements.DatosContacto;

import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONException;

@Deprecated
public class ResumenCompraPrePago extends ResumenCompraParent
{
	/**
	 * Gateway URL, null until handlerRefTpv succeeds. The accept button stays disabled until that
	 * point.
	 */
	private String urltpv;
	/**
	 * Both flags stay false in this class and are passed as-is into setRef.
	 */
	private boolean isModificarCompra = false;
	
	boolean vueltaAbierta = false;
	
	public ResumenCompraPrePago()
	{
		idFunciones.put(R.id.resumenButtonLeer, new LeerCondiciones());
		idFunciones.put(R.id.resumenButtonAcepto, new AceptarCompra());
	}
	

	@Override
	public int getIdLayout()
	{		
		return R.layout.resumen_compra;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);	
		
		// Fields must be loaded before they are used by the request and the fill step. The button
		// is disabled first so that accept cannot be pressed before a URL is known.
		loadArguments(previousInfo);
		setEnabledId(R.id.resumenButtonAcepto, false);
		sendPetition();
		rellenaCampos();
	}

	@Override
	public Bundle getDataBundle() 
	{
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
		return false;
	}
	
	@Override
	protected void restoreState() 
	{
	}
	
	protected void sendPetition()
	{
		try
		{
			Log.i("ResumenCompra", "Haciendo consulta..");
			Log.i("ResumenCompra", "Fecha - "+servicioIda.getDateSalida());
			Log.i("ResumenCompra", "Asientos- "+asientosIda.length+" - "+Asiento.arrayToString(asientosIda)); 
			Log.i("ResumenCompra", "Descuentos- "+viajerosInfo.length+" - "+Arrays.toString(viajerosInfo));
						
			// The request string goes first, followed by a second tag entry. Any exception here,
			// including a null service or seat array hit by the logging above, is only logged: no
			// request is sent, and accept stays disabled.
			String parameters[] = {server.setRef(idOrigen, idDestino, vuelta, vueltaAbierta, tipoVuelta, servicioIda, servicioVuelta, asientosIda, asientosVuelta, viajerosInfo, usr, isModificarCompra, false), "GETFLAG confirmacion"};
			makeConsulta(parameters, handlerCheckRef);			
		}
		catch(Exception e)
		{
			Log.e("ResumenCompra", "Algo fue mal creando consulta..."+e.getMessage());
			NicePrinting.printStackTraceToLog("ResumenCompra", e);
		}
	}
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Handles only request code 107 with RESULT_OK. A missing or wrongly typed reply is caught
		// and logged.
		switch(requestCode)
		{
		case 107:
			switch(resultCode)
			{
			case Activity.RESULT_OK:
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

	MyHandler<ServerSetRefReply> handlerCheckRef = new MyHandler<ServerSetRefReply>(ServerSetRefReply.class, "SETREFREPLY")  
	{
		@Override
		public void doAction(ServerSetRefReply ini) throws IllegalStateException, JSONException, NullPointerException 
		{
			Log.i("ResumenCompra", "Handler 2 No hubo error");
			// Uses the reference from the first reply to build the second request, and keeps
			// accept disabled while that request is pending.
			String parameters[] = {server.checkRefByRef(ini.REF),"GETFLAG pasarela"};
			setEnabledId(R.id.resumenButtonAcepto, false);
			makeConsulta(parameters, handlerRefTpv);
		}
		
		@Override
		public void onNullReply() {}
		
		@Override
		public void onError(ServerSetRefReply ini)
		{
			// Shows the server error. Accept stays disabled, so payment cannot start.
			parentTab.showMessage(ErrorCodes.getErrorStringForCode(ini.ERROR));
		}
	};
	
	MyHandler<ServerCheckRefByRefReply> handlerRefTpv = new MyHandler<ServerCheckRefByRefReply>(ServerCheckRefByRefReply.class, "CHECKREFREPLY")  
	{
		@Override
		public void doAction(ServerCheckRefByRefReply ini) throws IllegalStateException, JSONException, NullPointerException 
		{
			Log.i("ResumenCompra", "Handler 3 No hubo error");
			// Saves the URL before enabling the button, so AceptarCompra always finds it set.
			urltpv = ini.URLTPV;
						
			setEnabledId(R.id.resumenButtonAcepto, true);
		}
		
		@Override
		public void onNullReply() 
		{
		}
		
		@Override
		public void onError(ServerCheckRefByRefReply ini)
		{
			parentTab.showMessage(ErrorCodes.getErrorStringForCode(ini.ERROR));
		}
	};	
	
	class AceptarCompra extends Functor
	{
		@Override
		public void execute() 
		{
			Log.i("ResumenCompra", "Aceptar Compra");

			Intent tpvIntent = new Intent(getActivity(), PasarelaPagoActivity.class);
			// Uses the account email when logged in; otherwise uses the contact email kept in
			// previousInfo.
			if(LogedUser.isLogedIn())
			tpvIntent.putExtra("msgEmail", LogedUser.getUser().EMA);
			else
			tpvIntent.putExtra("msgEmail", previousInfo.getString(DatosContacto.msgMail));
			tpvIntent.putExtra("msgUrlTpv", urltpv);
			// Passes the stored URL under the same key as the parent's msgUrlTpv constant; code
			// 107 brings the result back to onActivityResult.
			startActivityForResult(tpvIntent, 107);
		}			
	} 
	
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
