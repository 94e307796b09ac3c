package com.sylaro.viewElements;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sylaro.androidutils.R;

public class RobotoTextView extends TextView {
	
    public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public RobotoTextView(Context context, AttributeSet attrs) {
        // Inflation from XML uses this constructor. It keeps the default text view style and adds the
        // text look of InfoText; the font goes last, as setTextAppearance resets the typeface.
        super(context, attrs);
        setTextAppearance(context, R.style.InfoText);
        init();
    }

    private void init() {
        // Calls the overridable getTheFont from the constructor, so an override runs before the
        // subclass's fields are initialised.
        setTypeface(getTheFont(getContext()));
    }
    
    /**
     * Fixed to the Roboto Light asset; the static overload accepts any asset path.
     */
    public Typeface getTheFont(Context c) {
    	return getTheFont(c, "fonts/Roboto-Light.ttf");
    }
    
    final public static Typeface getTheFont(Context c, String fontName) {
    	return Typeface.createFromAsset(c.getAssets(), fontName);
    }
    

}
