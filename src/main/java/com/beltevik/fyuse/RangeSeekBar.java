package com.beltevik.fyuse;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.beltevik.fyuse.helpers.UIHelper;

/**
 * A bar with a handle at each end of the selected range, between an absolute minimum and maximum
 * (e.g. 0 and 100). Dragging a handle moves that end; the listener hears the new range when the
 * handle is let go. As a one-handle bar only the upper end is shown and moved, from the minimum.
 */
public class RangeSeekBar<T extends Number> extends View {

    /**
     * Called with the selected range when a handle is let go.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private final T absoluteMinValue;
    private final T absoluteMaxValue;
    // The selected ends, as fractions of the bar (0 at the minimum, 1 at the maximum).
    private double normalizedMinValue = 0d;
    private double normalizedMaxValue = 1d;
    private boolean oneHandle = false;
    private int handleColor = Color.DKGRAY;
    private OnRangeSeekBarChangeListener<T> listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleRadius = UIHelper.convertDpToPixel(10);
    private final float lineHeight = UIHelper.convertDpToPixel(3);
    // The handle being dragged: 0 none, 1 the lower end, 2 the upper end.
    private int pressedHandle = 0;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
    }

    public void setHandleColor(int color) {
        handleColor = color;
        invalidate();
    }

    /**
     * Only the upper handle: the range always starts at the minimum.
     */
    public void setAsOneHandleSeekBar() {
        oneHandle = true;
        normalizedMinValue = 0d;
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public T getSelectedMinValue() {
        return valueOf(normalizedMinValue);
    }

    public T getSelectedMaxValue() {
        return valueOf(normalizedMaxValue);
    }

    /**
     * Places the upper handle at the value, kept within the lower end and the maximum.
     */
    public void setSelectedMaxValue(T value) {
        normalizedMaxValue = Math.max(normalizedMinValue, normalize(value));
        invalidate();
    }

    private double normalize(T value) {
        double min = absoluteMinValue.doubleValue();
        double max = absoluteMaxValue.doubleValue();
        if (max == min) {
            return 0d;
        }
        return Math.max(0d, Math.min(1d, (value.doubleValue() - min) / (max - min)));
    }

    /**
     * The value at a fraction of the bar, in the type of the minimum (an Integer bar gives whole
     * numbers).
     */
    @SuppressWarnings("unchecked")
    private T valueOf(double normalized) {
        double min = absoluteMinValue.doubleValue();
        double value = min + normalized * (absoluteMaxValue.doubleValue() - min);
        if (absoluteMinValue instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(value));
        } else if (absoluteMinValue instanceof Long) {
            return (T) Long.valueOf(Math.round(value));
        } else if (absoluteMinValue instanceof Float) {
            return (T) Float.valueOf((float) value);
        }
        return (T) Double.valueOf(value);
    }

    private float screenX(double normalized) {
        return (float) (getPaddingLeft() + handleRadius
                + normalized * (getWidth() - getPaddingLeft() - getPaddingRight() - 2 * handleRadius));
    }

    private double normalizedAt(float x) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * handleRadius;
        if (width <= 0) {
            return 0d;
        }
        return Math.max(0d, Math.min(1d, (x - getPaddingLeft() - handleRadius) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 200dp where there is room for it, else the room there is.
        int width = UIHelper.convertDpToPixel(200);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        } else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
        }
        int height = (int) (2 * handleRadius) + getPaddingTop() + getPaddingBottom()
                + UIHelper.convertDpToPixel(16);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        canvas.drawRect(screenX(0d), centerY - lineHeight / 2, screenX(1d), centerY + lineHeight / 2, paint);
        paint.setColor(handleColor);
        canvas.drawRect(screenX(normalizedMinValue), centerY - lineHeight / 2,
                screenX(normalizedMaxValue), centerY + lineHeight / 2, paint);
        if (!oneHandle) {
            canvas.drawCircle(screenX(normalizedMinValue), centerY, handleRadius, paint);
        }
        canvas.drawCircle(screenX(normalizedMaxValue), centerY, handleRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer handle is taken; a one-handle bar has only the upper one.
                if (oneHandle || (normalizedMinValue < 1d
                        && Math.abs(x - screenX(normalizedMaxValue)) <= Math.abs(x - screenX(normalizedMinValue)))) {
                    pressedHandle = 2;
                } else {
                    pressedHandle = 1;
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                moveHandle(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveHandle(x);
                return true;
            case MotionEvent.ACTION_UP:
                moveHandle(x);
                pressedHandle = 0;
                setPressed(false);
                if (listener != null) {
                    listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                pressedHandle = 0;
                setPressed(false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveHandle(float x) {
        double value = normalizedAt(x);
        if (pressedHandle == 1) {
            normalizedMinValue = Math.min(value, normalizedMaxValue);
        } else if (pressedHandle == 2) {
            normalizedMaxValue = Math.max(value, normalizedMinValue);
        }
        invalidate();
    }
}
