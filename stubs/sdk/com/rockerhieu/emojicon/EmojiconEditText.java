package com.rockerhieu.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Stands in for the emojicon library's EmojiconEditText (not served by any registry here). The
 * library draws emoji as images on platforms that lacked them; the platform draws emoji itself
 * now, so the stand-in is the plain EditText with the constructors the app's subclasses call.
 */
public class EmojiconEditText extends EditText {

    public EmojiconEditText(Context context) {
        super(context);
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
