/*
 * Stand-in for the M3G (JSR 184) class of this name: no implementation is served anywhere, so this
 * holds only the members the game calls. It draws no 3D.
 */
package javax.microedition.m3g;

public class Mesh extends Node {
	/**
	 * Every Mesh here has one Appearance; M3G takes them from its constructor.
	 */
	private final Appearance[] appearances = { new Appearance() };

	public Appearance getAppearance(int index) {
		return appearances[index];
	}
}
