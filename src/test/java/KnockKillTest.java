import static org.junit.Assert.*;

import org.junit.Test;

public class KnockKillTest {
	@Test
	public void aKnockBringsTheGuardWhoIsKilledFromTheWall() {
		// Mission 3: row 0 is a wall; the player stands against it on (2, 1).
		Phone.mission(2);
		GameState world = Phone.world;
		Phone.guard(2, 6, 7, 8);
		Unit guard = Phone.guard(1, 6, 1, 7);
		Phone.put(2, 1, 1);
		// Down faces y - 1, toward the wall row, and pose 3 is the pose against the wall.
		Phone.hold(Phone.DOWN, 2);
		Phone.frames(8);
		assertEquals(3, world.player.pose);
		Phone.tap(Phone.FIRE);
		// Pose 5 is the knock.
		assertEquals(5, world.player.pose);
		// The guard leaves state 1 when the knock reaches him, then gets a path toward it.
		for (int i = 0; i < 40 && guard.state == 1; i++) {
			Phone.frame();
		}
		assertEquals(2, guard.state);
		assertTrue(guard.path.size() > 0);
		for (int i = 0; i < 120 && guard.tileX != 3; i++) {
			Phone.frame();
		}
		// The extra frames let him reach the tile's centre, not just enter it.
		Phone.frames(10);
		assertEquals(3, guard.tileX);
		assertEquals(1, guard.tileY);
		assertFalse(world.player.dead);
		// Next to the guard, fire kills him: both poses play, then he is dead and blinks away.
		Phone.tap(Phone.FIRE);
		assertEquals(17, world.player.pose);
		assertEquals(19, guard.pose);
		Phone.frames(40);
		assertTrue(guard.dead);
		assertEquals(1, world.player.pose);
		Phone.frames(12);
		assertEquals(0, guard.deathTimer);
	}
}
