/*
 * Tests placing, firing and picking up charges in mission 5 through the Phone driver. Before each
 * test the mission is loaded afresh and a second guard is added. Each test then presses keys, runs
 * frames and checks the player's pose, the charge count, the pieces, the blasts and the guards in
 * the shared GameState.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class C4Test {
	private GameState world;

	@Before
	public void load() {
		// Mission 5: two charges; a marked barrel on (3, 3), a crate on (5, 4).
		Phone.mission(4);
		world = Phone.world;
		Phone.guard(2, 9, 6, 7);
	}

	/**
	 * Puts the player on tile (x, y) and presses 0, which must start pose 8, the place pose in
	 * Unit's list. The loop runs at most 60 frames, waiting for the pose to fall back to 1. A
	 * stuck animation therefore fails on the last assert instead of hanging the test.
	 */
	private void place(int x, int y) {
		Phone.put(x, y, 1);
		Phone.tap('0');
		assertEquals(8, world.player.pose);
		for (int i = 0; i < 60 && world.player.pose != 1; i++) {
			Phone.frame();
		}
		assertEquals(1, world.player.pose);
	}

	@Test
	public void aChargeIsPlacedThenDetonatedThroughTheMarkedBarrel() {
		Unit guard = Phone.guard(1, 4, 4, 7);
		Piece barrel = Phone.piece("K_1", 3, 3);
		Piece crate = Phone.piece("X_1", 5, 4);
		place(2, 2);
		assertEquals(1, world.c4Count);
		Piece charge = world.pieceById(-10);
		// fineX >> 7 turns fine units, 128 to a tile, back into a tile: a charge centred on tile 2
		// has fineX 320, and 320 >> 7 is 2.
		assertEquals(2, charge.fineX >> 7);
		assertEquals(charge.chargeMax, charge.charge);
		// Pressing 0 again away from the charge, on (1, 4), is expected to set it off rather than
		// place the second one.
		Phone.put(1, 4, 1);
		Phone.tap('0');
		// The charge went off; the barrel beside it joins the chain one wave later.
		assertNull(world.pieceById(-10));
		assertEquals(1, world.blasts.size());
		assertEquals(barrel.id.intValue(), ((Blast) world.blasts.elementAt(0)).id);
		assertEquals(1, world.particles.size());
		// After four frames the queued wave has run out: the barrel is gone and the crate on (5,
		// 4) is still shown.
		Phone.frames(4);
		assertTrue(world.blasts.isEmpty());
		assertFalse(barrel.visible || barrel.active || barrel.solid);
		assertTrue(crate.visible);
		assertEquals(12, guard.pose);
		Phone.frames(30);
		assertTrue(guard.dead);
		assertFalse(world.player.dead);
		assertEquals(0, barrel.frames);
		assertTrue(world.particles.isEmpty());
	}

	@Test
	public void standingOnThePlacedChargeZeroPicksItUp() {
		// The player stays on the tile where the charge was placed, so the next press of 0 takes
		// the pick-up branch.
		place(8, 7);
		assertEquals(1, world.c4Count);
		Phone.tap('0');
		// Pose 15 is one of Unit's reversed poses (13 to 15), so it plays backwards down to
		// poseStart[15] before the pose returns to 1.
		assertEquals(15, world.player.pose);
		for (int i = 0; i < 60 && world.player.pose != 1; i++) {
			Phone.frame();
		}
		assertEquals(1, world.player.pose);
		assertNull(world.pieceById(-10));
		assertEquals(2, world.c4Count);
		assertEquals(0, world.targetId);
	}
}
