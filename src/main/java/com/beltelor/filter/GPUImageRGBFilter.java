/*
 * Multiplies each color channel of the incoming texture by its own factor and leaves alpha
 * untouched. The factors live in Java fields that default to 1, which leaves the image unchanged.
 * onInit caches the uniform locations from the linked program, and onDrawArraysPre pushes the
 * current factors before each draw. For that reason onInit has to run first, or the cached
 * locations are not valid.
 */
package com.beltelor.filter;

import android.opengl.GLES20;

public class GPUImageRGBFilter extends GPUImageFilter {
  /**
   * For example, a texel of (0.8, 0.6, 0.4) with red 0.5, green 1 and blue 2 becomes (0.4, 0.6,
   * 0.8).
   */
  public static final String RGB_FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
      + "  varying highp vec2 textureCoordinate;\n"
      + "  uniform samplerExternalOES inputImageTexture;\n"
      + "  uniform highp float red;\n" + "  uniform highp float green;\n"
      + "  uniform highp float blue;\n" + "  void main()\n" + "  {\n"
      + "      highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n"
      + "      gl_FragColor = vec4(textureColor.r * red, textureColor.g * green, textureColor.b * blue, textureColor.a);\n"
      + "  }\n";

  /**
   * This 2D-texture variant scales rgb by the scaling uniform before applying the channel factors,
   * so scaling 2 combined with red 0.5 leaves the red channel as it was.
   */
  public static final String RGB_FRAGMENT_SHADER_MASK = "  varying highp vec2 textureCoordinate;\n"
          + "  uniform sampler2D inputImageTexture;\n"
          + "  uniform highp float red;\n" + "  uniform highp float green;\n"
          + "  uniform highp float blue;\n"+
          "  uniform highp float scaling;\n"
          + "  void main()\n" + "  {\n"
          + "      highp vec4 textureColor = vec4(vec3(scaling),1.)*texture2D(inputImageTexture, textureCoordinate);\n"
          + "      gl_FragColor = vec4(textureColor.r * red, textureColor.g * green, textureColor.b * blue, textureColor.a);\n"
          + "  }\n";

  public static final String RGB_FRAGMENT_SHADER_GLASSES =
          "";

  /**
   * Holds uniform locations filled in by onInit. glGetUniformLocation returns -1 for a name the
   * program lacks, and GL silently ignores uniform writes to location -1.
   */
  int redLoc;

  int greenLoc;

  int blueLoc;

  /**
   * Holds the per-channel factors that are re-sent on every draw. Apart from the three-argument
   * constructor, these can be changed only by code in the same package.
   */
  float mRed = 1f;

  float mGreen = 1f;

  float mBlue = 1f;

  public GPUImageRGBFilter() {
    super(RGB_FRAGMENT_SHADER,RGB_FRAGMENT_SHADER_MASK,RGB_FRAGMENT_SHADER_GLASSES);
  }

  public GPUImageRGBFilter(float red, float green, float blue) {
    super(RGB_FRAGMENT_SHADER,RGB_FRAGMENT_SHADER_MASK,RGB_FRAGMENT_SHADER_GLASSES);
    mRed = red;
    mGreen = green;
    mBlue = blue;
  }

  @Override
  public void onInit(int program) {
    super.onInit(program);
    redLoc = GLES20.glGetUniformLocation(program, "red");
    greenLoc = GLES20.glGetUniformLocation(program, "green");
    blueLoc = GLES20.glGetUniformLocation(program, "blue");
  }

  @Override
  public void onDrawArraysPre() {
    super.onDrawArraysPre();
    setLocRed(mRed);
    setLocGreen(mGreen);
    setLocBlue(mBlue);
  }

  private void setLocRed(final float red) {
    setFloat(redLoc, red);
  }

  private void setLocGreen(final float green) {
    setFloat(greenLoc, green);
  }

  private void setLocBlue(final float blue) {
    setFloat(blueLoc, blue);
  }

}
