/*
 * Stand-in for the M3G (JSR 184) class of this name: no implementation is served anywhere, so this
 * holds only the members the game calls. It draws no 3D.
 */
package javax.microedition.m3g;

public class Texture2D extends Object3D {
	public static final int FUNC_MODULATE = 228;
	private final Image2D image;
	private int blending = FUNC_MODULATE;

	/**
	 * Any Image2D is taken; M3G throws for sizes that are not powers of two.
	 */
	public Texture2D(Image2D image) {
		this.image = image;
	}

	public void setBlending(int func) {
		blending = func;
	}
}
