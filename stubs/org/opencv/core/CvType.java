/*
 * Stand-in for OpenCV's org.opencv.core.CvType (native OpenCV is not loaded): the 8-bit types
 * the project and the Mat stand-in use; the channel count sits above the three depth bits.
 */
package org.opencv.core;

public final class CvType {
    public static final int CV_8U = 0;
    public static final int CV_8UC4 = CV_8U + (3 << 3);
}
