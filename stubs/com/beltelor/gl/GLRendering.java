/*
 * Plain stand-in for the AR library's camera-scene renderer com.beltelor.gl.GLRendering (the
 * camera image through the current filter, and the debug mesh, shape and pose): it draws nothing.
 */
package com.beltelor.gl;

import android.content.Context;

import com.beltelor.glassestryon.FilterEnum;

import java.util.List;

public class GLRendering {
    public GLRendering(Context context, List<FilterEnum> filterEnumList) {
    }

    public void initialise(boolean isFront) {
    }

    public void switchImageFilter(int index) {
    }

    public void drawScene(int textureName, int orientation, int cameraWidth, int cameraHeight, float[] shape,
                          float[] confidence, float[] pupils, float[] gaze, float[] pose, float poseQuality) {
    }

    public void drawMesh(float[] points, int orientation, int cameraWidth, int cameraHeight) {
    }

    public void drawShape(float[] points, float[] quality, float radius, int orientation, int cameraWidth, int cameraHeight) {
    }

    public void drawPose(float[] pose, float poseQuality, int orientation, int cameraWidth, int cameraHeight) {
    }
}
