/*
 * Plain stand-in for the AR library's 3-D renderer com.beltelor.gl.UlsRenderer: it holds the
 * shared static state that the camera and render threads read and write (camera and output frame
 * sizes, show flags, the current mask file, the threads and the tracker), and draws nothing.
 */
package com.beltelor.gl;

import android.content.Context;
import android.graphics.Bitmap;

import com.beltelor.multifacetrackerlib.UlsMultiTracker;
import com.beltelor.renderer.CameraThread;
import com.beltelor.renderer.ProcessAndRenderThread;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class UlsRenderer {
    public static volatile int mCameraWidth;
    public static volatile int mCameraHeight;
    public static volatile int mOutFrameWidth;
    public static volatile int mOutFrameHeight;
    public static volatile int mCurrOutFrameWidth;
    public static volatile int mCurrOutFrameHeight;
    public static volatile boolean mbRotate;
    public static volatile Bitmap mBmpRenderResult;
    public static volatile boolean mbUseRecordingHint;

    public static volatile boolean mbShowMask;
    public static volatile boolean mbShowGlasses;
    public static volatile boolean mbShowMesh;
    public static volatile boolean mbShowShape;
    public static volatile boolean mbShowPupils;
    public static volatile boolean mbShowPose;

    public static volatile boolean cameraPreviewCallbackRegistered;
    public static volatile ProcessAndRenderThread mRenderThread;
    public static volatile CameraThread mCameraThread;
    public static volatile UlsMultiTracker mULSTracker;
    public static volatile UlsRenderer ulsrender;

    private static volatile String mMaskFile;

    public UlsRenderer(Context context) {
    }

    /** The mask PNG drawn over the face, or null for none. */
    public static String getMaskFile() {
        return mMaskFile;
    }

    public static void setMaskFile(String maskFile) {
        mMaskFile = maskFile;
    }

    public static void releaseAllMeshObject() {
    }

    public void ulsSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    public void ulsSurfaceChanged(GL10 gl, int width, int height) {
    }

    public void reverseCamera(boolean isFront, int surfaceWidth, int surfaceHeight) {
    }

    public void setTrackParamNoFace(int cameraWidth, int cameraHeight, boolean isFront) {
    }

    public void setTrackParam(int cameraWidth, int cameraHeight, float[] shape, float[] confidence, float[] pupils,
                              float[] gaze, float[] pose, float poseQuality, boolean isFront) {
    }

    public void ulsDrawFrame(GL10 gl, int faceIndex, float faceHEdgeNorm) {
    }

    public void ulsDrawFrame(GL10 gl, int faceIndex) {
    }
}
