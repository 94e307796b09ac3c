package com.sylaro.ventamovil.view.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.sylaro.ventamovil.R;

public class MyThinEditText extends EditText {

	public MyThinEditText(Context context, AttributeSet attrs) {
		// Keeps the default edit field style and adds the text look of ThinTextEdit; the font
		// goes last, as setTextAppearance resets the typeface.
		super(context, attrs);
		setTextAppearance(context, R.style.ThinTextEdit);
		init();
	}
	
	public MyThinEditText(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setTypeface(MyThinTextView.getTheFont(getContext()));
		// Sets the width to 12 ems.
		setEms(12);
		
	}
	
	/**
	 * Devuelve el texto sin '%' y con '&' y '\'' escapados como entidades.
	 */
	public String getString() {
		// '&' must be escaped before the quote, otherwise the '&' inside "&lsquo;" would be
		// escaped again. Example: "50% R&B's" becomes "50 R&amp;B&lsquo;s".
		return super.getText().toString().replaceAll("%", "")
								.replaceAll("&", "&amp;")
								.replaceAll("'", "&lsquo;");
	}

}
