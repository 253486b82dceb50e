/**
 * The more-games screen behind GameCanvas.extendedMenu, which nothing turns on. It is open from
 * its creation until close.
 */
public final class Dialog {
	public boolean open = true;
	public int frames;

	// Counts the frames the screen has been shown.
	public final void update() {
		// Counts whether or not the screen is still open.
		frames++;
	}

	public final void close() {
		open = false;
	}
}
