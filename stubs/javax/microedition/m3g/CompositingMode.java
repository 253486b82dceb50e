/*
 * Stand-in for the M3G (JSR 184) class of this name: no implementation is served anywhere, so this
 * holds only the members the game calls. It draws no 3D.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
	public static final int ALPHA_ADD = 65;
	public static final int REPLACE = 68;
	private int blending = REPLACE;

	/**
	 * Any int is kept; M3G throws for an unknown mode.
	 */
	public void setBlending(int mode) {
		blending = mode;
	}
}
