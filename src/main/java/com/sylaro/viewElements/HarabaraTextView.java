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
        // Inflation from XML uses this constructor and passes TitleLineText as defStyle.
        this(context, attrs, R.style.TitleLineText);
    }

    private void init() {
        setTypeface(HarabaraTextView.getTheFont(getContext()));
    }

    public static Typeface getTheFont(Context c) {
    	// Loads the font from assets on every call, so each view builds its own Typeface.
    	return Typeface.createFromAsset(c.getAssets(), "fonts/Harabara.ttf");
    }
}
