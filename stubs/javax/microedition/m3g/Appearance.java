/*
 * Stand-in for the M3G (JSR 184) class of this name: no implementation is served anywhere, so this
 * holds only the members the game calls. It draws no 3D.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D {
	private final Texture2D[] textures = new Texture2D[2];
	private PolygonMode polygonMode;
	private CompositingMode compositingMode;

	/**
	 * Two texture units here; in M3G the count depends on the implementation.
	 */
	public void setTexture(int index, Texture2D texture) {
		textures[index] = texture;
	}

	public void setPolygonMode(PolygonMode mode) {
		polygonMode = mode;
	}

	public void setCompositingMode(CompositingMode mode) {
		compositingMode = mode;
	}
}
