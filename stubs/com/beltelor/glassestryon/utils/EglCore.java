/*
 * Plain stand-in for the AR library's EGL display/context holder
 * com.beltelor.glassestryon.utils.EglCore: no EGL context is created.
 */
package com.beltelor.glassestryon.utils;

import android.opengl.EGLContext;

public class EglCore {
    public EglCore(EGLContext sharedContext, int flags) {
    }

    public void makeNothingCurrent() {
    }

    public void release() {
    }
}
