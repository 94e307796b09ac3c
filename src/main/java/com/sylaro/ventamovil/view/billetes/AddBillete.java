/*
 * Shows a form for assigning a ticket to the logged-in user. The user enters a ticket number and a
 * reference, and the code sends them to the server with the user's id as one ASIGNABILLETE
 * command. The reply is reported through the parent tab. The fields bil and ref are set in
 * onActivityCreated and read later by the click listener, isOK and the reply handler, so the click
 * listener works only after they are bound.
 */
package com.sylaro.ventamovil.view.billetes;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.ServerParentController;
import com.sylaro.ventamovil.server.serverObjects.AsignaBilleteReply;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;

import org.json.JSONException;

public class AddBillete extends InsideParentFragment {
	TextView bil;
	TextView ref;



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


		createdView = super.onCreateView(inflater, container, savedInstanceState,R.layout.add_billete);

		return createdView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			bil = (TextView) createdView.findViewById(R.id.editTextAddNumBillete);
			ref = (TextView) createdView.findViewById(R.id.editTextAddNumReferencia);
		} catch (Exception e) {
			Log.e("AddBillete", "Error tomando campos bil y ref " + e.getMessage());
		}

		// The button is looked up in the activity, not in createdView.
		Button button = (Button) getActivity().findViewById(R.id.buttonAddBillete);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request is sent only when both fields hold text.
				if (isOK() && bil != null && ref != null) {
					String bilS = ServerParentController.reformatStringForServer(bil.getText().toString());
					String refS = ServerParentController.reformatStringForServer(ref.getText().toString());
					// For example, reformatted values 123 and A9 with user id 7 give the command
					// "ASIGNABILLETE NBIL=123,NREF=A9,IDU=7".
					String[] parameters = {"ASIGNABILLETE NBIL=" + bilS + ",NREF=" + refS + ",IDU=" + LogedUser.getUser().getUserID()};
					makeConsulta(parameters, handler);
				}
			}
		});

		getActivity().findViewById(R.id.buttonAddBilleteVolver).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						parentTab.goBack();
					}
				}
		);

	}

	@Override
	public Bundle getDataBundle() {
		// Returns the received arguments unchanged.
		return previousInfo;	// NO QUEREMOS SAVE /RESTORE
	}

	@Override
	public void loadArguments(Bundle args) {
		previousInfo = args;	// NO QUEREMOS SAVE /RESTORE
	}




	@Override
	protected void restoreState() {

	}


	/**
	 * Parses each server reply as an AsignaBilleteReply before calling one of the callbacks below.
	 */
	MyHandler<AsignaBilleteReply> handler = new MyHandler<AsignaBilleteReply>(AsignaBilleteReply.class,"") {
		@Override
		public void doAction(AsignaBilleteReply ini) throws IllegalStateException, JSONException, NullPointerException {

			// Only the value "1" counts as success, and any other value shows the rejection
			// message.
			if (ini.RES_ASIGNABILLETE.equals("1")) {
				parentTab.setLastUpdate(null);

				// The ticket number is read from the field when the reply arrives, not when the
				// request was sent.
				parentTab.showMessage("Billete "+bil.getText()+ " agregado correctamente. Consulte su lista de billetes.");
			} else {
				parentTab.showMessage("El número de billete o referencia introducidos no son válidos o el billete ya no existe.");
			}
		}

		@Override
		public void onError(AsignaBilleteReply ini) {
			parentTab.showMessage("El número de billete o referencia introducidos no son válidos.");
		}


		@Override
		public void onNullReply() {
			parentTab.showMessage("Hubo un error de comunicación con el servidor. Por favor, inténtelo de nuevo más tarde.");
		};


	};


	@Override
	public boolean isOK() {
		// Any non-empty text passes, including text made only of spaces.
		return (bil.getText().length()>0 && ref.getText().length()>0);
	}
}
