/*
 * Hosts a face-tracking camera preview on a touch surface and lets the host app switch glasses,
 * masks, stickers and filters, and take photos or record video. The fragment lifecycle starts the
 * camera thread in onResume and stops it in onPause. The surface callbacks start and stop the
 * process-and-render thread, which waits for the camera thread first. Swipes and taps go to an
 * optional OnSwipeListener, and vertical scrolls move the glasses. Capture and filter calls go
 * through UlsRenderer's static render thread, so they only work while that thread exists.
 */
package com.beltelor.glassestryon;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.beltelor.UlsFaceAR;
import com.beltelor.gl.UlsRenderer;
import com.beltelor.renderer.CameraThread;
import com.beltelor.renderer.ProcessAndRenderThread;
import com.beltelor.renderer.UlsGlassesTryOn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TrackerFragment extends Fragment
        implements SurfaceHolder.Callback {
    private static final String TAG = "TrackerFragment";

    /** Activation Key: */
    private static final String TAG_ACTIVATION_KEY = "Activation key";
    /**
     * Static, so the key from the latest newInstance call is shared by every instance, and this
     * copy is the one handed to the render thread.
     */
    private static String activationKey = "Activation Key";
    public TouchSurfaceView surfaceView;

    /** Camera Thread: */
    CameraThread              mCameraThread;

    /** Process and Render Thread: */
    ProcessAndRenderThread    mProcessAndRenderThread;
    public static int mMaxTrackers = 5;

    /** Touch event for glasses: */
    private final int GLASSES_VERTICAL_SCROLL_DISTANCE_MAX = 0;
    /**
     * The vertical scroll offset is kept between this value and zero, and the 300-pixel span maps
     * to the full glasses shift.
     */
    private final int GLASSES_VERTICAL_SCROLL_DISTANCE_MIN = -300;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment; surfaceChanged uses it for the delayed reload.
     */
    private Handler mHandler = new Handler();

    private int miVerticalScrollDist = 0;

    public OnSwipeListener onSwipeListener;

    /**
     * Holds the leg, lens and frame paths at indices 0, 1 and 2; switchGlasses fills them and
     * surfaceChanged replays them.
     */
    public List<String> glassesList = new ArrayList<>();
    /**
     * The last path given to switchMask, which surfaceChanged replays when masks are shown.
     */
    public String currMask;

    // camera
    public boolean isFront = true;

    /**
     * Passed to ProcessAndRenderThread when the surface is created, and onCreate puts NO_FILTER in
     * it if it is empty.
     */
    public List<FilterEnum> filterEnumList = new ArrayList<>();

    String outPutFile = null;

    /**
     * Stores the key in two places: the static field used by surfaceCreated, and the fragment
     * arguments that onCreate reads back.
     */
    public static TrackerFragment newInstance(String _activationKey) {
        activationKey = _activationKey;
        Bundle bundle = new Bundle();
        bundle.putString(TAG_ACTIVATION_KEY, _activationKey);
        TrackerFragment fragment = new TrackerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to an empty key when the argument is missing.
        String activationKey = getArguments().getString(TAG_ACTIVATION_KEY, "");
        UlsFaceAR.initialize(this.getActivity(), activationKey, this);

        // setFilterEnumList may have replaced the list, so a null list and an empty list both end
        // up holding only NO_FILTER.
        if (null == filterEnumList) {
            filterEnumList = new ArrayList<>();
        }
        if (filterEnumList.size() == 0) {
            filterEnumList.add(FilterEnum.NO_FILTER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        surfaceView = new TouchSurfaceView(getActivity(), null);
        surfaceView.getHolder().addCallback(this);

        // Each gesture callback forwards to onSwipeListener only when one is set; otherwise the
        // gesture is dropped.
        surfaceView.setOnTouchListener(new OnSwipeTouchListener(getActivity()){
            @Override
            public void onSwipeRight() {
                if (onSwipeListener != null) {
                    onSwipeListener.onSwipeRight();
                }
            }

            @Override
            public void onSwipeLeft() {
                if (onSwipeListener != null) {
                    onSwipeListener.onSwipeLeft();
                }
            }

            @Override
            public void onClick() {
                if (onSwipeListener != null) {
                    onSwipeListener.onClick();
                }
            }

            @Override
            public void onVerticalScroll(int iDisplacementInPixel) {
                // Clamps the running offset to the range -300 to 0. For example, from -100 a
                // displacement of -250 gives -350, which clamps to -300 for a ratio of 1.0. From 0
                // a displacement of -150 gives -150 for a ratio of 0.5.
                if (miVerticalScrollDist + iDisplacementInPixel >= GLASSES_VERTICAL_SCROLL_DISTANCE_MAX) {
                    miVerticalScrollDist = GLASSES_VERTICAL_SCROLL_DISTANCE_MAX;
                } else if (miVerticalScrollDist + iDisplacementInPixel <= GLASSES_VERTICAL_SCROLL_DISTANCE_MIN) {
                    miVerticalScrollDist = GLASSES_VERTICAL_SCROLL_DISTANCE_MIN;
                } else {
                    miVerticalScrollDist = miVerticalScrollDist + iDisplacementInPixel;
                }

                // 0.0 at the top of the scroll range, 1.0 at the bottom
                double dGlasShiftRatio = (GLASSES_VERTICAL_SCROLL_DISTANCE_MAX - miVerticalScrollDist) /
                        (double)(GLASSES_VERTICAL_SCROLL_DISTANCE_MAX - GLASSES_VERTICAL_SCROLL_DISTANCE_MIN);
                UlsGlassesTryOn.setGlassesShiftRatio(dGlasShiftRatio);
            }
        });

        return surfaceView;
    }

    @Override
    public void onResume() {
        Log.i("compare", "onResume");
        super.onResume();

        {
            try {
                // A fresh CameraThread is built on every resume, because onPause stops the
                // previous one.
                mCameraThread = new CameraThread(getActivity());
                UlsGlassesTryOn.startCameraThread(mCameraThread, isFront);
            } catch(Exception e) {
                Log.e(TAG, e.getStackTrace().toString());
            }
        }
    }

    @Override

    public void onPause() {
        super.onPause();

        try {
            // Stops only the camera; the render thread stops when the surface is destroyed.
            UlsGlassesTryOn.stopCameraThread();
        } catch (Exception e) {
            Log.e(TAG, e.getStackTrace().toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UlsFaceAR.releaseAllObject();
    }
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.i("compare", "surfaceCreated");

        {
            try {
                // The order matters: build the render thread from the current filter list and
                // static key, wait on the camera thread set by onResume or startCamera, then start
                // rendering. Without a camera thread this fails and is only logged.
                mProcessAndRenderThread =
                        new ProcessAndRenderThread(surfaceView.getHolder(), this.getActivity(), filterEnumList, activationKey);
                mCameraThread.waitUntilReady();
                previewCallback = mProcessAndRenderThread;
                UlsGlassesTryOn.startProcessAndRenderThread(mProcessAndRenderThread);
            } catch (Exception e) {
                Log.e(TAG, "surfaceCreated", e);
            }
        }
    }

    Camera.PreviewCallback previewCallback;
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        {
            try {
                // Passes the new surface size on, then after one second reloads whichever glasses
                // or mask was last chosen.
                UlsGlassesTryOn.onSurfaceChanged(width, height);

                mHandler.postDelayed(new Runnable(){
                    public void run() {
                        // The glasses branch needs glassesList to hold three entries, which only
                        // switchGlasses provides. Exceptions thrown here run later on the handler,
                        // outside the surrounding try.
                        if(UlsRenderer.mbShowGlasses)
                            UlsGlassesTryOn.loadGlassesFile(glassesList.get(0),glassesList.get(1),glassesList.get(2));

                        if(UlsRenderer.mbShowMask)
                            UlsFaceAR.setMask(currMask);
                    }
                }, 1000);
            } catch (Exception e) {
                Log.e(TAG, e.getStackTrace().toString());
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        {
            try {
                // Stops the render thread; the camera thread keeps running until onPause.
                UlsGlassesTryOn.stopProcessAndRenderThread();
            } catch (Exception e) {
                Log.e(TAG, e.getStackTrace().toString());
            }
        }
    }

    public void makeDir(String outPutFile) {
        // Keeps everything before the last separator, so /sdcard/out/a.mp4 gives /sdcard/out. A
        // path with no separator makes lastIndexOf return -1, and substring then throws.
        String outPutFolder = outPutFile.substring(0, outPutFile.lastIndexOf(File.separator));
        File file = new File(outPutFolder);
        if (!file.exists()) {
            // mkdirs also creates missing parent folders; its return value is ignored.
            file.mkdirs();
        }
    }

    public void switchMask(String path) {
        // The mask is set and remembered even for a null or empty path. Visibility changes only
        // for a non-empty path, which shows the mask and hides the glasses.
        currMask = path;
        UlsFaceAR.setMask(path);
        if (path != null && !"".equals(path)) {
            UlsFaceAR.showMask(true);
            UlsFaceAR.showGlasses(false);
        }
    }

    public void switchSticker(String stickerPath) {
        // A null or empty path clears animation slot 0; otherwise the sticker is inserted at that
        // slot with fixed settings.
        if (stickerPath == null || "".equals(stickerPath)) {
            UlsFaceAR.cleanAnimationObjectAtIndex(0);
            Log.i(TAG, "sticker is null or empty");
            return;
        }
        UlsFaceAR.insertAnimationObjectAtIndex(0, stickerPath, 64, true, 4f, UlsFaceAR.AnimCenterType.CENTER);
    }

    public void switchScenario(String sceanarioPath) {

    }

    public void switchGlasses(String glassesLeg, String glassesLens, String glassseFrame) {
        // Throws before any state changes if any of the three paths is null or empty.
        if (glassesLeg == null || "".equals(glassesLeg)) throw new RuntimeException("glassesLeg is null or empty");
        if (glassesLens == null || "".equals(glassesLens)) throw new RuntimeException("glassesLens is null or empty");
        if (glassseFrame == null || "".equals(glassseFrame)) throw new RuntimeException("glassseFrame is null or empty");
        // Shows the glasses on their own by hiding the mask and clearing sticker slot 0, the slot
        // switchSticker uses.
        UlsFaceAR.showMask(false);
        UlsFaceAR.cleanAnimationObjectAtIndex(0);
        UlsFaceAR.showGlasses(true);
        // Inserting at the front shifts older entries back, so indices 0 to 2 always hold the
        // latest set, which surfaceChanged reads.
        glassesList.add(0, glassesLeg);
        glassesList.add(1, glassesLens);
        glassesList.add(2, glassseFrame);
        UlsGlassesTryOn.loadGlassesFile(glassesLeg, glassesLens, glassseFrame);
    }

    public void takePic(String outputFile, OnTakePicListener listener) {
        // Creates the parent folder, then hands the path and listener to the render thread.
        makeDir(outputFile);
        UlsRenderer.mRenderThread.takePicture(outputFile, listener);
    }

    public void startVideo(String outputFile) {
        // Stores the path in outPutFile, makes sure its folder exists, and sends the start request
        // to the render thread's handler. Stop, pause, restart and filter switching send similar
        // messages, and all of them need the render thread to exist.
        outPutFile = outputFile;
        makeDir(outputFile);
        UlsRenderer.mRenderThread.getHandler().sendStartRecorder(outputFile);
    }

    public void stopVideo() {
        UlsRenderer.mRenderThread.getHandler().sendStopRecorder();
    }

    public void pauseVideo() {
        UlsRenderer.mRenderThread.getHandler().sendPauseRecorder();
    }

    public void restartVideo() {
        UlsRenderer.mRenderThread.getHandler().sendRestartRecorder();
    }

    public void switchFilter(int index) {
        UlsRenderer.mRenderThread.getHandler().sendSwitchImageFilter(index);
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        this.onSwipeListener = onSwipeListener;
    }

    public void setIsFront(boolean front) {
        isFront = front;
    }

    /**
     * 切换摄像头前后置
     */
    public void reverseCamera() {
        // Flips the flag before stopping the old camera, so the new thread opens the other side.
        isFront = !isFront;
        try {
            // 关闭相机
            UlsGlassesTryOn.stopCameraThread();
            // 创建相机程序
            mCameraThread = new CameraThread(getActivity());
            // 打开相机
            UlsGlassesTryOn.startCameraThread(mCameraThread, isFront);
        } catch (Exception e) {
            // On failure the field still gets a fresh CameraThread, which is not started here, and
            // isFront stays flipped.
            Log.e(TAG, e.getStackTrace().toString());
            mCameraThread = new CameraThread(getActivity());
        }
    }

    /**
     * 手动打开相机
     */
    public void startCamera() {
        // Unlike onResume, this lets exceptions reach the caller, and it does not stop the
        // previous camera thread first.
        mCameraThread = new CameraThread(getActivity());
        UlsGlassesTryOn.startCameraThread(mCameraThread, isFront);
    }

    /**
     * 手动打开相机
     * @param cameraWidth 指定摄像头的宽度
     * @param cameraHeight 指定摄像头的高度
     */
    public void startCamera(int cameraWidth, int cameraHeight) {
        mCameraThread = new CameraThread(getActivity());
        // Same as startCamera() but passes a requested camera width and height.
        UlsGlassesTryOn.startCameraThread(mCameraThread, isFront, cameraWidth, cameraHeight);
    }

    /**
     * 手动切换摄像头配置
     * @param front
     * @param cameraWidth
     * @param cameraHeight
     */
    public void startCamera(boolean front, int cameraWidth, int cameraHeight) {
        // Also sets the side used by later restarts in onResume and reverseCamera.
        isFront = front;
        mCameraThread = new CameraThread(getActivity());
        UlsGlassesTryOn.startCameraThread(mCameraThread, isFront, cameraWidth, cameraHeight);
    }

    /**
     * 设置滤镜列表
     */
    public void setFilterEnumList(List<FilterEnum> filterEnumList) {
        // The list is used as given. The NO_FILTER default applies only if the list is empty when
        // onCreate runs, and the renderer reads it when the surface is created.
        this.filterEnumList = filterEnumList;
    }
}
