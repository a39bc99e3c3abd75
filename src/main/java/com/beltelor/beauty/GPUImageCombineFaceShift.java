/*
 * Warps an input texture to reshape up to five faces on the GPU. A fragment shader moves each
 * pixel's sample position near face, nose and chin contour points, and the Java side feeds it
 * landmark arrays and tuning values as uniforms. onInit must run first, since it looks up every
 * uniform location and sets defaults, including zero faces, so the output equals the input. A
 * caller then sets the aspect ratio, face count, radii, range and scale values and the contour
 * arrays; each setter just forwards to the inherited upload helpers.
 */
package com.beltelor.beauty;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * For each pixel, main walks the faces in order and stops at the first one whose warps move the
 * sample position, tested by exact float comparison, so only one face reshapes a given pixel.
 * Eight face points each get a left-to-right and a right-to-left warp, and so do three nose
 * points. Three chin points get a single bottom-to-up warp.
 */
public class GPUImageCombineFaceShift extends GPUImageFilter{
    /**
     * warpPositionToUse acts only when the pixel lies within the radius of contour point A, with
     * distance measured after y is scaled about 0.5 by aspectRatio. It shifts the position by
     * alpha·delta along the unit vector from A to B, where alpha is (R²−r²)/((R²−r²)+(r−delta)²),
     * squared, so the shift fades to zero at the circle's edge. Example: R 0.1, r 0.05, delta −0.6
     * gives alpha ≈ 0.0174, squared ≈ 0.0003, so the sample moves about 0.00018 toward B.
     */
    private static String SHADER_STRING =
    		"#define MAXFACES 5\n"+
                    
