import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Everything the controller changes and the canvas draws: the screen, the menus, the saved
 * progress, the loaded mission and its world, the camera and the sound. Fine positions are 128 a
 * tile, as in GameController.
 */
public final class GameState {
	/**
	 * getInstance is synchronized, so two threads cannot create two instances.
	 */
	private static GameState instance;

	// Frames spent on the resource loading screen (19) and the mission loading screen (4).
	public static int resourceLoadFrames = 40;
	public static int levelLoadFrames = 30;

	// Sight reaches this many tiles ahead.
	private static final int VIEW = 5;

	public GameTexts texts = new GameTexts();
	public LevelTable levelTable;

	// ---- screens and menus ----
	public int screen;
	public int mainMenuIndex;
	public int gameMenuIndex;
	public int settingsIndex;
	public int startupChoice;
	// 0 when a menu screen was opened from the main menu, 1 from the pause menu.
	public int menuOrigin;
	public int confirmTimer;
	public int backTimer;
	public int loadTimer;
	public int gameOverReady;
	public int completeReady;
	public boolean soundEnabled;
	public TextLabel infoText;
	public int infoPage;
	public int infoLastPage;
	public TextLabel helpText;
	public int helpPage;
	public int helpLastPage;

	// ---- progress ----
	public int level;
	/**
	 * Nine missions; index 0 is unlocked by the constructor and again by LevelTable.load.
	 */
	public boolean[] unlockedLevels = new boolean[9];

	// ---- the mission's world ----
	public Unit player;
	private Vector units = new Vector();
	private Hashtable pieces = new Hashtable();
	private Vector agents = new Vector();
	public Vector blasts = new Vector();
	public Vector particles = new Vector();
	// Access cards found.
	public Vector keys = new Vector();
	public byte[][] heightMap;
	public byte[][] collisionMap;
	public byte[][] markMap;
	// x, y pairs of the marked tiles.
	public int[] markers;
	/**
	 * -1, as after reset, marks no tile.
	 */
	public int knockX = -1;
	public int knockY = -1;
	// C4 charges left.
	public int c4Count;
	public int targetId;
	public boolean exitReached;
	public boolean playerDead;
	public int startDelay;
	public boolean agentsEnabled = true;
	public boolean lockSlide;
	public boolean lockSidestep;
	public boolean lockTurn;
	public boolean lockStep;
	public boolean lockKnock;
	public boolean lockKill;
	public boolean lockSelect;

	// ---- message box, hint panel and goal ----
	public boolean tipShowing;
	public int tipTimer;
	public TextLabel dialog;
	public String pendingText;
	public String nextMessage;
	public boolean hintShowing;
	public TextLabel hintPanel;
	public boolean dialogOpen;
	public boolean hideHud;
	public TextLabel goalText;
	public String goalString;
	public int selectedX = -1;
	public int selectedY = -1;

	// ---- drawing ----
	public int frameCount;
	public boolean showProps = true;
	public boolean showTerrain = true;
	public int viewMinX = -5;
	public int viewMaxX = 5;
	public int viewMinY = -5;
	public int viewMaxY = 6;
	public int viewX;
	public int viewY;
	/**
	 * -1 after reset, so playerMoved holds for the first tile the player stands on.
	 */
	public int lastPlayerX = -1;
	public int lastPlayerY = -1;

	// ---- camera: each value eases toward its target ----
	public boolean cameraFollow = true;
	public boolean cameraSmooth = true;
	public int cameraTarget;
	public int camX, camY, camZ, camRotA, camRotB, camRotC, camYaw, camTilt, camRoll, camHeight;
	public int camDist = 130;
	public int tCamX, tCamY, tCamZ, tCamRotA, tCamRotB, tCamRotC, tCamYaw, tCamTilt, tCamRoll,
			tCamHeight;
	public int tCamDist = 130;

	/**
	 * One Player per sound name, created on first use and reused afterwards.
	 */
	private Hashtable players = new Hashtable();

