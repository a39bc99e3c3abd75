/*
 * Plain stand-in for the AR library's EGL window surface com.beltelor.glassestryon.utils.WindowSurface:
 * no EGL surface is made; a swap always succeeds and shows nothing.
 */
package com.beltelor.glassestryon.utils;

import android.view.Surface;

public class WindowSurface {
    private Surface mSurface;
    private final boolean mReleaseSurface;

    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        mSurface = surface;
        mReleaseSurface = releaseSurface;
    }

    public void makeCurrent() {
    }

    public boolean swapBuffers() {
        return true;
    }

    public void setPresentationTime(long nsecs) {
    }

    /** Without an EGL surface there is no size to query. */
    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public void releaseEglSurface() {
        if (mReleaseSurface && mSurface != null) {
            mSurface.release();
        }
        mSurface = null;
    }
}
