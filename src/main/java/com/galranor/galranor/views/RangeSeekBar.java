package com.galranor.galranor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal bar with two draggable thumbs that select a range between two bounds. The thumbs sit
 * on a line that runs from the left padding plus a thumb radius to the right padding minus a thumb
 * radius; the values come back in the type of the minimum bound given to setRangeValues.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private static final int THUMB_NONE = 0, THUMB_MIN = 1, THUMB_MAX = 2;
    private static final int COLOR_LINE = Color.LTGRAY, COLOR_RANGE = 0xFF1E88E5,
            COLOR_THUMB = 0xFF1565C0, COLOR_THUMB_PRESSED = 0xFFFF8F00;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius, lineHeight;
    /**
     * setRangeValues must run before any getter, setter, draw or touch, since normalize and
     * valueOf read these bounds.
     */
    private T absoluteMin, absoluteMax;
    /**
     * Thumb positions as fractions of the line, 0 at the left end and 1 at the right end.
     */
    private double normalizedMin = 0, normalizedMax = 1;
    private int pressedThumb = THUMB_NONE;
    private boolean notifyWhileDragging;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 12 * density;
        lineHeight = 4 * density;
    }

    public void setRangeValues(T minValue, T maxValue) {
        absoluteMin = minValue;
        absoluteMax = maxValue;
        invalidate();
    }

    public T getSelectedMinValue() {
        return valueOf(normalizedMin);
    }

    public T getSelectedMaxValue() {
        return valueOf(normalizedMax);
    }

    /**
     * The minimum is kept between the left end and the maximum thumb.
     */
    public void setSelectedMinValue(T value) {
        // Example: with bounds 0..100 and the maximum at 0.6, a value of 80 normalizes to 0.8 and
        // is held at 0.6.
        normalizedMin = Math.max(0, Math.min(normalizedMax, normalize(value)));
        invalidate();
    }

    /**
     * The maximum is kept between the minimum thumb and the right end.
     */
    public void setSelectedMaxValue(T value) {
        normalizedMax = Math.max(normalizedMin, Math.min(1, normalize(value)));
        invalidate();
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    private double normalize(T value) {
        double min = absoluteMin.doubleValue();
        // Example: with bounds 10..50, a value of 20 gives (20 - 10) / 40 = 0.25.
        return (value.doubleValue() - min) / (absoluteMax.doubleValue() - min);
    }

    /**
     * Integer and Long values are rounded to the nearest whole number.
     */
    @SuppressWarnings("unchecked")
    private T valueOf(double normalized) {
        double min = absoluteMin.doubleValue();
        // Example: with bounds 10..50, normalized 0.25 gives 10 + 0.25 * 40 = 20.0.
        double value = min + normalized * (absoluteMax.doubleValue() - min);
        Number result;
        // The boxed type comes from absoluteMin's runtime class, and any other Number comes back
        // as Double. T must match that class, because the cast below is unchecked and a mismatch
        // fails where the caller uses the value.
        if (absoluteMin instanceof Integer) {
            result = (int) Math.round(value);
        } else if (absoluteMin instanceof Long) {
            result = Math.round(value);
        } else if (absoluteMin instanceof Float) {
            result = (float) value;
        } else {
            result = value;
        }
        return (T) result;
    }

    private float lineLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float lineWidth() {
        // Example: width 400, no padding and a radius of 24 give a line from 24 to 376, 352 px
        // long.
        return getWidth() - getPaddingRight() - thumbRadius - lineLeft();
    }

    private float normalizedToScreen(double normalized) {
        return (float) (lineLeft() + normalized * lineWidth());
    }

    private double screenToNormalized(float x) {
        // Touches beyond either end of the line clamp to 0 or 1, so a thumb never leaves the line.
        return Math.max(0, Math.min(1, (x - lineLeft()) / lineWidth()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This is the wrap_content size: twenty radii wide, and one thumb diameter plus the
        // vertical padding high.
        int width = resolveSize((int) (20 * thumbRadius), widthMeasureSpec);
        int height = resolveSize((int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Vertical centre of the area inside the padding.
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float minX = normalizedToScreen(normalizedMin), maxX = normalizedToScreen(normalizedMax);
        paint.setColor(COLOR_LINE);
        // Draw order matters: the grey line first, then the range over it, then the thumbs on top.
        canvas.drawRect(lineLeft(), centerY - lineHeight / 2, lineLeft() + lineWidth(), centerY + lineHeight / 2, paint);
        paint.setColor(COLOR_RANGE);
        canvas.drawRect(minX, centerY - lineHeight / 2, maxX, centerY + lineHeight / 2, paint);
        paint.setColor(pressedThumb == THUMB_MIN ? COLOR_THUMB_PRESSED : COLOR_THUMB);
        canvas.drawCircle(minX, centerY, thumbRadius, paint);
        paint.setColor(pressedThumb == THUMB_MAX ? COLOR_THUMB_PRESSED : COLOR_THUMB);
        canvas.drawCircle(maxX, centerY, thumbRadius, paint);
    }

    /**
     * Down picks the thumb nearer to the touch (when both are equally near, the one with room to
     * move); down, move and up put that thumb at the touch's x. Up always notifies the listener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        double touched = screenToNormalized(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                double middle = (normalizedMin + normalizedMax) / 2;
                // The tie matters when both thumbs sit together. At the right end (both at 1), the
                // minimum thumb is picked, because the maximum could not move further right. At
                // the left end, the maximum thumb is picked.
                pressedThumb = touched < middle || (touched == middle && middle > 0.5) ? THUMB_MIN : THUMB_MAX;
                // Keeps a scrolling parent from taking the horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // The thumb already jumps on down, so a tap without a move still changes the
                // range.
                moveThumb(touched, notifyWhileDragging);
                break;
            case MotionEvent.ACTION_MOVE:
                moveThumb(touched, notifyWhileDragging);
                break;
            case MotionEvent.ACTION_UP:
                // Up notifies even when notifyWhileDragging is false, so listeners that skip the
                // drag still get the final values.
                moveThumb(touched, true);
                // falls through: up and cancel both release the thumb
            case MotionEvent.ACTION_CANCEL:
                pressedThumb = THUMB_NONE;
                invalidate();
                break;
        }
        // Every event is consumed; returning false on down would stop the move and up events from
        // arriving.
        return true;
    }

    private void moveThumb(double touched, boolean notify) {
        if (pressedThumb == THUMB_MIN) {
            // The thumbs may meet but never cross.
            normalizedMin = Math.min(touched, normalizedMax);
        } else if (pressedThumb == THUMB_MAX) {
            normalizedMax = Math.max(touched, normalizedMin);
        }
        invalidate();
        if (notify && listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }
}
