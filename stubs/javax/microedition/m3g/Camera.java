/*
 * Stand-in for the M3G (JSR 184) class of this name: no implementation is served anywhere, so this
 * holds only the members the game calls. It draws no 3D.
 */
package javax.microedition.m3g;

public class Camera extends Node {
	private float[] params = new float[4];
	private boolean parallel;

	/**
	 * Values are not checked; M3G throws for a fovy that is not positive.
	 */
	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
		params = new float[] { fovy, aspectRatio, near, far };
		parallel = false;
	}

	public void setParallel(float fovy, float aspectRatio, float near, float far) {
		params = new float[] { fovy, aspectRatio, near, far };
		parallel = true;
	}
}
