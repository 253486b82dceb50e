import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game's canvas and starts its frame loop at the first screen of the
 * startup chain.
 */
public final class MainMIDlet extends MIDlet {
	private static MainMIDlet instance;
	private MainCanvas canvas;

	public MainMIDlet() {
		instance = this;
	}

	protected final void startApp() {
		// startApp runs again after a pause; the null check sets up only once.
		if (canvas == null) {
			GameState state = GameState.getInstance();
			// GameTexts builds its labels from GameCanvas's font, so the canvas comes first.
			GameCanvas.getInstance().loadScreen1();
			state.texts.initStrings();
			state.screen = 14;
			canvas = new MainCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			canvas.start();
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.stop();
		}
		// The title sound would otherwise keep playing.
		GameState.getInstance().stopSound("title");
	}

	// Ends the MIDlet.
	public static void quitApp() {
		if (instance != null) {
			// The platform does not call destroyApp after notifyDestroyed, so it is called here
			// first.
			instance.destroyApp(true);
			instance.notifyDestroyed();
		}
	}
}