                    "precision highp float;\n"+
                    "varying highp vec2 textureCoordinate;\n"+
                    "uniform sampler2D inputImageTexture;\n"+
                    "uniform highp float aspectRatio;\n"+	//宽（1.0） / 高
                    "uniform int numberOfFaces;\n"+ //# of faces (no more than MAXFACES)
                    "\n"+
                    "uniform float radius[MAXFACES];\n"+ //radius of each face
                    "\n"+
                    "uniform highp float rValueFace;\n"+ //modification range of the warping for face
                    "uniform highp float rValueNose;\n"+ //modification range of the warping for nose
                    "uniform highp float rValueChin;\n"+
                    "\n"+
                    "\n"+
                    "uniform highp float scaleRatioFace;\n"+ //a negative value reverses the deformation direction
                    "uniform highp float scaleRatioNose;\n"+
                    "uniform highp float scaleRatioChin;\n"+
                    "\n"+
                    "uniform float leftContourPointsFace[8*2*MAXFACES];\n"+ //contour points on the left side of the face
                    "uniform float rightContourPointsFace[8*2*MAXFACES];\n"+ //contour points on the right side of the face
                    "uniform float leftContourPointsNose[3*2*MAXFACES];\n"+ //left contour points of the nose
                    "uniform float rightContourPointsNose[3*2*MAXFACES];\n"+
                    "uniform float bottomContourPointsChin[3*2*MAXFACES];\n"+
                    "uniform float upContourPointsChin[3*2*MAXFACES];\n"+
                    "\n"+
                    "uniform float deltaArrayFace[8];\n"+ //the amount of deformation for each contour point
                    "uniform float deltaArrayNose[3];\n"+
                    "uniform float deltaArrayChin[3];\n"+
                    "\n"+
                    "highp vec2 warpPositionToUse(vec2 currentPoint, vec2 contourPointA,  vec2 contourPointB, float radius, float delta, float aspectRatio, float scaleRatio)\n"+
                    "{\n"+
                    "       if (scaleRatio < 0.0) delta = -delta;\n"+
                    "\n"+
                    "       vec2 positionToUse = currentPoint;\n"+
                    "\n"+    
                    "       vec2 currentPointToUse = vec2(currentPoint.x, currentPoint.y * aspectRatio + 0.5 - 0.5 * aspectRatio);\n"+
                    "       vec2 contourPointAToUse = vec2(contourPointA.x, contourPointA.y * aspectRatio + 0.5 - 0.5 * aspectRatio);\n"+ 
                    "\n"+    
                    "       float r = distance(currentPointToUse, contourPointAToUse);\n"+
                    "       if(r < radius)\n"+ //if currentPoint is inside of the effect circle of contourPointA
                    "       {\n"+
                    "              vec2 dir = normalize(contourPointB - contourPointA);\n"+  
                    "              float dist = radius * radius - r * r;\n"+
                    "              float alpha = dist / (dist + (r-delta) * (r-delta));\n"+ //alpha = ratio of the effect on the current point, falling off toward the border of the effect circle
                    "              alpha = alpha * alpha;\n"+
                    "\n"+
                    "              positionToUse = positionToUse - alpha * delta * dir;\n"+ //deform current point
                    "       }\n"+
                    "       return positionToUse;\n"+
                    "}\n"+
                    "\n"+
                    "void main()\n"+
                    "{\n"+
                    "       vec2 positionToUse = textureCoordinate;\n"+
                    "       vec2 currentPositionToUse = positionToUse;\n"+
                    "       int k;\n"+
                    "       int findNewPositionToUse = 0;\n"+
                    "       int j = 0;\n"+
                    "       float factor = 28.0;\n"+
                    "       float RFace;\n"+
                    "       float RNose;\n"+
                    "       float RChin;\n"+
                    "\n"+
                    "       while (findNewPositionToUse == 0 && j < numberOfFaces) {\n"+
                    "              RFace = radius[j] * rValueFace / factor;\n"+
                    "              if (RFace > 0.2) {\n"+
                    "                     RFace = 0.2;\n"+
                    "              } else if (RFace < 0.07) {\n"+
                    "                     RFace = 0.07;\n"+
                    "              }\n"+
                    "\n"+
                    "              RNose = radius[j] * rValueNose / factor;\n"+
                    "              if (RNose > 0.2) {\n"+
                    "                     RNose = 0.2;\n"+
                    "              } else if (RNose < 0.07) {\n"+
                    "                     RNose = 0.07;\n"+
                    "              }\n"+
                    "\n"+
                    "              RChin = radius[j] * rValueChin / factor;\n"+
                    "              if (RChin > 0.2) {\n"+
                    "                     RChin = 0.2;\n"+
                    "              } else if (RChin < 0.07) {\n"+
                    "                     RChin = 0.07;\n"+
                    "              }\n"+
                    "\n"+
                    "              for(int i = 0; i < 8; i++) {\n"+
                    "                     k = 8 * j + i;\n"+
                    "                     positionToUse = warpPositionToUse(positionToUse, vec2(leftContourPointsFace[k * 2], leftContourPointsFace[k * 2 + 1]), vec2(rightContourPointsFace[k * 2], rightContourPointsFace[k * 2 + 1]), RFace, deltaArrayFace[i], aspectRatio, scaleRatioFace);\n"+
                    "                     positionToUse = warpPositionToUse(positionToUse, vec2(rightContourPointsFace[k * 2], rightContourPointsFace[k * 2 + 1]), vec2(leftContourPointsFace[k * 2], leftContourPointsFace[k * 2 + 1]), RFace, deltaArrayFace[i], aspectRatio, scaleRatioFace);\n"+
                    "              }\n"+
                    "\n"+
                    "              for(int i = 0; i < 3; i++) {\n"+
                    "                     k = 3 * j + i;\n"+
                    "                     positionToUse = warpPositionToUse(positionToUse, vec2(leftContourPointsNose[k * 2], leftContourPointsNose[k * 2 + 1]), vec2(rightContourPointsNose[k * 2], rightContourPointsNose[k * 2 + 1]), RNose, deltaArrayNose[i], aspectRatio, scaleRatioNose);\n"+
                    "                     positionToUse = warpPositionToUse(positionToUse, vec2(rightContourPointsNose[k * 2], rightContourPointsNose[k * 2 + 1]), vec2(leftContourPointsNose[k * 2], leftContourPointsNose[k * 2 + 1]), RNose, deltaArrayNose[i], aspectRatio, scaleRatioNose);\n"+
                    "              }\n"+
                    "\n"+
                    "              for(int i = 0; i < 3; i++) {\n"+
                    "                     k = 3 * j + i;\n"+
                    "                     positionToUse = warpPositionToUse(positionToUse, vec2(bottomContourPointsChin[k * 2], bottomContourPointsChin[k * 2 + 1]), vec2(upContourPointsChin[k * 2], upContourPointsChin[k * 2 + 1]), RChin, deltaArrayChin[i], aspectRatio, scaleRatioChin);\n"+
                    "              }\n"+
                    "              if (currentPositionToUse.x != positionToUse.x || currentPositionToUse.y != positionToUse.y) {\n"+
                    "                     findNewPositionToUse = 1;\n"+
                    "              } else {\n"+
                    "                     j ++;\n"+
                    "              }\n"+
                    "       }\n"+
                    "\n"+
                    "       gl_FragColor = texture2D(inputImageTexture, positionToUse);\n"+
                    "}";
    
    
    
