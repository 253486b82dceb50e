/*
 * Stand-in for the M3G (JSR 184) class of this name: no implementation is served anywhere, so this
 * holds only the members the game calls. It draws no 3D.
 */
package javax.microedition.m3g;

public class Background extends Object3D {
	private boolean colorClear = true;

	public void setColorClearEnable(boolean enable) {
		colorClear = enable;
	}

	public boolean isColorClearEnabled() {
		return colorClear;
	}
}
