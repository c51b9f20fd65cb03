/*
 * An emoji-capable edit field that applies a Lato typeface from the fontTypeface attribute, using
 * the same lookup as LatoButton: the name becomes fonts/Lato-<name>.ttf and is fetched through
 * FontCache.
 */
package com.beltevik.fyuse;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.rockerhieu.emojicon.EmojiconEditText;

public class LatoEditText extends EmojiconEditText {

    public LatoEditText(Context context) {
		super(context);
		if(!isInEditMode())
			initFont(null);
	}

    public LatoEditText(Context context,
                          AttributeSet attrs) {
        super(context, attrs);
        // Skipped in layout-editor previews, where no font is loaded.
        if(!isInEditMode())
        	initFont(attrs);
    }

    public LatoEditText(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        if(!isInEditMode())
        	initFont(attrs);
    }

    /**
     * Leaves the default typeface when attrs is null, the attribute is unset, or FontCache returns
     * null.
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
        a.recycle();
    }
}
