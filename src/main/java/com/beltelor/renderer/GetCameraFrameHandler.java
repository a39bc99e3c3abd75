/*
 * Delivers camera frames to registered listeners and keeps the frame requests going. On message
 * -1000 it reads the frame size and data type from the message bundle and passes the shared
 * buffers and the renderer's result bitmap to every listener. Then, while enabled, it asks
 * UlsGlassesTryOn for the next frame in the same format, passing itself along. The listener list
 * is static and shared by every instance.
 */
package com.beltelor.renderer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.beltelor.UlsFaceAR;
import com.beltelor.gl.UlsRenderer;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class GetCameraFrameHandler extends Handler {
    public static ArrayList<UlsFaceAR.CameraFrameListener> cameraFrameListeners = new ArrayList<UlsFaceAR.CameraFrameListener>();
    private boolean mbGetCameraFrame = true;
    ByteBuffer[] mbyBufCameraFrame;

    public GetCameraFrameHandler(ByteBuffer[] byBufCameraFrame) {
        mbyBufCameraFrame = byBufCameraFrame;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case -1000:
                Bundle info = msg.getData();
                int iFrameWidth = info.getInt("frame width");
                int iFrameHeight = info.getInt("frame height");
                int iImageDataType = info.getInt("frame data type");

                for (int i = 0; i < cameraFrameListeners.size(); i++)
                    cameraFrameListeners.get(i).onCameraFrame(mbyBufCameraFrame, iFrameWidth, iFrameHeight,
                            UlsRenderer.mBmpRenderResult);

                if (mbGetCameraFrame) {
                    // The request's format follows the received type code, and unrecognised codes
                    // fall back to ARGB.
                    if (iImageDataType == UlsGlassesTryOn.ImageDataType.I420.getValue()) {
                        UlsGlassesTryOn.getCameraFrame(UlsGlassesTryOn.ImageDataType.I420, mbyBufCameraFrame, this);
                    } else if (iImageDataType == UlsGlassesTryOn.ImageDataType.NV21.getValue()) {
                        UlsGlassesTryOn.getCameraFrame(UlsGlassesTryOn.ImageDataType.NV21, mbyBufCameraFrame, this);
                    } else {
                        UlsGlassesTryOn.getCameraFrame(UlsGlassesTryOn.ImageDataType.ARGB, mbyBufCameraFrame, this);
                    }
                }
                break;
            default:
                break;
        }
    }

    public static void clearCameraFrameListeners() {
        cameraFrameListeners.clear();
    }

    /**
     * Turning frames off also empties the shared static listener list, so listeners must register
     * again after frames are turned back on.
     */
    public void switchGetCameraFrame(boolean getCameraFrame) {
        this.mbGetCameraFrame = getCameraFrame;
        if (true == mbGetCameraFrame) {
            // Do nothing now.
        } else {
            clearCameraFrameListeners();
        }
    }
}
