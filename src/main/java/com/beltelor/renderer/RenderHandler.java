/*
 * Carries requests from other threads to the render thread. Each send method packs its arguments
 * into a Message; handleMessage, running on the looper this handler was created with, unpacks them
 * and calls the matching ProcessAndRenderThread method. The thread is held through a weak
 * reference, so pending messages do not keep it alive, and messages arriving after it is collected
 * are dropped with a warning. Messages are handled one at a time in the order sent.
 */
package com.beltelor.renderer;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * 渲染线程的消息处理器
 */
public class RenderHandler extends Handler {
    /**
     * Message codes; handleMessage matches on these values and throws for any other code.
     */
    private static final int MSG_SURFACE_CREATED = 0;
    private static final int MSG_SURFACE_CHANGED = 1;
    private static final int MSG_SHUTDOWN = 2;
    private static final int MSG_RESET_CAMERA_WITH_SURFACE = 3;
    private static final int MSG_UPDATE_TRACKER_CONFIG = 10;
    private static final int MSG_RESET_TRACKER = 11;
    private static final int MSG_DEVICE_SUPPORTS_FACE_DETECTION = 12;
    private static final int MSG_RESET_TRACKER_BY_API = 13;
    private static final int MSG_TURN_CAMERA = 14;
    private static final int MSG_SWITCH_IMAGE_FILTER = 15;
    private static final int MSG_SET_UNIFORMS = 16;
    private static final int MSG_START_RECORDER = 17;
    private static final int MSG_STOP_RECORDER = 18;
    private static final int MSG_PAUSE_RECORDER = 19;
    private static final int MSG_RESTART_RECORDER = 20;

    private WeakReference<ProcessAndRenderThread> mWeakRenderThread;

    public RenderHandler(ProcessAndRenderThread thread) {
        // Weak reference so that this handler, and any messages queued on it, do not keep the
        // render thread object from being collected.
        mWeakRenderThread = new WeakReference<ProcessAndRenderThread>(thread);
    }

    public void sendSurfaceCreated() {
        sendMessage(obtainMessage(MSG_SURFACE_CREATED));
    }

    public void sendSurfaceChanged(int width, int height) {
        sendMessage(obtainMessage(MSG_SURFACE_CHANGED, width, height));
    }

    public void sendResetCameraSurface() {
        sendMessage(obtainMessage(MSG_RESET_CAMERA_WITH_SURFACE));
    }

    public void sendShutdown() {
        sendMessage(obtainMessage(MSG_SHUTDOWN));
    }

    public void sendResetTracker(RectF trackerRect, int trackerRotation) {
        // Rotation travels in arg1 and the rectangle in obj, matching how handleMessage reads them
        // back.
        sendMessage(obtainMessage(MSG_RESET_TRACKER, trackerRotation, 0, trackerRect));
    }

    public void sendDeviceSupportsFaceDetection(boolean deviceSupportsFaceDetection) {
        // Booleans are packed as 1 or 0 in an int argument and restored by comparing with 0.
        sendMessage(obtainMessage(MSG_DEVICE_SUPPORTS_FACE_DETECTION, deviceSupportsFaceDetection?1:0, 0));
    }

    public void sendUpdateTrackerConfig(int faceRotation, boolean isFront) {
        sendMessage(obtainMessage(MSG_UPDATE_TRACKER_CONFIG, faceRotation, isFront?1:0));
    }

    public void sendResetTrackerByApi() {
        sendMessage(obtainMessage(MSG_RESET_TRACKER_BY_API));
    }

    public void sendTurnCamera(boolean toFront) {
        // Here the boolean is boxed into obj instead, and handleMessage casts it back to Boolean.
        sendMessage(obtainMessage(MSG_TURN_CAMERA, toFront));
    }

    public void sendSwitchImageFilter(int index) {
        // The index is boxed into obj as an Integer, which handleMessage casts back before calling
        // switchImageFilter.
        sendMessage(obtainMessage(MSG_SWITCH_IMAGE_FILTER, index));
    }

    public void sendStartRecorder(String path) {
        sendMessage(obtainMessage(MSG_START_RECORDER, path));
    }

    public void sendStopRecorder() {
        sendMessage(obtainMessage(MSG_STOP_RECORDER));
    }

    public void sendPauseRecorder() {
        sendMessage(obtainMessage(MSG_PAUSE_RECORDER));
    }

    public void sendRestartRecorder() {
        sendMessage(obtainMessage(MSG_RESTART_RECORDER));
    }


    public void sendSetUniforms(int faceCount) {
        sendMessage(obtainMessage(MSG_SET_UNIFORMS, faceCount));
    }

    @Override
    public void handleMessage(Message msg) {
        int what = msg.what;

        // Null once the render thread object has been garbage collected; the message is then
        // dropped.
        ProcessAndRenderThread thread = mWeakRenderThread.get();
        if (thread == null) {
            Log.w("TrackerFragment", "RenderHandler.handleMessage: weak ref is null");
            return;
        }

        switch (what) {
            case MSG_SURFACE_CREATED:
                thread.surfaceCreated();
                break;
            case MSG_SURFACE_CHANGED:
                thread.surfaceChanged(msg.arg1, msg.arg2);
                break;
            case MSG_RESET_CAMERA_WITH_SURFACE:
                thread.resetCameraWithSurface();
                break;
            case MSG_SHUTDOWN:
                thread.shutdown();
                break;
            case MSG_UPDATE_TRACKER_CONFIG:
                thread.updateTracking(msg.arg1, msg.arg2!=0);
                break;
            case MSG_RESET_TRACKER:
                thread.resetTracker(msg.arg1, (RectF)msg.obj);
                break;
            case MSG_DEVICE_SUPPORTS_FACE_DETECTION:
                // The second argument is always passed as 0 from here.
                thread.setDeviceSupportsFaceDetection(msg.arg1!=0, 0);
                break;
            case MSG_RESET_TRACKER_BY_API:
                thread.resetTracker();
                break;
            case MSG_TURN_CAMERA:
                thread.turnCamera((Boolean) msg.obj);
                break;
            case MSG_SWITCH_IMAGE_FILTER:
                thread.switchImageFilter((Integer)msg.obj);
                break;
            case MSG_SET_UNIFORMS:
                break;
            case MSG_START_RECORDER:
                thread.setRecordingEnabled(true, (String)msg.obj);
                break;
            case MSG_STOP_RECORDER:
                thread.setRecordingEnabled(false,"");
                break;
            case MSG_PAUSE_RECORDER:
                thread.pauseRecord();
                break;
            case MSG_RESTART_RECORDER:
                thread.restartRecord();
                break;
            default:
                // Unknown codes raise an exception instead of being silently ignored.
                throw new RuntimeException("RenderHandler - unknown message " + what);
        }
    }
}
