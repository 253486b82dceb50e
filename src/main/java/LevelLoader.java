import java.util.Vector;

/**
 * Reads the four plain-text files of a mission, one record a line; '#' starts a comment.
 *
 * Entities (.etd):
 *   P x y facing charges maxCharge          the player (role N_1) and his C4 charges
 *   G x y facing                            a guard (role N_2), numbered from 1 in file order
 *   O id mesh x y flags layer               a piece; flags are letters: v visible, a active,
 *                                           p usable, n solid, m marked,
 *                                           b blocking (pushed), d dropped; "-" for none
 *   S kind args... label                    a script (Agent): label 1 takes the stage's next
 *                                           text, 0 none. Kinds and args: open; hint x y;
 *                                           tell x y; search piece result; switch piece door
 *                                           needsCard; locked piece; guards door;
 *                                           exit x y door; goal x y door
 * Scene (.3ms):
 *   size w h; then rows of digits, one a line, each led by h (heights), s (slope),
 *   c (corner type) or t (tile index); uv and eight numbers (a tile UV row); vis and numbers (a
 *   face visibility row); mark x y (a marked tile)
 * Models (.mdb):
 *   M id mesh flags layer chargeStep texKey  a template or effect piece
 * Routes (.rdd):
 *   W guard x y pose heading count arrivePose arriveAngle
 */
public final class LevelLoader {
	private static final String[] KINDS = { "open", "hint", "tell", "search", "switch",
			"locked", "guards", "exit", "goal" };
	private final GameState world = GameState.getInstance();

	private String[][] read(String name) {
		// At most 512 lines a file; later lines are dropped.
		String[] lines = new String[512];
		int count = new Launcher().readLines(name, lines);
		// Unlike readLines, a missing or empty file is an error here.
		if (count == 0) {
			throw new IllegalArgumentException("missing or empty " + name);
		}
		Vector records = new Vector();
		for (int i = 0; i < count; i++) {
			String line = lines[i].trim();
			// Only a line whose first non-blank character is '#' is skipped. A later '#' stays
			// part of the fields.
			if (line.length() > 0 && line.charAt(0) != '#') {
				records.addElement(fields(line));
			}
		}
		String[][] out = new String[records.size()][];
		records.copyInto(out);
		return out;
	}

	private static String[] fields(String line) {
		Vector out = new Vector();
		int start = 0;
		while (start < line.length()) {
			// Splits on single spaces, so runs of spaces give no empty fields. Tabs do not split.
			int end = line.indexOf(' ', start);
			if (end < 0) {
				end = line.length();
			}
			if (end > start) {
				out.addElement(line.substring(start, end));
			}
			start = end + 1;
		}
		String[] fields = new String[out.size()];
		out.copyInto(fields);
		return fields;
	}

	private static int num(String[] record, int index) {
		// A bad number throws NumberFormatException; a short record throws
		// ArrayIndexOutOfBoundsException.
		return Integer.parseInt(record[index]);
	}

	private static void setFlags(Piece piece, String flags) {
		// Unlisted letters are ignored, so "-" clears every flag.
		piece.visible = flags.indexOf('v') >= 0;
		piece.active = flags.indexOf('a') >= 0;
		piece.usable = flags.indexOf('p') >= 0;
		piece.solid = flags.indexOf('n') >= 0;
		piece.marked = flags.indexOf('m') >= 0;
		piece.blocking = flags.indexOf('b') >= 0;
		piece.dropped = flags.indexOf('d') >= 0;
	}

	public final void loadEntities(String name) {
		String[][] records = read(name);
		int guards = 0;
		for (int i = 0; i < records.length; i++) {
			String[] r = records[i];
			// Records of other types are ignored.
			char type = r[0].charAt(0);
			if (type == 'P') {
				Unit player = new Unit("player", "N_1", num(r, 1), num(r, 2), num(r, 3));
				player.maxCharge = num(r, 5);
				world.c4Count = num(r, 4);
				world.addUnit(player);
			} else if (type == 'G') {
				// Pre-increment names the first guard "guard1".
				world.addUnit(new Unit("guard" + ++guards, "N_2", num(r, 1), num(r, 2), num(r, 3)));
			} else if (type == 'O') {
				Piece piece = new Piece(num(r, 1), r[2]);
				// Entity pieces sit on z 0, centred on their tile.
				piece.place(num(r, 3), num(r, 4), 0);
				setFlags(piece, r[5]);
				piece.layer = num(r, 6);
				world.addPiece(piece);
			} else if (type == 'S') {
				world.addAgent(script(r));
			}
		}
	}

