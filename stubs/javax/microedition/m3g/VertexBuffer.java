/*
 * Stand-in for the M3G (JSR 184) class of this name: no implementation is served anywhere, so this
 * holds only the members the game calls. It draws no 3D.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
	private VertexArray positions;
	private final VertexArray[] texCoords = new VertexArray[2];

	/**
	 * scale and bias are dropped; M3G keeps them.
	 */
	public void setPositions(VertexArray positions, float scale, float[] bias) {
		this.positions = positions;
	}

	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
		this.texCoords[index] = texCoords;
	}
}
