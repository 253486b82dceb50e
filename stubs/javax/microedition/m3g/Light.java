/*
 * Stand-in for the M3G (JSR 184) class of this name: no implementation is served anywhere, so this
 * holds only the members the game calls. It draws no 3D.
 */
package javax.microedition.m3g;

public class Light extends Node {
	public static final int AMBIENT = 128;
	/**
	 * This starts at 0; a new M3G Light is DIRECTIONAL.
	 */
	private int mode;
	private float intensity = 1.0F;

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setIntensity(float intensity) {
		this.intensity = intensity;
	}
}
