/*
 * Runs the startup chain frame by frame from the phone's start. It records each screen the first
 * time it appears, holds the left soft key on screen 13 and fire on screen 1, and samples load
 * progress on screen 19. It then checks the order of screens, the main menu, sound and the loaded
 * assets.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class StartTest {
	@Test
	public void startupChainRunsToTheMainMenu() {
		Phone.start();
		GameState world = Phone.world;
		Vector seen = new Vector();
		int percent = 0;
		for (int i = 0; i < 3000 && world.screen != 3; i++) {
			Integer screen = new Integer(world.screen);
			if (!seen.contains(screen)) {
				seen.addElement(screen);
			}
			if (world.screen == 13 && !Keys.isPressed(Keys.confirm)) {
				Phone.press(Phone.SOFT_LEFT);
			}
			if (world.screen == 1) {
				Phone.release(Phone.SOFT_LEFT);
				Phone.press(Phone.FIRE);
			}
			Phone.frame();
			if (world.screen == 19) {
				// Sampled after each frame, so the last value on screen 19 reads 100 only once
				// loadTimer has reached resourceLoadFrames.
				percent = world.loadTimer * 100 / GameState.resourceLoadFrames;
			}
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
			}
		}
		Phone.release(Phone.FIRE);
		// Vector's toString lists the screens in the order they were first seen.
		assertEquals("[14, 19, 13, 1]", seen.toString());
		assertEquals(3, world.screen);
		assertEquals(100, percent);
		// OK on the sound prompt turned sound on; the assets of screen 19 are loaded.
		assertTrue(world.soundEnabled);
		assertNotNull(GameCanvas.getInstance().terrainRenderer);
		assertNotNull(GameCanvas.getInstance().getTexture("main"));
	}
}
