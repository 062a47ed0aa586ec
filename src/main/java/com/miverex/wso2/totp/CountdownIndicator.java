package com.miverex.wso2.totp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the part of the TOTP step still remaining as a pie: full at phase 1.0, empty at 0.
 */
public class CountdownIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private double phase;

    public CountdownIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
    }

    public void setPhase(double phase) {
        this.phase = phase;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        oval.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        // The sector ends at 12 o'clock, so its edge moves clockwise as time runs out.
        float sweep = (float) (360 * phase);
        canvas.drawArc(oval, 270 - sweep, sweep, true, paint);
    }
}
