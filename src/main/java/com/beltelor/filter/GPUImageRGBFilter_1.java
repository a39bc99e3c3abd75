/*
 * Applies a fixed tint that multiplies red by 0.7 and keeps green, blue and alpha as they are. The
 * factors are compile-time constants in both shader sources, so there are no uniform locations to
 * look up and no values to upload. The class only passes its shaders to the superclass.
 */
package com.beltelor.filter;

public class GPUImageRGBFilter_1 extends GPUImageFilter {
  /**
   * For example, a texel of (0.5, 0.5, 0.5) comes out as (0.35, 0.5, 0.5).
   */
  public static final String RGB_FRAGMENT_SHADER =
          "#extension GL_OES_EGL_image_external : require\n"
          + "  varying highp vec2 textureCoordinate;\n"
      + "  uniform samplerExternalOES inputImageTexture;\n"
      + "  const highp float red=0.7;\n"
          + "  const highp float green=1.0;\n"
          + "  const highp float blue=1.0;\n"
          + "  void main()\n" + "  {\n"
      + "      highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n"
      + "      gl_FragColor = vec4(textureColor.r * red, textureColor.g * green, textureColor.b * blue, textureColor.a);\n"
      + "  }\n";

  /**
   * Multiplies rgb by the scaling uniform before the constant factors, so scaling 2 turns a red of
   * 0.5 into 0.7.
   */
  public static final String RGB_FRAGMENT_SHADER_MASK = "  varying highp vec2 textureCoordinate;\n"
          + "  uniform sampler2D inputImageTexture;\n"
          + "  const highp float red=0.7;\n"
          + "  const highp float green=1.0;\n"
          + "  const highp float blue=1.0;\n"+
          "  uniform highp float scaling;\n"
          + "  void main()\n" + "  {\n"
          + "      highp vec4 textureColor = vec4(vec3(scaling),1.)*texture2D(inputImageTexture, textureCoordinate);\n"
          + "      gl_FragColor = vec4(textureColor.r * red, textureColor.g * green, textureColor.b * blue, textureColor.a);\n"
          + "  }\n";

  public static final String RGB_FRAGMENT_SHADER_GLASSES =
          "";
  public GPUImageRGBFilter_1() {
    super(RGB_FRAGMENT_SHADER,RGB_FRAGMENT_SHADER_MASK,RGB_FRAGMENT_SHADER_GLASSES);
  }
}
