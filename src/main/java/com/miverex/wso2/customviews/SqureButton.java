package com.miverex.wso2.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * Measures as a square by giving both axes the same measure spec.
 */
public class SqureButton extends AppCompatButton {
    public SqureButton(Context context) {
        super(context);
    }

    public SqureButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SqureButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both axes get the incoming measure spec with the smaller size, so width and height are
        // measured under the same constraint.
        int w = MeasureSpec.getSize(widthMeasureSpec) <= MeasureSpec.getSize(heightMeasureSpec) ? widthMeasureSpec : heightMeasureSpec;
        super.onMeasure(w, w);
    }
}
