/*
 * A preference row that appends a single-handle RangeSeekBar spanning 0 to 100 below the standard
 * title and summary, styled with app colours and a bundled font asset. One seek bar is created per
 * preference and reused: onCreateView detaches it from any earlier row before adding it to the new
 * one. Callers set its listener and value through the two setters, which act on that same
 * instance.
 */
package com.beltevik.fyuse;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SeekBarPreference extends Preference{

    /**
     * Created once with the preference and kept across view recreations, so listeners and values
     * set earlier survive a rebuilt row.
     */
    RangeSeekBar<Integer> seekBar = new RangeSeekBar<Integer>(0, 100, getContext()) ;

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBarPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout v = (LinearLayout) super.onCreateView(parent);

        // White background behind the preference
        v.setBackgroundColor(Color.WHITE);

        seekBar.setHandleColor(getContext().getResources().getColor(R.color.g_COLOR_NAVY));
        seekBar.setBackgroundColor(getContext().getResources().getColor(R.color.g_COLOR_LIGHT));
        seekBar.setAsOneHandleSeekBar();

        try {
            // A view can have only one parent, so the bar is detached from its previous row first;
            // removeAllViews clears that whole old parent, not just the bar. An
            // IllegalStateException here is swallowed, leaving the new row without the bar.
            if(seekBar.getParent()!=null) ((ViewGroup)seekBar.getParent()).removeAllViews();
            v.addView(seekBar);
        } catch (IllegalStateException e) {

        }

        return v;
    }

    public void setOnRangeSeekBarChangeListener(RangeSeekBar.OnRangeSeekBarChangeListener<Integer> onSeekBarChangeListener) {
        seekBar.setOnRangeSeekBarChangeListener(onSeekBarChangeListener);
    }

    public void setSeekBarMaxValue(int max){
        // Sets the selected maximum value of the handle, not the bar's upper bound of 100.
        seekBar.setSelectedMaxValue(max);
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);

        TextView textView = (TextView) view.findViewById(android.R.id.title);
        TextView summary = (TextView) view.findViewById(android.R.id.summary);

        // Styling is applied only when both the title and summary views exist, and the font is
        // loaded from assets again on every bind.
        if(textView != null && summary!=null)
        {
            Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Regular.ttf");
            textView.setTypeface(myTypeface);
            summary.setTypeface(myTypeface);

            textView.setSingleLine(true);
            summary.setSingleLine(true);

            textView.setTextColor(textView.getContext().getResources().getColor(R.color.g_COLOR_NAVY));
            summary.setTextColor(Color.GRAY);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
    }
}
