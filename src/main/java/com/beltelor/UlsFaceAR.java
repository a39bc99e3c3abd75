package com.beltelor;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.beltelor.gl.UlsRenderer;
import com.beltelor.glassestryon.TrackerFragment;
import com.beltelor.multifacetrackerlib.UlsMultiTracker;
import com.beltelor.renderer.AnimationObject;
import com.beltelor.renderer.GetCameraFrameHandler;
import com.beltelor.renderer.UlsGlassesTryOn;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Entry point of the face AR library for the app: the mask, glasses, beautify and whiten switches,
 * the current mask file, the sticker animation objects, and the rendered camera frames. The show
 * flags and the mask file live in UlsRenderer, where the camera and render threads read them.
 */
public class UlsFaceAR {
    public enum ImageDataType { I420, NV21, ARGB }

    public enum AnimCenterType { CENTER }

    public interface CameraFrameListener {
        void onCameraFrame(ByteBuffer[] byteBuffer, int iFrameWidth, int iFrameHeight, Bitmap bmpRenderResult);
    }

    /** Read on the render thread. */
    public static volatile boolean enableBeautify = false;
    public static volatile boolean enableWhiten = false;

    /** Sticker slots, by the index the mask JSON gives. */
    public static final ArrayList<AnimationObject> animationObjects = new ArrayList<>();

    private static TrackerFragment mTrackerFragment;
    private static final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** Built on the main thread, so frames reach the listeners there. */
    private static GetCameraFrameHandler mGetCameraFrameHandler;
    private static final ByteBuffer[] mbyBufCameraFrame = new ByteBuffer[1];

    public static void initialize(Context context, String activationKey, TrackerFragment trackerFragment) {
        mTrackerFragment = trackerFragment;
        UlsRenderer.mULSTracker = new UlsMultiTracker(context, TrackerFragment.mMaxTrackers);
        // The call sends 640x480 I420 rotated by 90: the portrait 480x640 render turned by -90.
        UlsRenderer.mOutFrameWidth = 480;
        UlsRenderer.mOutFrameHeight = 640;
        UlsRenderer.mbRotate = true;
    }

    /**
     * Runs on the camera thread when a camera opens; the render thread is its preview callback.
     * When no render thread exists yet, startProcessAndRenderThread calls this again.
     */
    public static void setCameraPreviewCallback() {
        if (UlsRenderer.mCameraThread == null || UlsRenderer.mRenderThread == null) {
            return;
        }
        Camera camera = UlsRenderer.mCameraThread.getCamera();
        if (camera != null) {
            UlsRenderer.mRenderThread.setPreviewCallback(camera);
            UlsRenderer.cameraPreviewCallbackRegistered = true;
        }
    }

    public static void enableWhiten(boolean enable) {
        enableWhiten = enable;
    }

    public static void enableBeautifyFilters(boolean enable) {
        enableBeautify = enable;
    }

    public static void switchCamera() {
        if (mTrackerFragment != null) {
            mTrackerFragment.reverseCamera();
        }
    }

    /** May be called from any thread; the listener is called on the main thread for every frame. */
    public static void getCameraFrame(final ImageDataType type, final CameraFrameListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mGetCameraFrameHandler == null) {
                    mGetCameraFrameHandler = new GetCameraFrameHandler(mbyBufCameraFrame);
                }
                if (!GetCameraFrameHandler.cameraFrameListeners.contains(listener)) {
                    GetCameraFrameHandler.cameraFrameListeners.add(listener);
                }
                mGetCameraFrameHandler.switchGetCameraFrame(true);
                UlsGlassesTryOn.getCameraFrame(UlsGlassesTryOn.ImageDataType.valueOf(type.name()),
                        mbyBufCameraFrame, mGetCameraFrameHandler);
            }
        });
    }

    public static void stopGetCameraFrame() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mGetCameraFrameHandler != null) {
                    mGetCameraFrameHandler.switchGetCameraFrame(false);
                }
            }
        });
    }

    /** A null path removes the mask. */
    public static void setMask(String maskPath) {
        UlsRenderer.setMaskFile(maskPath);
    }

    public static void showMask(boolean show) {
        UlsRenderer.mbShowMask = show;
    }

    public static void showGlasses(boolean show) {
        UlsRenderer.mbShowGlasses = show;
    }

    /** Sticker anchored to face point pointIndex. */
    public static void insertAnimationObjectAtIndex(int index, String path, int pointIndex, boolean rotationNeeded,
                                                    float imgScale, AnimCenterType centerType) {
        synchronized (animationObjects) {
            AnimationObject obj = animationObjectAt(index, path, rotationNeeded, imgScale, centerType);
            obj.useCoordinate = false;
            obj.pointIndex = pointIndex;
        }
    }

    /** Sticker at a fixed place (x, y) of the picture. */
    public static void insertAnimationObjectAtIndex(int index, String path, float x, float y, boolean rotationNeeded,
                                                    float imgScale, AnimCenterType centerType) {
        synchronized (animationObjects) {
            AnimationObject obj = animationObjectAt(index, path, rotationNeeded, imgScale, centerType);
            obj.useCoordinate = true;
            obj.animateAtXcoord = x;
            obj.animateAtYcoord = y;
        }
    }

    private static AnimationObject animationObjectAt(int index, String path, boolean rotationNeeded,
                                                     float imgScale, AnimCenterType centerType) {
        while (animationObjects.size() <= index) {
            animationObjects.add(new AnimationObject());
        }
        AnimationObject obj = animationObjects.get(index);
        obj.animObjPath = path;
        obj.isRotationNeeded = rotationNeeded;
        obj.imgScale = imgScale;
        obj.animCenterType = centerType;
        obj.alive = true;
        return obj;
    }

    public static void cleanAnimationObjectAtIndex(int index) {
        synchronized (animationObjects) {
            if (index < animationObjects.size()) {
                animationObjects.get(index).alive = false;
            }
        }
    }

    public static void cleanAllAnimationObjects() {
        synchronized (animationObjects) {
            for (AnimationObject obj : animationObjects) {
                obj.alive = false;
            }
        }
    }

    /** Called when the TrackerFragment is destroyed. */
    public static void releaseAllObject() {
        synchronized (animationObjects) {
            animationObjects.clear();
        }
        UlsRenderer.setMaskFile(null);
        mTrackerFragment = null;
    }
}
