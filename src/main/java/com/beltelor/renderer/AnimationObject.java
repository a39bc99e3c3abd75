/*
 * Holds public, mutable fields describing one animation overlay; with no methods of its own, the
 * code that fills and reads it must keep those fields consistent.
 */
package com.beltelor.renderer;

import com.beltelor.UlsFaceAR;
import com.beltelor.gl.SimplePlane;

import org.opencv.core.Mat;

public class AnimationObject {
	public SimplePlane animPlane;
	public boolean alive = false;
	public boolean useCoordinate;
	public int      pointIndex;
	public String animObjPath;
	public Mat animTempMat;
	public float imgScale;
	public UlsFaceAR.AnimCenterType animCenterType; 
	public boolean isRotationNeeded;
	public float animateAtXcoord;
	public float animateAtYcoord;
}
