/*
 * Shows one title and value pair as a row. Each constructor inflates billete_info_row into this
 * LinearLayout and keeps its two TextViews, and setTitleValor fills them. The three standard
 * constructors repeat the same inflate-and-lookup steps, so a row works whether it is declared in
 * XML or created in code.
 */
package com.sylaro.ventamovil.view.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylaro.ventamovil.R;

public class BilleteInfoRow extends LinearLayout{
	private TextView titleView;
	private TextView valorView;
	
	public BilleteInfoRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated children to this row, which is why
		// findViewById on the row finds them in the next lines.
		inflater.inflate(R.layout.billete_info_row, this);
		
		titleView = (TextView) findViewById(R.id.billeteRowtextViewTitle);
		valorView = (TextView) findViewById(R.id.billeteRowtextViewValor);
    }
	
	public BilleteInfoRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.billete_info_row, this);
		
		titleView = (TextView) findViewById(R.id.billeteRowtextViewTitle);
		valorView = (TextView) findViewById(R.id.billeteRowtextViewValor);
	}
	
	public BilleteInfoRow(Context context) {
        super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.billete_info_row, this);
		
		titleView = (TextView) findViewById(R.id.billeteRowtextViewTitle);
		valorView = (TextView) findViewById(R.id.billeteRowtextViewValor);
	}

	/**
	 * This constructor is for code only. It chains to the one-argument constructor so both
	 * TextViews exist before their text is set.
	 */
	public BilleteInfoRow(Context c, String titulo, String valor) {
		this(c);
		setTitleValor(titulo, valor);
	}

	public void setTitleValor(String titulo, String valor) {
		titleView.setText(titulo);
		valorView.setText(valor);
	}
}
