/*
 * Stand-in for the AR library's GL helpers com.beltelor.glassestryon.utils.glUtils. The buffer
 * helpers do their real work; no GL program is built (the renderer is not rebuilt), so
 * createProgram hands out program numbers and uniform slots in order, and checkGLError checks
 * nothing.
 */
package com.beltelor.glassestryon.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class glUtils {
    private static int sNextProgram = 1;

    public static void checkGLError(String op) {
    }

    public static FloatBuffer createFloatBuffer(int size) {
        return ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public static ShortBuffer createShortBuffer(short[] data) {
        ShortBuffer buffer = ByteBuffer.allocateDirect(data.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        buffer.put(data);
        buffer.position(0);
        return buffer;
    }

    public static synchronized int createProgram(String vertexShader, String fragmentShader, String[] attributeNames,
                                                 int[] attributeLocations, String[] uniformNames, int[] uniformLocations) {
        for (int i = 0; i < uniformNames.length; i++) {
            uniformLocations[i] = i;
        }
        return sNextProgram++;
    }
}
