import javax.microedition.m3g.Transform;

/**
 * Transforms for units and the camera.
 */
public final class TransformUtil {
	private TransformUtil() {
	}

	/** Places a unit's model at its position, upright, turned to its facing. */
	public static Transform actorTransform(Unit unit) {
		Transform transform = new Transform();
		// Post-multiplied, so a vertex is first turned by the facing about the model's y axis,
		// then stood up by the 90° turn about x, then moved to the position.
		transform.postTranslate(unit.fineX, unit.fineY, unit.fineZ);
		transform.postRotate(90.0F, 1.0F, 0.0F, 0.0F);
		// Integer arithmetic, in degrees: 1024 gives 90, and 100 gives 8.
		transform.postRotate(unit.facing * 90 / 1024, 0.0F, 1.0F, 0.0F);
		return transform;
	}

	/** Sets transform to a camera at the eye looking at the target, with up as its up. */
	public static void lookAt(Transform transform, float ex, float ey, float ez, float tx,
			float ty, float tz, float ux, float uy, float uz) {
		// The camera's z axis points from the target back to the eye, so the camera looks down -z.
		float[] z = normalize(ex - tx, ey - ty, ez - tz);
		float[] x = normalize(uy * z[2] - uz * z[1], uz * z[0] - ux * z[2], ux * z[1] - uy * z[0]);
		float[] y = { z[1] * x[2] - z[2] * x[1], z[2] * x[0] - z[0] * x[2], z[0] * x[1] - z[1] * x[0] };
		// Row-major 4x4: the columns are the x, y and z axes, and the eye is the translation.
		transform.set(new float[] { x[0], y[0], z[0], ex, x[1], y[1], z[1], ey, x[2], y[2], z[2],
				ez, 0, 0, 0, 1 });
	}

	private static float[] normalize(float x, float y, float z) {
		float length = (float) Math.sqrt(x * x + y * y + z * z);
		// A zero vector comes back as it is rather than being divided by zero, for instance when
		// up is parallel to the view.
		if (length == 0.0F) {
			return new float[] { x, y, z };
		}
		return new float[] { x / length, y / length, z / length };
	}
}