	private Agent script(String[] r) {
		int kind = -1;
		// The index becomes the kind, so KINDS must stay in the order of the Agent constants.
		for (int k = 0; k < KINDS.length; k++) {
			if (KINDS[k].equals(r[1])) {
				kind = k;
			}
		}
		if (kind < 0) {
			throw new IllegalArgumentException("unknown script " + r[1]);
		}
		TextLabel label = null;
		// The last field is the label flag. Labels are taken in the order of the S lines, so
		// reordering them changes which text each one shows.
		if (r[r.length - 1].equals("1")) {
			label = world.texts.nextItem();
		}
		Agent agent = new Agent(kind, label);
		switch (kind) {
		case Agent.HINT:
		case Agent.TELL:
			agent.x = num(r, 2);
			agent.y = num(r, 3);
			break;
		case Agent.SEARCH:
			agent.pieceId = num(r, 2);
			agent.value = num(r, 3);
			break;
		case Agent.SWITCH:
			agent.pieceId = num(r, 2);
			agent.doorId = num(r, 3);
			agent.value = num(r, 4);
			break;
		case Agent.LOCKED:
			agent.pieceId = num(r, 2);
			// value 1 makes canAct treat it as needing a card, so it acts only while none is held.
			agent.value = 1;
			break;
		case Agent.GUARDS:
			agent.doorId = num(r, 2);
			break;
		case Agent.EXIT:
		case Agent.GOAL:
			agent.x = num(r, 2);
			agent.y = num(r, 3);
			agent.doorId = num(r, 4);
			break;
		default:
			break;
		}
		return agent;
	}

	public final void loadScene(String name) {
		String[][] records = read(name);
		TerrainMeshRenderer terrain = GameCanvas.getInstance().terrainRenderer;
		// The first record must be the size line.
		int width = num(records[0], 1);
		int height = num(records[0], 2);
		byte[][][] grids = new byte[4][height][width];
		int[] rows = new int[4];
		Vector uvs = new Vector();
		Vector visibility = new Vector();
		Vector marks = new Vector();
		for (int i = 1; i < records.length; i++) {
			String[] r = records[i];
			int grid = "hsct".indexOf(r[0]);
			// The length check keeps "hs" or "st" from matching the grid at their index. Rows fill
			// top-down in file order; more than h rows throws.
			if (r[0].length() == 1 && grid >= 0) {
				for (int x = 0; x < width; x++) {
					// Digit characters become their values, e.g. '7' → 7. Each row needs at least
					// w characters.
					grids[grid][rows[grid]][x] = (byte) (r[1].charAt(x) - '0');
				}
				rows[grid]++;
			} else if (r[0].equals("uv") || r[0].equals("vis")) {
				int[] row = new int[r.length - 1];
				for (int k = 0; k < row.length; k++) {
					row[k] = num(r, k + 1);
				}
				(r[0].equals("uv") ? uvs : visibility).addElement(row);
			} else if (r[0].equals("mark")) {
				marks.addElement(r);
			}
		}
		world.heightMap = grids[0];
		// Starts all zeros here.
		world.collisionMap = new byte[height][width];
		world.markMap = new byte[height][width];
		world.markers = new int[marks.size() * 2];
		for (int i = 0; i < marks.size(); i++) {
			String[] r = (String[]) marks.elementAt(i);
			// Maps are indexed [y][x], while the mark line reads x then y.
			world.markMap[num(r, 2)][num(r, 1)] = 1;
			world.markers[2 * i] = num(r, 1);
			world.markers[2 * i + 1] = num(r, 2);
		}
		terrain.slopeMap = grids[1];
		terrain.cornerMap = grids[2];
		terrain.tileIndexMap = new int[height][width][1];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				terrain.tileIndexMap[y][x][0] = grids[3][y][x];
			}
		}
		terrain.tileVertexTable = new int[uvs.size()][];
		uvs.copyInto(terrain.tileVertexTable);
		terrain.visibilityTable = new byte[visibility.size()][];
		for (int i = 0; i < visibility.size(); i++) {
			int[] row = (int[]) visibility.elementAt(i);
			terrain.visibilityTable[i] = new byte[row.length];
			for (int k = 0; k < row.length; k++) {
				// Values above 127 wrap on the cast, e.g. 200 → -56.
				terrain.visibilityTable[i][k] = (byte) row[k];
			}
		}
	}

	public final void loadModels(String name) {
		String[][] records = read(name);
		for (int i = 0; i < records.length; i++) {
			String[] r = records[i];
			// Model pieces are never placed, so their positions stay 0.
			Piece piece = new Piece(num(r, 1), r[2]);
			setFlags(piece, r[3]);
			piece.layer = num(r, 4);
			piece.chargeStep = num(r, 5);
			piece.texKey = r[6];
			world.addPiece(piece);
		}
	}

	public final void loadRoutes(String name) {
		String[][] records = read(name);
		for (int i = 0; i < records.length; i++) {
			String[] r = records[i];
			Waypoint waypoint = new Waypoint();
			waypoint.tileX = num(r, 2);
			waypoint.tileY = num(r, 3);
			waypoint.pose = (byte) num(r, 4);
			waypoint.heading = (byte) num(r, 5);
			waypoint.count = num(r, 6);
			waypoint.arrivePose = (byte) num(r, 7);
			waypoint.arriveAngle = num(r, 8);
			// Field 1 is the unit index: 0 is the player, 1 the first guard. Routes need the
			// entities loaded first. Waypoints are appended in file order.
			world.actorAt(num(r, 1)).waypoints.addElement(waypoint);
		}
	}
}
