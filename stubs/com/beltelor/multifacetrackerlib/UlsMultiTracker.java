/*
 * Plain stand-in for the native multi-face tracker (com.beltelor.multifacetrackerlib.UlsMultiTracker).
 * No native library is loaded. Activation is a licence check and stays in force: no key is
 * accepted, and an unactivated tracker finds no face.
 */
package com.beltelor.multifacetrackerlib;

import android.content.Context;

public class UlsMultiTracker {
    public enum ImageDataType { NV21 }

    private final int mMaxTrackers;

    public UlsMultiTracker(Context context, int maxTrackers) {
        mMaxTrackers = maxTrackers;
    }

    /** Every key is refused. */
    public boolean activate(String key) {
        return false;
    }

    public void initialise() {
    }

    /** Number of tracked faces: always 0, as the tracker is never activated. */
    public int update(byte[] data, int width, int height, ImageDataType type) {
        return 0;
    }

    public int findFacesAndAdd(byte[] data, int width, int height, int rotation, ImageDataType type) {
        return 0;
    }

    public void resetTracker(int slot) {
    }

    public float[] getShape(int slot) {
        return null;
    }

    public float[] getConfidence(int slot) {
        return null;
    }

    public float[] getTranslationInImage(int slot) {
        return null;
    }

    public float[] getRotationAngles(int slot) {
        return null;
    }

    public float getScaleInImage(int slot) {
        return 0f;
    }

    public float getPoseQuality(int slot) {
        return 0f;
    }

    public float[] getGaze(int slot) {
        return null;
    }

    public float[] getPupils(int slot) {
        return null;
    }
}
