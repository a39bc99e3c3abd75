/*
 * Applies a fixed tint that brightens all three channels by factors above 1, with blue raised
 * most, and keeps alpha. The factors are constants in the shader, so the class registers no
 * uniforms and only forwards its shader sources to the superclass constructor.
 */
package com.beltelor.filter;

public class GPUImageRGBFilter_5 extends GPUImageFilter {
  /**
   * For example, a texel of (0.5, 0.5, 0.5) becomes (0.57, 0.62, 0.705). At 0.8, blue reaches
   * 1.128, which is clamped to 1.0 when written to a normalized color buffer.
   */
  public static final String RGB_FRAGMENT_SHADER =
          "#extension GL_OES_EGL_image_external : require\n"
          + "  varying highp vec2 textureCoordinate;\n"
      + "  uniform samplerExternalOES inputImageTexture;\n"
      + "  const highp float red=1.14;\n"
          + "  const highp float green=1.24;\n"
          + "  const highp float blue=1.41;\n"
          + "  void main()\n" + "  {\n"
      + "      highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n"
      + "      gl_FragColor = vec4(textureColor.r * red, textureColor.g * green, textureColor.b * blue, textureColor.a);\n"
      + "  }\n";

  /**
   * Because scaling multiplies rgb before the factors, any scaling above 1 pushes more channels
   * past 1.0.
   */
  public static final String RGB_FRAGMENT_SHADER_MASK = "  varying highp vec2 textureCoordinate;\n"
          + "  uniform sampler2D inputImageTexture;\n"
          + "  const highp float red=1.14;\n"
          + "  const highp float green=1.24;\n"
          + "  const highp float blue=1.41;\n"+
          "  uniform highp float scaling;\n"
          + "  void main()\n" + "  {\n"
          + "      highp vec4 textureColor = vec4(vec3(scaling),1.)*texture2D(inputImageTexture, textureCoordinate);\n"
          + "      gl_FragColor = vec4(textureColor.r * red, textureColor.g * green, textureColor.b * blue, textureColor.a);\n"
          + "  }\n";

  public static final String RGB_FRAGMENT_SHADER_GLASSES =
          "";
  public GPUImageRGBFilter_5() {
    super(RGB_FRAGMENT_SHADER,RGB_FRAGMENT_SHADER_MASK,RGB_FRAGMENT_SHADER_GLASSES);
  }
}
