import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MovingTest {
	/**
	 * The mission is loaded once, so the crate and the player carry over between tests. Each test
	 * places them again.
	 */
	private static GameState world;

	@BeforeClass
	public static void load() {
		// Mission 2: a crate stands on (7, 2); row 0 and column 11 are walls.
		Phone.mission(1);
		world = Phone.world;
	}

	@Test
	public void aStepTakesOneFreeTile() {
		Phone.put(3, 2, 7);
		Phone.hold(Phone.RIGHT, 2);
		// A tile at 32 a frame takes 4 frames, and 6 leaves room to turn and settle.
		Phone.frames(6);
		assertEquals(4, world.player.tileX);
		assertEquals(2, world.player.tileY);
		assertEquals(1, world.player.pose);
	}

	@Test
	public void aWallTurnsThePlayerWithHisBackToItThenHeSidestepsAlongIt() {
		Phone.put(3, 1, 1);
		Phone.hold(Phone.DOWN, 2);
		// Against the wall the player turns his back to it without stepping, keeping direction 1.
		Phone.frames(2);
		assertEquals(1, world.player.tileY);
		assertEquals(3, world.player.pose);
		assertEquals(1, world.player.getDirection());
		Phone.hold(Phone.LEFT, 2);
		Phone.frames(6);
		assertEquals(2, world.player.tileX);
		assertEquals(1, world.player.tileY);
		// Off the wall, away from it.
		Phone.hold(Phone.UP, 2);
		Phone.frames(2);
		assertEquals(1, world.player.pose);
		// Then up steps to y + 1, a row higher on the screen.
		Phone.hold(Phone.UP, 2);
		Phone.frames(6);
		assertEquals(2, world.player.tileY);
	}

	@Test
	public void aCrateIsPushedOneTileUnlessTheTileBeyondIsTaken() {
		Piece crate = Phone.piece("X_1", 7, 2);
		// Resets the crate in case another test has moved it.
		crate.place(7, 2, 0);
		Phone.put(6, 2, 7);
		Phone.hold(Phone.RIGHT, 2);
		assertEquals(4, world.player.pose);
		Phone.frames(6);
		assertEquals(7, world.player.tileX);
		assertEquals(8, crate.fineX >> 7);
		// Against the east wall the crate does not move, and neither does the player.
		crate.place(10, 2, 0);
		Phone.put(9, 2, 7);
		Phone.hold(Phone.RIGHT, 2);
		Phone.frames(6);
		assertEquals(9, world.player.tileX);
		assertEquals(10, crate.fineX >> 7);
	}
}
