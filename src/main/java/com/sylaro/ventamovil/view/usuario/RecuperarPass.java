/*
 * Lets the user ask for a new password by e-mail. A click on buttonRecordarPass calls
 * onRecordarPass, which sends the typed address through makeConsulta, and the handler reports the
 * reply. The button is disabled while a request is pending, and each of the handler's three
 * callbacks enables it again.
 */
package com.sylaro.ventamovil.view.usuario;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.server.ErrorCodes;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.serverObjects.NewPassReply;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;
import com.sylaro.ventamovil.view.elements.MyThinEditText;

import org.json.JSONException;

public class RecuperarPass extends InsideParentFragment {
	
	/**
	 * Receives the reply to the request started in onRecordarPass. Every callback re-enables
	 * buttonRecordarPass to undo the disable there; a callback that skipped this would leave the
	 * screen unable to send again.
	 */
	MyHandler<NewPassReply> handler = new MyHandler<NewPassReply> (NewPassReply.class, "GETNEWPASSREPLY") {

		@Override
		public void doAction(NewPassReply ini) throws IllegalStateException,
				JSONException, NullPointerException {
			Log.i("RecuperarPass", "Handler No hubo error");
			parentTab.showMessage( "Por favor, compruebe su bandeja de entrada." );
			getActivity().findViewById(R.id.buttonRecordarPass).setEnabled(true);
			// Leaves this screen only after a successful reply. On error the user stays here to
			// retry.
			parentTab.goBack();
		}

		@Override
		public void onError(NewPassReply ini) {
			Log.i("RecuperarPass", "Handler error");
			// The reply's ERROR code is turned into the text shown to the user.
			parentTab.showMessage(ErrorCodes.getErrorStringForCode(ini.ERROR));
			getActivity().findViewById(R.id.buttonRecordarPass).setEnabled(true);
		}

		@Override
		public void onNullReply() {
			Log.i("RecuperarPass", "Handler null reply");
			parentTab.showMessage("Ocurrió un error de comunicación con el servidor. Inténtelo de nuevo más tarde");
			getActivity().findViewById(R.id.buttonRecordarPass).setEnabled(true);
		}
		
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container,savedInstanceState, R.layout.recuperar_pass);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The listener is attached here because the inflated view exists by this point in the
		// lifecycle.
		getView().findViewById(R.id.buttonRecordarPass).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onRecordarPass();
			}});
	}

	@Override
	protected void restoreState() {
	}

	public void onRecordarPass()   {
		String mail = ((MyThinEditText)getActivity().findViewById(R.id.editTextMailRecuperar)).getString();
		// An empty address sends nothing and leaves the button enabled.
		if(mail.isEmpty()){
			parentTab.showMessage("Por favor, introduzca el mail");
		}else{
			// The button is disabled before the request goes out, so a second click can't start
			// another one until a callback runs.
			getActivity().findViewById(R.id.buttonRecordarPass).setEnabled(false);
			String[] parameters = {server.getNewPass(mail)};
			makeConsulta(parameters, handler);
			Toast.makeText(getActivity(), "Iniciando...", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean isOK() {
		return true;
	}

	@Override
	public Bundle getDataBundle() {
		return previousInfo;
	}

	@Override
	public void loadArguments(Bundle args) {
		if(args!=null) {
			// A null bundle keeps the previous one, so getDataBundle keeps returning the last
			// non-null arguments.
			previousInfo = args;
		}
	}
}
