package com.bellatro.meets.uitls;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.widget.TextView;

import java.io.File;

/**
 * Text and size helpers. getText and getLength do not trim, so their indices match the cursor.
 */
public class TextUtil {

    /**
     * The design size that getPx units refer to.
     */
    private static final int DESIGN_WIDTH = 360;
    private static final int DESIGN_HEIGHT = 640;

    public enum Orientation {
        Width, Hieght
    }

    public static boolean isEmpty(TextView v) {
        return getText(v).trim().length() == 0;
    }

    public static String getText(TextView v) {
        return v.getText().toString();
    }

    public static int getLength(TextView v) {
        return v.getText().length();
    }

    /**
     * Scales a design value to screen pixels along the width or the height.
     */
    public static int getPx(int value, Orientation orientation) {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        if (orientation == Orientation.Width) {
            return value * dm.widthPixels / DESIGN_WIDTH;
        }
        return value * dm.heightPixels / DESIGN_HEIGHT;
    }

    public static int getFileSize(File[] files) {
        int size = 0;
        if (files != null) {
            for (File f : files) {
                size += getFileSize(f);
            }
        }
        return size;
    }

    public static int getFileSize(File file) {
        if (file.isDirectory()) {
            return getFileSize(file.listFiles());
        }
        return (int) file.length();
    }
}
