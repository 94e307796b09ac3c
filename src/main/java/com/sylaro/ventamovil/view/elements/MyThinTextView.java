package com.sylaro.ventamovil.view.elements;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sylaro.ventamovil.R;

public class MyThinTextView extends TextView {
	
	
	public MyThinTextView(Context context, AttributeSet attrs) {
		// Keeps the default text view style and adds the text look of InfoText; the font
		// goes last, as setTextAppearance resets the typeface.
		super(context, attrs);
		setTextAppearance(context, R.style.InfoText);
		init();
	}

	public MyThinTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setTypeface(getTheFont(getContext()));
	}
	
	/**
	 * Loads a new Typeface from assets on every call, so each view builds its own copy. The font
	 * file must exist under assets/fonts, or the call throws.
	 */
	public static Typeface getTheFont(Context c) {
		return Typeface.createFromAsset(c.getAssets(), "fonts/Roboto-Thin.ttf");
	}

}
