import static org.junit.Assert.*;

import java.util.Enumeration;

import javax.microedition.m3g.VertexArray;

import org.junit.Test;

public class MissionLoadTest {
	@Test
	public void everyMissionLoadsWithItsWorldScriptsAndMap() {
		Phone.boot();
		GameState world = Phone.world;
		// Missions 0 to 8.
		for (int level = 0; level < 9; level++) {
			Phone.mission(level);
			assertEquals(0, world.screen);
			// Actor 0 is the player.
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
			assertNotNull(world.pieceById(-1));
			// The renderer is sized to this mission's map, not the one before.
			assertEquals(world.heightMap.length, GameCanvas.getInstance().terrainRenderer.mapHeight);
			// Every text of the stage went to one of the mission's scripts.
			assertNull("mission " + (level + 1), world.texts.nextItem());
			Phone.tap(Phone.STAR);
			assertEquals(6, world.screen);
			Phone.frames(2);
			// The map shows the goal from its first page, though the message was paged past it.
			assertEquals("mission " + (level + 1), 0, world.goalText.page);
			Phone.tap(Phone.STAR);
			Phone.frames(2);
			assertEquals(0, world.screen);
		}
	}

	/** The positions the terrain renderer handed to M3G. */
	private static short[] uploaded(VertexArray positions, int vertices) {
		short[] values = new short[vertices * 3];
		positions.get(0, vertices, values);
		return values;
	}

	@Test
	public void aWallRaisedByItsSlopeStandsUnderItsTop() {
		// Mission 1: the wall on (0, 0), one level high and in view, is lifted one level more.
		Phone.mission(0);
		TerrainMeshRenderer terrain = GameCanvas.getInstance().terrainRenderer;
		// A slope of 1 lifts the wall a level. At 128 a level, its top reaches 256.
		terrain.slopeMap[0][0] = 1;
		terrain.buildMesh();
		short[] positions = uploaded(terrain.terrainVertices, terrain.terrainVertexCount);
		int top = 0;
		for (int i = 2; i < positions.length; i += 3) {
			top = Math.max(top, positions[i]);
		}
		assertEquals(256, top);
	}

	@Test
	public void scrollingAwayLeavesNoQuadsOfTheEarlierView() {
		// Mission 5: the view from (2, 1) holds more cells and the marker on (2, 7); the view
		// from (9, 8) fewer cells and no marker.
		Phone.mission(4);
		TerrainMeshRenderer terrain = GameCanvas.getInstance().terrainRenderer;
		Phone.put(2, 1, 1);
		// The buffers are read after the second view. A fresh rebuild must match them, which
		// proves no vertices of the first view were left behind.
		Phone.put(9, 8, 1);
		short[] cells = uploaded(terrain.terrainVertices, terrain.terrainVertexCount);
		short[] markers = uploaded(terrain.overlayVertices, terrain.overlayVertexCount);
		terrain.rebuildBuffers();
		terrain.buildMesh();
		assertArrayEquals(uploaded(terrain.terrainVertices, terrain.terrainVertexCount), cells);
		// All zeros means the earlier marker was cleared.
		assertArrayEquals(new short[markers.length], markers);
	}

	@Test
	public void aLargeMapUploadsItsTerrainAndAllItsMarkers() {
		// 20 by 20 raised cells need more than 10480 vertices; 24 markers in view more than 184.
		Phone.mission(0);
		GameState world = Phone.world;
		TerrainMeshRenderer terrain = GameCanvas.getInstance().terrainRenderer;
		world.heightMap = new byte[20][20];
		for (int y = 0; y < 20; y++) {
			for (int x = 0; x < 20; x++) {
				world.heightMap[y][x] = 1;
			}
		}
		terrain.slopeMap = new byte[20][20];
		terrain.cornerMap = new byte[20][20];
		// 24 markers as x, y pairs in an 8 by 3 grid, so the last stands on (7, 2).
		world.markers = new int[48];
		for (int i = 0; i < 24; i++) {
			world.markers[2 * i] = i % 8;
			world.markers[2 * i + 1] = i / 8;
		}
		// With the view at the origin, every marker is in view.
		world.viewX = 0;
		world.viewY = 0;
		GameCanvas.getInstance().refreshStage();
		terrain.buildMesh();
		// The first quad is the top of (0, 0), one level up.
		assertArrayEquals(new short[] { 0, 0, 128, 128, 0, 128, 0, 128, 128, 128, 128, 128 },
				uploaded(terrain.terrainVertices, 4));
		// The last marker's crossed quads stand on (7, 2).
		short[] markers = uploaded(terrain.overlayVertices, 24 * 8);
		// Each marker is 8 vertices of 3 shorts, 24 values, so marker 23 starts at 23 * 24.
		assertEquals(7 << 7, markers[23 * 24]);
		assertEquals(2 << 7, markers[23 * 24 + 1]);
		assertEquals(200, markers[23 * 24 + 2]);
	}
}
