import java.util.Enumeration;

/**
 * One scripted event of a mission, made by LevelLoader from a script line of the entity file.
 * GameController.updateAgents runs act() on each enabled agent whose canAct() holds.
 */
public final class Agent {
	// The mission's opening message; it is also the goal on the map screen.
	public static final int OPEN = 0;
	// A hint in the hint panel while the player stands on the tile.
	public static final int HINT = 1;
	// A message the first time the player steps on the tile.
	public static final int TELL = 2;
	// Searching the piece: result 0 nothing, 1 an access card, 2 a C4 charge.
	public static final int SEARCH = 3;
	// The switch piece opens the door piece; with needsCard only with an access card.
	public static final int SWITCH = 4;
	// The switch piece used without an access card.
	public static final int LOCKED = 5;
	// All guards dead: the door piece (the exit's) opens.
	public static final int GUARDS = 6;
	// The exit tile: reached while its door piece is open, the mission is done; the message
	// says it is still shut.
	public static final int EXIT = 7;
	// The same exit, with its message shown as the mission is done.
	public static final int GOAL = 8;

	public boolean enabled = true;
	public int kind;
	public int x;
	public int y;
	public int pieceId;
	public int doorId;
	public int value;
	public TextLabel label;
	private boolean inside;

	public Agent(int kind, TextLabel label) {
		this.kind = kind;
		this.label = label;
	}

	public final boolean canAct() {
		GameState world = GameState.getInstance();
		Unit player = world.player;
		// The player must also have arrived() on the tile. A unit still moving across it does not
		// count.
		boolean onTile = player.tileX == x && player.tileY == y && player.arrived();
		switch (kind) {
		case OPEN:
			return true;
		case HINT:
			// HINT fires each time onTile differs from inside: once on arrival and once on
			// leaving. act flips inside, so the panel shows only while the player stands there.
			return onTile != inside;
		case TELL:
		case EXIT:
		case GOAL:
			if (!onTile) {
				// Leaving the tile clears inside, so the agent can fire again on the next arrival.
				inside = false;
			}
			return onTile && !inside;
		case SEARCH:
		case SWITCH:
		case LOCKED: {
			Piece piece = world.pieceById(pieceId);
			// SEARCH acts on any trigger. SWITCH acts only with a card, or when none is needed
			// (value 0). LOCKED takes the opposite branch; the loader gives it value 1, so it acts
			// only while no card is held.
			return piece != null && piece.triggered && (kind == SEARCH
					|| (kind == SWITCH) == (world.keys.size() > 0 || value == 0));
		}
		case GUARDS:
			// Holds only once every unit but the player is dead. A mission with no guards holds at
			// once.
			for (Enumeration e = world.units(); e.hasMoreElements();) {
				Unit unit = (Unit) e.nextElement();
				if (unit != player && !unit.dead) {
					return false;
				}
			}
			return true;
		default:
			return false;
		}
	}

	public final void act() {
		GameState world = GameState.getInstance();
		switch (kind) {
		case OPEN:
			// OPEN always passes canAct, so it runs on the first update and is then disabled.
			enabled = false;
			if (label != null) {
				world.goalText = label;
			}
			show();
			break;
		case HINT:
			inside = !inside;
			world.hintPanel = label;
			world.hintShowing = inside;
			break;
		case TELL:
			inside = true;
			show();
			break;
		case SEARCH:
		case SWITCH: {
			// The piece is used up: a switch opens its door, a search gives what it holds.
			Piece piece = world.pieceById(pieceId);
			piece.triggered = false;
			piece.usable = false;
			enabled = false;
			if (kind == SWITCH) {
				open(world);
			} else if (value == 1) {
				// The card is stored as the piece's id; canAct only counts the cards.
				world.keys.addElement(piece.id);
			} else if (value == 2) {
				world.c4Count++;
			}
			show();
			break;
		}
		case LOCKED:
			// LOCKED stays enabled. Clearing triggered makes it answer once per use of the switch.
			world.pieceById(pieceId).triggered = false;
			show();
			break;
		case GUARDS:
			enabled = false;
			open(world);
			show();
			break;
		default:
			// EXIT and GOAL. A missing door counts as open. A shut door repeats EXIT's message on
			// each arrival; GOAL stays silent until the door opens.
			inside = true;
			Piece door = world.pieceById(doorId);
			if (door == null || !door.active) {
				world.exitReached = true;
				enabled = false;
				if (kind == GOAL) {
					show();
				}
			} else if (kind == EXIT) {
				show();
			}
			break;
		}
	}

	// Opens the door piece: it is no longer drawn, solid or active.
	private void open(GameState world) {
		Piece door = world.pieceById(doorId);
		if (door != null) {
			door.visible = false;
			door.solid = false;
			door.active = false;
		}
	}

	private void show() {
		// A script with label flag 0 has no label and shows nothing.
		if (label != null) {
			GameState.getInstance().showMessage(label);
		}
	}
}
