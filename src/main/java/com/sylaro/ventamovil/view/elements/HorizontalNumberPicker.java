/*
 * A plus/minus counter. The two buttons from horizontal_number_picker step the int in currentValue
 * within MIN_VALUE to MAX_VALUE (1 to 30 by default) and write it to text_view_number. Only the
 * constructor used for XML inflation exists.
 */
package com.sylaro.ventamovil.view.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylaro.ventamovil.R;

public class HorizontalNumberPicker extends LinearLayout {

	private ImageButton minusButton;
	private ImageButton plusButton;
	private int MAX_VALUE = 30;
	private int MIN_VALUE = 1;
	private int currentValue = 1;

	public HorizontalNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.horizontal_number_picker, this);

		// A missing button is only logged, and that direction is left without a click listener.
		minusButton = (ImageButton) findViewById(R.id.btn_minus);
		if (minusButton != null) {

			minusButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onDecrease();
				}
			});
		} else {
			Log.e("VentaMovil",
					"HorizontalNumberPicker() Minus button NULO!, sin listener");
		}

		plusButton = (ImageButton) findViewById(R.id.btn_plus);
		if (plusButton != null) {
			plusButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onIncrease();
				}
			});

		} else {
			Log.e("VentaMovil",
					"HorizontalNumberPicker() Plus button NULO!, sin listener");
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		minusButton.setEnabled(enabled);
		plusButton.setEnabled(enabled);
	}

	public void onIncrease() {
		// The step is skipped at the bound: at 30 with the default maximum, pressing plus changes
		// nothing. The text is written only when the value changes, so until then the view shows
		// whatever text the layout holds.
		if (currentValue + 1 <= MAX_VALUE) {
			currentValue++;
			TextView textView = (TextView) findViewById(R.id.text_view_number);
			textView.setText(String.valueOf(currentValue));
		}
	}

	public void onDecrease() {
		if (currentValue - 1 >= MIN_VALUE) {
			currentValue--;
			TextView textView = (TextView) findViewById(R.id.text_view_number);
			textView.setText(String.valueOf(currentValue));
		}
	}

	public int getValue() {
		return currentValue;
	}

	/**
	 * Stores and shows the value exactly as given, without checking it against MIN_VALUE or
	 * MAX_VALUE.
	 */
	public void setValue(int value) {
		currentValue = value;
		TextView textView = (TextView) findViewById(R.id.text_view_number);
		textView.setText(String.valueOf(currentValue));
	}

	/**
	 * Changing a bound does not move currentValue; it only limits later steps.
	 */
	public void setMaxValue(int maxValue) {
		MAX_VALUE = maxValue;
	}

	public void setMinValue(int minValue) {
		MIN_VALUE = minValue;
	}
}
