import static org.junit.Assert.*;

import java.util.Enumeration;

import org.junit.Test;

public class MissionLoadTest {
	@Test
	public void everyMissionLoadsWithItsWorldScriptsAndMap() {
		Phone.boot();
		GameState world = Phone.world;
		for (int level = 0; level < 9; level++) {
			Phone.mission(level);
			assertEquals(0, world.screen);
			assertEquals("player", world.actorAt(0).name);
			int guards = 0;
			for (Enumeration e = world.units(); e.hasMoreElements();) {
				Unit unit = (Unit) e.nextElement();
				if (unit != world.player) {
					guards++;
					assertTrue(unit.waypoints.size() > 0);
				}
			}
			assertTrue(guards > 0);
			assertNotNull(world.effectAt(-1));
			assertEquals(world.heightMap.length, GameCanvas.getInstance().terrainRenderer.mapHeight);
			// Every text of the stage went to one of the mission's scripts.
			assertNull("mission " + (level + 1), world.texts.nextItem());
			Phone.tap(Phone.STAR);
			assertEquals(6, world.screen);
			Phone.frames(2);
			// The map shows the goal from its first page, though the message was paged past it.
			assertEquals("mission " + (level + 1), 0, world.goalText.selectedIndex);
			Phone.tap(Phone.STAR);
			Phone.frames(2);
			assertEquals(0, world.screen);
		}
	}
}
