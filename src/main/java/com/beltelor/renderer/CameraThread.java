/*
 * Runs a looper thread that owns an android.hardware.Camera; other threads reach it only through
 * the CameraHandler that run() creates. Callers start the thread, call waitUntilReady, and only
 * then use getHandler, which is null before that. openCamera opens the first camera with the
 * requested facing and configures it in initUls. setSurfaceTexture then attaches the preview and
 * starts it along with hardware face detection, and shutdown releases the camera and ends the
 * looper. Detected faces and tracking-state changes are reported to the render thread's handler.
 */
package com.beltelor.renderer;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.beltelor.UlsFaceAR;
import com.beltelor.gl.UlsRenderer;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.util.GPUImageHelper;

public class CameraThread extends Thread implements Camera.FaceDetectionListener {
	public static int mFacing;
	/**
	 * Volatile because it is written on this thread in run() and read by getHandler from other
	 * threads.
	 */
	private volatile CameraHandler mCameraHandler;
	private Camera mCamera;
	private volatile boolean mFaceDetectionOn;
	private boolean mDeviceSupportsFaceDetection = false;
	/**
	 * The lock and mReady together form the startup handshake between run() and waitUntilReady.
	 */
	private Object mLockObject = new Object();
	private boolean mReady = false;
	public int mCameraRotation;
	private Matrix mMatrix;
	
	private Activity mActivity;
	SurfaceTexture texture;
	public static Camera staticCamera;
	private int currCameraId = 0;
	private int allCameraNum = 0;
	
