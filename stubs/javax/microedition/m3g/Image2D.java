/*
 * Stand-in for the M3G (JSR 184) class of this name: no implementation is served anywhere, so this
 * holds only the members the game calls. It draws no 3D.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
	public static final int RGBA = 100;
	private final Image image;

	/**
	 * The format is ignored; M3G throws for an unknown one.
	 */
	public Image2D(int format, Object image) {
		this.image = (Image) image;
	}
}
