/*
 * A Button that sets a Lato typeface named by the fontTypeface styled attribute, loading it
 * through FontCache from fonts/Lato-<name>.ttf.
 */
package com.beltevik.fyuse;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class LatoButton extends Button {

    public LatoButton(Context context) {
		super(context);
		// Font loading is skipped in layout-editor previews; with no attributes, as here, the
		// button keeps its default typeface.
		if(!isInEditMode())
			initFont(null);
	}

    public LatoButton(Context context,
                          AttributeSet attrs) {
        super(context, attrs);
        if(!isInEditMode())
        	initFont(attrs);
    }

    public LatoButton(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        if(!isInEditMode())
        	initFont(attrs);
    }

    /**
     * Does nothing without attributes or without fontTypeface; a value of Bold loads
     * fonts/Lato-Bold.ttf, and a null from the cache leaves the current face.
     */
    private void initFont(AttributeSet attrs) {
    	if(attrs == null)
    		return;
    	TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LatoTextView);
        String fontName = a.getString(R.styleable.LatoTextView_fontTypeface);
        if(fontName != null)  {
            Typeface myTypeface = FontCache.get("fonts/Lato-" + fontName + ".ttf", getContext());
            if(myTypeface != null)
                setTypeface(myTypeface);
        }
        // The TypedArray goes back to the framework here and must not be read afterwards.
        a.recycle();
    }
}
