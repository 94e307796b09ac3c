/*
 * Abstract contact-data form fragment. It inflates datos_contacto, collects the visible fields,
 * attaches focus-loss validators and, on request, validates the form and copies name, both
 * surnames, DNI, phone and mail into a Bundle. isOK works by moving focus through every field so
 * the validators mark their errors, then reports the first error through the parent tab. The field
 * list is only built in onActivityCreated; before that it is empty and isOK returns true.
 * Subclasses supply the next-button action through getSiguiente.
 */
package com.sylaro.ventamovil.view.elements;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.view.compra.MensajesActivity;

import java.util.LinkedList;
import java.util.ListIterator;

public abstract class DatosContacto extends InsideParentFragment {
	
	/* Codes and Messages */
	public static String msgNombre="msgNombre", msgApellido1="msgApellido1", msgApellido2 = "msgApellido2", msgDNI="msgDNI";
	public static String msgTelefono="msgTelefono", msgMail="msgMail";
	public static String msgUsuario="msgUsuario", msgPassword="msgPassword", msgOldPassword="msgOldPassword";
	/* END Codes and Messages */
	
	private LinkedList<TextView> campos = new LinkedList<TextView>();

	
	/**
	 * getSiguiente runs here, while the constructor chain is still executing and before any
	 * subclass field initializers have run. Both button ids are mapped to their actions here so
	 * that addListeners can wire them up later.
	 */
	public DatosContacto() {
		super();
		
		idFunciones.put(R.id.buttonDatoSiguiente, getSiguiente());
		idFunciones.put(R.id.buttonDatoLopd, new showLOPD());		
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		createdView = super.onCreateView(inflater, container, savedInstanceState, R.layout.datos_contacto);
		
		View v = createdView.findViewById(R.id.editTextMailRepe);
		v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				Log.i(getClass().getSimpleName(), "onFocus");
				
			}
		});
		
		loadArguments(previousInfo); 
		
		return createdView;
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The list is cleared first so that a repeated onActivityCreated on the same instance does
		// not collect every field twice.
		campos.clear();
		// This lookup goes through the activity, so the fragment's view must already be part of
		// the activity's hierarchy at this point.
		fillListWithAllDataFields((LinearLayout) getActivity().findViewById(R.id.datosLinearLayout));			

		Log.i(getClass().getSimpleName(), "Número de campos: "+campos.size());
		
		addTextValidators();
	}
	
	@Override
	public void loadArguments(Bundle args) {
		if (args != null)
			previousInfo = args;
	}
	
	protected abstract Functor getSiguiente();
	
	@Override
	public Bundle getDataBundle() {
		Log.i("DatosContactoCompra","getDatabundle parent");
		Bundle data;
		// Starts from a copy of the incoming arguments so that earlier keys pass through. The
		// contact keys are added only when isOK succeeds, and isOK itself moves focus and may show
		// an error message.
		if (previousInfo == null)
			data = new Bundle();
		else
			data = new Bundle(previousInfo);
		
		if (isOK()) {
			data.putString(msgNombre, ((EditText)createdView.findViewById(R.id.editTextName)).getText().toString());
			data.putString(msgApellido1, ((EditText)createdView.findViewById(R.id.editTextApe1)).getText().toString());
			data.putString(msgApellido2, ((EditText)createdView.findViewById(R.id.editTextApe2)).getText().toString());
			data.putString(msgDNI, ((EditText)createdView.findViewById(R.id.editTextDni)).getText().toString());
			data.putString(msgTelefono, ((EditText)createdView.findViewById(R.id.editTextTelefono)).getText().toString());
			data.putString(msgMail, ((EditText)createdView.findViewById(R.id.editTextMail)).getText().toString());
		}
		return data;
	}
	
	
	/**
	 * Opens MensajesActivity and passes condiciones_lopd in the extras as the layout it should
	 * display.
	 */
	class showLOPD extends Functor {
		@Override
		public void execute() {
			Log.i("DatosContacto","Mostrando LOPD");
			Intent launchMsg = new Intent(getActivity(), MensajesActivity.class);
			Bundle data = new Bundle();
			data.putInt(msgIdLayoutMensajeActivity, R.layout.condiciones_lopd);
			launchMsg.putExtras(data);
			startActivity(launchMsg);
		}	
	}

		
	@Override
	public boolean isOK() {
		// Requesting focus on each field in turn makes the previous one lose focus. That fires the
		// listeners set by addTextValidators, which set or clear the errors.
		requestFocusOnChildren();
		
		TextView firstWrong = searchFirstWrong();
		
		if (firstWrong != null) {
			String error = firstWrong.getError().toString();
			firstWrong.requestFocus();
			Log.i("Registro",error+" Id: "+firstWrong.getId());
			// The generic empty-field error is reworded for the message. For example, a blank
			// phone field shows "No puede haber campos vacíos" instead of "Campo vacío".
			if (error.equals("Campo vacío"))
				error = "No puede haber campos vacíos";
			parentTab.showMessage(error);
			return false;
		}
		
		return true;
	}
	
	
	/* Devuelve false si hay algún EditText visible vacío */
	public boolean checkEmptyTextViews (ViewGroup layout) {
		// This is a recursive walk. Only visible EditTexts count, while nested groups are searched
		// whatever their own visibility. An empty layout returns true.
		for (int i = 0; i < layout.getChildCount(); i ++) {
			View child = layout.getChildAt(i);
			if (child instanceof EditText) {
				if (child.getVisibility() == View.VISIBLE && ((EditText)child).getText().length() == 0)
					return false;
			}
			else if (child instanceof ViewGroup) {
				if (!checkEmptyTextViews((ViewGroup)child))
					return false;
			}
		}
		
		return true;
	}
	
	private void fillListWithAllDataFields(ViewGroup layout) {
		for (int i = 0; i < layout.getChildCount(); i ++) {
			View child = layout.getChildAt(i);
			// Button and EditText both extend TextView, so visible buttons and labels are
			// collected along with the input fields. A hidden group is skipped together with its
			// whole subtree.
			if (child.getVisibility() == View.VISIBLE && child instanceof TextView)
				campos.add(((TextView)child));
			if (child.getVisibility() == View.VISIBLE && child instanceof ViewGroup)
				fillListWithAllDataFields((ViewGroup) child);
		}
	}
	
	
	protected void requestFocusOnChildren() {
		ListIterator<TextView> li = campos.listIterator();
		while (li.hasNext()) {
			TextView campo = li.next();
			campo.requestFocusFromTouch();
			campo.requestFocus();
			
		}
		if (li.hasPrevious()) {
			li.previous().requestFocus();
		}
	}
	
	protected TextView searchFirstWrong() {
		ListIterator<TextView> li = campos.listIterator();
		TextView item;
		while (li.hasNext()) {
			item = li.next();
			// Only finds errors already set by the focus validators. Returns the first such field
			// in layout order, or null if none has an error.
			if (item.getError() != null)
				return item;
		}
			
		return null;
	}
	
	private void addTextValidators() {
		ListIterator<TextView> li = campos.listIterator();
		
		TextView item;
		while (li.hasNext()) {
			item = li.next();
			
			// Every collected field gets a plain empty check here. The specific checks below are
			// layered on top of it, so this loop must run first.
			item.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						if (((TextView)v).getText().toString().isEmpty())
							((TextView)v).setError("Campo vacío");
						else 
							((TextView)v).setError(null);
					}
				}
			});
		}	
		
		/* COMPRUEBO LA CONTRASEÑA */
		setDoubleListener(R.id.editTextPassRegistro, new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						// For example, a three-character password gets "Mínimo 4 caracteres",
						// while four or more characters clear the error.
						if (((TextView)v).getText().length() < 4)
							((TextView)v).setError("Mínimo 4 caracteres");
						else
							((TextView)v).setError(null);
					}
				}
		});
		
		/* COMPRUEBO LOS MAILS */
		setDoubleListener(R.id.editTextMail, new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (!Patterns.EMAIL_ADDRESS.matcher(((EditText)v).getText()).matches())
						((TextView)v).setError("No es un mail válido.");
				}
			}
		});
		
		setDoubleListener(R.id.editTextMailRepe, new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// Compares against the current text of editTextMail through getField, which
					// returns an empty string when that view cannot be read.
					if (!((EditText)v).getText().toString().equals(getField(R.id.editTextMail)))
						((TextView)v).setError("No coinciden los emails.");
				}
			}
		});
		
	}
	
	/**
	 * Takes the focus listener the view already has and installs a MyDoubleOnFocusChangeListener
	 * built from it and the new one. Each call wraps the result of the previous call.
	 */
	protected void setDoubleListener(int id, View.OnFocusChangeListener newListener) {
		View v = getActivity().findViewById(id);
		View.OnFocusChangeListener previousListener = v.getOnFocusChangeListener();
		v.setOnFocusChangeListener(new MyDoubleOnFocusChangeListener(previousListener, newListener));
		
	}
}