	public CameraThread(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void run() {
		// The looper must be prepared before the handler is created, so that the handler binds to
		// this thread.
		Looper.prepare();
		mCameraHandler = new CameraHandler(this);

		// mReady is set and notified under the lock, so a waiter wakes only after mCameraHandler
		// exists.
		synchronized (mLockObject) {
			mReady = true;
			mLockObject.notify(); // signal waitUntilReady()
		}

		Log.d("TrackerFragment", "Camera thread looper started");
		// Blocks here until shutdown quits the looper; after that the handler is cleared, so
		// getHandler returns null.
		Looper.loop();
		mCameraHandler = null;
		Log.d("TrackerFragment", "Camera thread looper finished");

		synchronized (mLockObject) {
			mReady = false;
		}
	}

	public void waitUntilReady() {
		synchronized (mLockObject) {
			// The while loop re-checks after every wakeup; interrupts are swallowed, so this
			// returns only once ready.
			while (!mReady) {
				try {
					mLockObject.wait();
				} catch (Exception e) {
				}
			}
		}
	}

	public CameraHandler getHandler() {
		return mCameraHandler;
	}

	@Override
	public void onFaceDetection(Camera.Face[] faces, Camera camera) {
		try {
			// Only the first face is used, and only when its score (1 to 100 on this API) is above
			// 50.
			if (faces.length > 0 && faces[0].score > 50) {
				RectF faceRect = new RectF(faces[0].rect);
				// Uses the matrix built in initUls to turn driver coordinates into preview pixels.
				mMatrix.mapRect(faceRect);
				int rotation = mCameraRotation;
				if (faces[0].leftEye != null && faces[0].rightEye != null) {
				}
				
				//judge aspect ratio of face rect
				//prevent false detection
				float ar =0;
				ar = faceRect.width()/faceRect.height();
				// A 300x100 rect gives 3 and is dropped; a 100x150 rect gives about 0.67 and is
				// kept.
				if(ar>2 || ar<0.5)
					return;
				
				//get face bounding box info
				final float faceX = faceRect.left;
				final float faceY = faceRect.top;
				final float faceW = faceRect.width();
				final float faceH = faceRect.height();
				
				final RenderHandler rh = UlsRenderer.mRenderThread.getHandler();
				// The render thread gets the mapped rect and current rotation so it can restart
				// tracking from it.
				rh.sendResetTracker(faceRect, rotation);
			}
		} catch (Exception e) {
			Log.e("MENG", e.getStackTrace().toString());
		}
	}

	void openCamera(int width, int height, boolean frontal) {
		try {
			// Reopening first releases the current camera, so at most one is held.
			if (mCamera != null) {
				closeCamera();
			}

			Camera.CameraInfo camInfo = new Camera.CameraInfo();
			allCameraNum = android.hardware.Camera.getNumberOfCameras();
			// Only the first camera with the wanted facing is opened; if none matches, mCamera
			// stays null and the later calls throw into the catch.
			for (int i = 0; i < allCameraNum; i++) {
				android.hardware.Camera.getCameraInfo(i, camInfo);
				if (frontal) {
					if (camInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
						Log.d("TrackerFragment", "Open FRONT camera :" + String.valueOf(width) + ", " + String.valueOf(height));
						mFacing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
						mCamera = android.hardware.Camera.open(i);
						currCameraId = i;
						// The render thread hears about the facing only if it already exists.
						if (UlsRenderer.mRenderThread != null) {
							UlsRenderer.mRenderThread.getHandler().sendTurnCamera(true);
						}
						break;
					}
				} else {
					if (camInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
						Log.d("TrackerFragment", "Open BACK camera :" + String.valueOf(width) + ", " + String.valueOf(height));
						mFacing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
						mCamera = android.hardware.Camera.open(i);
						currCameraId = i;
						if (UlsRenderer.mRenderThread != null) {
							UlsRenderer.mRenderThread.getHandler().sendTurnCamera(false);
						}
						break;
					}
				}
			}

			// camInfo still describes the matched camera, because the loop breaks right after
			// filling it.
			initUls(camInfo, width, height, frontal);
			
			//register preview buffer callback
			UlsFaceAR.setCameraPreviewCallback();

			
			List<Camera.Size> sizeList = mCamera.getParameters().getSupportedPreviewSizes();
			for (int i=0;i<sizeList.size();i++) {
			    Log.d("SIZE", sizeList.get(i).width+"X"+sizeList.get(i).height);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A separate try, so the helper is updated even if opening the camera failed.
		try {
			//pass the swapped preview size to the GPUImage helper
			GPUImageHelper.setInput(height, width);
			GPUImageHelper.adjustImageScaling();
		} catch (Exception e) {

		}
	}

	void initUls(android.hardware.Camera.CameraInfo camInfo, int width, int height, boolean frontal) {
		try {
			// The same rotation is later sent to the render thread as tracker config.
			mCameraRotation = computeCameraRotation(camInfo);
			mCamera.setDisplayOrientation(mCameraRotation);

			int effectiveWidth = width;
			int effectiveHeight = height;

			// maps face detection coordinates (-1000..1000) to preview pixels
			mMatrix = new Matrix();
			// For a 1280x720 preview, x -1000 maps to -640+640=0 and x 1000 to 640+640=1280.
			mMatrix.postScale(effectiveWidth / 2000f, effectiveHeight / 2000f);
			mMatrix.postTranslate(effectiveWidth / 2f, effectiveHeight / 2f);

			android.hardware.Camera.Parameters params = mCamera.getParameters();
			params.setPreviewSize(effectiveWidth, effectiveHeight);
			// The picture size is set to the same size as the preview.
			params.setPictureSize(width, height);

			int maxNumDetectedFaces = params.getMaxNumDetectedFaces();

			if (maxNumDetectedFaces > 0) {
				mDeviceSupportsFaceDetection = true;
			}

			// With the hint in use, face detection runs with it off; stopFaceDetection turns it
			// on.
			if (UlsRenderer.mbUseRecordingHint) {
				params.setRecordingHint(false);
			}

	        // Continuous video focus is set only for a rear camera.
	        if (!frontal) {
	        	params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);// set the focus mode
	        }
	        
			mCamera.setParameters(params);

			if (mDeviceSupportsFaceDetection) {
				mCamera.setFaceDetectionListener(this);
			}

			// Marked on even without hardware support; hardware detection itself starts in
			// setSurfaceTexture.
			mFaceDetectionOn = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void shutdown() {
		// The camera is released before the looper quits, which ends run().
		closeCamera();
		Looper.myLooper().quit();
	}

	private void closeCamera() {

		try {
			if (mCamera != null) {
				// Preview stops first, then the callback is cleared, then the camera is released;
				// the field is nulled so no later call reuses a released camera.
				mCamera.stopPreview();

				//set null for callback to exit to render loop
				mCamera.setPreviewCallback(null);
				UlsRenderer.cameraPreviewCallbackRegistered = false;

				// Errors from stopping detection are ignored so that release still happens.
				try {
					if (mDeviceSupportsFaceDetection) {
						mCamera.stopFaceDetection();
					}
				} catch (Exception e) {
				}
				mCamera.release();

				mCamera = null;
				Log.d("TrackerFragment", "Camera released");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void setSurfaceTexture(SurfaceTexture st) {
		try {
			texture = st;
			try {
				// If there is no camera or attaching fails, it returns before any preview starts.
				mCamera.setPreviewTexture(st);
			} catch (Exception ex) {
				return;
			}
	
			try {
				final RenderHandler rh = UlsRenderer.mRenderThread.getHandler();
				if (rh != null) {
					// The render thread learns about support and state before the preview begins.
					rh.sendDeviceSupportsFaceDetection(mDeviceSupportsFaceDetection);
					rh.sendUpdateTrackerConfig(mCameraRotation, mFaceDetectionOn);
				}
	
				mCamera.startPreview();
	
				if (mDeviceSupportsFaceDetection) {
					mCamera.startFaceDetection();
				}
	
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	void startFaceDetection() {
		try {
			// Does nothing if already on; with the hint in use, the preview is stopped and
			// restarted around the parameter change.
			if (!mFaceDetectionOn) {
				try {
					if (UlsRenderer.mbUseRecordingHint) {
						mCamera.stopPreview();
						Camera.Parameters params = mCamera.getParameters();
						params.setRecordingHint(false);
						mCamera.setParameters(params);
						mCamera.startPreview();
					}
					if (mDeviceSupportsFaceDetection) {
						mCamera.startFaceDetection();
					}
				} catch (RuntimeException e) {

				}
				// Still runs after a swallowed RuntimeException, so the flag and render thread
				// update even if the hardware call failed.
				mFaceDetectionOn = true;
				final RenderHandler rh = UlsRenderer.mRenderThread.getHandler();
				if (rh != null) {
					rh.sendUpdateTrackerConfig(mCameraRotation, mFaceDetectionOn);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void stopFaceDetection() {
		try {
			// Mirrors startFaceDetection: it does nothing when already off, and the recording hint
			// is set back on.
			if (mFaceDetectionOn) {
				if (UlsRenderer.mbUseRecordingHint) {
					mCamera.stopPreview();
					Camera.Parameters params = mCamera.getParameters();
					params.setRecordingHint(true);
					mCamera.setParameters(params);
					mCamera.startPreview();
				}
				if (mDeviceSupportsFaceDetection) {
					mCamera.stopFaceDetection();
				}
				mFaceDetectionOn = false;
				final RenderHandler rh = UlsRenderer.mRenderThread.getHandler();
				if (rh != null) {
					rh.sendUpdateTrackerConfig(mCameraRotation, mFaceDetectionOn);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Compute the camera rotation required to get an upright image for the
	// camera and
	// screen orientation.
	private int computeCameraRotation(android.hardware.Camera.CameraInfo camInfo) {
		// Stays 0 if reading the display rotation throws.
		int rotationRequired = 0;

		try {
			// Find the physical rotation of the device
			// in degrees and compensate for it by rotating
			// in the opposite direction
			final int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
			int deviceOrientation = 0;
			switch (rotation) {
			case Surface.ROTATION_0:
				deviceOrientation = 0;
				break;
			case Surface.ROTATION_90:
				deviceOrientation = 90;
				break;
			case Surface.ROTATION_180:
				deviceOrientation = 180;
				break;
			case Surface.ROTATION_270:
				deviceOrientation = 270;
				break;
			default:
				deviceOrientation = 0;
				break;
			}

			if (camInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
				// Front camera example: device 0 and orientation 270 give 270, then
				// (360-270)%360=90.
				rotationRequired = (deviceOrientation + camInfo.orientation) % 360;
				rotationRequired = (360 - rotationRequired) % 360;
			} else {
				// Back camera example: device 0 and orientation 90 give 180, then
				// (90-180+360)%360=270.
				rotationRequired = (deviceOrientation + 180);
				rotationRequired = (camInfo.orientation - rotationRequired + 360) % 360;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rotationRequired;
	}

	/**
	 * Null while no camera is open.
	 */
	public android.hardware.Camera getCamera() {
		return mCamera;
	}
}
