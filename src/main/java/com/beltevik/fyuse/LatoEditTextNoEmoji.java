/*
 * A plain EditText, without emoji handling, that sets a Lato typeface from the fontTypeface
 * attribute while it is being constructed.
 */
package com.beltevik.fyuse;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class LatoEditTextNoEmoji extends EditText {

    public LatoEditTextNoEmoji(Context context) {
        super(context);
        // This constructor passes null, so only inflated views that carry fontTypeface get a Lato
        // face; previews skip loading entirely.
        if (!isInEditMode())
            initFont(null);
    }

    public LatoEditTextNoEmoji(Context context,
                               AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            initFont(attrs);
    }

    public LatoEditTextNoEmoji(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode())
            initFont(attrs);
    }

    /**
     * Reads fontTypeface from the LatoTextView styleable set; for example, Light gives
     * fonts/Lato-Light.ttf. The TypedArray is recycled whether or not a font was found.
     */
    private void initFont(AttributeSet attrs) {
        if (attrs == null)
            return;
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LatoTextView);
        String fontName = a.getString(R.styleable.LatoTextView_fontTypeface);
        if (fontName != null) {
            Typeface myTypeface = FontCache.get("fonts/Lato-" + fontName + ".ttf", getContext());
            if (myTypeface != null)
                setTypeface(myTypeface);
        }
        a.recycle();
    }
}
