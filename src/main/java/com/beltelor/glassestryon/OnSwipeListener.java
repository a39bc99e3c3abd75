/*
 * Callbacks for right swipes, left swipes and taps, which TrackerFragment forwards from its touch
 * surface.
 */
package com.beltelor.glassestryon;

public interface OnSwipeListener {
    public void onSwipeRight();
    public void onSwipeLeft();
    public void onClick();
}