    /**
     * Uniform locations filled in by onInit; every setter writes through one of them, so setters
     * must be called after onInit has run.
     */
    int aspectRatioUniform, numberOfFacesUniform, radiusUniform,
            rValueFaceUniform, rValueNoseUniform, rValueChinUniform,
            scaleRatioFaceUniform, scaleRatioNoseUniform, scaleRatioChinUniform, 
            leftContourPointsFaceUniform, rightContourPointsFaceUniform,
            leftContourPointsNoseUniform, rightContourPointsNoseUniform,
            bottomContourPointsChinUniform, upContourPointsChinUniform,
            deltaArrayFaceUniform, deltaArrayNoseUniform, deltaArrayChinUniform;
    
    /**
     * Deformation amounts for the eight face contour points, uploaded in onInit; entry i applies
     * to point i of every face. Because they are negative, the sample moves from A toward B unless
     * scaleRatioFace is negative.
     */
    float[] faceDeltaArray = {-0.6f, -0.6f, -0.5f, -0.5f, -0.5f, -0.4f, -0.4f, -0.4f};
    /**
     * Same role for the three nose points, paired with scaleRatioNose.
     */
    float[] noseDeltaArray = {-0.3f, -0.3f, -0.15f};
    /**
     * Same role for the three chin points, which warp only from the bottom point toward the up
     * point.
     */
    float[] chinDeltaArray = {-0.6f, -0.4f, -0.6f};
    /**
     * Five zeros, one per MAXFACES slot, so the radius uniform holds defined values before real
     * face sizes arrive.
     */
    float[] radiusArray = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    
    /**
     * Pairs GPUImage's pass-through vertex shader with the warp fragment shader above.
     */
    public GPUImageCombineFaceShift() {
        super(NO_FILTER_VERTEX_SHADER, SHADER_STRING);
    }
    
    @Override
    public void onInit() {
        // The base class sets up the program that getProgram returns below, so this call must stay
        // first.
        super.onInit();
        aspectRatioUniform = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
        numberOfFacesUniform = GLES20.glGetUniformLocation(getProgram(), "numberOfFaces");
        radiusUniform = GLES20.glGetUniformLocation(getProgram(), "radius");
        rValueFaceUniform = GLES20.glGetUniformLocation(getProgram(), "rValueFace");
        rValueNoseUniform = GLES20.glGetUniformLocation(getProgram(), "rValueNose");
        rValueChinUniform = GLES20.glGetUniformLocation(getProgram(), "rValueChin");
	scaleRatioFaceUniform = GLES20.glGetUniformLocation(getProgram(), "scaleRatioFace");	
	scaleRatioNoseUniform = GLES20.glGetUniformLocation(getProgram(), "scaleRatioNose");
	scaleRatioChinUniform = GLES20.glGetUniformLocation(getProgram(), "scaleRatioChin");
	leftContourPointsFaceUniform = GLES20.glGetUniformLocation(getProgram(), "leftContourPointsFace");
        rightContourPointsFaceUniform = GLES20.glGetUniformLocation(getProgram(), "rightContourPointsFace");
        leftContourPointsNoseUniform = GLES20.glGetUniformLocation(getProgram(), "leftContourPointsNose");
        rightContourPointsNoseUniform = GLES20.glGetUniformLocation(getProgram(), "rightContourPointsNose");
        bottomContourPointsChinUniform = GLES20.glGetUniformLocation(getProgram(), "bottomContourPointsChin");
        upContourPointsChinUniform = GLES20.glGetUniformLocation(getProgram(), "upContourPointsChin");
        deltaArrayFaceUniform = GLES20.glGetUniformLocation(getProgram(), "deltaArrayFace");
        deltaArrayNoseUniform = GLES20.glGetUniformLocation(getProgram(), "deltaArrayNose");
        deltaArrayChinUniform = GLES20.glGetUniformLocation(getProgram(), "deltaArrayChin");

        // With zero faces, main's loop never runs and the input passes through unchanged. An
        // rValue of zero still yields the 0.07 minimum radius once faces are set.
        setNumberOfFaces(0);
        setRadius(radiusArray);
        setRValueFace(0.0f);
        setRValueNose(0.0f);
        setRValueChin(0.0f);
        setScaleRatioFace(0.0f);
        setScaleRatioNose(0.0f);
        setScaleRatioChin(0.0f);
        setDeltaArrayFace(faceDeltaArray);
        setDeltaArrayNose(noseDeltaArray);
        setDeltaArrayChin(chinDeltaArray);
    }

