package com.sylaro.viewElements;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.sylaro.androidutils.R;

/**
 * Button drawn with the Harabara font
 */
public class HarabaraButton extends Button {
	
    public HarabaraButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public HarabaraButton(Context context, AttributeSet attrs) {
        // Inflation from XML uses this constructor. It keeps the default button style and adds the
        // text look of TitleLineText; the font goes last, as setTextAppearance resets the typeface.
        super(context, attrs);
        setTextAppearance(context, R.style.TitleLineText);
        init();
    }

    private void init() {
        setTypeface(HarabaraButton.getTheFont(getContext()));
    }
    
    public static Typeface getTheFont(Context c) {
    	// Loads the font from assets on every call, so each button builds its own Typeface.
    	return Typeface.createFromAsset(c.getAssets(), "fonts/Harabara.ttf");
    }
    

}