	private GameState() {
		unlockedLevels[0] = true;
	}

	public static synchronized GameState getInstance() {
		if (instance == null) {
			instance = new GameState();
		}
		return instance;
	}

	/** Clears the mission; settings, progress and texts stay. */
	public final void reset() {
		player = null;
		units.removeAllElements();
		pieces.clear();
		agents.removeAllElements();
		blasts.removeAllElements();
		particles.removeAllElements();
		keys.removeAllElements();
		knockX = -1;
		knockY = -1;
		c4Count = 0;
		targetId = 0;
		exitReached = false;
		playerDead = false;
		startDelay = 0;
		tipShowing = false;
		tipTimer = 0;
		dialog = null;
		pendingText = null;
		nextMessage = null;
		hintShowing = false;
		hintPanel = null;
		goalText = texts.goalLabel;
		gameOverReady = 0;
		completeReady = 0;
		lastPlayerX = -1;
		lastPlayerY = -1;
		markers = null;
		// The controller keeps its own target, which is cleared together with the world.
		GameController.getInstance().target = null;
	}

	public final void addUnit(Unit unit) {
		if (unit.name.equals("player")) {
			player = unit;
			// The player goes to index 0 whatever its line in the file. Guards follow from index 1
			// in file order, which is the unit index the route file uses.
			units.insertElementAt(unit, 0);
		} else {
			units.addElement(unit);
		}
	}

	// All units, the player first.
	public final Enumeration units() {
		return units.elements();
	}

	public final Unit actorAt(int index) {
		return (Unit) units.elementAt(index);
	}

	/** The unit on a tile, a live one before a dead one, or null. */
	public final Unit unitAt(int x, int y) {
		Unit found = null;
		for (int i = 0; i < units.size(); i++) {
			Unit unit = (Unit) units.elementAt(i);
			// fine >> 7 turns fine units into tiles, e.g. 300 → tile 2. A later unit replaces a
			// dead find, never a live one.
			if (unit.fineX >> 7 == x && unit.fineY >> 7 == y && (found == null || found.dead)) {
				found = unit;
			}
		}
		return found;
	}

	public final Enumeration pieces() {
		return pieces.elements();
	}

	public final void addPiece(Piece piece) {
		// A piece with the same id replaces the earlier one.
		pieces.put(piece.id, piece);
	}

	public final void removePiece(Piece piece) {
		if (piece != null) {
			pieces.remove(piece.id);
		}
	}

	// The piece with this id; negative ids are the templates and effect meshes.
	public final Piece pieceById(int id) {
		// Keys are Integer objects, which match by value.
		return (Piece) pieces.get(new Integer(id));
	}

	/** A piece on the tile: kind 1 asks for a blocking (pushable) one, 2 for a usable one. */
	public final Piece pieceAt(int x, int y, byte kind) {
		// Hashtable order is not fixed. With several matches on a tile, which one is returned may
		// vary. Any kind other than 1 or 2 matches any piece.
		for (Enumeration e = pieces.elements(); e.hasMoreElements();) {
			Piece piece = (Piece) e.nextElement();
			if (piece.fineX >> 7 == x && piece.fineY >> 7 == y
					&& (kind == 1 ? piece.blocking : kind == 2 ? piece.usable : true)) {
				return piece;
			}
		}
		return null;
	}

	public final void addAgent(Agent agent) {
		agents.addElement(agent);
	}

	public final Enumeration agents() {
		return agents.elements();
	}

	public final boolean playerMoved() {
		// Needs a player, so call it only after a mission is loaded.
		return player.tileX != lastPlayerX || player.tileY != lastPlayerY;
	}

	/** Opens the message box with a label; the world waits until it is closed. */
	public final void showMessage(TextLabel label) {
		// A label always opens at its first page.
		label.page = 0;
		dialog = label;
		pendingText = label.toString();
		tipShowing = true;
		tipTimer = 0;
	}

