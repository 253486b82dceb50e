/*
 * Stand-in for the M3G (JSR 184) class of this name: no implementation is served anywhere, so this
 * holds only the members the game calls. It draws no 3D.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/**
 * Binds to an lcdui Graphics and clears it; render calls are accepted and draw nothing.
 */
public class Graphics3D {
	private static final Graphics3D instance = new Graphics3D();
	private Graphics target;
	private Camera camera;
	private int lightCount;

	public static Graphics3D getInstance() {
		return instance;
	}

	public void bindTarget(Object target) {
		bindTarget(target, true, 0);
	}

	public void bindTarget(Object target, boolean depthBuffer, int hints) {
		if (this.target != null) {
			throw new IllegalStateException("target already bound");
		}
		// Only an lcdui Graphics fits this cast; M3G also binds an Image2D.
		this.target = (Graphics) target;
	}

	public void releaseTarget() {
		target = null;
	}

	/** Fills the bound target with black unless the background turns colour clearing off. */
	public void clear(Background background) {
		if (target == null) {
			throw new IllegalStateException("no target bound");
		}
		if (background == null || background.isColorClearEnabled()) {
			target.setColor(0);
			target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(),
					target.getClipHeight());
		}
	}

	public void setCamera(Camera camera, Transform transform) {
		this.camera = camera;
	}

	public int addLight(Light light, Transform transform) {
		return lightCount++;
	}

	public void render(Node node, Transform transform) {
		if (target == null) {
			throw new IllegalStateException("no target bound");
		}
	}

	public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance,
			Transform transform) {
		if (target == null) {
			throw new IllegalStateException("no target bound");
		}
	}
}