    /**
     * Used only in the distance test: a pixel's y becomes y·a + 0.5 − 0.5·a. For example, with a =
     * 0.75, y 0 maps to 0.125 and y 1 maps to 0.875, while 0.5 stays fixed.
     */
    public void setAspectRatio(float newValue) {
        setFloat(aspectRatioUniform, newValue);
    }
    
    /**
     * Count of face slots main reads, starting at slot zero; it must not exceed five, the MAXFACES
     * size of every per-face array.
     */
    public void setNumberOfFaces(int newValue) {
        setInteger(numberOfFacesUniform, newValue);
    }
    
    /**
     * One radius per face slot. Each is multiplied by an rValue, divided by 28 and clamped to
     * 0.07–0.2, so a radius of 5 with rValue 1 gives about 0.179, and a radius of 10 hits the 0.2
     * cap.
     */
    public void setRadius(float[] newArray) {
        setFloatArray(radiusUniform, newArray);
    }
    
    /**
     * Scales the face radii before the clamp; the nose and chin setters below do the same for
     * their own radii.
     */
    public void setRValueFace(float newValue) {
        setFloat(rValueFaceUniform, newValue);
    }
    
    public void setRValueNose(float newValue) {
        setFloat(rValueNoseUniform, newValue);
    }
    
    public void setRValueChin(float newValue) {
        setFloat(rValueChinUniform, newValue);
    }
    
    /**
     * The shader reads only the sign: a negative value reverses every face warp, while zero or
     * positive keeps delta as given.
     */
    public void setScaleRatioFace(float newValue) {
        setFloat(scaleRatioFaceUniform, newValue);
    }
    
    public void setScaleRatioNose(float newValue) {
        setFloat(scaleRatioNoseUniform, newValue);
    }
    
    public void setScaleRatioChin(float newValue) {
        setFloat(scaleRatioChinUniform, newValue);
    }
    
    /**
     * Packed as x,y pairs, eight points per face: point i of face j sits at indices 2(8j+i) and
     * 2(8j+i)+1. Each left point is paired with the right point at the same index.
     */
    public void setLeftContourPointsFace(float[] newArray) {
        setFloatArray(leftContourPointsFaceUniform, newArray);
    }
    
    public void setRightContourPointsFace(float[] newArray) {
        setFloatArray(rightContourPointsFaceUniform, newArray);
    }
    
    /**
     * Same packing with three points per face: point i of face j starts at index 2(3j+i).
     */
    public void setLeftContourPointsNose(float[] newArray) {
        setFloatArray(leftContourPointsNoseUniform, newArray);
    }
        
    public void setRightContourPointsNose(float[] newArray) {
        setFloatArray(rightContourPointsNoseUniform, newArray);
    }
    
    /**
     * Chin points, three per face and packed like the nose points; each bottom point warps along
     * the direction to the up point with the same index.
     */
    public void setBottomContourPointsChin(float[] newArray) {
        setFloatArray(bottomContourPointsChinUniform, newArray);
    }
    
    public void setUpContourPointsChin(float[] newArray) {
        setFloatArray(upContourPointsChinUniform, newArray);
    }
    
    /**
     * Package-private; the arrays should hold eight, three and three values, matching the sizes of
     * the shader's delta uniforms.
     */
    void setDeltaArrayFace(float[] newArray) {
        setFloatArray(deltaArrayFaceUniform, newArray);
    }
    
    void setDeltaArrayNose(float[] newArray) {
        setFloatArray(deltaArrayNoseUniform, newArray);
    }
    
    void setDeltaArrayChin(float[] newArray) {
        setFloatArray(deltaArrayChinUniform, newArray);
    }
    
}
