/*
 * Plain stand-in for the AR library's textured plane com.beltelor.gl.SimplePlane, which the
 * project only names as a field type; it draws nothing.
 */
package com.beltelor.gl;

public class SimplePlane {
}
