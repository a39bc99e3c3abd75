package com.beltelor.renderer;

import android.os.Handler;

import com.beltelor.UlsFaceAR;
import com.beltelor.gl.UlsRenderer;

import java.nio.ByteBuffer;

/**
 * Starts and stops the camera thread and the process and render thread, and sets the UlsRenderer
 * state they read. Called on the main thread by TrackerFragment.
 */
public class UlsGlassesTryOn {
    public enum ImageDataType {
        I420(0), NV21(1), ARGB(2);

        private final int value;

        ImageDataType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Default preview size; the render thread draws the camera image as 640x480. */
    private static final int CAMERA_WIDTH = 640;
    private static final int CAMERA_HEIGHT = 480;

    public static String glassesLeg;
    public static String glassesLens;
    public static String glassesFrame;
    public static double glassesShiftRatio;

    /** The last frame request, handed again to a render thread that starts after it. */
    private static ImageDataType mFrameType;
    private static ByteBuffer[] mFrameBuffer;
    private static Handler mFrameHandler;

    public static void startCameraThread(CameraThread cameraThread, boolean front) {
        startCameraThread(cameraThread, front, CAMERA_WIDTH, CAMERA_HEIGHT);
    }

    public static void startCameraThread(CameraThread cameraThread, boolean front, int cameraWidth, int cameraHeight) {
        UlsRenderer.mCameraWidth = cameraWidth;
        UlsRenderer.mCameraHeight = cameraHeight;
        cameraThread.start();
        cameraThread.waitUntilReady();
        UlsRenderer.mCameraThread = cameraThread;
        cameraThread.getHandler().sendOpenCamera(cameraWidth, cameraHeight, front);
        // A running render thread hands its SurfaceTexture to the new camera.
        ProcessAndRenderThread renderThread = UlsRenderer.mRenderThread;
        if (renderThread != null && renderThread.getHandler() != null) {
            renderThread.getHandler().sendResetCameraSurface();
        }
    }

    public static void stopCameraThread() {
        CameraThread cameraThread = UlsRenderer.mCameraThread;
        UlsRenderer.mCameraThread = null;
        if (cameraThread != null && cameraThread.getHandler() != null) {
            cameraThread.getHandler().sendShutdown();
            try {
                // The camera is released before another one is opened.
                cameraThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static void startProcessAndRenderThread(ProcessAndRenderThread renderThread) {
        renderThread.start();
        renderThread.waitUntilReady();
        renderThread.getHandler().sendSurfaceCreated();
        UlsRenderer.mRenderThread = renderThread;
        // A camera opened before this thread existed gets it as preview callback now.
        UlsFaceAR.setCameraPreviewCallback();
        if (mFrameHandler != null) {
            renderThread.getCameraFrame(mFrameType, mFrameBuffer, mFrameHandler);
        }
    }

    public static void stopProcessAndRenderThread() {
        ProcessAndRenderThread renderThread = UlsRenderer.mRenderThread;
        UlsRenderer.mRenderThread = null;
        if (renderThread != null && renderThread.getHandler() != null) {
            renderThread.getHandler().sendShutdown();
            try {
                renderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static void onSurfaceChanged(int width, int height) {
        ProcessAndRenderThread renderThread = UlsRenderer.mRenderThread;
        if (renderThread != null && renderThread.getHandler() != null) {
            renderThread.getHandler().sendSurfaceChanged(width, height);
        }
    }

    /** Asks the render thread for one rendered frame; it comes back to handler as message -1000. */
    public static void getCameraFrame(ImageDataType type, ByteBuffer[] byBuf, Handler handler) {
        mFrameType = type;
        mFrameBuffer = byBuf;
        mFrameHandler = handler;
        ProcessAndRenderThread renderThread = UlsRenderer.mRenderThread;
        if (renderThread != null) {
            renderThread.getCameraFrame(type, byBuf, handler);
        }
    }

    public static void loadGlassesFile(String leg, String lens, String frame) {
        glassesLeg = leg;
        glassesLens = lens;
        glassesFrame = frame;
    }

    /** 0 puts the glasses at the top of their range, 1 at the bottom. */
    public static void setGlassesShiftRatio(double ratio) {
        glassesShiftRatio = ratio;
    }

    public static void showMask(boolean show) {
        UlsFaceAR.showMask(show);
    }

    public static void showGlasses(boolean show) {
        UlsFaceAR.showGlasses(show);
    }
}
