/*
 * Turns requests from other threads into queued messages, then runs each one on the looper this
 * handler belongs to by calling the matching CameraThread method. Each send method only enqueues
 * and returns at once, so commands run one at a time, in the order they were sent. Recorder start
 * and stop are not run here but passed on to the render thread's handler. The thread is held
 * weakly, so the handler does not keep a finished thread alive.
 */
package com.beltelor.renderer;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.beltelor.gl.UlsRenderer;

import java.lang.ref.WeakReference;

public class CameraHandler extends Handler {
	private static final int MSG_SET_SURFACE_TEXTURE = 0;
	private static final int MSG_OPEN_CAMERA = 1;
	private static final int MSG_SHUTDOWN = 2;
	private static final int MSG_START_FACE_DETECTION = 3;
	private static final int MSG_STOP_FACE_DETECTION = 4;
	private static final int MSG_START_RECORDER = 6;
	private static final int MSG_STOP_RECORDER = 7;

	/**
	 * Weak so a pending message cannot keep the camera thread from being collected; handleMessage
	 * then finds it null.
	 */
	private WeakReference<CameraThread> mWeakCameraThread;

	Camera.PreviewCallback mPreviewCallback;

	public CameraHandler(CameraThread cameraThread) {
		mWeakCameraThread = new WeakReference<CameraThread>(cameraThread);
	}

	public void sendOpenCamera(int width, int height, boolean frontal) {
		sendMessage(obtainMessage(MSG_OPEN_CAMERA, width, height, Boolean.valueOf(frontal)));
	}

	public void sendShutdown() {
		sendMessage(obtainMessage(MSG_SHUTDOWN));
	}

	public void sendSetSurfaceTexture(SurfaceTexture st) {
		sendMessage(obtainMessage(MSG_SET_SURFACE_TEXTURE, st));
	}

	public void sendStartFaceDetection() {
		sendMessage(obtainMessage(MSG_START_FACE_DETECTION));
	}

	public void sendStopFaceDetection() {
		sendMessage(obtainMessage(MSG_STOP_FACE_DETECTION));
	}

	public void sendStartRecorder(String filename) {
		sendMessage(obtainMessage(MSG_START_RECORDER, filename));
	}

	public void sendStopRecorder() {
		sendMessage(obtainMessage(MSG_STOP_RECORDER));
	}

	@Override
	public void handleMessage(Message inputMessage) {
		int what = inputMessage.what;
		CameraThread cameraThread = mWeakCameraThread.get();

		// Messages that arrive after the thread is gone are logged and dropped, not run.
		if (cameraThread == null) {
			Log.w("TrackerFragment", "CameraHandler.handleMessage: cameraThread is null");
			return;
		}

		switch (what) {
		case MSG_SET_SURFACE_TEXTURE:
			cameraThread.setSurfaceTexture((SurfaceTexture) inputMessage.obj);
			break;
		case MSG_OPEN_CAMERA:
			cameraThread.openCamera(inputMessage.arg1, inputMessage.arg2, (Boolean) inputMessage.obj);
			break;
		case MSG_SHUTDOWN:
			cameraThread.shutdown();
			break;
		case MSG_START_FACE_DETECTION:
			cameraThread.startFaceDetection();
			break;
		case MSG_STOP_FACE_DETECTION:
			cameraThread.stopFaceDetection();
			break;
		// The recorder lives on the render thread, so recorder commands are handed on to it.
		case MSG_START_RECORDER:
			UlsRenderer.mRenderThread.getHandler().sendStartRecorder((String) inputMessage.obj);
			break;
		case MSG_STOP_RECORDER:
			UlsRenderer.mRenderThread.getHandler().sendStopRecorder();
			break;
		default:
			// Any message code without a case here fails loudly rather than being ignored.
			throw new RuntimeException("unknown msg " + what);
		}
	}
}