	/**
	 * Whether a guard on (x, y) facing facingIndex (0 down, 1 right, 2 up, 3 left) has the player
	 * on (px, py) in view: up to VIEW tiles ahead, one tile to either side. Against a wall (poses
	 * 3, 6, 7, and the knock 5, 16) the player is not seen. Returns -1 when not in view, else the
	 * frames the player has before he is caught: three for each tile between them.
	 */
	public static int sightDelay(int x, int y, int facingIndex, int px, int py, int pose) {
		int dx = px - x;
		int dy = py - y;
		int ahead;
		int side;
		switch (facingIndex) {
		case 0:
			ahead = dy;
			side = dx;
			break;
		case 1:
			ahead = dx;
			side = dy;
			break;
		case 2:
			ahead = -dy;
			side = dx;
			break;
		default:
			ahead = -dx;
			side = dy;
			break;
		}
		if (pose == 3 || pose == 5 || pose == 6 || pose == 7 || pose == 16 || ahead < 1
				|| ahead > VIEW || Math.abs(side) > 1) {
			return -1;
		}
		// Example: a guard on (2,2) facing right (1) and the player on (5,3) give ahead 3, side 1,
		// so 6 frames. An adjacent player gets 0 frames; the guard's own tile or behind gives -1.
		return (ahead - 1) * 3;
	}

	/** A clear line between two tiles: no wall (2) or solid piece (1) on the tiles between. */
	public final boolean hasSight(int x0, int y0, int x1, int y1) {
		int dx = Math.abs(x1 - x0);
		int dy = Math.abs(y1 - y0);
		int sx = x0 < x1 ? 1 : -1;
		int sy = y0 < y1 ? 1 : -1;
		int error = dx - dy;
		int x = x0;
		int y = y0;
		// Steps tile by tile from start to end. Equal tiles give true at once.
		while (x != x1 || y != y1) {
			// Doubling the error keeps the line test in integers. Both branches may run, which
			// makes a diagonal step.
			int e2 = 2 * error;
			if (e2 > -dy) {
				error -= dy;
				x += sx;
			}
			if (e2 < dx) {
				error += dx;
				y += sy;
			}
			// The two end tiles and tiles outside the map never block.
			if ((x != x1 || y != y1) && y >= 0 && y < collisionMap.length && x >= 0
					&& x < collisionMap[0].length
					&& (collisionMap[y][x] == 1 || collisionMap[y][x] == 2)) {
				return false;
			}
		}
		return true;
	}

	/** Stores the unlocked missions, one byte each under "level_" + index. */
	public final void save() {
		Storage storage = Storage.getInstance();
		byte[] value = new byte[1];
		for (int i = 0; i < unlockedLevels.length; i++) {
			// Only a stored 1 reads back as unlocked.
			value[0] = unlockedLevels[i] ? (byte) 1 : (byte) 0;
			storage.put("level_" + i, value);
		}
	}

	// ---- sound: /res/sound/<name>.wav ----

	public final void playSound(String name) {
		if (soundEnabled) {
			previewSound(name);
		}
	}

	// Plays whether sound is on or not.
	public final void previewSound(String name) {
		try {
			Player sound = (Player) players.get(name);
			if (sound == null) {
				// A failed load caches nothing, so the next call tries again.
				InputStream in = getClass().getResourceAsStream("/res/sound/" + name + ".wav");
				sound = Manager.createPlayer(in, "audio/x-wav");
				sound.realize();
				players.put(name, sound);
			}
			// A sound is one Player per name, so it never overlaps itself.
			sound.stop();
			sound.start();
		} catch (Throwable e) {
			// No audio device: the game goes on silent.
		}
	}

	public final void stopSound(String name) {
		try {
			Player sound = (Player) players.get(name);
			if (sound != null) {
				sound.stop();
			}
		} catch (Throwable e) {
		}
	}
}
