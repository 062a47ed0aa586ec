/*
 * Image button whose pressed look and click come from a touch listener: setBackgroundResources
 * swaps between two background resources on press and release and fires the click on release,
 * while performClick simply delegates to the base class.
 */
package com.miverex.wso2.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class TouchableButton extends ImageButton {
    public TouchableButton(Context context) {
        super(context);
    }

    public TouchableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TouchableButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Installs a touch listener that swaps to the pressed background while pressed and fires the
     * click on release.
     */
    public void setBackgroundResources(int bgPressedResId, int bgResId) {
        // Replaces any touch listener set earlier, and both resource IDs are captured for the life
        // of the listener.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                TouchableButton b = (TouchableButton) v;
                // Other actions, such as a move, leave the background as it is.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    b.setBackgroundResource(bgPressedResId);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    b.setBackgroundResource(bgResId);
                    // The click fires only from here, because the listener consumes the touch
                    // events.
                    b.performClick();
                }
                // Returning true consumes every event, so the button's own press and click
                // handling never sees them.
                return true;
            }
        });
    }
}
