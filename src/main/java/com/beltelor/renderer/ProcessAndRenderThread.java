/*
 * Runs the GL render loop for a face-tracking camera preview. Camera images arrive through a
 * SurfaceTexture and are drawn with per-face overlays and optional beauty filters. The same frames
 * can also go to a video encoder, a JPEG screenshot or an ImageReader-based frame export.
 * onPreviewFrame feeds NV21 bytes to the shared tracker and stores per-slot shape, pose, pupil and
 * gaze arrays plus filter parameters; draw reads them on the render thread whenever
 * onFrameAvailable fires. The thread must be started and waitUntilReady called before its handler
 * is used, and surfaceCreated and surfaceChanged set up the EGL surfaces, renderers and
 * ImageReader before any frame is drawn.
 */
package com.beltelor.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.beltelor.UlsFaceAR;
import com.beltelor.gl.GLRendering;
import com.beltelor.gl.Mesh;
import com.beltelor.gl.UlsRenderer;
import com.beltelor.glassestryon.FilterEnum;
import com.beltelor.glassestryon.OnTakePicListener;
import com.beltelor.glassestryon.TrackerFragment;
import com.beltelor.glassestryon.utils.EglCore;
import com.beltelor.glassestryon.utils.WindowSurface;
import com.beltelor.glassestryon.utils.glUtils;
import com.beltelor.multifacetrackerlib.UlsMultiTracker;
import com.beltelor.record.MediaAudioEncoder;
import com.beltelor.record.MediaMuxerWrapper;
import com.beltelor.record.MediaVideoEncoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.util.GPUImageHelper;

/**
 * Acts both as the render thread and as the listener for SurfaceTexture frames and camera preview
 * byte buffers. The preview callback only writes tracking results and filter parameters and the
 * frame callback draws them, so the two callbacks share the per-slot arrays below rather than
 * exchanging messages.
 */
