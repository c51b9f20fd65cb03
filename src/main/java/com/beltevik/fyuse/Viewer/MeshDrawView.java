/*
 * Draws a set of line segments over its area, each as a thin, translucent, round-capped white
 * stroke with a soft blurred dot at both ends. resetLines must be called before addLine, and each
 * redraw shows whatever lines are held at that point.
 */
package com.beltevik.fyuse.Viewer;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

class MeshDrawView extends View {

    Paint paintPt = new Paint();
    Paint paintLine = new Paint();

    ArrayList<Line> lines = null;

    public MeshDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paintLine.setAntiAlias(true);
        paintLine.setStrokeWidth(6f);
        paintLine.setColor(Color.WHITE);
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeJoin(Paint.Join.ROUND);
        paintLine.setStrokeCap(Paint.Cap.ROUND);
        paintLine.setAlpha(75);

        paintPt.setAntiAlias(true);
        paintPt.setStrokeWidth(30f);
        paintPt.setColor(Color.WHITE);
        paintPt.setStyle(Paint.Style.FILL);
        paintPt.setStrokeJoin(Paint.Join.ROUND);
        paintPt.setStrokeCap(Paint.Cap.ROUND);

        // Blurs the dots with an 8-pixel radius; with alpha 100 of 255 they stay faint.
        paintPt.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));
        paintPt.setAlpha(100);
    }

    public void resetLines()
    {
        // Also creates the list; until the first call lines is null and addLine would throw.
        lines = new ArrayList<Line>();
    }

    public void addLine( float x0, float y0, float x1, float y1)
    {
        lines.add( new Line(x0,y0,x1,y1) );
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draws nothing before resetLines or when no lines were added.
        if ( lines == null || lines.isEmpty() )
            return;

        for (Line l : lines) {
            canvas.drawLine(l.startX, l.startY, l.stopX, l.stopY, paintLine);

            canvas.drawCircle(l.startX, l.startY, 7f, paintPt);
            canvas.drawCircle(l.stopX, l.stopY, 7f, paintPt);
        }
    }

}
