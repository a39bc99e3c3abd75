/*
 * Reports whether a picture capture succeeded or failed; TrackerFragment.takePic hands it to the
 * render thread.
 */
package com.beltelor.glassestryon;

public interface OnTakePicListener {
    public void onTakePicSuccess();
    public void onTakePicFail();
}
