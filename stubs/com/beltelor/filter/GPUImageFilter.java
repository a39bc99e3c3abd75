/*
 * Plain stand-in for the AR library's filter base com.beltelor.filter.GPUImageFilter (not the
 * gpuimage library's class of the same simple name): it hands out the mask pass's shaders and
 * sets no uniform, as the renderer is not rebuilt.
 */
package com.beltelor.filter;

public class GPUImageFilter {
    /** Vertex shader of the mask pass: the attributes and uniform that GLRenderMask binds. */
    public static final String MASK_VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec2 textureCoord;\n"
            + "uniform mat4 matrix;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "  gl_Position = matrix * position;\n"
            + "  textureCoordinate = textureCoord;\n"
            + "}\n";

    private final String mFragmentShaderMask;

    public GPUImageFilter(String fragmentShader, String fragmentShaderMask, String fragmentShaderGlasses) {
        mFragmentShaderMask = fragmentShaderMask;
    }

    public void init(int program) {
        onInit(program);
    }

    public void onInit(int program) {
    }

    public void onDrawArraysPre() {
    }

    protected void setFloat(int location, float value) {
    }

    public String getVertexShaderMask() {
        return MASK_VERTEX_SHADER;
    }

    public String getFragmentShaderMask() {
        return mFragmentShaderMask;
    }
}
