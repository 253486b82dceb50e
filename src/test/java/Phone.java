import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test helper: starts MicroEmulator's headless phone once, sets the game up as MainMIDlet does,
 * and runs frames as MainCanvas does (GameController.update, then GameCanvas.render).
 */
final class Phone {
	/**
	 * Negative codes are device key codes; only the arrows and fire also carry a game action, in
	 * action below.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7, STAR = Canvas.KEY_STAR;
	static GameState world;
	static Graphics g;
	private static boolean started;

	private Phone() {
	}

	/** The phone and the MIDlet's start: screen 14 with the first backdrop. */
	static synchronized void start() {
		// Runs once per JVM, so every later test starts from whatever state earlier tests left in
		// world.
		if (started) {
			return;
		}
		org.microemu.app.Headless.main(new String[0]);
		world = GameState.getInstance();
		GameCanvas.getInstance().loadScreen1();
		world.texts.initStrings();
		world.screen = 14;
		// An off-screen image the size of the canvas; frames draw into it and nothing shows it.
		g = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics();
		started = true;
	}

	static void frame() {
		GameController.getInstance().update();
		GameCanvas.getInstance().render(60, g);
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			frame();
		}
	}

	/** Runs frames until the screen is reached; loading threads get time between frames. */
	static void until(int screen) {
		// At most 2000 frames, each followed by a 2 ms sleep, before it fails naming both screens.
		for (int i = 0; i < 2000 && world.screen != screen; i++) {
			frame();
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		if (world.screen != screen) {
			throw new AssertionError("screen " + screen + " not reached, at " + world.screen);
		}
	}

	/**
	 * Soft keys and STAR get game action 0.
	 */
	private static int action(int code) {
		switch (code) {
		case UP:
			return Canvas.UP;
		case DOWN:
			return Canvas.DOWN;
		case LEFT:
			return Canvas.LEFT;
		case RIGHT:
			return Canvas.RIGHT;
		case FIRE:
			return Canvas.FIRE;
		default:
			return 0;
		}
	}

	static void press(int code) {
		Keys.keyPressed(code, action(code));
	}

	static void release(int code) {
		Keys.keyReleased(code, action(code));
	}

	/** Holds a key for some frames, then lets it go. */
	static void hold(int code, int count) {
		press(code);
		frames(count);
		release(code);
	}

	/** A press that lasts one frame. */
	static void tap(int code) {
		hold(code, 1);
	}

	/** The left soft key, and the frames until its press takes effect. */
	static void ok() {
		tap(SOFT_LEFT);
		frames(9);
	}

	static void back() {
		tap(SOFT_RIGHT);
		frames(9);
	}

	/** Starts the phone and runs the startup chain to the main menu. */
	static void boot() {
		start();
		// Walks the chain only from screen 14, so a later call, on any other screen, does nothing.
		if (world.screen == 14) {
			until(13);
			// The right soft key answers screen 13 here; StartTest uses the left one and checks
			// that sound is on.
			tap(SOFT_RIGHT);
			until(1);
			tap(FIRE);
			until(3);
		}
	}

	/** Loads a mission as the mission select does, and closes its opening message. */
	static void mission(int level) {
		boot();
		world.level = level;
		world.screen = 4;
		// The load counter is reset so the mission load runs from its start.
		world.loadTimer = 0;
		until(0);
		closeMessage();
	}

	static void closeMessage() {
		// Gives up silently after 10 taps if a tip is still showing.
		for (int i = 0; i < 10 && world.tipShowing; i++) {
			tap(FIRE);
		}
	}

	/** Puts the player on a tile, standing still, facing a direction (1, 2, 7, 8). */
	static void put(int x, int y, int direction) {
		Unit player = world.player;
		// A tile is 128 fine units and +64 is its centre: tile 3 gives 448, and 448 >> 7 is 3
		// again.
		player.fineX = (x << 7) + 64;
		player.fineY = (y << 7) + 64;
		player.setPosition(player.fineX, player.fineY, player.fineZ);
		player.setDirection((byte) direction);
		player.setPose((byte) 1);
		// The frame lets the game react to the new tile, such as showing a hint; tests assert
		// right after put.
		frame();
	}

	/** Moves a guard onto a tile and keeps him there, facing a direction. */
	static Unit guard(int index, int x, int y, int direction) {
		Unit guard = world.actorAt(index);
		// With no waypoints left the guard stays where it is put.
		guard.waypoints.removeAllElements();
		guard.fineX = (x << 7) + 64;
		guard.fineY = (y << 7) + 64;
		// Unlike put, this sets the tile itself and runs no frame.
		guard.tileX = x;
		guard.tileY = y;
		guard.setPosition(guard.fineX, guard.fineY, guard.fineZ);
		guard.setDirection((byte) direction);
		return guard;
	}

	static Piece piece(String kind, int x, int y) {
		for (java.util.Enumeration e = world.pieces(); e.hasMoreElements();) {
			Piece piece = (Piece) e.nextElement();
			// Matches by the tile of the fine position; the first match wins, and null means none.
			if (piece.kind.equals(kind) && piece.fineX >> 7 == x && piece.fineY >> 7 == y) {
				return piece;
			}
		}
		return null;
	}
}
