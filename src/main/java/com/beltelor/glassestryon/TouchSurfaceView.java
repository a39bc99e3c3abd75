package com.beltelor.glassestryon;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The surface the render thread draws on; TrackerFragment sets its touch listener.
 */
public class TouchSurfaceView extends SurfaceView {
    public TouchSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
