/*
 * An emoji-capable text view whose Lato typeface is chosen at construction but applied lazily, on
 * the first onDraw, through setFont.
 */
package com.beltevik.fyuse;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconTextView;

public class LatoTextView extends EmojiconTextView {
    private int mTextStart = 0;
    private int mTextLength = -1;
    private int mEmojiconSize;
    private boolean mUseSystemDefault = false;
    /**
     * Defaults to Regular for views built without attributes; initFont overwrites it, storing null
     * when fontTypeface is unset.
     */
    private String mFontName = "Regular";
    private boolean isFontSet = false;

    public LatoTextView(Context context) {
        super(context);
        if (!isInEditMode())
            initFont(null);
    }

    public LatoTextView(Context context,
                        AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            initFont(attrs);
    }

    public LatoTextView(Context context, AttributeSet attrs,
                        int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode())
            initFont(attrs);
    }

    public void init() {
    }

    private void initFont(AttributeSet attrs) {
        if (attrs == null)
            return;
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LatoTextView);
        // May store null, which makes setFont load fonts/Lato-Regular.ttf straight from assets
        // instead of going through FontCache.
        mFontName = a.getString(R.styleable.LatoTextView_fontTypeface);
        a.recycle();
    }


    /**
     * Marks the font as set before loading, so a failed load is not retried on every draw;
     * exceptions on the cached path are dropped silently.
     */
    public void setFont() {
        isFontSet = true;
        if (mFontName != null) {
            try {
                Typeface myTypeface = FontCache.get("fonts/Lato-" + mFontName + ".ttf", getContext());
                if (myTypeface != null) {
                    setTypeface(myTypeface);
                }
            } catch (Exception e) {
            }
        } else {

            try {
                Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Regular.ttf");
                setTypeface(myTypeface);
            } catch (Exception re) {
                re.printStackTrace();
            }
        }
    }



    /**
     * Ignores null text; only non-null content is passed on.
     */
    @Override
    public void setText(CharSequence content, TextView.BufferType bt) {
        if (content != null) {
            super.setText(content, bt);
        }
    }

    @Override
    public void setTextAppearance(Context context, int resid) {
        super.setTextAppearance(context, resid);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A caller that runs setFont before the first draw makes this check skip.
        if (!isFontSet) {
            setFont();
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onPreDraw() {
        return super.onPreDraw();
    }
}
