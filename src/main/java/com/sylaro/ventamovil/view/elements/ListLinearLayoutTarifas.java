/*
 * Shows each view an ArrayAdapter produces as a child of a LinearLayout, with no recycling.
 * setAdapter and this class's notifyDataSetChanged both rebuild all children. No observer is
 * registered on the adapter, so changes to it appear only after one of those two calls.
 */
package com.sylaro.ventamovil.view.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

public class ListLinearLayoutTarifas extends LinearLayout {

	private ArrayAdapter<AdaptadorListaTarifas.InfoTarifas> adapter;

	public ListLinearLayoutTarifas(Context context) {
		super(context);
	}

	public ListLinearLayoutTarifas(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListLinearLayoutTarifas(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ArrayAdapter<AdaptadorListaTarifas.InfoTarifas> getAdapter() {
		return adapter;
	}

	public void setAdapter(ArrayAdapter<AdaptadorListaTarifas.InfoTarifas> adapter) {
		this.adapter = adapter;
		updateChildren();
	}

	public void notifyDataSetChanged() {
		updateChildren();
	}

	private void updateChildren() {
		Log.i("VentaMovil", "ListLinearLayoutTarifas.updateChildren()");
		this.removeAllViews();
		if (adapter == null || adapter.isEmpty())
			return;
		for (int i=0;i<adapter.getCount();i++) {
			Log.i("VentaMovil", "ListLinearLayoutTarifas.updateChildren() - getChildCount: "+getChildCount());
			// convertView is null, so no earlier row view is offered for reuse.
			addView(adapter.getView(i, null, this));
		}
		
	}
	
    
}
