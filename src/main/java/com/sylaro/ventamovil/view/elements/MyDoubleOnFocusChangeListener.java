/*
 * Chains two focus listeners so a view keeps its earlier one: each focus change goes first to the
 * previous listener, if any, then to the new one, which must not be null.
 */
package com.sylaro.ventamovil.view.elements;

import android.view.View;

class MyDoubleOnFocusChangeListener implements View.OnFocusChangeListener {
	
	private View.OnFocusChangeListener firstListener, secondListener;

	public MyDoubleOnFocusChangeListener(
			View.OnFocusChangeListener previousListener,
			View.OnFocusChangeListener newListener) {
		firstListener = previousListener;
		secondListener = newListener;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
    	if (firstListener != null) {
    		firstListener.onFocusChange(v, hasFocus);
    	}
    	secondListener.onFocusChange(v, hasFocus);
	}

}
