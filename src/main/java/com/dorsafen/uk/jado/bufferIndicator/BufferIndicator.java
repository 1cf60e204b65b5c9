/*
 * A React Native view that draws a circular ring: a full track circle, with an arc over it showing
 * progress. A percentage of 0–100 sweeps the arc clockwise from the top. Values above 100 advance
 * the start of the arc and shorten it, so 200 leaves no arc. Each setter updates its state or
 * paint and calls invalidate to redraw.
 */
package com.dorsafen.uk.jado.bufferIndicator;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.facebook.react.uimanager.ThemedReactContext;

public class BufferIndicator extends View {
    private float right;
    private float bottom;
    private float offset;
    private int progressPercentage = 0;
    private Paint trackPaint;
    private Paint progressPaint;

    public BufferIndicator(ThemedReactContext reactContext) {
        super(reactContext);
        offset = 0;
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(Color.WHITE);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(1);
        trackPaint.setStrokeCap(Paint.Cap.BUTT);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(Color.GREEN);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(1);
        progressPaint.setStrokeCap(Paint.Cap.BUTT);
    }

    public int parseColor(String colorStr) {
        // Expands a three-digit "#abc" to "#aabbcc"; every other string goes to Color.parseColor
        // unchanged.
        if (colorStr.length() == 4 && colorStr.charAt(0) == '#') {
            char r = colorStr.substring(1, 2).charAt(0);
            char g = colorStr.substring(2, 3).charAt(0);
            char b = colorStr.substring(3, 4).charAt(0);
            colorStr = "#" + r + r + g + g + b + b;
        }

        return Color.parseColor(colorStr);
    }

    public void setPercentage(int percentage) {
        this.progressPercentage = percentage;
        invalidate();
    }

    public void setBorderWidth(float width) {
        // The stroke is three times the given width, and the half-stroke inset keeps it inside the
        // bounds: width 2 gives stroke 6 and inset 3.
        float tripleWidth = width * 3;
        offset = tripleWidth / 2;
        trackPaint.setStrokeWidth(tripleWidth);
        progressPaint.setStrokeWidth(tripleWidth);
        invalidate();
    }

    public void setBorderColor(String color) {
        progressPaint.setColor(parseColor(color));
        invalidate();
    }

    public void setTrackColor(String color) {
        trackPaint.setColor(parseColor(color));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Bounds come from measurement, so they are 0 until onMeasure has run.
        right = getMeasuredWidth();
        bottom = getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Trace for 150: start = 0.5*360 = 180 and sweep = 360-180 = 180. After the -90 shift, the
        // arc runs clockwise from the bottom back to the top.
        float buffersPercentage = (Math.max(this.progressPercentage - 100, 0) / 100f);
        float start = (buffersPercentage) * 360;

        float mainProgressPercentage = Math.min(this.progressPercentage, 100) / 100.f;

        float end = (mainProgressPercentage) * 360;
        end = end - start;
        canvas.drawArc(offset, offset, right - offset, bottom - offset, 0, 360, false, trackPaint);

        canvas.drawArc(offset, offset, right - offset, bottom - offset,  start-90, end, false, progressPaint);
    }
}
