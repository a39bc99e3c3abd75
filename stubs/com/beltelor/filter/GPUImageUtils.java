/*
 * Plain stand-in for the AR library's filter factory com.beltelor.filter.GPUImageUtils: the
 * project's own filter classes for RGB, RGB_1..RGB_6 and LEVELS, and a pass-through filter for
 * every other FilterEnum (the app uses only NO_FILTER).
 */
package com.beltelor.filter;

import android.content.Context;

import com.beltelor.glassestryon.FilterEnum;

public class GPUImageUtils {
    private static final String NO_FILTER_FRAGMENT_SHADER_MASK = "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform highp float scaling;\n"
            + "void main() {\n"
            + "  gl_FragColor = vec4(vec3(scaling), 1.) * texture2D(inputImageTexture, textureCoordinate);\n"
            + "}\n";

    public static GPUImageFilter getImageFilter(Context context, FilterEnum filterEnum) {
        switch (filterEnum) {
            case RGB:
                return new GPUImageRGBFilter();
            case RGB_1:
                return new GPUImageRGBFilter_1();
            case RGB_2:
                return new GPUImageRGBFilter_2();
            case RGB_3:
                return new GPUImageRGBFilter_3();
            case RGB_4:
                return new GPUImageRGBFilter_4();
            case RGB_5:
                return new GPUImageRGBFilter_5();
            case RGB_6:
                return new GPUImageRGBFilter_6();
            case LEVELS:
                return new GPUImageLevelsFilter();
            default:
                return new GPUImageFilter("", NO_FILTER_FRAGMENT_SHADER_MASK, "");
        }
    }
}
