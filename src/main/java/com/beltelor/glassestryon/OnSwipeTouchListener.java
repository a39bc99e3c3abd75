/*
 * Wraps a GestureDetector whose listener decides which hook a gesture reaches, while onTouch feeds
 * it every event and returns its answer as whether the touch was consumed. The four hooks at the
 * end do nothing here, so a subclass overrides only the ones it needs.
 */
package com.beltelor.glassestryon;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touches into a tap, a horizontal swipe, or a vertical scroll. The scroll reports the
 * finger's upward displacement in pixels since the last report (negative when moving down).
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    private static final int SWIPE_DISTANCE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes onTouch return true, so the view keeps sending the
                // rest of the gesture; without it no tap, scroll or fling would follow.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onClick();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Only mostly vertical moves count, and the cast drops the fraction, so a
                // 0.8-pixel step is reported as 0.
                if (Math.abs(distanceY) > Math.abs(distanceX)) {
                    onVerticalScroll((int) distanceY);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The detector can pass a null start event, and then no direction can be measured.
                if (e1 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // Example: dx 150, dy 40 and velocityX 300 pass every check, and a positive dx
                // calls onSwipeRight; dx 80 fails the 100-pixel distance and returns false.
                if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > SWIPE_DISTANCE_THRESHOLD
                        && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (dx > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onClick() {
    }

    public void onVerticalScroll(int iDisplacementInPixel) {
    }
}
