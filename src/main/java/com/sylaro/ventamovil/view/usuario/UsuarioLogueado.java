/*
 * Shows the logged-in user's name, with buttons to edit the user's data or close the session. The
 * user comes from the constructor or setUser and must be set before onActivityCreated; otherwise
 * the screen goes straight back. Closing the session clears LogedUser, removes the two stored user
 * keys from the default SharedPreferences, resets the parent's last update and moves on with
 * NOINICIA. Editing moves on with MODIFICA.
 */
package com.sylaro.ventamovil.view.usuario;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylaro.ventamovil.ParentTabFragment;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.model.User;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;
import com.sylaro.ventamovil.view.elements.MyThinTextView;

@SuppressLint("ValidFragment")
public class UsuarioLogueado extends InsideParentFragment {
	private User user;

	/**
	 * When Android recreates the fragment it uses this constructor, so user is then null and
	 * onActivityCreated goes back.
	 */
	public UsuarioLogueado() {
	}
	
	@SuppressLint("ValidFragment")
	public UsuarioLogueado(User user) {
		this();
		this.user = user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return super.onCreateView(inflater, container,savedInstanceState,
				R.layout.usuario_logueado);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (this.user == null) {
			parentTab.goBack();
		} else {
			((MyThinTextView)getActivity().findViewById(R.id.textViewNombre)).setText(user.getName());

			getActivity().findViewById(R.id.buttonModificar).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					onModificaDatos();
				}});
			getActivity().findViewById(R.id.buttonCerrar).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					onCierraSesion();
				}});
		}	
	}

	protected void onCierraSesion() {
		// The id is read before the session is closed and is used only in the log message below.
		String id = LogedUser.getUser().getUserID();
		user = null;
		LogedUser.closeSession();

		SharedPreferences prefm = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		SharedPreferences.Editor editor = prefm.edit(); 
		editor.remove("shared_preference_usr_ID__key");
		editor.remove("shared_preference_usr_JSON_key");
		// commit writes synchronously, so the keys are gone before the next screen is shown.
		editor.commit();
		Log.i("IniciaSesion", "Usuario "+id+" eliminado de SharedPrefs");
		
		parentTab.setLastUpdate(null);
		parentTab.siguiente(this,ParentTabFragment.MultipleActionType.NOINICIA);
	}

	protected void onModificaDatos() {
		parentTab.siguiente(this,ParentTabFragment.MultipleActionType.MODIFICA);
	}

	@Override
	protected void restoreState() {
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
		// Null arguments keep the earlier bundle.
		if(args!=null) {
			previousInfo = args;
		}
	}
}
