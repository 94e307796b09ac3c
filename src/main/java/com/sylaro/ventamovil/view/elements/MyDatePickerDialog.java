package com.sylaro.ventamovil.view.elements;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

/**
 * DatePickerDialog que recibe el año contado desde 1900 (como Date.getYear()) y que puede ofrecer
 * un botón más, "Vuelta abierta", que elige la vuelta sin fecha.
 */
public class MyDatePickerDialog extends DatePickerDialog {

	private final OnDateSetListener listener;
	private boolean vueltaAbierta = false;

	public MyDatePickerDialog(Context context, OnDateSetListener listener, int anyo, int mes, int dia) {
		// El listener no se pasa al padre: solo onClick lo avisa, una vez por elección.
		super(context, null, anyo + 1900, mes, dia);
		this.listener = listener;
	}

	/**
	 * Con true muestra el botón "Vuelta abierta". Debe llamarse antes de mostrar el diálogo.
	 */
	public void setVueltaAbiertaEnabled(boolean enabled) {
		if (enabled)
			setButton(BUTTON_NEUTRAL, "Vuelta abierta", this);
	}

	/**
	 * Si la última elección fue "Vuelta abierta" en vez de una fecha.
	 */
	public boolean isVueltaAbierta() {
		return vueltaAbierta;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE || which == BUTTON_NEUTRAL) {
			vueltaAbierta = (which == BUTTON_NEUTRAL);
			DatePicker dp = getDatePicker();
			dp.clearFocus();
			if (listener != null)
				listener.onDateSet(dp, dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
		} else
			super.onClick(dialog, which);
	}

}
