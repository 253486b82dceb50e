/*
 * Runs the game on its own thread: each pass updates the controller, repaints and waits for that
 * paint to finish, then sleeps out the rest of the frame. Keys reach Keys with a game action, 0
 * when the key has none.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full-screen canvas. Its thread runs the frame loop: GameController.update(), then a
 * repaint that GameCanvas.render draws. Key presses and releases go to Keys.
 */
public final class MainCanvas extends Canvas implements Runnable {
	// Frame time in milliseconds.
	private static final int FRAME = 60;
	/**
	 * Volatile so that stop() called from another thread ends the loop.
	 */
	private volatile boolean running;
	private int frameTime = FRAME;

	public MainCanvas() {
		setFullScreenMode(true);
	}

	public final void start() {
		running = true;
		new Thread(this).start();
	}

	public final void stop() {
		running = false;
	}

	public final void run() {
		while (running) {
			long start = System.currentTimeMillis();
			try {
				GameController.getInstance().update();
				repaint();
				serviceRepaints();
			} catch (Exception e) {
				e.printStackTrace();
			}
			long spent = System.currentTimeMillis() - start;
			try {
				// Sleeps at least 5 ms: 45 ms of work sleeps 15, and 70 ms sleeps 5.
				Thread.sleep(Math.max(5, FRAME - spent));
			} catch (InterruptedException e) {
				return;
			}
			// Measured after the sleep, so it spans the whole frame; paint passes it to render.
			frameTime = (int) (System.currentTimeMillis() - start);
		}
	}

	protected final void paint(Graphics g) {
		GameCanvas.getInstance().render(frameTime, g);
	}

	protected final void keyPressed(int keyCode) {
		Keys.keyPressed(keyCode, gameAction(keyCode));
	}

	protected final void keyReleased(int keyCode) {
		Keys.keyReleased(keyCode, gameAction(keyCode));
	}

	private int gameAction(int keyCode) {
		try {
			return getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}
}
