/*
 * Applies a fixed levels adjustment to each color channel and passes alpha through unchanged. Each
 * channel is clamped to the range levelMinimum to levelMaximum, raised to the power 1/levelMiddle,
 * and then mapped into the range minOutput to maxOutput. Every parameter is a shader constant, so
 * nothing is uploaded at draw time. The class only hands its three shader sources to the
 * superclass constructor.
 */
package com.beltelor.filter;

public class GPUImageLevelsFilter extends GPUImageFilter {
    /**
     * With these constants the curve is out = 0.5 * c², because 1 / 0.5 gives an exponent of 2 and
     * maxOutput is 0.5. For example, c = 0.5 gives (0.5 - 0) / (1 - 0) = 0.5, which squares to
     * 0.25 and mixes toward 0.5 to yield 0.125. A full-intensity channel of 1.0 tops out at 0.5.
     */
    public static final String LEVELS_FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            +"uniform samplerExternalOES inputImageTexture;\n"+
            "varying highp vec2 textureCoordinate;\n" + "void main() {\n"
                    + "  mediump vec3 levelMinimum = vec3(0.0,0.0,0.0);\n"
                    + "  mediump vec3 levelMiddle= vec3(0.5, 0.5, 0.5);\n"
                    + "  mediump vec3 levelMaximum= vec3(1.0, 1.0 ,1.0);\n"
                    + "  mediump vec3 minOutput= vec3(0.0, 0.0, 0.0);\n"
                    + "  mediump vec3 maxOutput= vec3(0.5, 0.5, 0.5);\n"
                    + "  mediump vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n"
                    + "  gl_FragColor = vec4( mix(minOutput, maxOutput, pow(min(max(textureColor.rgb -levelMinimum, vec3(0.0)) / (levelMaximum - levelMinimum  ), vec3(1.0)), 1.0 /levelMiddle)) , textureColor.a);\n"
                    + "}";

    /**
     * Uses the same curve on a regular 2D texture, but first multiplies rgb by the scaling
     * uniform. With scaling = 2, c = 0.25 becomes 0.5, and the output is 0.125. The max and min
     * calls then keep the scaled value inside 0 to 1 before the power is applied.
     */
    public static final String LEVELS_FRAGMENT_SHADER_MASK =
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n"+
            "uniform highp float scaling;\n" +
                    "void main() {\n"
                    + "  mediump vec3 levelMinimum = vec3(0.0,0.0,0.0);\n"
                    + "  mediump vec3 levelMiddle= vec3(0.5, 0.5, 0.5);\n"
                    + "  mediump vec3 levelMaximum= vec3(1.0, 1.0 ,1.0);\n"
                    + "  mediump vec3 minOutput= vec3(0.0, 0.0, 0.0);\n"
                    + "  mediump vec3 maxOutput= vec3(0.5, 0.5, 0.5);\n"
                    + "  mediump vec4 textureColor = vec4(vec3(scaling),1.)*texture2D(inputImageTexture, textureCoordinate);\n"
                    + "  gl_FragColor = vec4( mix(minOutput, maxOutput, pow(min(max(textureColor.rgb -levelMinimum, vec3(0.0)) / (levelMaximum - levelMinimum  ), vec3(1.0)), 1.0 /levelMiddle)) , textureColor.a);\n"
                    + "}";

    public static final String LEVELS_FRAGMENT_SHADER_GLASSES =
            "";

    public GPUImageLevelsFilter() {
        super(LEVELS_FRAGMENT_SHADER,LEVELS_FRAGMENT_SHADER_MASK,LEVELS_FRAGMENT_SHADER_GLASSES);
    }
}
