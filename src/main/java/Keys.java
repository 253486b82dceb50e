import javax.microedition.lcdui.Canvas;

/**
 * Pressed state of the keys the controller reads. A key counts as pressed from its press until
 * its release, or until consume takes it; a consumed key needs a new press.
 */
public final class Keys {
	public static final int up = 0;
	public static final int down = 1;
	public static final int left = 2;
	public static final int right = 3;
	// Fire and 5.
	public static final int action = 4;
	// Left soft key.
	public static final int confirm = 5;
	// Right soft key.
	public static final int back = 6;
	// The * key.
	public static final int map = 7;
	/**
	 * Digit keys 0-9 use slots 8-17, e.g. KEY_NUM3 → 11. pressed holds 8 + 10 slots.
	 */
	public static final int[] digitKeys = { 8, 9, 10, 11, 12, 13, 14, 15, 16, 17 };

	private static final boolean[] pressed = new boolean[18];

	// Phone key codes of the soft keys.
	private static final int SOFT_LEFT = -6;
	private static final int SOFT_RIGHT = -7;

	private Keys() {
	}

	public static boolean isPressed(int key) {
		return pressed[key];
	}

	/**
	 * A release also clears the slot, so a consumed key stays unpressed until it is pressed again.
	 */
	public static void consume(int key) {
		pressed[key] = false;
	}

	public static void keyPressed(int keyCode, int gameAction) {
		set(keyCode, gameAction, true);
	}

	public static void keyReleased(int keyCode, int gameAction) {
		set(keyCode, gameAction, false);
	}

	private static void set(int keyCode, int gameAction, boolean down) {
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			pressed[digitKeys[keyCode - Canvas.KEY_NUM0]] = down;
			// Key 5 sets both its digit slot and action; its release clears both.
			if (keyCode == Canvas.KEY_NUM5) {
				pressed[action] = down;
			}
			// Digits return early, so a digit's game action is never read as a direction.
			return;
		}
		if (keyCode == Canvas.KEY_STAR) {
			pressed[map] = down;
		} else if (keyCode == SOFT_LEFT) {
			pressed[confirm] = down;
		} else if (keyCode == SOFT_RIGHT) {
			pressed[back] = down;
		} else if (gameAction == Canvas.UP) {
			// The controller's up raises the menu index and steps to y - 1: down the screen.
			pressed[Keys.down] = down;
		} else if (gameAction == Canvas.DOWN) {
			pressed[Keys.up] = down;
		} else if (gameAction == Canvas.LEFT) {
			pressed[left] = down;
		} else if (gameAction == Canvas.RIGHT) {
			pressed[right] = down;
		} else if (gameAction == Canvas.FIRE) {
			pressed[action] = down;
		}
	}
}
