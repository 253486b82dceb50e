/*
 * Tests the main menu, the settings, the help and info pages, and the mission select by tapping
 * keys on a GameState booted once for the class. Before each test the screen is set back to 3, and
 * the confirm and back timers to 0, so every test starts from the same menu state whatever the
 * previous test left behind.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
	private static GameState world;

	@BeforeClass
	public static void boot() {
		Phone.boot();
		world = Phone.world;
	}

	@Before
	public void atMainMenu() {
		world.screen = 3;
		world.confirmTimer = 0;
		world.backTimer = 0;
	}

	@Test
	public void mainMenuWrapsOpensEachRowAndComesBack() {
		world.mainMenuIndex = 0;
		// From row 0, one press down gives 1, and two presses up give 0 and then 4, so the five
		// rows wrap around.
		Phone.tap(Phone.DOWN);
		assertEquals(1, world.mainMenuIndex);
		Phone.tap(Phone.UP);
		Phone.tap(Phone.UP);
		assertEquals(4, world.mainMenuIndex);
		// screens[row] is the screen that main-menu row is expected to open.
		int[] screens = { 2, 9, 10, 8, 12 };
		for (int row = 0; row < screens.length; row++) {
			world.mainMenuIndex = row;
			Phone.tap(Phone.SOFT_LEFT);
			// The soft-key button animates while the press is taken.
			assertEquals(8, world.confirmTimer);
			// Once the eight frames of the button animation have run, the new screen is shown;
			// back always returns to 3.
			Phone.frames(8);
			assertEquals(screens[row], world.screen);
			Phone.back();
			assertEquals(3, world.screen);
		}
		// Back pressed on screen 3 itself opens screen 12, the same screen as row 4, and back
		// again returns to 3.
		Phone.back();
		assertEquals(12, world.screen);
		Phone.back();
		assertEquals(3, world.screen);
	}

	@Test
	public void settingsTurnSoundOnAndOffAndReturnToTheirMenu() {
		world.screen = 9;
		// With menuOrigin 1, back from the settings is expected to lead to screen 5.
		world.menuOrigin = 1;
		Phone.tap(Phone.LEFT);
		assertTrue(world.soundEnabled);
		Phone.tap(Phone.RIGHT);
		assertFalse(world.soundEnabled);
		Phone.back();
		assertEquals(5, world.screen);
		// Each cue the game plays has its sound file.
		String[] cues = { "title", "knock", "kill", "bomb", "tip" };
		// getResourceAsStream returns null for a missing resource, and the cue passed as the
		// message names the missing file.
		for (int i = 0; i < cues.length; i++) {
			assertNotNull(cues[i], getClass().getResourceAsStream("/res/sound/" + cues[i] + ".wav"));
		}
	}

	@Test
	public void helpAndInfoPageTheirTexts() {
		world.screen = 3;
		world.mainMenuIndex = 2;
		Phone.ok();
		assertEquals(10, world.screen);
		// The help text needs more than one page for paging to be checked. TextLabel.scrollBack
		// stops at page 0, so two presses up from page 1 leave page 0 rather than wrapping.
		assertTrue(world.helpText.pageCount > 1);
		assertTrue(world.helpText.toString().startsWith(world.texts.instructions[0]));
		Phone.tap(Phone.DOWN);
		assertEquals(1, world.helpText.page);
		Phone.tap(Phone.UP);
		Phone.tap(Phone.UP);
		assertEquals(0, world.helpText.page);
		Phone.back();
		world.mainMenuIndex = 3;
		Phone.ok();
		assertEquals(8, world.screen);
		// Because the first line equals the first credits paragraph whole, layout did not wrap
		// that paragraph.
		assertEquals(world.texts.credits[0], world.infoText.lines[0]);
		Phone.back();
		assertEquals(3, world.screen);
		assertNull(GameCanvas.getInstance().infoList);
	}

	@Test
	public void missionSelectMovesOnlyOntoUnlockedMissionsAndTheCodeUnlocksAll() {
		// Every mission except the first is locked, so down from level 0 has nowhere to move.
		for (int i = 1; i < world.unlockedLevels.length; i++) {
			world.unlockedLevels[i] = false;
		}
		world.level = 0;
		world.screen = 2;
		Phone.tap(Phone.DOWN);
		assertEquals(0, world.level);
		// Typing 1, 8, 6, 0 on the mission select is expected to unlock every mission.
		int[] code = { '1', '8', '6', '0' };
		for (int i = 0; i < code.length; i++) {
			Phone.tap(code[i]);
		}
		for (int i = 0; i < world.unlockedLevels.length; i++) {
			world.unlockedLevels[i] = false;
		}
		// Saved: reading the record store back at the next start unlocks them again.
		new LevelTable().load();
		assertTrue(world.unlockedLevels[8]);
		// With all missions unlocked, down now reaches level 1 and up returns to 0.
		Phone.tap(Phone.DOWN);
		assertEquals(1, world.level);
		Phone.tap(Phone.UP);
		assertEquals(0, world.level);
		Phone.back();
		assertEquals(3, world.screen);
	}
}
