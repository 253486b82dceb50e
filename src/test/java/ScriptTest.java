import static org.junit.Assert.*;

import org.junit.Test;

public class ScriptTest {
	@Test
	public void mission2PlaysThroughItsScripts() {
		// Mission 2: searchable pieces on (4, 1), (1, 5) and (10, 7), the switch on (4, 8), the
		// exit on (10, 9) behind its door.
		Phone.mission(1);
		GameState world = Phone.world;
		TextLabel[] texts = world.texts.items;
		Unit guard = Phone.guard(1, 9, 6, 7);
		Piece door = Phone.piece("D_2", 10, 9);

		// The hint shows on (1, 2) and is gone one tile further on (2, 2).
		Phone.put(1, 2, 8);
		assertTrue(world.hintShowing);
		assertSame(texts[4], world.hintPanel);
		Phone.put(2, 2, 8);
		assertFalse(world.hintShowing);

		Phone.put(3, 1, 7);
		assertTrue(world.player.nearPiece);
		use(3, 1, 7);
		assertSame(texts[0], world.dialog);
		// The world waits while the message is open.
		guard.setTarget(9, 3, 0);
		Phone.hold(Phone.LEFT, 5);
		assertEquals(6, guard.tileY);
		assertEquals(3, world.player.tileX);
		Phone.tap(Phone.FIRE);
		assertFalse(world.tipShowing);

		// Without the key the switch only shows texts[9], and the door stays.
		use(4, 7, 1);
		assertSame(texts[9], world.dialog);
		Phone.closeMessage();
		assertTrue(door.active);

		use(2, 5, 2);
		assertSame(texts[1], world.dialog);
		assertEquals(1, world.keys.size());
		Phone.closeMessage();

		// The door is still closed, so the exit is not reached yet.
		Phone.put(10, 9, 7);
		assertSame(texts[2], world.dialog);
		assertFalse(world.exitReached);
		Phone.closeMessage();

		// With the key, the same switch opens the door.
		use(4, 7, 1);
		assertFalse(world.tipShowing);
		assertFalse(door.active || door.visible);
		Phone.put(9, 9, 7);
		Phone.put(10, 9, 7);
		Phone.frame();
		assertTrue(world.exitReached);
		assertEquals(7, world.screen);
	}

	// Fire facing a piece from a tile; its script answers in the next frame.
	private static void use(int x, int y, int direction) {
		Phone.put(x, y, direction);
		Phone.tap(Phone.FIRE);
		Phone.frame();
	}
}
