/*
 * Working replacement, in plain Java, for OpenCV's org.opencv.android.Utils.bitmapToMat: the
 * bitmap's pixels as RGBA bytes (4 channels). No native library is loaded.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

import java.nio.ByteBuffer;

public class Utils {
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        Bitmap rgba = bmp.getConfig() == Bitmap.Config.ARGB_8888 ? bmp : bmp.copy(Bitmap.Config.ARGB_8888, false);
        ByteBuffer buf = ByteBuffer.allocate(rgba.getWidth() * rgba.getHeight() * 4);
        rgba.copyPixelsToBuffer(buf);
        mat.create(rgba.getHeight(), rgba.getWidth(), CvType.CV_8UC4);
        mat.put(0, 0, buf.array());
    }
}
