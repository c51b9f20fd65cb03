package com.beltevik.fyuse;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

/**
 * Indents the first lines of a text by a margin, so that it starts after a view drawn over its
 * beginning (the user name of an activity row); the following lines use the full width.
 */
public class mLeadingMarginSpan implements LeadingMarginSpan.LeadingMarginSpan2 {
    private final int lines;
    private final int margin;

    public mLeadingMarginSpan(int lines, int margin) {
        this.lines = lines;
        this.margin = margin;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return first ? margin : 0;
    }

    @Override
    public int getLeadingMarginLineCount() {
        return lines;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
            CharSequence text, int start, int end, boolean first, Layout layout) {
    }
}
