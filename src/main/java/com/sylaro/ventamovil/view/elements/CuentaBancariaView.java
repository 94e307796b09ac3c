/*
 * Form block for card data. All constructors end in the three-argument one, which inflates
 * cuenta_bancaria into this layout. The getters and setters read or write the card number, CCV and
 * expiry views directly. Nothing is cached: each call looks the view up again with findViewById,
 * so a getter returns whatever is on screen at that moment.
 */
package com.sylaro.ventamovil.view.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylaro.ventamovil.R;

public class CuentaBancariaView extends LinearLayout {

	public CuentaBancariaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.cuenta_bancaria, this, true);
	}
	
	public CuentaBancariaView(Context context) {
        this(context, null);
    }

    public CuentaBancariaView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }
	
	public String getNumeroTarjeta() {
		return ((EditText) findViewById(R.id.editTextTarjeta)).getText().toString();
	}
	
	public String getCCV() {
		return ((EditText)findViewById(R.id.editTextTarjetaCCV)).getText().toString();
	}
	
	/**
	 * The expiry date is read as plain text from a TextView, not from an EditText like the other
	 * two fields.
	 */
	public String getExpDate() {
		return ((TextView)findViewById(R.id.textViewTarjetaExpireDate)).getText().toString();
	}
	
	/**
	 * Fills number, CCV and expiry in one call, in that order, through the single-field setters.
	 */
	public void setTarjetaCcvDate(String tarjeta, String CCV, String expDate) {
		setNumeroTarjeta(tarjeta);
		setCCV(CCV);
		setExpDate(expDate);
	}
	
	public void setNumeroTarjeta(String number) {
		((EditText) findViewById(R.id.editTextTarjeta)).setText(number);
	}
	
	public void setCCV(String number) {
		((EditText)findViewById(R.id.editTextTarjetaCCV)).setText(number);
	}
	
	public void setExpDate(String expDate) {
		((TextView)findViewById(R.id.textViewTarjetaExpireDate)).setText(expDate);
	}
	
	public void showDatePickerDialogNoDay(View v) {
		
	}
	
	public boolean isValidTarjeta() {
		Log.w("Cuenta Bancaria","Comprobar número de cuenta válido");
		return true;
	}
	
	int ordinalCuenta = 1;

}
