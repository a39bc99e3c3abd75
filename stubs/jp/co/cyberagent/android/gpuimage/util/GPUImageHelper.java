/*
 * Plain stand-in for the AR library's beauty-filter helper
 * jp.co.cyberagent.android.gpuimage.util.GPUImageHelper (not part of the served gpuimage-library
 * 1.4.0, whose util package holds only TextureRotationUtil). It holds the filters, framebuffer
 * names and vertex buffers that the camera and render threads read, from class load on; it
 * initialises no filter and makes no framebuffer, so the filters' onDraw draws nothing.
 */
package jp.co.cyberagent.android.gpuimage.util;

import android.content.Context;

import com.beltelor.beauty.GPUImageCombineFaceShift;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageBilateralFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

public class GPUImageHelper {
    private static final float[] CUBE = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};

    public static int[] mFrameBuffers = new int[2];
    public static int[] mFrameBufferTextures = new int[2];
    public static FloatBuffer mGLCubeBuffer = floatBuffer(CUBE);
    public static FloatBuffer mGLTextureBuffer = floatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);

    public static GPUImageCombineFaceShift combineFaceShift = new GPUImageCombineFaceShift();
    public static EyeScaleFilter gpuImageEyeScale = new EyeScaleFilter();
    public static GPUImageToneCurveFilter toneCurveFilter = new GPUImageToneCurveFilter();
    public static GPUImageBilateralFilter bilateralFilter = new GPUImageBilateralFilter();

    public static void setInput(int width, int height) {
    }

    public static void adjustImageScaling() {
    }

    public static void setContext(Context context) {
    }

    public static void gpuImageOnSurfaceChanged(int width, int height) {
    }

    private static FloatBuffer floatBuffer(float[] data) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(data).position(0);
        return buffer;
    }

    /** The eye and mouth enlarging filter: keeps the face data it is given for up to five faces. */
    public static class EyeScaleFilter extends GPUImageFilter {
        public int numberOfFaces;
        public float[] leftCenterPosition;
        public float[] rightCenterPosition;
        public float[] radius;
        public float[] mouthCenterPosition;
        public float[] mouthRadius;

        public void setNumberOfFaces(int numberOfFaces) {
            this.numberOfFaces = numberOfFaces;
        }

        public void setLeftCenterPosition(float[] position) {
            leftCenterPosition = position;
        }

        public void setRightCenterPosition(float[] position) {
            rightCenterPosition = position;
        }

        public void setRadius(float[] radius) {
            this.radius = radius;
        }

        public void setMouthCenterPosition(float[] position) {
            mouthCenterPosition = position;
        }

        public void setMouthRadius(float[] radius) {
            mouthRadius = radius;
        }
    }
}
