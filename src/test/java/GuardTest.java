/*
 * Tests guard vision and behaviour. The static sightDelay and GameState.hasSight are checked
 * directly, then a guard's patrol route, then a guard who spots the player and catches him. The
 * GameState is booted once for the class, so each test that needs a map loads its own mission
 * first.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class GuardTest {
	private static GameState world;

	@BeforeClass
	public static void load() {
		Phone.boot();
		world = Phone.world;
	}

	@Test
	public void sightIsAheadOnlyAndNotAgainstAWall() {
		// A guard on (5, 5) facing down (0) sees three tiles ahead: six frames before the catch.
		assertEquals(6, GameState.sightDelay(5, 5, 0, 5, 8, 1));
		// In the other cases, a tile behind the guard (5, 4), two tiles to the side (7, 6) or six
		// ahead (5, 11) gives -1.
		assertEquals(0, GameState.sightDelay(5, 5, 0, 6, 6, 1));
		assertEquals(-1, GameState.sightDelay(5, 5, 0, 5, 4, 1));
		assertEquals(-1, GameState.sightDelay(5, 5, 0, 7, 6, 1));
		assertEquals(-1, GameState.sightDelay(5, 5, 0, 5, 11, 1));
		// With facing 1, along +x, the same three-tile reach gives 6 on (8, 5).
		assertEquals(6, GameState.sightDelay(5, 5, 1, 8, 5, 2));
		// The tile straight ahead, (5, 6), gives -1 when the last argument is 3 or 7.
		assertEquals(-1, GameState.sightDelay(5, 5, 0, 5, 6, 3));
		assertEquals(-1, GameState.sightDelay(5, 5, 0, 5, 6, 7));
	}

	@Test
	public void guardsWalkTheirRoutes() {
		// Mission 3: guard 1 walks between (2, 4) and (7, 4).
		Phone.mission(2);
		Unit guard = world.actorAt(1);
		boolean west = false;
		boolean east = false;
		// The loop stops once both ends are reached, after 400 frames at most. tileY is checked on
		// every frame, so the guard must never leave row 4.
		for (int i = 0; i < 400 && !(west && east); i++) {
			Phone.frame();
			west |= guard.tileX == 2;
			east |= guard.tileX == 7;
			assertEquals(4, guard.tileY);
		}
		assertTrue(west && east);
	}

	@Test
	public void aPillarBlocksTheLineOfSight() {
		Phone.mission(2);
		Phone.frame();
		// The straight line down column 3 is expected to be blocked, while column 1 and the line
		// to (5, 2) are clear.
		assertFalse(world.hasSight(3, 1, 3, 5));
		assertTrue(world.hasSight(1, 1, 1, 5));
		assertTrue(world.hasSight(1, 1, 5, 2));
	}

	@Test
	public void aGuardWhoSeesThePlayerChasesAndCatchesHim() {
		Phone.mission(2);
		Phone.guard(2, 6, 7, 8);
		Unit guard = Phone.guard(1, 4, 1, 1);
		Phone.put(4, 4, 1);
		Phone.frame();
		assertTrue(world.player.alerted);
		assertTrue(world.player.nearEnemy);
		assertEquals(6, guard.state);
		Phone.until(11);
		assertTrue(world.player.dead);
		// A tileY above 1 shows that the guard left his start on row 1 and came toward the player
		// at (4, 4) before the catch.
		assertTrue(guard.tileY > 1);
	}
}
