/*
 * Tests the menus shown during and after a mission through the Phone driver, using the single
 * GameState instance. Each test loads its own mission, presses keys and checks which screen, level
 * and saved progress every choice leads to.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EndScreensTest {
	private final GameState world = GameState.getInstance();

	@Test
	public void pauseMenuContinuesOpensSettingsAndLeaves() {
		Phone.mission(0);
		Phone.tap(Phone.SOFT_RIGHT);
		assertEquals(5, world.screen);
		Phone.ok();
		assertEquals(0, world.screen);
		Phone.tap(Phone.SOFT_LEFT);
		// Setting gameMenuIndex directly picks the row without key presses; row 1 is expected to
		// open screen 9, and row 4 to open screen 3.
		world.gameMenuIndex = 1;
		Phone.ok();
		assertEquals(9, world.screen);
		Phone.back();
		assertEquals(5, world.screen);
		world.gameMenuIndex = 4;
		Phone.ok();
		assertEquals(3, world.screen);
	}

	@Test
	public void missionCompleteGoesOnToTheNextMissionOrBackToTheSelect() {
		Phone.mission(0);
		// Putting the player on (10, 10) is expected to finish mission 1 within two frames.
		Phone.put(10, 10, 7);
		Phone.frames(2);
		assertEquals(7, world.screen);
		Phone.ok();
		Phone.until(0);
		Phone.closeMessage();
		assertEquals(1, world.level);
		// Finishing mission 1 is expected to write 1 as the first byte of the record store
		// level_1.
		assertEquals(1, Storage.getInstance().get("level_1")[0]);
		// exitReached is set by hand so the mission ends without walking to its exit.
		world.exitReached = true;
		Phone.frames(2);
		Phone.back();
		assertEquals(2, world.screen);
		assertTrue(world.unlockedLevels[2]);
		// The last mission offers no next one.
		Phone.mission(8);
		world.exitReached = true;
		Phone.frames(2);
		Phone.ok();
		assertEquals(7, world.screen);
		Phone.back();
		assertEquals(2, world.screen);
	}

	@Test
	public void gameOverPlaysTheMissionAgainOrGoesToTheMainMenu() {
		Phone.mission(3);
		world.player.setPose((byte) 11);
		Phone.until(11);
		Phone.frame();
		Phone.ok();
		Phone.until(0);
		Phone.closeMessage();
		assertEquals(3, world.level);
		assertFalse(world.player.dead);
		world.player.setPose((byte) 11);
		Phone.until(11);
		Phone.frame();
		Phone.back();
		assertEquals(3, world.screen);
	}
}
