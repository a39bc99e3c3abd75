/*
 * Recomputes the view's alpha each time its drawable state changes, 0.6 while pressed and 1
 * otherwise, so the whole view fades while touched.
 */
package com.bellatro.meets.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image button that dims while it is pressed.
 */
public class UIImageView extends ImageView {

    public UIImageView(Context context) {
        super(context);
    }

    public UIImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setAlpha(isPressed() ? 0.6f : 1f);
    }
}
