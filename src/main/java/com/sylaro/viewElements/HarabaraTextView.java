package com.sylaro.viewElements;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sylaro.androidutils.R;

public class HarabaraTextView extends TextView {

    public HarabaraTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public HarabaraTextView(Context context, AttributeSet attrs) {
        // Inflation from XML uses this constructor. It keeps the default text view style and adds the
        // text look of TitleLineText; the font goes last, as setTextAppearance resets the typeface.
        super(context, attrs);
        setTextAppearance(context, R.style.TitleLineText);
        init();
    }

    private void init() {
        setTypeface(HarabaraTextView.getTheFont(getContext()));
    }

    public static Typeface getTheFont(Context c) {
    	// Loads the font from assets on every call, so each view builds its own Typeface.
    	return Typeface.createFromAsset(c.getAssets(), "fonts/Harabara.ttf");
    }
}
