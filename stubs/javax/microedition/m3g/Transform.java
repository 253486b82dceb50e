/*
 * Stand-in for the M3G (JSR 184) class of this name: no implementation is served anywhere, so this
 * holds only the members the game calls. It draws no 3D.
 */
package javax.microedition.m3g;

/** A 4x4 matrix, row-major, applied to column vectors. */
public class Transform {
	private final float[] m = new float[16];

	public Transform() {
		setIdentity();
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++) {
			m[i] = (i % 5 == 0) ? 1.0F : 0.0F;
		}
	}

	public void set(float[] matrix) {
		System.arraycopy(matrix, 0, m, 0, 16);
	}

	public void postMultiply(Transform transform) {
		float[] r = new float[16];
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				float sum = 0.0F;
				for (int k = 0; k < 4; k++) {
					sum += m[row * 4 + k] * transform.m[k * 4 + col];
				}
				r[row * 4 + col] = sum;
			}
		}
		set(r);
	}

	public void postTranslate(float tx, float ty, float tz) {
		Transform t = new Transform();
		t.m[3] = tx;
		t.m[7] = ty;
		t.m[11] = tz;
		postMultiply(t);
	}

	/** Rotates by angle degrees about the axis (ax, ay, az). */
	public void postRotate(float angle, float ax, float ay, float az) {
		float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		// A zero axis with a nonzero angle is skipped here; M3G throws IllegalArgumentException
		// for it.
		if (angle == 0.0F || length == 0.0F) {
			return;
		}
		ax /= length;
		ay /= length;
		az /= length;
		float c = (float) Math.cos(Math.toRadians(angle));
		float s = (float) Math.sin(Math.toRadians(angle));
		float t = 1.0F - c;
		Transform r = new Transform();
		r.set(new float[] { t * ax * ax + c, t * ax * ay - s * az, t * ax * az + s * ay, 0,
				t * ax * ay + s * az, t * ay * ay + c, t * ay * az - s * ax, 0,
				t * ax * az - s * ay, t * ay * az + s * ax, t * az * az + c, 0, 0, 0, 0, 1 });
		postMultiply(r);
	}
}
