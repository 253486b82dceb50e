/*
 * Stand-in for the M3G (JSR 184) class of this name: no implementation is served anywhere, so this
 * holds only the members the game calls. It draws no 3D.
 */
package javax.microedition.m3g;

public class VertexArray extends Object3D {
	private final short[] values;
	private final int componentCount;

	public VertexArray(int numVertices, int numComponents, int componentSize) {
		values = new short[numVertices * numComponents];
		componentCount = numComponents;
	}

	/** Copies count vertices from values into this array, starting at vertex firstVertex. */
	public void set(int firstVertex, int numVertices, short[] values) {
		int count = Math.min(numVertices * componentCount,
				Math.min(values.length, this.values.length - firstVertex * componentCount));
		System.arraycopy(values, 0, this.values, firstVertex * componentCount, count);
	}
}
