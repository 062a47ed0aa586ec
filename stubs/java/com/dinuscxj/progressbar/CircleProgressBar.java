// Stand-in for the CircleProgressBar library view, written for this app.
package com.dinuscxj.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/** A ring: background circle, progress arc from the top (start to end colour), percentage text in the middle. */
public class CircleProgressBar extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int max = 100;
    private int progress;
    private int backgroundColor = 0xFFEEEEEE;
    private int startColor = 0xFF4CAF50;
    private int endColor = 0xFF4CAF50;
    private int textColor = 0xFF4CAF50;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    /**
     * The attributes reach only View. The library's own XML attributes, such as its colours,
     * stroke width and style, are not read here, while the library view reads them when it is
     * built; set them through the setters instead.
     */
    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setProgressBackgroundColor(int color) {
        backgroundColor = color;
        invalidate();
    }

    public void setProgressStartColor(int color) {
        startColor = color;
        invalidate();
    }

    public void setProgressEndColor(int color) {
        endColor = color;
        invalidate();
    }

    public void setProgressTextColor(int color) {
        textColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float stroke = size / 12f;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = (size - stroke) / 2f;
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        ringPaint.setStrokeWidth(stroke);

        ringPaint.setShader(null);
        ringPaint.setColor(backgroundColor);
        canvas.drawCircle(cx, cy, radius, ringPaint);

        float fraction = max > 0 ? Math.max(0, Math.min(1f, progress / (float) max)) : 0;
        SweepGradient gradient = new SweepGradient(cx, cy, startColor, endColor);
        Matrix rotate = new Matrix();
        rotate.setRotate(-90, cx, cy);
        gradient.setLocalMatrix(rotate);
        ringPaint.setShader(gradient);
        canvas.drawArc(bounds, -90, 360 * fraction, false, ringPaint);

        textPaint.setColor(textColor);
        textPaint.setTextSize(size / 5f);
        int percent = max > 0 ? progress * 100 / max : 0;
        canvas.drawText(percent + "%", cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
    }
}
