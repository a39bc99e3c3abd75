/*
 * Plain stand-in for the AR library's com.beltelor.gl.Mesh: only the shared 4x4 matrices that the
 * mask renderer reads and writes, starting as identity.
 */
package com.beltelor.gl;

import android.opengl.Matrix;

public class Mesh {
    public static float[] mMVPMatrix = new float[16];
    public static float[] mViewMatrix = new float[16];
    public static float[] mProjectionMatrix = new float[16];

    static {
        Matrix.setIdentityM(mMVPMatrix, 0);
        Matrix.setIdentityM(mViewMatrix, 0);
        Matrix.setIdentityM(mProjectionMatrix, 0);
    }
}