public class ProcessAndRenderThread extends Thread implements
        SurfaceTexture.OnFrameAvailableListener, Camera.PreviewCallback {
    private final static String TAG = "MediaRecorder";

    /**
     * Selector values passed as the last argument of getCenterPosition: true picks the x-based
     * value, false the y-based one.
     */
    private static boolean XCOOR = true;
    private static boolean YCOOR = false;

    /**
     * Set by setDeviceSupportsFaceDetection; when true, onPreviewFrame asks the camera thread to
     * start hardware face detection instead of running the tracker's own detection on a background
     * thread.
     */
    private boolean mDeviceSupportsFaceDetection = false;
    private EglCore mEglCore;
    /**
     * Volatile because it is assigned on the render thread in run() and read by other threads
     * through getHandler; it is null before run() starts and after the looper quits.
     */
    private volatile RenderHandler mHandler;

    private WindowSurface mWindowSurface;
    private SurfaceTexture mSurfaceTexture;

    /**
     * Both renderers are created in surfaceCreated and cleared in releaseGL, so turnCamera,
     * switchImageFilter and draw need a created surface before they are called.
     */
    private GLRendering mRenderer;
    private GLRenderMask mMaskRender;
    /**
     * GL texture name backing mSurfaceTexture; -1 means no texture was created.
     */
    private int mTextureName = -1;

    /**
     * Time of the last finished background face detection, used in onPreviewFrame to rerun
     * detection at most about every 500 ms while at least one face is tracked.
     */
    private long mTimeDoFaceDet = 0L;

    /**
     * Keeps a second background detection thread from starting while one is still running.
     */
    private boolean mbFaceDetectionThreadRunning = false;

    /**
     * mLockObject and mReady let waitUntilReady block until run() has created the handler and EGL
     * context.
     */
    private Object mLockObject = new Object();
    private boolean mReady = false;

    private int mTimingCounter = 0;

    private boolean mbShowFacePointAndGaze = true;

    private boolean isRecording = false;
    private Context ulsContext;

    private boolean isTakePic=false;
    private String photoPath;

    /**
     * Chooses between passing the tracked shape as is (front camera) or mirrored through
     * flipFaceShape (back camera) to the 3D renderer.
     */
    private boolean cameraIsFront=true;

    /**
     * Destination rectangle inside a 1080x1440 frame, computed in startEncoder so the window's
     * aspect ratio is kept; the area outside it is cleared to black when recording.
     */
    private Rect mVideoRect;

    /**
     * Per-face results indexed by tracker slot, each array sized TrackerFragment.mMaxTrackers.
     * They are written in onPreviewFrame and read by draw and the filter update methods, and a
     * null shape marks an empty slot. mShape holds interleaved x,y landmark coordinates in camera
     * pixels, so landmark n sits at indices 2n and 2n+1.
     */
    private float[][] mShape;
    private float[][] mShape3D;
    private float[][] mConfidence;
    /**
     * Each non-null mPose entry holds six floats: three rotation angles, image x and y
     * translation, and image scale.
     */
    private float[][] mPose;
    /**
     * Zero for an empty slot; draw only renders the mask and the pose axes when the value is above
     * zero.
     */
    private float[] mPoseQuality;
    private float[][] mPupils;
    private float[][] mGaze;

    List<FilterEnum> filterEnumList = new ArrayList<>();


    /**
     * True while frames are also drawn into the encoder input surface; pauseRecord clears it
     * without stopping the muxer.
     */
    private boolean mRecordingEnabled;
    private int mRecordMethod;


    private boolean mRecordedPrevious;
    /**
     * File handed to the muxer on the next startEncoder.
     */
    private File mOutputFile;
    MediaMuxerWrapper mMuxer;
    OnTakePicListener onTakePicListener;
    /**
     * EGL window surface wrapping the video encoder's input surface; it exists only between a
     * successful startEncoder and stopEncoder.
     */
    private WindowSurface mInputWindowSurface;
    /**
     * Size last reported to surfaceChanged; used for viewports, offscreen drawing and the
     * ImageReader size.
     */
    int mSurfaceWidth;
    int mSurfaceHeight;

    /**
     * One-shot request set by getCameraFrame: the next onFrameAvailable draws one extra copy into
     * the ImageReader surface and clears the flag.
     */
    private boolean mbGetCameraFrame = false;
    /**
     * Created in surfaceChanged with RGBA_8888 and room for one image; its surface is wrapped in
     * mImageReaderWindowSurface so GL can draw into it.
     */
    private ImageReader mImageReader = null;
    private WindowSurface mImageReaderWindowSurface = null;
    /**
     * True while a frame conversion task is pending or running on mThreadPool; see
     * sendOutCameraFrame.
     */
    private boolean mbSendingCameraFrame = false;
    private UlsGlassesTryOn.ImageDataType mFrameImageDataType;
    /**
     * Caller-supplied array; element 0 is replaced with each converted frame before the handler is
     * notified.
     */
    private ByteBuffer[] mbyBufCameraFrame;
    private Handler mHandlerSendCameraFrame;
    /**
     * Single-thread pool with a SynchronousQueue, so it takes a task only when its one worker can
     * take it directly.
     */
    private ThreadPoolExecutor mThreadPool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES, new SynchronousQueue<Runnable>());
    /**
     * Number of upcoming frames to leave undrawn and untracked; turnCamera sets it to 3 so frames
     * around the camera switch are skipped.
     */
    private int miSkipFrame = 0;
    /**
     * Camera rotation in degrees from updateTracking; 90 and 270 select the coordinate mappings
     * used by the landmark and drawing code.
     */
    private int mCameraRotation;
    private boolean mFaceDetectionOn;
    /**
     * Key passed to the tracker's activate call in surfaceCreated and resetTracker.
     */
    private String activationKey="Activation Key";
    private SurfaceHolder mSurfaceHolder;
    boolean isPause = false;

    /**
     * Only stores arguments and allocates the per-slot arrays; no GL or tracker work happens here,
     * since there is no EGL context until run() starts on the new thread.
     */
    public ProcessAndRenderThread(SurfaceHolder holder, Context c, List<FilterEnum> ef,String key) {
        activationKey=key;
        mSurfaceHolder=holder;
        ulsContext = c;
        filterEnumList =ef;
        mVideoRect = new Rect();

        mShape = new float[TrackerFragment.mMaxTrackers][];
        mShape3D = new float[TrackerFragment.mMaxTrackers][];
        mConfidence = new float[TrackerFragment.mMaxTrackers][];
        mPose = new float[TrackerFragment.mMaxTrackers][];
        mPoseQuality = new float[TrackerFragment.mMaxTrackers];
        mPupils = new float[TrackerFragment.mMaxTrackers][];
        mGaze = new float[TrackerFragment.mMaxTrackers][];

    }

    /**
     * Builds a path under the external storage root to a model file name.
     */
    protected String getModelPath() {
        File sdcard = Environment.getExternalStorageDirectory();
        String path = sdcard.getAbsolutePath() + File.separator + "seeta_fd_frontal.bin";
        return path;
    }

    /**
     * Must be entered through start(): the looper, handler and EGL context belong to this thread,
     * and all GL work posted through the handler runs here. After Looper.loop returns (shutdown
     * quits it), GL objects are released before the EGL core, and the handler is cleared so
     * getHandler returns null.
     */
    @Override
    public void run() {
        Looper.prepare();
        mHandler = new RenderHandler(this);
        mEglCore = new EglCore(null, 3);

        // Wakes any thread blocked in waitUntilReady; the handler field is already set at this
        // point, so getHandler returns it once the wait ends.
        synchronized (mLockObject) {
            mReady = true;
            mLockObject.notify();
        }

        Log.d("TrackerFragment", "render looper started");
        Looper.loop();
        Log.d("TrackerFragment", "render looper quit");
        releaseGL();
        mEglCore.release();

        mHandler = null;

        synchronized (mLockObject) {
            mReady = false;
        }
    }


    /**
     * Blocks the caller until run() has set up the looper. Interrupts are swallowed and the wait
     * resumes, so the loop only ends when mReady becomes true.
     */
    public void waitUntilReady() {
        synchronized (mLockObject) {
            while (!mReady) {
                try {
                    mLockObject.wait();
                } catch (Exception e) {
                }
            }
        }
    }


    public RenderHandler getHandler() {
        return mHandler;
    }

    /**
     * Shuts everything down.
     */
    void shutdown() {
        // myLooper returns the looper of the calling thread, so this only stops the render loop
        // when called on the render thread, as it is from onFrameAvailable.
        Looper.myLooper().quit();
        UlsRenderer.releaseAllMeshObject();

    }

    /**
     * Order matters: the window surface must be current before createSourceTexture, because
     * glGenTextures needs a current context, and the SurfaceTexture must exist before
     * resetCameraWithSurface hands it to the camera thread. Any exception is only printed, which
     * can leave the renderers unset.
     */
    void surfaceCreated() {
        try {
            mWindowSurface = new WindowSurface(mEglCore, mSurfaceHolder.getSurface(), false);
            mWindowSurface.makeCurrent();

            if (!createSourceTexture()) {
                throw new RuntimeException("Error creating source texture");
            }

            // only call setOnFrameAvailableListener when source texture is
            // available
            mSurfaceTexture.setOnFrameAvailableListener(this);

            // The tracker is activated with the stored key before it is initialised.
            UlsRenderer.mULSTracker.activate(activationKey);
            UlsRenderer.mULSTracker.initialise();
            mRenderer = new GLRendering(ulsContext, filterEnumList);
            mMaskRender = new GLRenderMask(ulsContext, filterEnumList);
            UlsRenderer.ulsrender = new UlsRenderer(ulsContext);
            UlsRenderer.ulsrender.ulsSurfaceCreated(null,null);
            resetCameraWithSurface();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Hands the SurfaceTexture to the camera thread so preview frames reach this renderer; it does
     * nothing if the texture or the camera thread does not exist yet, or the camera thread has no
     * handler.
     */
    public void resetCameraWithSurface(){
        if (mSurfaceTexture != null && UlsRenderer.mCameraThread != null) {
            CameraHandler ch = UlsRenderer.mCameraThread.getHandler();
            if(ch != null){
                ch.sendSetSurfaceTexture(mSurfaceTexture);
            }
        }

    }

    /**
     * Runs after surfaceCreated with the new surface size. It resizes the viewport and creates the
     * ImageReader whose surface receives exported frames; the null handler makes the ImageReader
     * callback run on the calling thread's looper.
     */
    void surfaceChanged(int width, int height) {
        try {
            mSurfaceWidth = width;
            mSurfaceHeight = height;
            UlsRenderer.ulsrender.ulsSurfaceChanged(null, width, height);

            GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);

            // Each call creates a new ImageReader and a new window surface for the new size.
            mImageReader = ImageReader.newInstance(mSurfaceWidth, mSurfaceHeight, PixelFormat.RGBA_8888, 1);
            mImageReader.setOnImageAvailableListener(mImageReaderOnImageAvailable, null);
            mImageReaderWindowSurface = new WindowSurface(mEglCore, mImageReader.getSurface(), false);

            GPUImageHelper.setContext(ulsContext);
            GPUImageHelper.gpuImageOnSurfaceChanged(width, height);
        }catch (Exception e){
            Log.e("MENG", e.getStackTrace().toString());
        }
    }

    /**
     * Sets miSkipFrame to 3 so the next three frames are neither drawn nor tracked while the
     * camera switches, then reinitialises both renderers for the new facing.
     */
    void turnCamera(boolean isFront) {
        miSkipFrame = 3;
        cameraIsFront=isFront;
        mRenderer.initialise(isFront);
        UlsRenderer.ulsrender.reverseCamera(isFront,mSurfaceWidth,mSurfaceHeight);
    }

    void switchImageFilter(int cameraFilterType) {
        mRenderer.switchImageFilter(cameraFilterType);
        mMaskRender.switchImageFilter(cameraFilterType);
    }


    /**
     * Called on the render thread after the looper quits; releases the window's EGL surface, drops
     * renderer references and detaches the context so that mEglCore.release in run can follow.
     */
    private void releaseGL() {
        try {
            if (mWindowSurface != null) {
                mWindowSurface.releaseEglSurface();
                mWindowSurface = null;
            }

            mRenderer = null;
            mMaskRender = null;
            UlsRenderer.ulsrender = null;
            mEglCore.makeNothingCurrent();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Creates a SurfaceTexture for the camera to draw the preview on
     *
     * @return true of successful false otherwise
     */
    private boolean createSourceTexture() {
        // Resets the name first so a failed call leaves -1 rather than a stale texture name.
        mTextureName = -1;
        boolean bRes = false;

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);

        glUtils.checkGLError("glGenTextures");

        // A second glGetError read decides success; only when no error is pending is the name kept
        // and wrapped in a new SurfaceTexture.
        int err = GLES20.glGetError();

        if (err != GLES20.GL_NO_ERROR) {
            Log.e("TrackerFragment", "glGenTextures failed creating srcTexture");
        } else {
            mTextureName = textures[0];
            Log.e("MENG1:",""+mTextureName);
            mSurfaceTexture = new SurfaceTexture(mTextureName);
            bRes = true;
        }

        return bRes;
    }

    /**
     * Only the flag is stored; the face count argument is not used.
     */
    void setDeviceSupportsFaceDetection(boolean bSupportsFaceDetection, int numOfFaces) {
        mDeviceSupportsFaceDetection = bSupportsFaceDetection;
    }


    /**
     * Stores values read by onPreviewFrame, getCenterPosition and the draw code; no locking is
     * used.
     */
    void updateTracking(int cameraRotation, boolean faceDetectionOn) {
        mCameraRotation = cameraRotation;

        mFaceDetectionOn = faceDetectionOn;
    }

    // 计算时间
    long acc = 0;
    /**
     * acc sums the per-frame callback time in ms and count starts at 1, so after ten frames count
     * exceeds 10 and acc/10 is logged as the average before both reset.
     */
    int count = 1;

    /**
     * Runs on the render thread's looper for each new camera image. The frame is drawn to the
     * window first, then redrawn into the encoder surface and the ImageReader surface when those
     * are enabled. Each extra pass switches the current EGL surface and restores the window
     * surface afterwards, so later drawing goes to the screen. Exceptions are printed and the
     * callback returns.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        long startTick = System.currentTimeMillis();
        try {
            // Captured before drawing and used as the encoder presentation time for this frame.
            long timeStampNanos = System.nanoTime();

            // While frames are being skipped nothing is drawn, but buffers are still swapped and
            // the texture is still latched, so the camera queue keeps moving.
            if (miSkipFrame > 0) {
                miSkipFrame--;
            } else {
                draw();
            }


            boolean swapResult = mWindowSurface.swapBuffers();

            //encode
            if (mRecordingEnabled) {
                ((MediaVideoEncoder) mMuxer.getmVideoEncoder()).frameAvailableSoon();
                mInputWindowSurface.makeCurrent();
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                // The encoder frame is cleared to black, then the scene is drawn only inside
                // mVideoRect with scissoring, leaving the area outside that rectangle black.
                GLES20.glViewport(mVideoRect.left, mVideoRect.top, mVideoRect.width(),
                        mVideoRect.height());
                GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
                GLES20.glScissor(mVideoRect.left, mVideoRect.top, mVideoRect.width(),
                        mVideoRect.height());
                if (miSkipFrame == 0) {
                    draw();
                }
                GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
                mInputWindowSurface.setPresentationTime(timeStampNanos);
                mInputWindowSurface.swapBuffers();
                // Restores the window viewport and surface so later GL calls in this callback and
                // the next one target the screen.
                GLES20.glViewport(0, 0, mWindowSurface.getWidth(), mWindowSurface.getHeight());
                mWindowSurface.makeCurrent();
            }

            if(mbGetCameraFrame){
                // Cleared at once so only one frame is exported per getCameraFrame request; the
                // resulting image is handled by mImageReaderOnImageAvailable.
                mbGetCameraFrame = false;
                mImageReaderWindowSurface.makeCurrent();
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glViewport(0, 0, mImageReaderWindowSurface.getWidth(), mImageReaderWindowSurface.getHeight());
                if (miSkipFrame == 0) {
                    draw();
                }
                mImageReaderWindowSurface.swapBuffers();
                GLES20.glViewport(0, 0, mWindowSurface.getWidth(), mWindowSurface.getHeight());
                mWindowSurface.makeCurrent();
            }


            // The new camera image is latched only after all drawing, so each draw in this
            // callback shows the image latched on the previous callback.
            mSurfaceTexture.updateTexImage();
            // Reads pixels from the window surface, which is current again here, using the
            // SurfaceHolder frame size; the request flag is cleared only after the save.
            if (isTakePic) {
                saveScreenShotToFile(photoPath, mSurfaceHolder.getSurfaceFrame().width(), mSurfaceHolder.getSurfaceFrame().height());
                isTakePic = false;
            }

            // A failed swap quits the looper through shutdown, which also releases all mesh
            // objects; run then releases GL and EGL.
            if (!swapResult) {
                Log.e("TrackerFragment", "swapBuffers failed, killing renderer thread");
                shutdown();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        long ms = System.currentTimeMillis() - startTick;

        acc += ms;
        count++;

        if(count > 10)
        {
            Log.e(TAG, "Draw Time = " + (acc / 10));
            count = 1;
            acc = 0;
        }
    }

    /**
     * Receives NV21 camera bytes and feeds them to the tracker; it draws nothing. Its outputs are
     * the per-slot arrays and the eye, mouth and face-shift parameters pushed into the
     * GPUImageHelper filters, all read later on the render thread. While miSkipFrame is positive
     * the whole body, including addCallbackBuffer, is skipped.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        int alive = 0;

        if (miSkipFrame <= 0) {

            // update returns the number of faces currently tracked, used both to decide on
            // detection and to fill or clear the slots.
            alive = UlsRenderer.mULSTracker.update(data, UlsRenderer.mCameraWidth, UlsRenderer.mCameraHeight, UlsMultiTracker.ImageDataType.NV21);
            if(camera != null){
                camera.addCallbackBuffer(data);
            }

            mTimingCounter++;

            // Detection runs only while tracker slots are free. With hardware detection it is
            // switched on through the camera thread; otherwise the tracker's own detection runs on
            // a new thread, right away when no face is tracked and otherwise at most once per 500
            // ms.
            if (alive < TrackerFragment.mMaxTrackers ) {
                if (mDeviceSupportsFaceDetection) {
                    if (!mFaceDetectionOn) {

                        try {
                            CameraHandler ch = UlsRenderer.mCameraThread.getHandler();
                            if(ch != null){
                                ch.sendStartFaceDetection();
                            }
                            // Set after the start request even when the camera thread has no
                            // handler, so the request is not repeated until detection is switched
                            // off.
                            mFaceDetectionOn = true;
                        }catch (Exception e){

                        }

                    }
                } else if (alive == 0 || System.currentTimeMillis() - mTimeDoFaceDet >= 500) {
                    if (!mbFaceDetectionThreadRunning) {
                        mbFaceDetectionThreadRunning = true;

                        // The thread captures this frame's byte array;
                        // mbFaceDetectionThreadRunning is cleared at its end so the next detection
                        // can start.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                long timeStart = System.currentTimeMillis();
                                UlsRenderer.mULSTracker.findFacesAndAdd(data, UlsRenderer.mCameraWidth, UlsRenderer.mCameraHeight, mCameraRotation, UlsMultiTracker.ImageDataType.NV21);

                                mTimeDoFaceDet = System.currentTimeMillis();

                                mbFaceDetectionThreadRunning = false;
                            }
                        }).start();
                    }
                }
            } else {
                // All slots are full, so hardware detection is switched off through the camera
                // thread.
                if (mFaceDetectionOn && mDeviceSupportsFaceDetection) {
                    try {
                        CameraHandler ch = UlsRenderer.mCameraThread.getHandler();
                        if (ch != null) {
                            ch.sendStopFaceDetection();
                        }
                        mFaceDetectionOn = false;
                    } catch (Exception e) {
                    }
                }
            }


            // With at least one face every slot is refreshed from the tracker, and a slot without
            // a translation gets a null pose. With no face all slots are cleared, since the loop
            // starts at alive, which is 0 here.
            if (alive > 0) {
                for (int k = 0; k < TrackerFragment.mMaxTrackers; ++k) {
                    mShape[k] = UlsRenderer.mULSTracker.getShape(k);
                    mConfidence[k] = UlsRenderer.mULSTracker.getConfidence(k);

                    float xy[] = UlsRenderer.mULSTracker.getTranslationInImage(k);

                    if (xy != null) {
                        // Pose layout: angles at 0..2, image translation x,y at 3..4, image scale
                        // at 5; updateRadius reads index 5.
                        mPose[k] = new float[6];
                        float angles[] = UlsRenderer.mULSTracker.getRotationAngles(k);
                        mPose[k][0] = angles[0];
                        mPose[k][1] = angles[1];
                        mPose[k][2] = angles[2];

                        mPose[k][3] = xy[0];
                        mPose[k][4] = xy[1];
                        mPose[k][5] = UlsRenderer.mULSTracker.getScaleInImage(k);
                    } else {
                        mPose[k] = null;
                    }

                    mPoseQuality[k] = UlsRenderer.mULSTracker.getPoseQuality(k);

                    mGaze[k] = UlsRenderer.mULSTracker.getGaze(k);

                    mPupils[k] = UlsRenderer.mULSTracker.getPupils(k);
                }
            } else {
                for (int k = alive; k < TrackerFragment.mMaxTrackers; ++k) {
                    mShape[k] = null;
                    mConfidence[k] = null;
                    mPose[k] = null;
                    mPoseQuality[k] = 0.0f;
                    mGaze[k] = null;
                    mPupils[k] = null;
                }
            }

            // Face Magnify
            GPUImageHelper.gpuImageEyeScale.setNumberOfFaces(alive);
            GPUImageHelper.combineFaceShift.setNumberOfFaces(alive);
            // Eye centres are packed two floats per slot. Each pair gets the y-based value first
            // and the x-based one second, because YCOOR is passed for the even index. Landmarks 36
            // and 39 give the left eye, 42 and 45 the right, and empty slots get -100.
            float[] leftcenterPosition = new float[TrackerFragment.mMaxTrackers * 2];
            float[] rightCenterPosition = new float[TrackerFragment.mMaxTrackers * 2];
            float[] radius = new float[TrackerFragment.mMaxTrackers];
            for (int i = 0; i < TrackerFragment.mMaxTrackers; i++) {
                leftcenterPosition[i * 2] = getCenterPosition(i, 36, 39, ProcessAndRenderThread.YCOOR);
                leftcenterPosition[i * 2 + 1] = getCenterPosition(i, 36, 39, ProcessAndRenderThread.XCOOR);
                rightCenterPosition[i * 2] = getCenterPosition(i, 42, 45, ProcessAndRenderThread.YCOOR);
                rightCenterPosition[i * 2 + 1] = getCenterPosition(i, 42, 45, ProcessAndRenderThread.XCOOR);
                // Each slot's eye radius is the larger of the two eye widths, see getBiggerRadius.
                radius[i] = getBiggerRadius(i);
            }
            GPUImageHelper.gpuImageEyeScale.setLeftCenterPosition(leftcenterPosition);
            GPUImageHelper.gpuImageEyeScale.setRightCenterPosition(rightCenterPosition);
            GPUImageHelper.gpuImageEyeScale.setRadius(radius);

            // Mouth centre uses corner landmarks 48 and 54 in the same y-then-x order, and its
            // radius is the corner distance without the doubling applied to eyes.
            float[] mouthPosition = new float[TrackerFragment.mMaxTrackers * 2];
            for (int i = 0; i < TrackerFragment.mMaxTrackers; i++) {
                mouthPosition[i * 2] = getCenterPosition(i, 48, 54, ProcessAndRenderThread.YCOOR);
                mouthPosition[i * 2 + 1] = getCenterPosition(i, 48, 54, ProcessAndRenderThread.XCOOR);
                radius[i] = getMouthRadius(i, 48, 54);

            }
            GPUImageHelper.gpuImageEyeScale.setMouthCenterPosition(mouthPosition);
            GPUImageHelper.gpuImageEyeScale.setMouthRadius(radius);

            // Face Shift
            updateRadius();
            updateNose();
            updateFace();
            updateChin();
        }
    }

    //根据左右关键点的index 获取两只眼睛的中心位置
    private float getCenterPosition(int faceNO, int index1, int index2, boolean isXCOOR) {
        // Averages one coordinate of two landmarks and divides it by the camera width or height.
        // The x value is mirrored (1 - v) for a front camera at 270 and for a back camera not at
        // 90; the y value is mirrored for a front camera not at 270 and a back camera not at 90.
        // Example: x of 200 and 280 on a 640-wide image, front camera at 270: (200+280)/2/640 =
        // 0.375, returned as 0.625. An empty slot returns -100.
        if (mShape[faceNO] == null) {
            return -100;
        }
        if (CameraThread.mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            if (mCameraRotation == 270) {
                return isXCOOR ? 1 - (mShape[faceNO][index1 * 2] + mShape[faceNO][index2 * 2]) / 2 / (UlsRenderer.mCameraWidth) : (mShape[faceNO][index1 * 2 + 1] + mShape[faceNO][index2 * 2 + 1]) / 2 / (UlsRenderer.mCameraHeight);
            } else {
                return isXCOOR ? (mShape[faceNO][index1 * 2] + mShape[faceNO][index2 * 2]) / 2 / (UlsRenderer.mCameraWidth) : 1 - (mShape[faceNO][index1 * 2 + 1] + mShape[faceNO][index2 * 2 + 1]) / 2 / (UlsRenderer.mCameraHeight);
            }
        } else {
            if (mCameraRotation == 90) {
                return isXCOOR ? (mShape[faceNO][index1*2] + mShape[faceNO][index2 * 2]) / 2 / (UlsRenderer.mCameraWidth) : (mShape[faceNO][index1 * 2 + 1] + mShape[faceNO][index2 * 2 + 1]) / 2 / (UlsRenderer.mCameraHeight);
            } else {
                return isXCOOR ? 1 - (mShape[faceNO][index1 * 2] + mShape[faceNO][index2 * 2]) / 2 / (UlsRenderer.mCameraWidth) : 1 - (mShape[faceNO][index1 * 2 + 1] + mShape[faceNO][index2 * 2 + 1]) / 2 / (UlsRenderer.mCameraHeight);
            }
        }
    }

    //从左右眼中选择半径大的
    private float getBiggerRadius(int faceNo) {
        // Eye widths come from corners 36 to 39 and 42 to 45; for an empty slot both are -100, so
        // -100 is returned.
        float left = getRadius(faceNo, 36, 39);
        float right = getRadius(faceNo, 42, 45);
        return left > right ? left : right;
    }

    //计算半径
    private float getRadius(int faceNO, int index1, int index2) {
        // Distance between two landmarks in normalised units, doubled; the x difference is divided
        // by the camera height and the y difference by the width. Example: corners 80 px apart in
        // x and level, height 480: a = 80/480 ≈ 0.167, b = 0, result ≈ 0.333.
        if (mShape[faceNO] == null) {
            return -100;
        } else {
            float a = (mShape[faceNO][index1 * 2] - mShape[faceNO][index2 * 2]) / (UlsRenderer.mCameraHeight);
            float b = (mShape[faceNO][index1 * 2 + 1] - mShape[faceNO][index2 * 2 + 1]) / (UlsRenderer.mCameraWidth);
            return (float) Math.sqrt(a * a + b * b) * 2.0f;
        }
    }

    private float getMouthRadius(int faceNO, int index1, int index2) {
        // Same distance as getRadius but with a factor of 1.0 instead of 2.0; -100 marks an empty
        // slot.
        if (mShape[faceNO] == null) {
            return -100;
        } else {
            float a = (mShape[faceNO][index1 * 2] - mShape[faceNO][index2 * 2]) / (UlsRenderer.mCameraHeight);
            float b = (mShape[faceNO][index1 * 2 + 1] - mShape[faceNO][index2 * 2 + 1]) / (UlsRenderer.mCameraWidth);
            return (float) Math.sqrt(a * a + b * b) * 1.0f;
        }
    }

    private void updateRadius() {
        // Uses the pose scale (index 5) as the face-shift radius per slot, or -100 where there is
        // no pose.
        float[] radius = new float[TrackerFragment.mMaxTrackers];
        for(int i = 0; i < TrackerFragment.mMaxTrackers; i++){
            if(mPose[i] != null){
                radius[i] = mPose[i][5];
            }else{
                radius[i] = -100.0f;
            }
        }
        GPUImageHelper.combineFaceShift.setRadius(radius);
    }

    //Face Shift Nose
    private void updateNose() {
        // Fills three points per side per slot, two floats each with the y-based value first. The
        // points are the midpoint of landmark 27 (indices 54,55) with 39 (78,79) or 42 (84,85);
        // the point (27 + 2*31)/3 or (27 + 2*35)/3, two thirds of the way from 27; and landmark 31
        // (62,63) or 35 (70,71) itself. Mirroring follows the same facing and rotation cases as
        // getCenterPosition.
        float[] leftNose = new float[TrackerFragment.mMaxTrackers * 6];
        float[] rightNose = new float[TrackerFragment.mMaxTrackers * 6];


        for(int i = 0; i < TrackerFragment.mMaxTrackers; i++){
            int l = i * 6;
            if(mShape[i] != null){
                if (CameraThread.mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    if (mCameraRotation == 270) {
                        leftNose[l + 0] = (mShape[i][55] + mShape[i][79]) / 2 / (UlsRenderer.mCameraHeight);
                        leftNose[l + 1] = 1-(mShape[i][54] + mShape[i][78]) / 2 / (UlsRenderer.mCameraWidth);
                        rightNose[l + 0] = (mShape[i][55] + mShape[i][85]) / 2 / (UlsRenderer.mCameraHeight);
                        rightNose[l + 1] = 1-(mShape[i][54] + mShape[i][84]) / 2/(UlsRenderer.mCameraWidth);
                        leftNose[l + 2] = (mShape[i][55] + mShape[i][63] * 2) / 3 / (UlsRenderer.mCameraHeight);
                        leftNose[l + 3] = 1-(mShape[i][54] + mShape[i][62] * 2) / 3 / (UlsRenderer.mCameraWidth);
                        rightNose[l + 2] = (mShape[i][55] + mShape[i][71] * 2) / 3/ (UlsRenderer.mCameraHeight);
                        rightNose[l + 3] = 1-(mShape[i][54] + mShape[i][70] * 2) / 3 / (UlsRenderer.mCameraWidth);
                        leftNose[l + 4] = (mShape[i][63]) / (UlsRenderer.mCameraHeight);
                        leftNose[l + 5] = 1-(mShape[i][62]) / (UlsRenderer.mCameraWidth);
                        rightNose[l + 4] = (mShape[i][71]) / (UlsRenderer.mCameraHeight);
                        rightNose[l + 5] = 1-(mShape[i][70]) / (UlsRenderer.mCameraWidth);
                    } else {
                        leftNose[l + 0] = 1-(mShape[i][55] + mShape[i][79]) / 2 / (UlsRenderer.mCameraHeight);
                        leftNose[l + 1] = (mShape[i][54] + mShape[i][78]) / 2/ (UlsRenderer.mCameraWidth);
                        rightNose[l + 0] = 1-(mShape[i][55] + mShape[i][85]) / 2 / (UlsRenderer.mCameraHeight);
                        rightNose[l + 1] = (mShape[i][54] + mShape[i][84]) / 2/(UlsRenderer.mCameraWidth);
                        leftNose[l + 2] = 1-(mShape[i][55] + mShape[i][63] * 2) / 3/ (UlsRenderer.mCameraHeight);
                        leftNose[l + 3] = (mShape[i][54] + mShape[i][62] * 2) / 3 / (UlsRenderer.mCameraWidth);
                        rightNose[l + 2] = 1-(mShape[i][55] + mShape[i][71] * 2) / 3/ (UlsRenderer.mCameraHeight);
                        rightNose[l + 3] = (mShape[i][54] + mShape[i][70] * 2) / 3/ (UlsRenderer.mCameraWidth);
                        leftNose[l + 4] = 1-(mShape[i][63]) / (UlsRenderer.mCameraHeight);
                        leftNose[l + 5] = (mShape[i][62]) / (UlsRenderer.mCameraWidth);
                        rightNose[l + 4] = 1-(mShape[i][71]) / (UlsRenderer.mCameraHeight);
                        rightNose[l + 5] = (mShape[i][70]) / (UlsRenderer.mCameraWidth);
                    }

                } else {
                    if (mCameraRotation == 90) {
                        leftNose[l + 0] = (mShape[i][55] + mShape[i][79]) / 2 / (UlsRenderer.mCameraHeight);
                        leftNose[l + 1] = (mShape[i][54] + mShape[i][78]) / 2/ (UlsRenderer.mCameraWidth);
                        rightNose[l + 0] = (mShape[i][55] + mShape[i][85]) / 2 / (UlsRenderer.mCameraHeight);
                        rightNose[l + 1] = (mShape[i][54] + mShape[i][84]) / 2 / (UlsRenderer.mCameraWidth);
                        leftNose[l + 2] = (mShape[i][55] + mShape[i][63] * 2) / 3/ (UlsRenderer.mCameraHeight);
                        leftNose[l + 3] = (mShape[i][54] + mShape[i][62] * 2) / 3 / (UlsRenderer.mCameraWidth);
                        rightNose[l + 2] = (mShape[i][55] + mShape[i][71] * 2) / 3/(UlsRenderer.mCameraHeight);
                        rightNose[l + 3] = (mShape[i][54] + mShape[i][70] * 2) / 3 / (UlsRenderer.mCameraWidth);
                        leftNose[l + 4] = (mShape[i][63]) / (UlsRenderer.mCameraHeight);
                        leftNose[l + 5] = (mShape[i][62]) / (UlsRenderer.mCameraWidth);
                        rightNose[l + 4] = (mShape[i][71]) / (UlsRenderer.mCameraHeight);
                        rightNose[l + 5] = (mShape[i][70]) / (UlsRenderer.mCameraWidth);
                    }
                }

                // The setters run inside the loop, once per slot with a shape, each time passing
                // the whole arrays; when no slot has a shape they are not called in this update.
                GPUImageHelper.combineFaceShift.setLeftContourPointsNose(leftNose);
                GPUImageHelper.combineFaceShift.setRightContourPointsNose(rightNose);
            }else{
                // -100 marks an empty slot in every coordinate.
                leftNose[l + 0] = -100;
                leftNose[l + 1] = -100;
                rightNose[l + 0] = -100;
                rightNose[l + 1] = -100;
                leftNose[l + 2] = -100;
                leftNose[l + 3] = -100;
                rightNose[l + 2] = -100;
                rightNose[l + 3] = -100;
                leftNose[l + 4] = -100;
                leftNose[l + 5] = -100;
                rightNose[l + 4] = -100;
                rightNose[l + 5] = -100;
            }

        }
    }

    //Face Shift Face
    private void updateFace() {
        // Packs eight jaw points per side per slot, 16 floats each: left uses landmarks 0 to 7 and
        // right uses 16 down to 9, so index j pairs mirror-image points, e.g. j = 0 pairs 0 with
        // 16. Each point is stored y-based value first. The slot test uses the pose while the
        // values come from the shape.
        float[] leftJaw = new float[TrackerFragment.mMaxTrackers * 16];
        float[] rightJaw = new float[TrackerFragment.mMaxTrackers * 16];
        for(int i = 0; i < TrackerFragment.mMaxTrackers; i++){
            int l = i * 16;
            for(int j = 0; j < 8;j++){
                // k = 16 - j walks the right jaw from its outer end inward.
                int k = 16 - j;
                if(mPose[i] != null){
                    if (CameraThread.mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        if (mCameraRotation == 270) {
                            leftJaw[j * 2 + l] = (mShape[i][j * 2 + 1]) / (UlsRenderer.mCameraHeight);
                            leftJaw[j * 2 + l + 1] = 1- (mShape[i][j * 2]) / (UlsRenderer.mCameraWidth);
                            rightJaw[j * 2 + l] = (mShape[i][k * 2 + 1]) / (UlsRenderer.mCameraHeight);
                            rightJaw[j * 2 + l + 1] = 1- (mShape[i][k * 2]) / (UlsRenderer.mCameraWidth);
                        } else {
                            leftJaw[j * 2 + l] = 1- (mShape[i][j * 2 + 1]) / (UlsRenderer.mCameraHeight);
                            leftJaw[j * 2 + l + 1] = (mShape[i][j * 2]) / (UlsRenderer.mCameraWidth);
                            rightJaw[j * 2 + l] = 1- (mShape[i][k * 2 + 1]) / (UlsRenderer.mCameraHeight);
                            rightJaw[j * 2 + l + 1] = (mShape[i][k * 2]) / (UlsRenderer.mCameraWidth);
                        }
                    } else {
                        if (mCameraRotation == 90) {
                            leftJaw[j * 2 + l] = (mShape[i][j * 2 + 1]) / (UlsRenderer.mCameraHeight);
                            leftJaw[j * 2 + l + 1] = (mShape[i][j * 2]) / (UlsRenderer.mCameraWidth);
                            rightJaw[j * 2 + l] = (mShape[i][k * 2 + 1]) / (UlsRenderer.mCameraHeight);
                            rightJaw[j * 2 + l + 1] = (mShape[i][k * 2]) / (UlsRenderer.mCameraWidth);
                        } else {
                            leftJaw[j * 2 + l] = (mShape[i][j * 2 + 1]) / (UlsRenderer.mCameraHeight);
                            leftJaw[j * 2 + l + 1] = (mShape[i][j * 2]) / (UlsRenderer.mCameraWidth);
                            rightJaw[j * 2 + l] = (mShape[i][k * 2 + 1]) / (UlsRenderer.mCameraHeight);
                            rightJaw[j * 2 + l + 1] = (mShape[i][k * 2]) / (UlsRenderer.mCameraWidth);
                        }
                    }
                }else{
                    leftJaw[j * 2 + l] = -100;
                    leftJaw[j * 2 + l + 1] = -100;
                    rightJaw[j * 2 + l] = -100;
                    rightJaw[j * 2 + l + 1] = -100;
                }
            }
        }
        GPUImageHelper.combineFaceShift.setLeftContourPointsFace(leftJaw);
        GPUImageHelper.combineFaceShift.setRightContourPointsFace(rightJaw);
    }

    //Face Shift Chin
    private void updateChin() {
        // Chin gets landmarks 7, 8 and 9 (indices 14 to 19) and bottomLip gets 59, 57 and 55
        // (indices 118/119, 114/115, 110/111), each stored y-based value first; bottomLip is
        // passed to setUpContourPointsChin.
        float[] chin = new float[TrackerFragment.mMaxTrackers * 6];
        float[] bottomLip = new float[TrackerFragment.mMaxTrackers * 6];
        for(int i = 0; i < TrackerFragment.mMaxTrackers; i++){
            int l = i * 6;
            if(mShape[i] != null){
                if (CameraThread.mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    if (mCameraRotation == 270) {
                        chin[l + 0] = (mShape[i][15]) / (UlsRenderer.mCameraHeight);
                        chin[l + 1] = 1-(mShape[i][14]) / (UlsRenderer.mCameraWidth);
                        chin[l + 2] = (mShape[i][17]) / (UlsRenderer.mCameraHeight);
                        chin[l + 3] = 1-(mShape[i][16]) / (UlsRenderer.mCameraWidth);
                        chin[l + 4] = (mShape[i][19]) / (UlsRenderer.mCameraHeight);
                        chin[l + 5] = 1-(mShape[i][18]) / (UlsRenderer.mCameraWidth);
                        bottomLip[l + 0] = (mShape[i][119]) / (UlsRenderer.mCameraHeight);
                        bottomLip[l + 1] = 1-(mShape[i][118]) / (UlsRenderer.mCameraWidth);
                        bottomLip[l + 2] = (mShape[i][115]) / (UlsRenderer.mCameraHeight);
                        bottomLip[l + 3] = 1-(mShape[i][114]) / (UlsRenderer.mCameraWidth);
                        bottomLip[l + 4] = (mShape[i][111]) / (UlsRenderer.mCameraHeight);
                        bottomLip[l + 5] = 1-(mShape[i][110]) / (UlsRenderer.mCameraWidth);
                    } else {
                        chin[l + 0] = 1-(mShape[i][15]) / (UlsRenderer.mCameraHeight);
                        chin[l + 1] = (mShape[i][14]) / (UlsRenderer.mCameraWidth);
                        chin[l + 2] = 1-(mShape[i][17]) / (UlsRenderer.mCameraHeight);
                        chin[l + 3] = (mShape[i][16]) / (UlsRenderer.mCameraWidth);
                        chin[l + 4] = 1-(mShape[i][19]) / (UlsRenderer.mCameraHeight);
                        chin[l + 5] = (mShape[i][18]) / (UlsRenderer.mCameraWidth);
                        bottomLip[l + 0] =1- (mShape[i][119]) / (UlsRenderer.mCameraHeight);
                        bottomLip[l + 1] = (mShape[i][118]) / (UlsRenderer.mCameraWidth);
                        bottomLip[l + 2] =1- (mShape[i][115]) / (UlsRenderer.mCameraHeight);
                        bottomLip[l + 3] = (mShape[i][114]) / (UlsRenderer.mCameraWidth);
                        bottomLip[l + 4] =1- (mShape[i][111]) / (UlsRenderer.mCameraHeight);
                        bottomLip[l + 5] = (mShape[i][110]) / (UlsRenderer.mCameraWidth);
                    }


                } else {
                    if (mCameraRotation == 90) {
                        chin[l + 0] = (mShape[i][15]) / (UlsRenderer.mCameraHeight);
                        chin[l + 1] = (mShape[i][14]) / (UlsRenderer.mCameraWidth);
                        chin[l + 2] = (mShape[i][17]) / (UlsRenderer.mCameraHeight);
                        chin[l + 3] = (mShape[i][16]) / (UlsRenderer.mCameraWidth);
                        chin[l + 4] = (mShape[i][19]) / (UlsRenderer.mCameraHeight);
                        chin[l + 5] = (mShape[i][18]) / (UlsRenderer.mCameraWidth);
                        bottomLip[l + 0] = (mShape[i][119]) / (UlsRenderer.mCameraHeight);
                        bottomLip[l + 1] = (mShape[i][118]) / (UlsRenderer.mCameraWidth);
                        bottomLip[l + 2] = (mShape[i][115]) / (UlsRenderer.mCameraHeight);
                        bottomLip[l + 3] = (mShape[i][114]) / (UlsRenderer.mCameraWidth);
                        bottomLip[l + 4] = (mShape[i][111]) / (UlsRenderer.mCameraHeight);
                        bottomLip[l + 5] = (mShape[i][110]) / (UlsRenderer.mCameraWidth);
                    } else {
                        chin[l + 0] =1-(mShape[i][15]) / (UlsRenderer.mCameraHeight);
                        chin[l + 1] =1-(mShape[i][14]) / (UlsRenderer.mCameraWidth);
                        chin[l + 2] =1-(mShape[i][17]) / (UlsRenderer.mCameraHeight);
                        chin[l + 3] =1-(mShape[i][16]) / (UlsRenderer.mCameraWidth);
                        chin[l + 4] =1-(mShape[i][19]) / (UlsRenderer.mCameraHeight);
                        chin[l + 5] =1-(mShape[i][18]) / (UlsRenderer.mCameraWidth);
                        bottomLip[l + 0] =1-(mShape[i][119]) / (UlsRenderer.mCameraHeight);
                        bottomLip[l + 1] =1-(mShape[i][118]) / (UlsRenderer.mCameraWidth);
                        bottomLip[l + 2] =1-(mShape[i][115]) / (UlsRenderer.mCameraHeight);
                        bottomLip[l + 3] =1-(mShape[i][114]) / (UlsRenderer.mCameraWidth);
                        bottomLip[l + 4] =1-(mShape[i][111]) / (UlsRenderer.mCameraHeight);
                        bottomLip[l + 5] =1-(mShape[i][110]) / (UlsRenderer.mCameraWidth);
                    }
                }
            }else{
                chin[l + 0] = -100;
                chin[l + 1] = -100;
                chin[l + 2] = -100;
                chin[l + 3] = -100;
                chin[l + 4] = -100;
                chin[l + 5] = -100;
                bottomLip[l + 0] = -100;
                bottomLip[l + 1] = -100;
                bottomLip[l + 2] = -100;
                bottomLip[l + 3] = -100;
                bottomLip[l + 4] = -100;
                bottomLip[l + 5] = -100;
            }
        }
        GPUImageHelper.combineFaceShift.setBottomContourPointsChin(chin);
        GPUImageHelper.combineFaceShift.setUpContourPointsChin(bottomLip);
    }


    /**
     * Draws one complete frame into whatever EGL surface is current. With beautify or whiten on,
     * the scene is drawn into mFrameBuffers[0] and the filters pass the image between the two
     * offscreen buffers, the last pass writing to the default framebuffer. With both off, the
     * scene goes straight to the current surface.
     */
    public void draw() {
        if (UlsFaceAR.enableBeautify || UlsFaceAR.enableWhiten) {   //磨皮和美白功能需要将整个图像画到帧缓冲上，再做处理。
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,
                    GPUImageHelper.mFrameBuffers[0]);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
                | GLES20.GL_DEPTH_BUFFER_BIT);
        glUtils.checkGLError("Clear target");

        // Rotation 90 is used as is; any other value becomes 180 minus it, so 270 gives -90, 0
        // gives 180 and 180 gives 0.
        int orientationRotation = mCameraRotation;

        if (mCameraRotation != 90) {
            orientationRotation = 180 - mCameraRotation;
        }
        // The camera background comes with slot 0's tracking data; per-face overlays are then
        // drawn for each slot.
        mRenderer.drawScene(
                mTextureName,
                orientationRotation,
                UlsRenderer.mCameraWidth,
                UlsRenderer.mCameraHeight,
                mShape[0],
                mConfidence[0],
                mPupils[0],
                mGaze[0],
                mPose[0],
                mPoseQuality[0]);
        for (int i = 0; i < TrackerFragment.mMaxTrackers; i++) {
            draw(i, orientationRotation);
        }

        // Beautify chain: eye and mouth scale from buffer 0 into buffer 1; with whiten, face shift
        // back into buffer 0, tone curve into buffer 1 and the bilateral filter onto the default
        // framebuffer; without whiten, face shift goes straight to the default framebuffer.
        if (UlsFaceAR.enableBeautify) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,
                    GPUImageHelper.mFrameBuffers[1]);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
                    | GLES20.GL_DEPTH_BUFFER_BIT);
            GPUImageHelper.gpuImageEyeScale.onDraw(
                    GPUImageHelper.mFrameBufferTextures[0],
                    GPUImageHelper.mGLCubeBuffer,
                    GPUImageHelper.mGLTextureBuffer);
            if (UlsFaceAR.enableWhiten) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, GPUImageHelper.mFrameBuffers[0]);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                GPUImageHelper.combineFaceShift.onDraw(GPUImageHelper.mFrameBufferTextures[1], GPUImageHelper.mGLCubeBuffer, GPUImageHelper.mGLTextureBuffer); //face shift
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, GPUImageHelper.mFrameBuffers[1]);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                GPUImageHelper.toneCurveFilter.onDraw(GPUImageHelper.mFrameBufferTextures[0], GPUImageHelper.mGLCubeBuffer, GPUImageHelper.mGLTextureBuffer);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                GPUImageHelper.bilateralFilter.onDraw(GPUImageHelper.mFrameBufferTextures[1], GPUImageHelper.mGLCubeBuffer, GPUImageHelper.mGLTextureBuffer);
            } else {//只有磨皮
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                GPUImageHelper.combineFaceShift.onDraw(GPUImageHelper.mFrameBufferTextures[1], GPUImageHelper.mGLCubeBuffer, GPUImageHelper.mGLTextureBuffer);
            }
        } else if (UlsFaceAR.enableWhiten) {    //美白，不美颜
            // Whiten only: tone curve from buffer 0 into buffer 1, then the bilateral filter onto
            // the default framebuffer, without eye scale or face shift.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, GPUImageHelper.mFrameBuffers[1]);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            GPUImageHelper.toneCurveFilter.onDraw(GPUImageHelper.mFrameBufferTextures[0], GPUImageHelper.mGLCubeBuffer, GPUImageHelper.mGLTextureBuffer);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            GPUImageHelper.bilateralFilter.onDraw(GPUImageHelper.mFrameBufferTextures[1], GPUImageHelper.mGLCubeBuffer, GPUImageHelper.mGLTextureBuffer);
        }

    }

    /**
     * Draws the overlays for one tracker slot. An empty slot only tells the 3D renderer there is
     * no face. Otherwise it can draw a mask with 3D renderer output, glasses, the landmark mesh,
     * shape points, pupils with gaze lines and pose axes, each gated by a UlsRenderer flag. The
     * back camera passes a mirrored copy of the shape to the 3D renderer.
     */
    public void draw(int index, int orientationRotation) {


        if (mShape[index] == null) {
            UlsRenderer.ulsrender.setTrackParamNoFace(UlsRenderer.mCameraWidth, UlsRenderer.mCameraHeight,cameraIsFront);
        } else {
            if (mPose != null && mPoseQuality[index] > 0.0f && UlsRenderer.mbShowMask) { // draw 3D mask
                mMaskRender.drawMask(
                        mShape[index],
                        mConfidence[index],
                        5.0f,
                        orientationRotation,
                        UlsRenderer.mCameraWidth,
                        UlsRenderer.mCameraHeight);
                if(cameraIsFront) {
                    UlsRenderer.ulsrender.setTrackParam(UlsRenderer.mCameraWidth,
                            UlsRenderer.mCameraHeight,
                            mShape[index],
                            mConfidence[index],
                            mPupils[index],
                            mGaze[index],
                            mPose[index],
                            mPoseQuality[index],cameraIsFront);
                }else{
                    //Flip the face shape
                    float[] flippedFaceShape = new float[99*2];
                    flipFaceShape(flippedFaceShape,mShape[index]);
                    UlsRenderer.ulsrender.setTrackParam(UlsRenderer.mCameraWidth,
                            UlsRenderer.mCameraHeight,
                            flippedFaceShape,
                            mConfidence[index],
                            mPupils[index],
                            mGaze[index],
                            mPose[index],
                            mPoseQuality[index],cameraIsFront);
                }


                // Aspect factor relative to a 640x480 frame: 640*W/480/H. Example: a 1080x1920
                // surface gives 640*1080/480/1920 = 0.75, so the vertical projection range becomes
                // ±1/0.75 ≈ ±1.33.
                float faceHEdgeNorm = 640.f * mSurfaceHolder.getSurfaceFrame().width() / 480.f / mSurfaceHolder.getSurfaceFrame().height();
                // For a front camera at 270 or a back camera at 90, the shared
                // Mesh.mProjectionMatrix gets a flipped ortho before ulsDrawFrame and the
                // opposite-sign matrix afterwards, so later draws in this method use the second
                // form.
                if(mCameraRotation == 270 && cameraIsFront) {
                    Matrix.orthoM(Mesh.mProjectionMatrix, 0, 1.0f, -1.0f, 1.0f / faceHEdgeNorm, -1.0f / faceHEdgeNorm, -50.0f, 100.0f);
                }
                if(mCameraRotation == 90 && !cameraIsFront){
                    Matrix.orthoM(Mesh.mProjectionMatrix, 0, -1.0f, 1.0f, 1.0f / faceHEdgeNorm, -1.0f / faceHEdgeNorm, -50.0f, 100.0f);
                }
                UlsRenderer.ulsrender.ulsDrawFrame(null,index,faceHEdgeNorm);
                if(mCameraRotation == 90 && !cameraIsFront){
                    Matrix.orthoM(Mesh.mProjectionMatrix, 0, 1.0f, -1.0f, -1.0f / faceHEdgeNorm, 1.0f / faceHEdgeNorm, -50.0f, 100.0f);
                }
                if(mCameraRotation == 270 && cameraIsFront) {
                    Matrix.orthoM(Mesh.mProjectionMatrix, 0, -1.0f, 1.0f, -1.0f / faceHEdgeNorm, 1.0f / faceHEdgeNorm, -50.0f, 100.0f);
                }

            }

            // Glasses use the same front/back shape handling as the mask path and draw through the
            // two-argument ulsDrawFrame.
            if(UlsRenderer.mbShowGlasses) {
                if(cameraIsFront) {
                    UlsRenderer.ulsrender.setTrackParam(UlsRenderer.mCameraWidth,
                            UlsRenderer.mCameraHeight,
                            mShape[index],
                            mConfidence[index],
                            mPupils[index],
                            mGaze[index],
                            mPose[index],
                            mPoseQuality[index],cameraIsFront);
                }else{
                    //Flip the face shape
                    float[] flippedFaceShape = new float[99*2];
                    flipFaceShape(flippedFaceShape,mShape[index]);
                    UlsRenderer.ulsrender.setTrackParam(UlsRenderer.mCameraWidth,
                            UlsRenderer.mCameraHeight,
                            flippedFaceShape,
                            mConfidence[index],
                            mPupils[index],
                            mGaze[index],
                            mPose[index],
                            mPoseQuality[index],cameraIsFront);
                }
                UlsRenderer.ulsrender.ulsDrawFrame(null,index);
            }

            // 画面上的特征点
            if (mbShowFacePointAndGaze) {
                // Debug overlays, gated by showFacePointAndGaze and by individual UlsRenderer
                // flags.
                if (UlsRenderer.mbShowMesh) {
                    mRenderer.drawMesh(
                            mShape[index],
                            orientationRotation,
                            UlsRenderer.mCameraWidth,
                            UlsRenderer.mCameraHeight);
                }

                // Blending stays on for the shape and pupil points and is turned off on both
                // branches below before gaze lines and pose are drawn.
                GLES20.glEnable(GLES20.GL_BLEND); //enable alpha blend
                if (UlsRenderer.mbShowShape) {
                    mRenderer.drawShape(
                            mShape[index],
                            mConfidence[index],
                            5.0f,
                            orientationRotation,
                            UlsRenderer.mCameraWidth,
                            UlsRenderer.mCameraHeight);
                }

                if (mPupils != null && UlsRenderer.mbShowPupils) {
                    float quality[] = {0.0f, 0.0f};
                    // Dot radius follows the inter-pupil distance: max(1, dist/14) - 1. Example:
                    // pupils 70 px apart give 5 - 1 = 4; any distance under 14 px gives 0.
                    float dist = (float) Math.sqrt((mPupils[index][0] - mPupils[index][2]) * (mPupils[index][0] - mPupils[index][2])
                            + (mPupils[index][1] - mPupils[index][3]) * (mPupils[index][1] - mPupils[index][3]));
                    float radius = Math.max(1.0f, dist / 14.0f);
                    radius -= 1.0f;
                    mRenderer.drawShape(
                            mPupils[index],
                            quality,
                            radius,
                            orientationRotation,
                            UlsRenderer.mCameraWidth,
                            UlsRenderer.mCameraHeight);
                    GLES20.glDisable(GLES20.GL_BLEND);
                    if (mGaze != null) {
                        // Two segments, each starting at a pupil and extending 50 times its gaze
                        // vector; the left uses gaze components 0 and 1, the right components 3
                        // and 4.
                        float[] gazept = new float[8];
                        gazept[0] = mPupils[index][0];
                        gazept[1] = mPupils[index][1];
                        gazept[2] = mPupils[index][0] + 50.0f * mGaze[index][0];
                        gazept[3] = mPupils[index][1] + 50.0f * mGaze[index][1];
                        gazept[4] = mPupils[index][2];
                        gazept[5] = mPupils[index][3];
                        gazept[6] = mPupils[index][2] + 50.0f * mGaze[index][3];
                        gazept[7] = mPupils[index][3] + 50.0f * mGaze[index][4];
                        mRenderer.drawMesh(
                                gazept,
                                orientationRotation,
                                UlsRenderer.mCameraWidth,
                                UlsRenderer.mCameraHeight);
                    }
                } else {
                    GLES20.glDisable(GLES20.GL_BLEND);
                }
            }
        }

        // Pose axes are drawn for any slot with positive quality, even when its shape is null.
        if (mPose != null && mPoseQuality[index] > 0.0f && UlsRenderer.mbShowPose) {
            mRenderer.drawPose(
                    mPose[index],
                    mPoseQuality[index],
                    orientationRotation,
                    UlsRenderer.mCameraWidth,
                    UlsRenderer.mCameraHeight);
        }
        GLES20.glFlush();
    }

    /**
     * Mirrors 99 landmark points through the image centre: x' = width - x, y' = height - y.
     * Example: on a 640x480 frame (100, 50) becomes (540, 430). The output must hold at least 198
     * floats; a null input leaves it untouched.
     */
    private void flipFaceShape(float[] flippedFaceShape,float[] oriFaceShape){
        if(oriFaceShape == null){return;}
        for(int i = 0;i<99;i++){
            flippedFaceShape[i*2] = UlsRenderer.mCameraWidth - oriFaceShape[i*2];
            flippedFaceShape[i*2+1] = UlsRenderer.mCameraHeight - oriFaceShape[i*2+1];
        }

    }

    // 反向人脸点
    private void reverseAllPoint() {
        // Swaps symmetric landmark pairs in slot 0 (jaw, brows, eyes, nose, mouth) through
        // reverseData.
        reverseData(0, 16);
        reverseData(1, 15);
        reverseData(2, 14);
        reverseData(3, 13);
        reverseData(4, 12);
        reverseData(5, 11);
        reverseData(6, 10);
        reverseData(7, 9);
        reverseData(17, 26);
        reverseData(18, 25);
        reverseData(19, 24);
        reverseData(20, 23);
        reverseData(21, 22);
        reverseData(36, 45);
        reverseData(37, 44);
        reverseData(38, 43);
        reverseData(39, 42);
        reverseData(40, 47);
        reverseData(41, 46);
        reverseData(31, 35);
        reverseData(32, 34);
        reverseData(48, 54);
        reverseData(49, 53);
        reverseData(50, 52);
        reverseData(59, 55);
        reverseData(58, 56);
        reverseData(60, 63);
        reverseData(61, 62);
        reverseData(64, 65);
    }

    /**
     * Swaps the coordinates of landmarks a and b in mShape[0] using the layout of getXIndex and
     * getYIndex, where landmark n > 0 lives at (n-1)*2 and (n-1)*2+1. Example: reverseData(36, 45)
     * swaps indices 70,71 with 88,89.
     */
    private void reverseData(int a, int b) {
        float tempax = getX(mShape[0], a);
        float tempay = getY(mShape[0], a);
        mShape[0][getXIndex(a)] = getX(mShape[0], b);
        mShape[0][getYIndex(a)] = getY(mShape[0], b);
        mShape[0][getXIndex(b)] = tempax;
        mShape[0][getYIndex(b)] = tempay;
    }

    //计算含有0值得y 的值
    private float computeY(float slope, float x, float x1, float y1) {
        // Point-slope line: y = (x - x1) * slope + y1. Example: slope 2 through (3, 1) gives y = 5
        // at x = 5.
        float y = (x - x1) * slope + y1;
        return y;
    }

    private int getXIndex(int ind) {
        // Index 0 maps to element 0 instead of -2; getX and getY return the constants 0 and 1 for
        // index 0 rather than reading the array.
        return ind == 0 ? 0 : (ind - 1) * 2;
    }

    private int getYIndex(int ind) {
        return ind == 0 ? 1 : (ind - 1) * 2 + 1;
    }
    private float getY(float[] shape, int index) {
        return index == 0 ? 1f : shape[(index - 1) * 2 + 1];
    }

    private float getX(float[] shape, int index) {
        return index == 0 ? 0 : shape[(index - 1) * 2];
    }


    /**
     * Requests a screenshot of the next rendered frame, saved to the given path.
     */
    public void takePicture(String path, OnTakePicListener onTakePicListener) {
        // Only records the request; the capture happens on the render thread at the end of the
        // next onFrameAvailable, and the listener is called from there.
        this.onTakePicListener=onTakePicListener;
        isTakePic = true;
        photoPath = path;
    }

    /**
     * Reads the current surface as RGBA and writes a JPEG at quality 30. setPixels with an offset
     * at the last row and a negative stride turns GL's bottom-up rows top-down.
     */
    private void saveFrame(String path) {
        int screenshotSize = mSurfaceWidth * mSurfaceHeight;
        ByteBuffer bb = ByteBuffer.allocateDirect(screenshotSize * 4);
        bb.order(ByteOrder.nativeOrder());
        Date date1 = new Date();
        GLES20.glReadPixels(0, 0, mSurfaceWidth, mSurfaceHeight, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, bb);
        Date date2 = new Date();

        Log.e("MENG","width:"+mSurfaceWidth+"height:"+mSurfaceHeight+"时间："+(date2.getTime()-date1.getTime()));
        int pixelsBuffer[] = new int[screenshotSize];
        bb.asIntBuffer().get(pixelsBuffer);
        Bitmap bitmap = Bitmap.createBitmap(mSurfaceWidth, mSurfaceHeight,
                Bitmap.Config.RGB_565);
        bitmap.setPixels(pixelsBuffer, screenshotSize - mSurfaceWidth,
                -mSurfaceWidth, 0, 0, mSurfaceWidth, mSurfaceHeight);

        // The RGB_565 words are then swapped between their low and high 5-bit fields, keeping the
        // 6-bit green field in place. Example: 0xF800 becomes 0x001F.
        short sBuffer[] = new short[screenshotSize];
        ShortBuffer sb = ShortBuffer.wrap(sBuffer);
        bitmap.copyPixelsToBuffer(sb);

        // 因为java和android的图片是bgr，so need to convert
        for (int i = 0; i < screenshotSize; ++i) {
            short v = sBuffer[i];
            sBuffer[i] = (short) (((v & 0x1f) << 11) | (v & 0x7e0) | ((v & 0xf800) >> 11));
        }

        sb.rewind();
        bitmap.copyPixelsFromBuffer(sb);
        FileOutputStream fos = null;

        File imagePath = new File(path);
        try {
            fos = new FileOutputStream(imagePath);
            // Success is reported after the flush; the stream is closed and the bitmap recycled in
            // finally.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, fos);
            fos.flush();
            if(onTakePicListener!=null){
                onTakePicListener.onTakePicSuccess();
            }
        } catch (Exception e) {
            if(onTakePicListener!=null){
                onTakePicListener.onTakePicFail();
            }
        }finally {
            try {
                fos.close();
                bitmap.recycle();
            }catch (Exception e){
            }

        }
    }


    /**
     * The orientation and rectangle arguments are not used; like the no-argument form, it resets
     * each tracker slot and reactivates with the stored key.
     */
    void resetTracker(int orientation, RectF r) {
        try {
            for (int i = 0; i < TrackerFragment.mMaxTrackers; i++) {
                UlsRenderer.mULSTracker.resetTracker(i);
            }

            UlsRenderer.mULSTracker.activate(activationKey);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public void resetTracker(){
        try {
            for (int i = 0; i < TrackerFragment.mMaxTrackers; i++) {
                UlsRenderer.mULSTracker.resetTracker(i);
            }

            UlsRenderer.mULSTracker.activate(activationKey);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Read by draw(int,int) on the render thread to gate the debug overlays.
     */
    public void showFacePointAndGaze(boolean bShow) {
        mbShowFacePointAndGaze = bShow;
    }


    /**
     * Runs on the render thread while the window surface is current. The pixels are read as RGBA,
     * flipped top to bottom by flipGlesPixelBuf, copied into an ARGB_8888 bitmap and written as
     * JPEG at quality 90, and the listener is told of success or failure.
     */
    private void saveScreenShotToFile(String path, int sceneWidth, int sceneHeight) {
        final int gl_screenshot_buf_size = sceneWidth * sceneHeight * 4;
        ByteBuffer byBufPixel = ByteBuffer.allocateDirect(gl_screenshot_buf_size);
        byBufPixel.order(ByteOrder.LITTLE_ENDIAN);
        byBufPixel.rewind();

        Date date1 = new Date();
        GLES20.glReadPixels(0, 0, sceneWidth, sceneHeight,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, byBufPixel);
        Date date2 = new Date();
        flipGlesPixelBuf(byBufPixel, sceneWidth, sceneHeight);

        Date date3 = new Date();
        Log.e("MENG", "width:" + sceneWidth + "height:" + sceneHeight + "时间：" + (date2.getTime() - date1.getTime()) + "-" + (date3.getTime() - date2.getTime()));


        Calendar calnd = Calendar.getInstance();
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(new File(path)));

            Bitmap bmp = Bitmap.createBitmap(sceneWidth, sceneHeight, Bitmap.Config.ARGB_8888);
            byBufPixel.rewind();
            bmp.copyPixelsFromBuffer(byBufPixel);

            bmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            bmp.recycle();
            if (onTakePicListener != null) {
                onTakePicListener.onTakePicSuccess();
            }
        } catch (Exception ex) {
            if (onTakePicListener != null) {
                onTakePicListener.onTakePicFail();
            }
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {
                }
            }

        }
    }


    /**
     * Swaps row i with row height-1-i over the top half, with width*4 bytes per row. After get
     * reads row i into tmp, position is (i+1)*rowBytes, so limit - position is the start of the
     * mirrored row; that row is copied over row i and tmp goes into its place. Example: height 4
     * swaps rows 0 and 3, then 1 and 2; the middle row of an odd height stays put. Ends with
     * rewind.
     */
    private void flipGlesPixelBuf(ByteBuffer buf, int width, int height) {
        byte tmp[] = new byte[width * 4];
        for (int i = 0; i < height / 2; i++) {
            buf.get(tmp);
            System.arraycopy(buf.array(), buf.limit()-buf.position(),
                    buf.array(), buf.position() - width * 4, width * 4);
            System.arraycopy(tmp, 0, buf.array(), buf.limit() - buf.position(), width * 4);
        }
        buf.rewind();
    }



    /**
     * Enables or disables recording to the given file.
     */
    public void setRecordingEnabled(boolean enabled, String path) {
        // Enabling while recording does nothing; disabling always stops the encoder, also after
        // pauseRecord cleared the flag. The state flag is updated after the encoder has started or
        // stopped, and stays off when the encoder could not start.
        if (enabled && mRecordingEnabled) {
            return;
        }

        if (enabled) {
            mOutputFile = new File(path);
            startEncoder();
        } else {
            stopEncoder();
        }
        mRecordingEnabled = enabled && mMuxer != null;
    }

    /**
     * Stops drawing into the encoder surface and pauses the muxer; the encoder and its surface are
     * kept for restartRecord.
     */
    public void pauseRecord() {
        mRecordingEnabled = false;
        if (mMuxer != null) {
            mMuxer.setIsPause(true);
        }
    }

    /**
     * Resumes drawing into the kept encoder surface and unpauses the muxer.
     */
    public void restartRecord() {
        mRecordingEnabled = true;
        if (mMuxer != null) {
            mMuxer.setIsPause(false);
        }
    }

    /**
     * Prepares the encoder and starts recording.
     */
    private void startEncoder() {
        // The video size comes from the window surface, so this must run after surfaceCreated.
        int videoWidth = mWindowSurface.getWidth();
        int videoHeight = mWindowSurface.getHeight();

        // fit the window aspect ratio into a 1080x1440 video frame
        float fSrcAR = (float) videoHeight / videoWidth;
        int rvw, rvh;
        // Example: a 1080x1920 window gives fSrcAR ≈ 1.778; 1080*1.778 = 1920 is not below 1440,
        // so rvh = 1440 and rvw = 810.
        if (1440 > 1080 * fSrcAR) {
            rvw = 1080;
            rvh = (int) (1080 * fSrcAR);
        } else {
            rvh = 1440;
            rvw = (int) (1440 / fSrcAR);
        }
        // Centres the fitted rectangle by splitting the spare width or height evenly; for the
        // 810x1440 example rvx = 135 and rvy = 0.
        int rvx = (1080 - rvw) / 2;
        int rvy = (1440 - rvh) / 2;

        mVideoRect.set(rvx, rvy, rvx + rvw, rvy + rvh);

        // On an IOException the muxer is dropped and no encoder surface is made, so
        // setRecordingEnabled leaves recording off.
        try {
            mMuxer = new MediaMuxerWrapper(mOutputFile.getAbsolutePath());

            // for video capturing
            MediaVideoEncoder videoEncoder = new MediaVideoEncoder(mMuxer, null, videoWidth, videoHeight);

            // for audio capturing
            MediaAudioEncoder audioEncoder = new MediaAudioEncoder(mMuxer, null);

            // prepare runs before startRecording, and the encoder's input surface is wrapped only
            // after both succeed.
            mMuxer.prepare();
            mMuxer.startRecording();
        } catch (final IOException e) {
            Log.e(TAG, "startCapture:", e);
            mMuxer = null;
            return;
        }

        // Wraps the encoder's input surface in an EGL window surface on the same EglCore, so
        // onFrameAvailable can draw into it with the render thread's context.
        mInputWindowSurface = new WindowSurface(mEglCore, ((MediaVideoEncoder)mMuxer.getmVideoEncoder()).getInputSurface(), true);
    }

    /**
     * Stops recording and releases the encoder input surface.
     */
    private void stopEncoder() {
        // Stops the muxer before releasing the EGL surface over the encoder input; both steps skip
        // what is already null, so repeated calls are allowed.
        if(mMuxer != null) {
            mMuxer.stopRecording();
            mMuxer = null;
        }

        if(mInputWindowSurface != null) {
            mInputWindowSurface.releaseEglSurface();
            mInputWindowSurface = null;
        }
    }

    /**
     * Registers this object for preview callbacks without a buffer queue; onPreviewFrame still
     * calls addCallbackBuffer with each array it receives.
     */
    public void setPreviewCallback(Camera camera){
        camera.setPreviewCallback(this);
    }

    /**
     * Requests one processed frame: the next onFrameAvailable draws into the ImageReader, its
     * listener copies the image, and a worker converts it to dataType, stores it in byBuf[0] and
     * sends message -1000 to handler. A second call before that frame only replaces the request.
     */
    public void getCameraFrame(UlsGlassesTryOn.ImageDataType dataType, ByteBuffer[] byBuf, Handler handler){
        mbyBufCameraFrame = byBuf;
        mHandlerSendCameraFrame = handler;
        mbGetCameraFrame = true;
        mFrameImageDataType = dataType;
    }

    /**
     * Runs on the looper that created the ImageReader. The plane is copied with cloneByteBuffer
     * because the image is closed in finally; the copy also fills UlsRenderer.mBmpRenderResult,
     * created once and widened by the row padding. Example: width 1080, pixel stride 4, row stride
     * 4352 give 32 bytes of padding and a 1088-pixel-wide bitmap.
     */
    private ImageReader.OnImageAvailableListener mImageReaderOnImageAvailable = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            Image image = null;
            try {
                image = imageReader.acquireLatestImage();
                ByteBuffer byImage = cloneByteBuffer(image.getPlanes()[0].getBuffer());
                if (UlsRenderer.mBmpRenderResult == null) {
                    int pixelStride = image.getPlanes()[0].getPixelStride();
                    int rowStride = image.getPlanes()[0].getRowStride();
                    int rowPadding = rowStride - pixelStride * mSurfaceHolder.getSurfaceFrame().width();

                    UlsRenderer.mBmpRenderResult = Bitmap.createBitmap(mSurfaceHolder.getSurfaceFrame().width() + rowPadding / pixelStride, mSurfaceHolder.getSurfaceFrame().height(), Bitmap.Config.ARGB_8888);
                }
                byImage.rewind();
                UlsRenderer.mBmpRenderResult.copyPixelsFromBuffer(byImage);
                sendOutCameraFrame(new ByteBuffer[]{byImage}, image.getPlanes()[0].getPixelStride(), image.getPlanes()[0].getRowStride());

            }catch (Exception e){
                e.printStackTrace();
            }finally {
                if (null != image) {
                    image.close();
                }
            }
        }
    };

    private void sendOutCameraFrame(final ByteBuffer[] byteBuffer, final int pixelStride, final int rowStride){
        // Frames arriving while a conversion is still running are dropped, not queued. The flag is
        // cleared at the end of the worker task, or at once when the pool drops the task.
        if(!mbSendingCameraFrame) {
            mbSendingCameraFrame = true;
            if (!submitTaskToThreadPool(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] data;
                        // The frame is converted to I420, NV21 or plain ARGB at UlsRenderer's
                        // current output size, using the SurfaceHolder size as the source size.
                        if (mFrameImageDataType == UlsGlassesTryOn.ImageDataType.I420) {
                            data = convertARGB2I420(byteBuffer[0], pixelStride, rowStride, mSurfaceHolder.getSurfaceFrame().width(), mSurfaceHolder.getSurfaceFrame().height());
                        } else if (mFrameImageDataType == UlsGlassesTryOn.ImageDataType.NV21) {
                            data = convertARGB2NV21(byteBuffer[0], pixelStride, rowStride, mSurfaceHolder.getSurfaceFrame().width(), mSurfaceHolder.getSurfaceFrame().height());
                        } else {    //For ARGB format
                            data = resizeARGB(byteBuffer[0], pixelStride, rowStride, mSurfaceHolder.getSurfaceFrame().width(), mSurfaceHolder.getSurfaceFrame().height());
                        }

                        mbyBufCameraFrame[0] = ByteBuffer.wrap(data);
                        Bundle b = new Bundle();
                        b.putInt("frame data type", mFrameImageDataType.getValue());
                        // With mbRotate the frame was turned by -90 degrees, so the bundle reports
                        // width and height swapped.
                        if (UlsRenderer.mbRotate) {
                            b.putInt("frame width", UlsRenderer.mCurrOutFrameHeight);
                            b.putInt("frame height", UlsRenderer.mCurrOutFrameWidth);
                        } else{
                            b.putInt("frame width", UlsRenderer.mCurrOutFrameWidth);
                            b.putInt("frame height", UlsRenderer.mCurrOutFrameHeight);
                        }

                        // The frame data itself travels in mbyBufCameraFrame[0]; the message
                        // carries only what -1000 and the type and size bundle.
                        Message msg = Message.obtain(mHandlerSendCameraFrame, -1000);
                        msg.setData(b);
                        msg.sendToTarget();
                    } finally {
                        mbSendingCameraFrame = false;
                    }
                }
            })) {
                mbSendingCameraFrame = false;
            }
        }
    }


    /**
     * Reused across frames by resizeAndRotateFrame: bmpTemp holds the raw image, bmpScaled and
     * canvas the resized one. They are only touched from tasks run on mThreadPool.
     */
    Bitmap bmpTemp;
    Bitmap bmpScaled;
    Canvas canvas;
    /**
     * Returns the resized, possibly rotated frame as raw bitmap bytes, row bytes times height;
     * null when the input or the bitmap is null.
     */
    private byte[] resizeARGB(ByteBuffer byteBuf, int pixelStride, int rowStride, int oriWidth, int oriHeight){
        byte[] data = null;

        if (byteBuf != null){
            Bitmap bmp = resizeAndRotateFrame(byteBuf, pixelStride, rowStride, oriWidth, oriHeight);
            if (bmp != null){
                int bitstream = bmp.getRowBytes() * bmp.getHeight();
                ByteBuffer buffer = ByteBuffer.allocate(bitstream);
                bmp.copyPixelsToBuffer(buffer);
                bmp.recycle();
                data = buffer.array();
            }

        }
        return data;
    }



    /**
     * bmpTemp is created on first use only, widened by the row padding as in the ImageReader
     * listener, so it keeps its first size. bmpScaled is recreated whenever UlsRenderer's
     * requested output size differs from the current one, which also updates the current size. The
     * result is a separate bitmap the caller recycles.
     */
    private Bitmap resizeAndRotateFrame(ByteBuffer byteBuf, int pixelStride, int rowStride, int oriWidth, int oriHeight){
        Bitmap bmp = null;

        if (byteBuf != null){
            if (bmpTemp == null){
                if (bmpTemp != null){
                    bmpTemp.recycle();
                }
                int rowPadding = rowStride - pixelStride * oriWidth;
                bmpTemp = Bitmap.createBitmap(oriWidth + rowPadding / pixelStride, oriHeight, Bitmap.Config.ARGB_8888);
            }

            byteBuf.rewind();
            bmpTemp.copyPixelsFromBuffer(byteBuf);

            if (bmpScaled == null
                    || UlsRenderer.mCurrOutFrameWidth != UlsRenderer.mOutFrameWidth
                    || UlsRenderer.mCurrOutFrameHeight != UlsRenderer.mOutFrameHeight){
                if (bmpScaled != null){
                    bmpScaled.recycle();
                }
                UlsRenderer.mCurrOutFrameWidth = UlsRenderer.mOutFrameWidth;
                UlsRenderer.mCurrOutFrameHeight = UlsRenderer.mOutFrameHeight;
                bmpScaled =  Bitmap.createBitmap(UlsRenderer.mCurrOutFrameWidth, UlsRenderer.mCurrOutFrameHeight, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bmpScaled);
            }
            // Scales the whole padded source, padding columns included, into the output size.
            canvas.drawBitmap(bmpTemp, new Rect(0, 0, bmpTemp.getWidth(), bmpTemp.getHeight()), new Rect(0, 0, bmpScaled.getWidth(), bmpScaled.getHeight()), null);

            if (UlsRenderer.mbRotate){
                android.graphics.Matrix matrix = new android.graphics.Matrix();
                // A -90 degree turn swaps the result's width and height.
                matrix.postRotate(-90);
                bmp = Bitmap.createBitmap(bmpScaled, 0, 0, bmpScaled.getWidth(), bmpScaled.getHeight(), matrix, true);
            } else{
                bmp = Bitmap.createBitmap(bmpScaled);
            }
        }

        return bmp;
    }


    /**
     * Output and pixel buffers reused between frames and reallocated when the output size changes.
     */
    byte[] yuv;
    int argb[];
    /**
     * Produces planar I420: a full Y plane, then a U plane and a V plane of a quarter size each,
     * in one array of w*h*3/2 bytes. It uses integer BT.601 studio-range formulas: white
     * (255,255,255) gives Y = 235 and U = V = 128, black gives Y = 16.
     */
    private byte[] convertARGB2I420(ByteBuffer byteBuffer, int pixelStride, int rowStride, int oriWidth, int oriHeight){
        if (byteBuffer == null){
            return null;
        }

        Bitmap bmp = resizeAndRotateFrame(byteBuffer, pixelStride, rowStride, oriWidth, oriHeight);
        if (bmp == null){
            return null;
        }

        if (argb == null
                || argb.length != UlsRenderer.mCurrOutFrameWidth*UlsRenderer.mCurrOutFrameHeight){
            UlsRenderer.mCurrOutFrameWidth = UlsRenderer.mOutFrameWidth;
            UlsRenderer.mCurrOutFrameHeight = UlsRenderer.mOutFrameHeight;

            argb = new int[UlsRenderer.mCurrOutFrameWidth*UlsRenderer.mCurrOutFrameHeight];
        }

        if (UlsRenderer.mbRotate){
            bmp.getPixels(argb, 0, UlsRenderer.mCurrOutFrameHeight , 0 , 0, UlsRenderer.mCurrOutFrameHeight, UlsRenderer.mCurrOutFrameWidth);
        } else{
            bmp.getPixels(argb, 0, UlsRenderer.mCurrOutFrameWidth , 0 , 0, UlsRenderer.mCurrOutFrameWidth, UlsRenderer.mCurrOutFrameHeight);
        }

        bmp.recycle();
        final int frameSize = UlsRenderer.mCurrOutFrameWidth * UlsRenderer.mCurrOutFrameHeight;
        final int chromasize = frameSize / 4;

        int yIndex = 0;
        int uIndex = frameSize;
        int vIndex = frameSize + chromasize;
        int R, G, B, Y, U, V;
        int index = 0;

        if(null == yuv || yuv.length != UlsRenderer.mCurrOutFrameWidth*UlsRenderer.mCurrOutFrameHeight*3/2){
            yuv = new byte[UlsRenderer.mCurrOutFrameWidth*UlsRenderer.mCurrOutFrameHeight*3/2];
        }

        int row;
        int col;
        // Rotation swaps the loop bounds so rows and columns match the rotated bitmap read by
        // getPixels.
        if (UlsRenderer.mbRotate){
            row = UlsRenderer.mCurrOutFrameWidth;
            col = UlsRenderer.mCurrOutFrameHeight;
        } else{
            row = UlsRenderer.mCurrOutFrameHeight;
            col = UlsRenderer.mCurrOutFrameWidth;
        }
        for (int j = 0; j < row; j++){
            for (int i = 0; i < col; i++){
                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = (argb[index] & 0xff) >> 0;
                Y = ( ( 66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ( (-38 * R + (-74)* G + 112 * B + 128) >> 8) + 128;
                V = ( (112 * R + (-94)* G + (-18) * B + 128) >> 8) + 128;

                yuv[yIndex++] = (byte)(Y < 0 ? 0 : (Y > 255 ? 255 : Y));
                // Chroma is taken from even rows at even pixel indices, one sample per 2x2 block
                // when the row length is even; e.g. 640x480 yields 320*240 = 76800 U and V values,
                // exactly frameSize/4.
                if (j % 2 == 0 && index % 2 == 0) {
                    yuv[uIndex++] = (byte)(U < 0 ? 0 : ((U > 255) ? 255 : U));
                    yuv[vIndex++] = (byte)(V < 0 ? 0 : ((V > 255) ? 255 : V));
                }
                index++;
            }
        }

        return yuv;
    }


    /**
     * Same preparation as convertARGB2I420, then encodeYUV420SP writes NV21, with width and height
     * swapped when mbRotate is set.
     */
    private byte[] convertARGB2NV21(ByteBuffer byteBuffer, int pixelStride, int rowStride, int oriWidth, int oriHeight){
        if (byteBuffer == null){
            return null;
        }

        Bitmap bmp = resizeAndRotateFrame(byteBuffer, pixelStride, rowStride, oriWidth, oriHeight);
        if (bmp == null){
            return null;
        }

        if (argb == null
                || argb.length != UlsRenderer.mCurrOutFrameWidth*UlsRenderer.mCurrOutFrameHeight){
            UlsRenderer.mCurrOutFrameWidth = UlsRenderer.mOutFrameWidth;
            UlsRenderer.mCurrOutFrameHeight = UlsRenderer.mOutFrameHeight;

            argb = new int[UlsRenderer.mCurrOutFrameWidth*UlsRenderer.mCurrOutFrameHeight];
        }

        if (UlsRenderer.mbRotate){
            bmp.getPixels(argb, 0, UlsRenderer.mCurrOutFrameHeight , 0 , 0, UlsRenderer.mCurrOutFrameHeight, UlsRenderer.mCurrOutFrameWidth);
        } else{
            bmp.getPixels(argb, 0, UlsRenderer.mCurrOutFrameWidth , 0 , 0, UlsRenderer.mCurrOutFrameWidth, UlsRenderer.mCurrOutFrameHeight);
        }
        bmp.recycle();

        if(yuv == null || yuv.length != UlsRenderer.mCurrOutFrameWidth*UlsRenderer.mCurrOutFrameHeight*3/2){
            yuv = new byte[UlsRenderer.mCurrOutFrameWidth*UlsRenderer.mCurrOutFrameHeight*3/2];
        }

        if (UlsRenderer.mbRotate){
            encodeYUV420SP(yuv, argb, UlsRenderer.mCurrOutFrameHeight, UlsRenderer.mCurrOutFrameWidth);
        } else{
            encodeYUV420SP(yuv, argb, UlsRenderer.mCurrOutFrameWidth, UlsRenderer.mCurrOutFrameHeight);
        }

        return yuv;
    }



    /**
     * Writes NV21: the Y plane followed by one interleaved plane of a V byte then a U byte per 2x2
     * block, starting at width*height. It uses the same integer formulas as convertARGB2I420, with
     * each result clamped to 0..255.
     */
    private void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height) {
        final int frameSize = width * height;

        int yIndex = 0;
        int uvIndex = frameSize;
        int a, R, G, B, Y, U, V;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                a = (argb[index] & 0xff000000) >> 24;
                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = (argb[index] & 0xff) >> 0;

                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
                yuv420sp[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                if (j % 2 == 0 && index % 2 == 0) {
                    yuv420sp[uvIndex++] = (byte)((V < 0) ? 0 : ((V > 255) ? 255 : V));
                    yuv420sp[uvIndex++] = (byte)((U < 0) ? 0 : ((U > 255) ? 255 : U));
                }
                index++;
            }
        }
    }

    public boolean submitTaskToThreadPool(Runnable r) {
        // Drops the task, returning false, when the pool is shut down or its single thread is
        // busy. This avoids RejectedExecutionException from the SynchronousQueue.
        if (!mThreadPool.isShutdown() && mThreadPool.getActiveCount() != mThreadPool.getMaximumPoolSize()) {
            mThreadPool.submit(r);
            return true;
        }
        return false;
    }

    /**
     * Copies the original from position 0 up to its limit into a new heap buffer of the same
     * capacity. The original is rewound before the copy and again after, so it ends at position 0;
     * flip leaves the clone readable from position 0 to the number of bytes copied.
     */
    private ByteBuffer cloneByteBuffer(ByteBuffer original) {
        ByteBuffer clone = ByteBuffer.allocate(original.capacity());    // Create a new buffer with the same capacity of original
        original.rewind();          // copy from the beginning
        clone.put(original);                // use the put method. Clone is filled now
        original.rewind();
        clone.flip();
        return clone;
    }

}
