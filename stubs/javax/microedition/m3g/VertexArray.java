/*
 * Stand-in for the M3G (JSR 184) class of this name: no implementation is served anywhere, so this
 * holds only the members the game and its tests call. It draws no 3D.
 */
package javax.microedition.m3g;

public class VertexArray extends Object3D {
	private final short[] values;
	private final int componentCount;

	/**
	 * Unlike M3G, nothing is checked; M3G refuses component counts outside 2 to 4.
	 */
	public VertexArray(int numVertices, int numComponents, int componentSize) {
		values = new short[numVertices * numComponents];
		componentCount = numComponents;
	}

	/**
	 * Copies numVertices vertices from values into this array, starting at vertex firstVertex; a
	 * range past the end of this array is refused, as in M3G.
	 */
	public void set(int firstVertex, int numVertices, short[] values) {
		if (firstVertex < 0 || numVertices < 0
				|| (firstVertex + numVertices) * componentCount > this.values.length) {
			throw new IndexOutOfBoundsException("vertices " + firstVertex + " to "
					+ (firstVertex + numVertices) + " of " + this.values.length / componentCount);
		}
		if (values.length < numVertices * componentCount) {
			throw new IllegalArgumentException("too few values");
		}
		System.arraycopy(values, 0, this.values, firstVertex * componentCount,
				numVertices * componentCount);
	}

	/** Copies numVertices vertices, from vertex firstVertex on, into values (M3G 1.1). */
	public void get(int firstVertex, int numVertices, short[] values) {
		System.arraycopy(this.values, firstVertex * componentCount, values, 0,
				numVertices * componentCount);
	}
}
