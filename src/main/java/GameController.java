/*
 * Runs one frame of the game from update(), which picks a handler by world.screen. Menu-style
 * screens share one pattern: a key press sets world.confirmTimer or world.backTimer to 9 (or 2),
 * and the action runs on a later frame when that countdown reaches 0. Screen 0 runs the simulation
 * in a fixed order: buildCollisionMap, updateUnits, updateAgents, checkLevelEnd, updatePlayer,
 * pushPieces, then explodeBombs, all sharing state through GameState. Level and asset loading run
 * on background threads that set the loaded flag, and the frame loop polls that flag before it
 * changes screen. Positions are fine units, 128 per tile, so >>7 gives a tile and (tile<<7)+64
 * gives a tile centre.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.m3g.Texture2D;

/**
 * Singleton frame controller. Most of the state it changes lives in GameState and GameCanvas. Its
 * own fields hold only the kill target, the loading flags and threads, a frame timer and the
 * cheat-entry buffer.
 */
public final class GameController {
	/**
	 * Taken once in the constructor. Because instance is built in a static initializer,
	 * GameState.getInstance() is first called when this class is initialized.
	 */
	public GameState world;

	/**
	 * Created eagerly, so getInstance never returns null and needs no locking.
	 */
	private static GameController instance = new GameController();

	/**
	 * The unit the player is killing. A kill started in updatePlayer sets it, poses 17 and 18 then
	 * drive it to pose 20 and dead, and updateUnits skips it so its own logic cannot override
	 * those poses. The shown code never clears it.
	 */
	public Unit target = null;
	/**
	 * Shared between the frame loop and whichever loader thread is running. It is set false before
	 * a thread starts and true as that thread's last step, and the loading screens only move on
	 * once it is true.
	 */
	public boolean loaded = false;
	/**
	 * Dropped to null when the level-loading screen hands over to screen 0. A new thread is made
	 * each time loadTimer is back at 0.
	 */
	public Thread loadThread = null;
	/**
	 * Frame counter shared by the startup and load-stage screens. Each of them resets it to 0 when
	 * it fires, so the next screen counts from zero.
	 */
	public int timer;
	public Thread resourceThread = null;

	/**
	 * Digits typed on the level-select screen, at most four. cheatCount is the next write index;
	 * updateMainMenu sets it back to 0 on every frame it runs.
	 */
	public byte[] cheatBuffer = new byte[4];
	public int cheatCount = 0;

	/**
	 * Private, so instance is the only object. timer starts at 0 for the first startup screen.
	 */
	private GameController() {
		timer = 0;
		this.world = GameState.getInstance();
	}

	public static GameController getInstance() {
		return instance;
	}

	/**
	 * Runs last in each game frame. A blast whose timer is 0 explodes now, and every other blast
	 * counts down by one, so a blast queued with timer n explodes n frames after the one with
	 * timer 0. An explosion spawns a particle at the tile centre, plays the sound, switches off
	 * every active piece within one tile in each axis, and puts live units in that 3x3 square into
	 * pose 12.
	 */
	private void explodeBombs() {
		for (int i = 0; i < world.blasts.size(); i++) {
			Blast blast = (Blast) world.blasts.elementAt(i);
			if (blast.timer == 0) {
				GameCanvas.getInstance().bombEffect = new Particle("cointPS");
				Effects.register(GameCanvas.getInstance().bombEffect);
				Particle effect = GameCanvas.getInstance().bombEffect;
				Texture2D explosionTexture = GameCanvas.getInstance()
						.getTexture("main");
				effect.setTexture(explosionTexture);
				// Tile to fine-unit centre: tile 3 gives (3<<7)+64 = 384+64 = 448, the middle of
				// the 128-unit tile.
				GameCanvas.getInstance().bombEffect.x = (blast.tileX << 7) + 64;
				GameCanvas.getInstance().bombEffect.y = (blast.tileY << 7) + 64;
				GameCanvas.getInstance().bombEffect.z = 0;
				world.particles.addElement(GameCanvas.getInstance().bombEffect);
				world.playSound("bomb");
				world.save();
				Enumeration e = world.pieces();
				while (e.hasMoreElements()) {
					Piece piece = (Piece) e.nextElement();
					// Chebyshev distance of at most 1 covers the blast tile and its eight
					// neighbours. Inactive pieces are skipped, so an already destroyed piece keeps
					// its frames value.
					if (piece.active && Math.abs(piece.tileX - blast.tileX) <= 1
							&& Math.abs(piece.tileY - blast.tileY) <= 1) {
						piece.visible = false;
						piece.active = false;
						piece.usable = false;
						piece.solid = false;
						piece.marked = false;
						piece.blocking = false;
						// After a blast, frames is 10 and every piece flag set here is false.
						piece.frames = 10;
					}
				}
				Enumeration enumeration = world.units();
				while (enumeration.hasMoreElements()) {
					Unit unit = (Unit) enumeration.nextElement();
					// Pose 12 is a dying pose. For other units updateUnits marks them dead when it
					// reaches lastFrame, and for the player updatePlayer sets world.playerDead at
					// that frame.
					if (!unit.dead
							&& Math.abs(unit.tileX - blast.tileX) <= 1
							&& Math.abs(unit.tileY - blast.tileY) <= 1) {
						unit.setPose((byte) 12);
						unit.moving = false;
						unit.setFrame(0);
					}
				}
				// Removing the blast from inside its own loop shifts the later elements down by
				// one index.
				world.blasts.removeElement(blast);
				// The next blast has moved into this index; it is counted down this frame too.
				i--;
			}
			if (blast.timer > 0) {
				blast.timer--;
			}
		}
	}

	/**
	 * Called from updateGame when world.agentsEnabled is true, and once by the level-loading
	 * thread after the collision map is built. The try sits outside the loop, so an exception from
	 * one agent ends the pass, and agents after it do not act that frame.
	 */
	public final void updateAgents() {
		Enumeration e = world.agents();
		try {
			while (e.hasMoreElements()) {
				Agent agent = (Agent) e.nextElement();
				if (agent.enabled && agent.canAct()) {
					agent.act();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Greedy search: each frontier node keeps only its best neighbour, limited to 20 node visits.
	private void findPath(Unit unit, int goalX, int goalY, byte[][] map) {
		Vector queued = new Vector();
		Vector frontier = new Vector();
		Node start = new Node(null, unit.tileX, unit.tileY);
		queued.addElement(start);
		frontier.addElement(start);
		int scanStart = 0;
		// map is indexed [y][x], so rows bound y and columns bound x. It must hold at least one
		// row for map[0] to exist.
		int mapRows = map.length;
		int mapCols = map[0].length;
		boolean found = false;
		int visited = 0;
		// The body runs at least once. The loop ends when the goal is found, once 20 or more nodes
		// have been visited (checked only after a whole frontier pass), or when a pass adds no
		// nodes.
		do {
			for (int index = 0; index < frontier.size(); index++) {
				visited++;
				Node node = (Node) frontier.elementAt(index);
				if (node.x == goalX && node.y == goalY) {
					found = true;
					Node node2 = node;
					// The goal step is pushed first so that it sits at the bottom of the stack.
					// The start node has no parent and is not pushed, so the first pop is the
					// first tile to walk to.
					for (unit.path.push(new Step(goalX, goalY)); node2.parent != null; node2 = node2.parent) {
						unit.path.push(new Step(node2.x, node2.y));
					}
					break;
				}
				Node left = null;
				Node right = null;
				Node down = null;
				Node up = null;
				// A neighbour is usable only inside the map, on collision value 0 (free) or 3
				// (live unit), and with no type-1 piece. Unit tiles count as passable, so chasers
				// can plan onto the player's tile and through other guards. Solid pieces (1),
				// terrain (2 and 5) and marks (4) stop the search.
				if (node.x - 1 >= 0 && node.y >= 0 && node.x - 1 < mapCols
						&& node.y < mapRows
						&& (map[node.y][node.x - 1] == 3 || map[node.y][node.x - 1] == 0)
						&& world.pieceAt(node.x - 1, node.y, (byte) 1) == null) {
					left = new Node(node, node.x - 1, node.y);
					left.setEstimate(goalX, goalY, map);
					left.setCost(map);
				}
				if (node.x + 1 >= 0 && node.y >= 0 && node.x + 1 < mapCols
						&& node.y < mapRows
						&& (map[node.y][node.x + 1] == 3 || map[node.y][node.x + 1] == 0)
						&& world.pieceAt(node.x + 1, node.y, (byte) 1) == null) {
					right = new Node(node, node.x + 1, node.y);
					right.setEstimate(goalX, goalY, map);
					right.setCost(map);
				}
				if (node.y >= 0 && node.y - 1 >= 0 && node.x < mapCols
						&& node.y - 1 < mapRows
						&& (map[node.y - 1][node.x] == 3 || map[node.y - 1][node.x] == 0)
						&& world.pieceAt(node.x, node.y - 1, (byte) 1) == null) {
					up = new Node(node, node.x, node.y - 1);
					up.setEstimate(goalX, goalY, map);
					up.setCost(map);
				}
				if (node.y >= 0 && node.y + 1 >= 0 && node.x < mapCols
						&& node.y + 1 < mapRows
						&& (map[node.y + 1][node.x] == 3 || map[node.y + 1][node.x] == 0)
						&& world.pieceAt(node.x, node.y + 1, (byte) 1) == null) {
					down = new Node(node, node.x, node.y + 1);
					down.setEstimate(goalX, goalY, map);
					down.setCost(map);
				}
				// Picks the neighbour with the smallest cost - estimate, comparing in the order
				// left, right, up, down. The test is strict, so on a tie the later direction wins:
				// left scoring 5 and right scoring 5 gives right. A null candidate is replaced by
				// the next non-null one.
				Node best = left;
				if (best != null) {
					if (right != null) {
						best = best.cost - best.estimate < right.cost
								- right.estimate ? best : right;
					}
				} else {
					best = right;
				}
				if (best != null) {
					if (up != null) {
						best = best.cost - best.estimate < up.cost
								- up.estimate ? best : up;
					}
				} else {
					best = up;
				}
				if (best != null) {
					if (down != null) {
						best = best.cost - best.estimate < down.cost
								- down.estimate ? best : down;
					}
				} else {
					best = down;
				}
				if (best != null) {
					queued.addElement(best);
				}
			}
			// The next frontier is every node added to queued since scanStart. scanStart then
			// moves to the end, so older nodes are not expanded again by this copy.
			frontier.removeAllElements();
			for (int index = scanStart; index < queued.size(); index++) {
				frontier.addElement(queued.elementAt(index));
			}
			scanStart = queued.size();
		} while (!found && visited < 20 && frontier.size() > 0);
		// Only the nodes are discarded. The route was already copied into unit.path as Step
		// objects.
		while (queued.size() > 0) {
			queued.removeElementAt(0);
		}
	}

	/**
	 * Per-frame logic for every unit, the player included. Tile caches are refreshed from fine
	 * coordinates (fineX 300 >> 7 gives tile 2), and alertStep is reset to -1. walk or stand runs,
	 * then dying poses are resolved, and non-player units run a state machine: 1 patrol, 2 listen,
	 * 3 walk to the knock, 4 wait, 5 return to the patrol, 6 chase. Motion and animation follow,
	 * and the knock position is cleared at the end, so each knock is heard in exactly one pass.
	 */
	private void updateUnits() {
		// Cleared here and set again by any unit that sees the player during this pass.
		// updatePlayer runs later in the same frame and counts how many frames in a row it stayed
		// true.
		world.player.alerted = false;
		final Unit player = world.player;
		Enumeration e = world.units();
		while (e.hasMoreElements()) {
			final Unit unit = (Unit) e.nextElement();
			unit.tileX = unit.fineX >> 7;
			unit.tileY = unit.fineY >> 7;
			unit.tileZ = unit.fineZ >> 7;
			unit.alertStep = -1;
			if (unit.moving) {
				unit.walk();
			} else {
				unit.stand();
			}
			// Dead units and the current kill target get no state update, motion or animation
			// here; updatePlayer animates the target's death.
			if (unit == target || unit.dead) {
				continue;
			}
			// Pose 20 (killed) and 12 (blast) play out before the unit is flagged dead with
			// deathTimer 10. From then on it is skipped above and left out of the collision map.
			if (unit.pose == 20 || unit.pose == 12) {
				if (unit.frame == unit.lastFrame) {
					unit.dead = true;
					unit.deathTimer = 10;
				}
			} else {
				// Only non-player units run the state machine, but the player still reaches
				// updateMotion and updateAnimation below.
				if (unit != world.player) {
					switch (unit.state) {
					case 1: {
						Vector waypoints = unit.waypoints;
						// Patrol: the unit heads to the current waypoint. On arrival it holds the
						// waypoint's arrive pose and angle while stepCount counts up to
						// waypoint.count, then moves on to the next waypoint, wrapping to index 0.
						// With count 3 the unit spends three arrived frames counting and advances
						// on the fourth; with count 0 it advances on the first.
						if (waypoints.size() > 0) {
							Waypoint waypoint = (Waypoint) waypoints
									.elementAt(unit.waypointIndex);
							unit.setTarget(waypoint.tileX, waypoint.tileY, waypoint.tileZ);
							if (unit.arrived()) {
								if (unit.stepCount == waypoint.count) {
									unit.stepCount = 0;
									unit.waypointIndex++;
									if (unit.waypointIndex >= waypoints.size()) {
										unit.waypointIndex = 0;
									}
								} else {
									boolean resetFrame = false;
									// The frame restarts only when leaving the walking pose 2, so
									// an arrive pose that is already playing keeps its frame
									// across the counting frames.
									if (unit.pose == 2) {
										resetFrame = true;
									}
									unit.setPose(waypoint.arrivePose);
									unit.setAngle(waypoint.arriveAngle);
									unit.stepCount++;
									if (resetFrame) {
										unit.setFrame(0);
									}
								}
							} else {
								boolean resetFrame = false;
								// The frame restarts only when leaving the idle pose 1 for the
								// waypoint's travel pose.
								if (unit.pose == 1) {
									resetFrame = true;
								}
								unit.setPose(waypoint.pose);
								unit.setDirection(waypoint.heading);
								if (resetFrame) {
									unit.setFrame(0);
								}
							}
						} else {
							// A unit with no waypoints stands idle in pose 1.
							unit.setPose((byte) 1);
						}
						// A knock within 4 tiles in both axes (a 9x9 square) sends the unit to
						// state 2. It turns toward the knock tile's centre and plans a route
						// there, which state 3 follows after the listening pause.
						if (world.knockX != -1
								&& world.knockY != -1
								&& Math.abs(unit.tileX - world.knockX) <= 4
								&& Math.abs(unit.tileY - world.knockY) <= 4) {
							unit.chaseTimer = 8;
							unit.chasing = true;
							unit.state = 2;
							unit.setAngle(unit.angleTo((world.knockX << 7) + 64,
									(world.knockY << 7) + 64));
							unit.path.removeAllElements();
							findPath(unit, world.knockX, world.knockY,
									world.collisionMap);
						}
						int alert;
						// sightDelay returns -1 when the player is not in the unit's view. Any
						// other value becomes alertStep, which updatePlayer compares with how many
						// consecutive frames the player has been alerted.
						if ((alert = GameState.sightDelay(unit.tileX,
								unit.tileY, unit.getFacingIndex(),
								world.player.tileX, world.player.tileY,
								world.player.pose)) != -1
								&& world.hasSight(unit.tileX, unit.tileY,
										world.player.tileX, world.player.tileY)) {
							unit.setPosition(unit.fineX, unit.fineY, unit.fineZ);
							unit.alertStep = alert;
							world.player.alerted = true;
							unit.chasing = true;
							unit.state = 6;
							unit.path.removeAllElements();
							findPath(unit, world.player.tileX,
									world.player.tileY, world.collisionMap);
						}
						break;
					}
					case 2: {
						// Listening: the unit stands in pose 1 for chaseTimer frames (8 from the
						// knock), holding its position, then switches to state 3 to walk the route
						// planned when it heard the knock.
						if (unit.chaseTimer > 0) {
							unit.setPose((byte) 1);
							unit.chaseTimer--;
							unit.setPosition(unit.fineX, unit.fineY, unit.fineZ);
						} else {
							unit.chasing = false;
							unit.state = 3;
						}
						int alert;
						if ((alert = GameState.sightDelay(unit.tileX,
								unit.tileY, unit.getFacingIndex(),
								world.player.tileX, world.player.tileY,
								world.player.pose)) != -1
								&& world.hasSight(unit.tileX, unit.tileY,
										world.player.tileX, world.player.tileY)) {
							unit.alertStep = alert;
							world.player.alerted = true;
							unit.chasing = true;
							unit.state = 6;
							unit.path.removeAllElements();
							findPath(unit, world.player.tileX,
									world.player.tileY, world.collisionMap);
						}
						break;
					}
					case 3: {
						// Steps are taken only once the previous one is reached. If the next step
						// is the player's own tile, the unit only turns toward it instead of
						// moving onto the player.
						if (unit.path.size() > 0 && unit.arrived()) {
							Step step = (Step) unit.path.pop();
							if (step.tileX == world.player.tileX
									&& step.tileY == world.player.tileY) {
								unit.setAngle(unit.angleTo(
										(step.tileX << 7) + 64,
										(step.tileY << 7) + 64));
							} else {
								unit.setTarget(step.tileX, step.tileY, 0);
								unit.setAngle(unit.angleTo(
										(step.tileX << 7) + 64,
										(step.tileY << 7) + 64));
								boolean resetFrame = false;
								// The walk frame restarts only when the unit was not already
								// walking, so consecutive steps keep one smooth cycle.
								if (unit.pose != 2) {
									resetFrame = true;
								}
								unit.setPose((byte) 2);
								if (resetFrame) {
									unit.setFrame(0);
								}
							}
						} else if (unit.path.size() == 0 && unit.arrived()) {
							unit.state = 4;
							unit.waiting = true;
							unit.waitTimer = 16;
						}
						int alert;
						if ((alert = GameState.sightDelay(unit.tileX,
								unit.tileY, unit.getFacingIndex(),
								world.player.tileX, world.player.tileY,
								world.player.pose)) != -1
								&& world.hasSight(unit.tileX, unit.tileY,
										world.player.tileX, world.player.tileY)) {
							unit.setPosition(unit.fineX, unit.fineY, unit.fineZ);
							unit.alertStep = alert;
							world.player.alerted = true;
							unit.chasing = true;
							unit.state = 6;
							unit.path.removeAllElements();
							findPath(unit, world.player.tileX,
									world.player.tileY, world.collisionMap);
						}
						if (world.knockX != -1
								&& world.knockY != -1
								&& Math.abs(unit.tileX - world.knockX) <= 4
								&& Math.abs(unit.tileY - world.knockY) <= 4) {
							unit.chaseTimer = 8;
							unit.chasing = true;
							unit.state = 2;
							unit.setAngle(unit.angleTo((world.knockX << 7) + 64,
									(world.knockY << 7) + 64));
							unit.path.removeAllElements();
							findPath(unit, world.knockX, world.knockY,
									world.collisionMap);
						}
						break;
					}
					case 4: {
						// After waitTimer runs out, the unit enters state 5 with a fresh route
						// back to its current waypoint. A unit without waypoints enters state 5
						// with an empty path and drops to state 1 once arrived.
						if (unit.waitTimer > 0) {
							unit.setPose((byte) 1);
							unit.waitTimer--;
						} else {
							unit.waiting = false;
							unit.state = 5;
							if (unit.waypoints.size() > 0) {
								Waypoint waypoint = (Waypoint) unit.waypoints
										.elementAt(unit.waypointIndex);
								unit.path.removeAllElements();
								findPath(unit, waypoint.tileX, waypoint.tileY,
										world.collisionMap);
							}
						}
						int alert;
						if ((alert = GameState.sightDelay(unit.tileX,
								unit.tileY, unit.getFacingIndex(),
								world.player.tileX, world.player.tileY,
								world.player.pose)) != -1
								&& world.hasSight(unit.tileX, unit.tileY,
										world.player.tileX, world.player.tileY)) {
							unit.setPosition(unit.fineX, unit.fineY, unit.fineZ);
							unit.alertStep = alert;
							world.player.alerted = true;
							unit.chasing = true;
							unit.state = 6;
							unit.path.removeAllElements();
							findPath(unit, world.player.tileX,
									world.player.tileY, world.collisionMap);
						}
						if (world.knockX != -1
								&& world.knockY != -1
								&& Math.abs(unit.tileX - world.knockX) <= 4
								&& Math.abs(unit.tileY - world.knockY) <= 4) {
							unit.chaseTimer = 8;
							unit.chasing = true;
							unit.state = 2;
							unit.setAngle(unit.angleTo((world.knockX << 7) + 64,
									(world.knockY << 7) + 64));
							unit.path.removeAllElements();
							findPath(unit, world.knockX, world.knockY,
									world.collisionMap);
						}
						break;
					}
					case 5: {
						// While the player is in a dying pose (12 or 11), a returning unit skips
						// the rest of its update, including motion and animation, so it freezes
						// for those frames.
						if (unit != player
								&& (player.pose == 12 || player.pose == 11)) {
							continue;
						}
						// Same step-following as state 3, but with no player-tile check. When the
						// route is done the unit resumes patrolling in state 1.
						if (unit.path.size() > 0 && unit.arrived()) {
							Step step = (Step) unit.path.pop();
							unit.setTarget(step.tileX, step.tileY, 0);
							unit.setAngle(unit.angleTo(
									(step.tileX << 7) + 64,
									(step.tileY << 7) + 64));
							boolean resetFrame = false;
							if (unit.pose != 2) {
								resetFrame = true;
							}
							unit.setPose((byte) 2);
							if (resetFrame) {
								unit.setFrame(0);
							}
						} else if (unit.path.size() == 0 && unit.arrived()) {
							unit.state = 1;
						}
						int alert;
						// Sight is tested from the tile of the current fine position; tileX and
						// tileY were refreshed from the same values at the top of the loop.
						if ((alert = GameState.sightDelay(unit.fineX >> 7,
								unit.fineY >> 7, unit.getFacingIndex(),
								world.player.tileX, world.player.tileY,
								world.player.pose)) != -1
								&& world.hasSight(unit.fineX >> 7,
										unit.fineY >> 7, world.player.tileX,
										world.player.tileY)) {
							unit.setPosition(unit.fineX, unit.fineY, unit.fineZ);
							unit.alertStep = alert;
							world.player.alerted = true;
							unit.chasing = true;
							unit.state = 6;
							unit.path.removeAllElements();
							findPath(unit, world.player.tileX,
									world.player.tileY, world.collisionMap);
						}
						if (world.knockX != -1
								&& world.knockY != -1
								&& Math.abs(unit.tileX - world.knockX) <= 4
								&& Math.abs(unit.tileY - world.knockY) <= 4) {
							unit.chaseTimer = 8;
							unit.chasing = true;
							unit.state = 2;
							unit.setAngle(unit.angleTo((world.knockX << 7) + 64,
									(world.knockY << 7) + 64));
							unit.path.removeAllElements();
							findPath(unit, world.knockX, world.knockY,
									world.collisionMap);
						}
						break;
					}
					case 6: {
						// Chasing follows the route planned toward the player, and a step onto the
						// player's tile becomes a turn toward the player instead.
						if (unit.path.size() > 0 && unit.arrived()) {
							Step step = (Step) unit.path.pop();
							if (step.tileX == world.player.tileX
									&& step.tileY == world.player.tileY) {
								unit.setAngle(unit.angleTo(
										(step.tileX << 7) + 64,
										(step.tileY << 7) + 64));
							} else {
								unit.setTarget(step.tileX, step.tileY, 0);
								unit.setAngle(unit.angleTo(
										(step.tileX << 7) + 64,
										(step.tileY << 7) + 64));
								boolean resetFrame = false;
								if (unit.pose != 2) {
									resetFrame = true;
								}
								unit.setPose((byte) 2);
								if (resetFrame) {
									unit.setFrame(0);
								}
							}
						} else if (unit.path.size() == 0
								&& unit.arrived()
								&& (!world.player.alerted && player.pose != 11)) {
							unit.waiting = false;
							unit.chasing = false;
							unit.state = 5;
							if (unit.waypoints.size() > 0) {
								Waypoint waypoint = (Waypoint) unit.waypoints
										.elementAt(unit.waypointIndex);
								findPath(unit, waypoint.tileX, waypoint.tileY,
										world.collisionMap);
							}
						}
						int alert;
						// This sight test skips hasSight, so in state 6 a view that sightDelay
						// alone accepts keeps the player alerted and sets alertStep.
						if (unit != null
								&& (alert = GameState.sightDelay(unit.tileX,
										unit.tileY, unit.getFacingIndex(),
										world.player.tileX, world.player.tileY,
										world.player.pose)) != -1) {
							unit.alertStep = alert;
							world.player.alerted = true;
							unit.chasing = true;
							unit.state = 6;
						}
						// When isDone() is true and the player is still in view, the chaser plans
						// again toward the player's current tile.
						if (unit.isDone()
								&& GameState.sightDelay(unit.tileX,
										unit.tileY, unit.getFacingIndex(),
										world.player.tileX, world.player.tileY,
										world.player.pose) != -1) {
							unit.path.removeAllElements();
							findPath(unit, world.player.tileX,
									world.player.tileY, world.collisionMap);
						}
						break;
					}
					default:
						break;
					}
				}
				// Motion runs after the state machine so that targets set this frame take effect
				// now. The tile caches are then refreshed again, so updatePlayer and later passes
				// see tiles after the move.
				unit.updateMotion();
				unit.updateAnimation();
				unit.tileX = unit.fineX >> 7;
				unit.tileY = unit.fineY >> 7;
				unit.tileZ = unit.fineZ >> 7;
				// A guard closer than 120 fine units (just under one tile) in both axes alerts the
				// player with alertStep 0. Because updatePlayer captures when alertCount >=
				// alertStep, this leads to pose 11 on the same frame.
				if (unit != world.player
						&& Math.abs(unit.fineX - world.player.fineX) < 120
						&& Math.abs(unit.fineY - world.player.fineY) < 120) {
					unit.alertStep = 0;
					world.player.alerted = true;
					unit.chasing = true;
				}
			}
		}
		// -1 marks no knock. It is cleared after every unit has seen it, and updatePlayer sets it
		// again only when a knock animation finishes.
		world.knockX = -1;
		world.knockY = -1;
	}

	/**
	 * Player logic. Multi-frame actions are pose chains that advance when frame reaches
	 * lastFrame, and each such branch returns early so no input is read while it plays.
	 */
	private void updatePlayer() {
		// Pose 12 (blast) and pose 11 (caught) end the run: at the last frame playerDead is set,
		// and checkLevelEnd turns that into screen 11 on the next frame.
		Unit player = world.player;
		if (player.pose == 12 || player.pose == 11) {
			if (player.frame == player.lastFrame) {
				player.dead = true;
				player.deathTimer = 20;
				world.playerDead = true;
			}
			return;
		}
		// Kill, first half: when the player's pose 17 finishes, the player goes to pose 18 and the
		// target starts its pose 20 death from frame 0.
		if (player.pose == 17) {
			player.setPose((byte) 17);
			player.moving = false;
			if (player.frame == player.lastFrame) {
				player.setPose((byte) 18);
				player.moving = false;
				player.setFrame(0);
				if (target != null) {
					target.setPose((byte) 20);
					target.moving = false;
					target.setFrame(0);
				}
			}
			return;
		}
		// Kill, second half: when pose 18 finishes, the player returns to pose 1 and the target is
		// marked dead directly, since updateUnits skips it while it is the target.
		if (player.pose == 18) {
			player.setPose((byte) 18);
			player.moving = false;
			if (player.frame == player.lastFrame) {
				player.setPose((byte) 1);
				if (target != null && !target.dead) {
					target.deathTimer = 10;
					target.dead = true;
				}
			}
			return;
		}
		player.nearEnemy = false;
		// alertCount counts the frames in a row that the player has been alerted. Alerted on
		// frames 1, 2 and 3 gives 0, 1 and 2, so a unit with alertStep 2 catches the player on
		// frame 3, and any frame without an alert resets the count to 0.
		Enumeration e = world.units();
		if (player.wasAlerted && player.alerted) {
			player.alertCount++;
		} else {
			player.alertCount = 0;
		}
		player.wasAlerted = player.alerted;
		while (e.hasMoreElements()) {
			Unit unit = (Unit) e.nextElement();
			// alertStep is -1 for units that did not see the player this frame, so only those that
			// did can cause a capture.
			if (unit != player && unit.alertStep != -1
					&& player.alertCount >= unit.alertStep) {
				player.setPose((byte) 11);
				player.setFrame(0);
				player.moving = false;
				return;
			}
			// nearEnemy is set by any live unit within 4 tiles in both axes.
			if (unit != player && Math.abs(unit.tileX - player.tileX) <= 4
					&& Math.abs(unit.tileY - player.tileY) <= 4 && !unit.dead) {
				player.nearEnemy = true;
			}
		}
		// These per-frame flags start cleared on every frame that reaches this point. The branches
		// below set the ones that apply.
		player.moving = true;
		player.inMotion = false;
		player.moved = false;
		player.holding = false;
		player.sighted = false;
		player.chasing = false;
		// The visible "C4" piece on the player's tile, or null. The call also refreshes the tile
		// cache of every piece as a side effect.
		Piece marker = findMarkerAt(player.tileX, player.tileY);
		Enumeration neighbours = world.units();
		while (neighbours.hasMoreElements()) {
			Unit unit = (Unit) neighbours.nextElement();
			// A live unit counts only on the player's tile or in the same row or column at
			// distance 1, never diagonally.
			if (player != unit && !unit.dead
					&& Math.abs(unit.tileX - player.tileX) <= 1
					&& Math.abs(unit.tileY - player.tileY) <= 1
					&& (unit.tileX == player.tileX || unit.tileY == player.tileY)) {
				player.chasing = true;
			}
		}
		player.nearPiece = false;
		Enumeration nearPieces = world.pieces();
		while (nearPieces.hasMoreElements()) {
			Piece piece = (Piece) nearPieces.nextElement();
			// Same orthogonal test as above, applied to usable pieces.
			if (piece.usable && Math.abs(piece.tileX - player.tileX) <= 1
					&& Math.abs(piece.tileY - player.tileY) <= 1
					&& (piece.tileX == player.tileX || piece.tileY == player.tileY)) {
				player.nearPiece = true;
			}
		}
		// Pose chains and input are processed only once the player has reached its current target
		// position, so a move in progress is never interrupted.
		if (player.arrived()) {
			if (player.pose == 8) {
				player.setPose((byte) 8);
				player.moving = false;
				if (player.frame == player.lastFrame) {
					player.setPose((byte) 9);
					player.setFrame(0);
					player.moving = false;
					// Pose 8 ends by placing a copy of template -1 on the player's tile with id
					// -10. Setting targetId then lets digit 0 detonate it, and one placement is
					// taken from c4Count.
					Piece template = world.pieceById(-1);
					// pieceById(-1) must exist as the template. Each placement copies it, so every
					// placed charge gets the same id -10, and targetId points at the newest one.
					Piece piece = template.copy();
					world.targetId = -10;
					piece.id = new Integer(world.targetId);
					piece.place(player.tileX, player.tileY, player.tileZ);
					piece.dropped = true;
					piece.visible = true;
					piece.facing = player.facing;
					piece.chargeMax = player.maxCharge;
					world.addPiece(piece);
					world.c4Count--;
				}
			} else if (player.pose == 9) {
				player.setPose((byte) 9);
				player.moving = false;
				// Charging: while pose 9 plays, the charge on the player's tile grows by
				// chargeStep per frame and is capped at chargeMax. The piece placed at the end of
				// pose 8 is on this tile.
				marker.charge += marker.chargeStep;
				if (marker.charge > marker.chargeMax) {
					marker.charge = marker.chargeMax;
				}
				if (player.frame == player.lastFrame) {
					player.setPose((byte) 10);
					player.setFrame(0);
					player.moving = false;
				}
			} else if (player.pose == 10) {
				player.setPose((byte) 10);
				player.moving = false;
				if (player.frame == player.lastFrame) {
					player.setPose((byte) 1);
					// Digit 0 started the placement and is consumed again here, so a key still
					// held does not detonate the new charge at once.
					Keys.consume(Keys.digitKeys[0]);
				}
			} else if (player.pose == 13) {
				player.setPose((byte) 13);
				player.holding = true;
				player.moving = false;
				if (player.frame == player.getLength()) {
					player.setPose((byte) 1);
					player.setFrame(0);
					Keys.consume(Keys.digitKeys[0]);
				}
			} else if (player.pose == 15) {
				player.setPose((byte) 15);
				player.holding = true;
				player.moving = false;
				if (player.frame == player.getLength()) {
					player.setPose((byte) 14);
					player.setFrame(player.lastFrame);
					player.moving = false;
					if (marker != null) {
						marker.facing = player.facing;
						marker.charge = marker.chargeMax;
					}
				}
			} else if (player.pose == 14) {
				player.setPose((byte) 14);
				if (marker != null) {
					marker.charge -= marker.chargeStep;
					if (marker.charge < 0) {
						marker.charge = 0;
					}
				}
				player.holding = true;
				player.moving = false;
				if (player.frame == player.getLength()) {
					player.setPose((byte) 13);
					player.setFrame(player.lastFrame);
					player.moving = false;
					world.removePiece(marker);
					world.c4Count++;
					world.targetId = 0;
				}
			}
			// Knock: when pose 5 finishes, the sound plays and the knock position is set to the
			// player's tile. On the next frame updateUnits alerts units within 4 tiles, then
			// clears it. Pose 16 then ends in pose 3 at its last frame.
			if (player.pose == 5) {
				player.setPose((byte) 5);
				player.moving = false;
				if (player.frame == player.lastFrame) {
					player.setPose((byte) 16);
					player.moving = false;
					player.setFrame(0);
					world.playSound("knock");
					world.knockX = player.tileX;
					world.knockY = player.tileY;
				}
			} else if (player.pose == 16) {
				player.setPose((byte) 16);
				player.moving = false;
				if (player.frame == player.lastFrame) {
					player.setPose((byte) 3);
					player.moving = false;
					player.setFrame(player.lastFrame);
				}
			}
			// Poses 3, 6 and 7 form a mode entered from the step branches below when the tile
			// ahead has positive combined height. In this mode the action key knocks or kills, the
			// keys across the facing move the player sideways with pose 6 or 7, and the key
			// opposite the facing leaves the mode through pose 1.
			if (player.pose == 3 || player.pose == 6 || player.pose == 7) {
				player.inMotion = true;
				if (!Keys.isPressed(Keys.left) && !Keys.isPressed(Keys.right)
						&& !Keys.isPressed(Keys.up)
						&& !Keys.isPressed(Keys.down)
						&& !Keys.isPressed(Keys.action)) {
					player.setPose((byte) 3);
					player.moving = false;
				}
				if (Keys.isPressed(Keys.action)) {
					if (player.pose == 3 && !world.lockKnock) {
						player.setPose((byte) 5);
						player.moving = false;
						player.setFrame(0);
					}
					Keys.consume(Keys.action);
					int tx = player.fineX >> 7;
					int ty = player.fineY >> 7;
					Unit victim;
					// Looks for a live neighbour in the order -x, +x, +y, -y; each later test runs
					// only when no live unit was found yet. The player and the victim are both
					// given the face code of that side: 2 for -x, 7 for +x, 1 for +y, 8 for -y.
					if ((victim = world.unitAt(tx - 1, ty)) != null && !victim.dead) {
						player.setFace((byte) 2);
						victim.setFace((byte) 2);
					}
					if ((victim == null || victim.dead) && (victim = world.unitAt(tx + 1, ty)) != null && !victim.dead) {
						player.setFace((byte) 7);
						victim.setFace((byte) 7);
					}
					if ((victim == null || victim.dead) && (victim = world.unitAt(tx, ty + 1)) != null && !victim.dead) {
						player.setFace((byte) 1);
						victim.setFace((byte) 1);
					}
					if ((victim == null || victim.dead) && (victim = world.unitAt(tx, ty - 1)) != null && !victim.dead) {
						player.setFace((byte) 8);
						victim.setFace((byte) 8);
					}
					if (victim != null && !victim.dead) {
						if (player.pose != 17 && player.pose != 18
								&& !world.lockKill) {
							player.setPose((byte) 17);
							player.moving = false;
							player.setFrame(0);
							target = victim;
							victim.setPose((byte) 19);
							victim.moving = false;
							victim.setFrame(0);
							world.playSound("kill");
							return;
						}
					} else if (victim == null && player.pose == 3
							&& !world.lockKnock) {
						player.setPose((byte) 5);
						player.moving = false;
						player.setFrame(0);
					}
				}
				// Direction codes match the step branches: 1 is +y (down key), 8 is -y (up), 2 is
				// -x (left) and 7 is +x (right). Each sidestep also needs the tile beside the
				// destination, on the side opposite the facing, to have positive combined height.
				// So the player can move sideways only along raised tiles.
				switch (player.getDirection()) {
				case 1:
					if (Keys.isPressed(Keys.left) && !world.lockSidestep) {
						if (isWalkable(player.fineX - 128, player.fineY, player.fineZ, (byte) 2)
								&& isWalkable(player.fineX - 128, player.fineY - 128, player.fineZ)) {
							player.setPosition(player.fineX - 128, player.fineY, player.fineZ);
						}
						boolean resetFrame = false;
						if (player.pose == 3 || player.pose == 6) {
							resetFrame = true;
						}
						player.setPose((byte) 7);
						if (resetFrame) {
							player.setFrame(0);
						}
						return;
					}
					if (Keys.isPressed(Keys.right) && !world.lockSidestep) {
						if (isWalkable(player.fineX + 128, player.fineY, player.fineZ, (byte) 7)
								&& isWalkable(player.fineX + 128, player.fineY - 128, player.fineZ)) {
							player.setPosition(player.fineX + 128, player.fineY, player.fineZ);
						}
						boolean resetFrame = false;
						if (player.pose == 3 || player.pose == 7) {
							resetFrame = true;
						}
						player.setPose((byte) 6);
						if (resetFrame) {
							player.setFrame(0);
						}
						return;
					}
					if (Keys.isPressed(Keys.down) && !world.lockTurn) {
						player.setPose((byte) 1);
						Keys.consume(Keys.down);
						return;
					}
					if (Keys.isPressed(Keys.up)) {
						player.moving = false;
						return;
					}
					break;
				case 2:
					if (Keys.isPressed(Keys.down) && !world.lockSidestep) {
						if (isWalkable(player.fineX, player.fineY + 128, player.fineZ, (byte) 1)
								&& isWalkable(player.fineX + 128, player.fineY + 128, player.fineZ)) {
							player.setPosition(player.fineX, player.fineY + 128, player.fineZ);
						}
						boolean resetFrame = false;
						if (player.pose == 3 || player.pose == 7) {
							resetFrame = true;
						}
						player.setPose((byte) 6);
						if (resetFrame) {
							player.setFrame(0);
						}
						return;
					}
					if (Keys.isPressed(Keys.up) && !world.lockSidestep) {
						if (isWalkable(player.fineX, player.fineY - 128, player.fineZ, (byte) 8)
								&& isWalkable(player.fineX + 128, player.fineY - 128, player.fineZ)) {
							player.setPosition(player.fineX, player.fineY - 128, player.fineZ);
						}
						boolean resetFrame = false;
						if (player.pose == 3 || player.pose == 6) {
							resetFrame = true;
						}
						player.setPose((byte) 7);
						if (resetFrame) {
							player.setFrame(0);
						}
						return;
					}
					if (Keys.isPressed(Keys.left) && !world.lockTurn) {
						player.setPose((byte) 1);
						Keys.consume(Keys.left);
						return;
					}
					if (Keys.isPressed(Keys.right)) {
						player.moving = false;
						return;
					}
					break;
				case 7:
					if (Keys.isPressed(Keys.down) && !world.lockSidestep) {
						if (isWalkable(player.fineX, player.fineY + 128, player.fineZ, (byte) 1)
								&& isWalkable(player.fineX - 128, player.fineY + 128, player.fineZ)) {
							player.setPosition(player.fineX, player.fineY + 128, player.fineZ);
						}
						boolean resetFrame = false;
						if (player.pose == 3 || player.pose == 6) {
							resetFrame = true;
						}
						player.setPose((byte) 7);
						if (resetFrame) {
							player.setFrame(0);
						}
						return;
					}
					if (Keys.isPressed(Keys.up) && !world.lockSidestep) {
						if (isWalkable(player.fineX, player.fineY - 128, player.fineZ, (byte) 8)
								&& isWalkable(player.fineX - 128, player.fineY - 128, player.fineZ)) {
							player.setPosition(player.fineX, player.fineY - 128, player.fineZ);
						}
						boolean resetFrame = false;
						if (player.pose == 3 || player.pose == 7) {
							resetFrame = true;
						}
						player.setPose((byte) 6);
						if (resetFrame) {
							player.setFrame(0);
						}
						return;
					}
					if (Keys.isPressed(Keys.right) && !world.lockTurn) {
						player.setPose((byte) 1);
						Keys.consume(Keys.right);
						return;
					}
					if (Keys.isPressed(Keys.left)) {
						player.moving = false;
					}
					break;
				case 8:
					if (Keys.isPressed(Keys.left) && !world.lockSidestep) {
						if (isWalkable(player.fineX - 128, player.fineY, player.fineZ, (byte) 2)
								&& isWalkable(player.fineX - 128, player.fineY + 128, player.fineZ)) {
							player.setPosition(player.fineX - 128, player.fineY, player.fineZ);
						}
						boolean resetFrame = false;
						if (player.pose == 3 || player.pose == 7) {
							resetFrame = true;
						}
						player.setPose((byte) 6);
						if (resetFrame) {
							player.setFrame(0);
						}
						return;
					}
					if (Keys.isPressed(Keys.right) && !world.lockSidestep) {
						if (isWalkable(player.fineX + 128, player.fineY, player.fineZ, (byte) 7)
								&& isWalkable(player.fineX + 128, player.fineY + 128, player.fineZ)) {
							player.setPosition(player.fineX + 128, player.fineY, player.fineZ);
						}
						boolean resetFrame = false;
						if (player.pose == 3 || player.pose == 6) {
							resetFrame = true;
						}
						player.setPose((byte) 7);
						if (resetFrame) {
							player.setFrame(0);
						}
						return;
					}
					if (Keys.isPressed(Keys.up) && !world.lockTurn) {
						player.setPose((byte) 1);
						Keys.consume(Keys.up);
						return;
					}
					if (Keys.isPressed(Keys.down)) {
						player.moving = false;
						return;
					}
					break;
				default:
					break;
				}
				// In this mode the normal stepping code below is never reached.
				return;
			}
			// Normal walking and the digit-0 and action keys are read only when no multi-frame
			// action is playing.
			if (player.pose != 8 && player.pose != 9
					&& player.pose != 10 && player.pose != 13
					&& player.pose != 14 && player.pose != 15
					&& player.pose != 5 && player.pose != 16
					&& player.pose != 17 && player.pose != 18) {
				// Step: the player moves one tile if the collision map allows it. The walking pose
				// 2 is used unless the player was idle in pose 1, the tile ahead has positive
				// combined height and no type-2 piece is underfoot. In that case the player
				// instead enters pose 3, facing the opposite code (8 for a step in direction 1).
				if (Keys.isPressed(Keys.down) && !world.lockStep) {
					if (isWalkable(player.fineX, player.fineY + 128,
							player.fineZ, (byte) 1)) {
						player.setPosition(player.fineX, player.fineY + 128,
								player.fineZ);
					}
					if (!isWalkable(player.fineX, player.fineY + 128, player.fineZ)
							|| player.pose != 1
							|| world.pieceAt(player.tileX, player.tileY, (byte) 2) != null) {
						boolean resetFrame = false;
						if (player.pose == 1) {
							resetFrame = true;
						}
						player.setDirection((byte) 1);
						player.setPose((byte) 2);
						if (resetFrame) {
							player.setFrame(0);
						}
						return;
					}
					// The pose restarts from frame 0 unless the player is already in pose 3 or 5
					// with the matching direction, so holding the key does not restart it.
					if ((player.pose != 3 && player.pose != 5 || player.getDirection() != 8)
							&& !world.lockSlide) {
						player.setPose((byte) 3);
						player.setFrame(0);
					}
					// With lockSlide set, the branch falls through and the method ends with the
					// player's pose unchanged.
					if (!world.lockSlide) {
						player.setFace((byte) 8);
						player.moving = false;
						return;
					}
				} else if (Keys.isPressed(Keys.up) && !world.lockStep) {
					if (isWalkable(player.fineX, player.fineY - 128,
							player.fineZ, (byte) 8)) {
						player.setPosition(player.fineX, player.fineY - 128,
								player.fineZ);
					}
					if (!isWalkable(player.fineX, player.fineY - 128, player.fineZ)
							|| player.pose != 1
							|| world.pieceAt(player.tileX, player.tileY, (byte) 2) != null) {
						boolean resetFrame = false;
						if (player.pose == 1) {
							resetFrame = true;
						}
						player.setDirection((byte) 8);
						player.setPose((byte) 2);
						if (resetFrame) {
							player.setFrame(0);
						}
						return;
					}
					if ((player.pose != 3 && player.pose != 5 || player.getDirection() != 1)
							&& !world.lockSlide) {
						player.setPose((byte) 3);
						player.setFrame(0);
					}
					if (!world.lockSlide) {
						player.setFace((byte) 1);
						player.moving = false;
						return;
					}
				} else if (Keys.isPressed(Keys.left) && !world.lockStep) {
					if (isWalkable(player.fineX - 128, player.fineY,
							player.fineZ, (byte) 2)) {
						player.setPosition(player.fineX - 128, player.fineY,
								player.fineZ);
					}
					if (!isWalkable(player.fineX - 128, player.fineY, player.fineZ)
							|| player.pose != 1
							|| world.pieceAt(player.tileX, player.tileY, (byte) 2) != null) {
						boolean resetFrame = false;
						if (player.pose == 1) {
							resetFrame = true;
						}
						player.setDirection((byte) 2);
						player.setPose((byte) 2);
						if (resetFrame) {
							player.setFrame(0);
						}
						return;
					}
					if ((player.pose != 3 && player.pose != 5 || player.getDirection() != 7)
							&& !world.lockSlide) {
						player.setPose((byte) 3);
						player.setFrame(0);
					}
					if (!world.lockSlide) {
						player.setFace((byte) 7);
						player.moving = false;
						return;
					}
				} else if (Keys.isPressed(Keys.right) && !world.lockStep) {
					if (isWalkable(player.fineX + 128, player.fineY,
							player.fineZ, (byte) 7)) {
						player.setPosition(player.fineX + 128, player.fineY,
								player.fineZ);
					}
					if (!isWalkable(player.fineX + 128, player.fineY, player.fineZ)
							|| player.pose != 1
							|| world.pieceAt(player.tileX, player.tileY, (byte) 2) != null) {
						boolean resetFrame = false;
						if (player.pose == 1) {
							resetFrame = true;
						}
						player.setDirection((byte) 7);
						player.setPose((byte) 2);
						if (resetFrame) {
							player.setFrame(0);
						}
						return;
					}
					if ((player.pose != 3 && player.pose != 5 || player.getDirection() != 2)
							&& !world.lockSlide) {
						player.setPose((byte) 3);
						player.setFrame(0);
					}
					if (!world.lockSlide) {
						player.setFace((byte) 2);
						player.moving = false;
						return;
					}
				} else if (Keys.isPressed(Keys.digitKeys[0])
						&& !world.lockSelect) {
					Keys.consume(Keys.digitKeys[0]);
					if (player.pose != 9 && player.pose != 10
							&& player.pose != 8 && player.pose != 13
							&& player.pose != 14 && player.pose != 15) {
						if (marker == null) {
							if (world.targetId != 0) {
								Piece bomb = world.pieceById(world.targetId);
								// A detonation also counts as a knock at the bomb tile, so units
								// within 4 tiles react on the next frame.
								world.knockX = bomb.tileX;
								world.knockY = bomb.tileY;
								// Chain reaction: collect every marked piece linked to the bomb, one wave per ring
								Vector queue = new Vector();
								int wave = 0;
								// The bomb gets timer 0, so it explodes in this same frame's
								// explodeBombs, which runs after updatePlayer. For example, a bomb
								// at (5,5), a marked piece at (6,5) and one at (7,6) get timers 0,
								// 1 and 2 and go off on three consecutive frames.
								queue.addElement(new Blast(bomb.id, 0,
										bomb.tileX, bomb.tileY));
								// Any blasts still pending from an earlier chain are dropped.
								world.blasts.removeAllElements();
								while (!queue.isEmpty()) {
									Blast blast = (Blast) queue.firstElement();
									queue.removeElement(blast);
									world.blasts.addElement(blast);
									// The pieces this blast reaches go off one frame after it, so the
									// queued delays grow with each ring of the reaction.
									wave = blast.timer + 1;
									Enumeration pieces = world.pieces();
									while (pieces.hasMoreElements()) {
										Piece piece = (Piece) pieces.nextElement();
										boolean known = false;
										if (piece.marked
												&& Math.abs(piece.tileX - blast.tileX) <= 1
												&& Math.abs(piece.tileY - blast.tileY) <= 1) {
											// A piece already in the queue or already accepted as
											// a blast is not added again, so each id explodes once
											// even where rings overlap.
											for (int j = 0; j < queue.size(); j++) {
												Blast queued = (Blast) queue.elementAt(j);
												if (piece.id.intValue() == queued.id) {
													known = true;
													break;
												}
											}
											for (int j = 0; j < world.blasts.size(); j++) {
												Blast queued = (Blast) world.blasts.elementAt(j);
												if (piece.id.intValue() == queued.id) {
													known = true;
													break;
												}
											}
											if (!known) {
												queue.addElement(new Blast(
														piece.id, wave,
														piece.tileX,
														piece.tileY));
											}
										}
									}
								}
								world.targetId = 0;
								// The bomb piece is removed at once; its explosion lives on as the
								// first Blast entry.
								world.removePiece(bomb);
								return;
							}
							// With no charge placed and none on the tile, a placement starts only
							// if c4Count is positive.
							if (world.c4Count > 0) {
								player.setPose((byte) 8);
								player.moving = false;
								player.setFrame(0);
								return;
							}
						} else if (marker != null) {
							player.setPose((byte) 15);
							player.moving = false;
							player.setFrame(player.lastFrame);
							return;
						}
					}
				} else {
					// The action key tries a kill first, then triggers usable pieces on the
					// player's tile, then solid usable pieces on the tile ahead.
					if (Keys.isPressed(Keys.action) && !world.lockKill) {
						Keys.consume(Keys.action);
						int tx = player.fineX >> 7;
						int ty = player.fineY >> 7;
						Unit victim;
						if ((victim = world.unitAt(tx - 1, ty)) != null && !victim.dead) {
							player.setFace((byte) 2);
							victim.setFace((byte) 2);
						}
						if ((victim == null || victim.dead) && (victim = world.unitAt(tx + 1, ty)) != null && !victim.dead) {
							player.setFace((byte) 7);
							victim.setFace((byte) 7);
						}
						if ((victim == null || victim.dead) && (victim = world.unitAt(tx, ty + 1)) != null && !victim.dead) {
							player.setFace((byte) 1);
							victim.setFace((byte) 1);
						}
						if ((victim == null || victim.dead) && (victim = world.unitAt(tx, ty - 1)) != null && !victim.dead) {
							player.setFace((byte) 8);
							victim.setFace((byte) 8);
						}
						if (victim != null && !victim.dead && player.pose != 17
								&& player.pose != 18) {
							player.setPose((byte) 17);
							player.moving = false;
							player.setFrame(0);
							target = victim;
							victim.setPose((byte) 19);
							victim.moving = false;
							victim.setFrame(0);
							world.playSound("kill");
							return;
						}
						// Pieces are matched by their current fine position, not the cached tile,
						// because tile caches of non-solid pieces may be stale.
						Enumeration pieces = world.pieces();
						while (pieces.hasMoreElements()) {
							Piece piece = (Piece) pieces.nextElement();
							if (piece.fineX >> 7 == tx
									&& piece.fineY >> 7 == ty && piece.usable) {
								piece.triggered = true;
							}
						}
						// Moves (tx, ty) to the tile ahead using the same direction codes as
						// walking; only solid usable pieces there are triggered.
						switch (player.getDirection()) {
						case 1:
							ty++;
							break;
						case 2:
							tx--;
							break;
						case 7:
							tx++;
							break;
						case 8:
							ty--;
							break;
						default:
							break;
						}
						Enumeration ahead = world.pieces();
						while (ahead.hasMoreElements()) {
							Piece piece = (Piece) ahead.nextElement();
							if (piece.fineX >> 7 == tx
									&& piece.fineY >> 7 == ty && piece.usable
									&& piece.solid) {
								piece.triggered = true;
							}
						}
						return;
					}
					// With no key pressed, any pose outside the action chains goes back to idle
					// pose 1.
					if (player.pose != 3 && player.pose != 8
							&& player.pose != 9 && player.pose != 10
							&& player.pose != 13 && player.pose != 14
							&& player.pose != 15 && player.pose != 5
							&& player.pose != 16 && player.pose != 17
							&& player.pose != 18) {
						player.setPose((byte) 1);
						player.moving = true;
						return;
					}
					if (player.pose == 3) {
						player.setPose((byte) 3);
						player.moving = false;
					}
				}
			}
		}
	}

	/**
	 * Height test on the terrain: it returns true only when the world height plus the renderer's
	 * height for the tile is positive, and false off the map. A tile with 0 + 0 returns false. z
	 * is not used.
	 */
	private boolean isWalkable(int x, int y, int z) {
		int tx = x >> 7;
		int ty = y >> 7;
		byte[][] heights = world.heightMap;
		if (tx >= 0 && tx < heights[0].length && ty >= 0 && ty < heights.length) {
			if (heights[ty][tx] + GameCanvas.getInstance().terrainRenderer.heightMap[ty][tx] > 0) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Collision test for a step in a direction code (1 +y, 2 -x, 7 +x, 8 -y). The destination tile
	 * must be 0 in the collision map. If a type-1 piece stands there, the tile beyond it in the
	 * same direction must also be free, with no blocking piece. Moving left onto (4,3) with a
	 * piece on it needs (3,3) clear.
	 */
	private boolean isWalkable(int x, int y, int z, byte direction) {
		int tx = x >> 7;
		int ty = y >> 7;
		if (isBlocked(tx, ty)) {
			return false;
		}
		Piece piece;
		if ((piece = world.pieceAt(tx, ty, (byte) 1)) != null) {
			switch (direction) {
			case 1:
				if (!isBlocked(tx, ty + 1) && !isBlockingPieceAt(piece.fineX >> 7, (piece.fineY + 128) >> 7)) {
					break;
				}
				return false;
			case 2:
				if (!isBlocked(tx - 1, ty) && !isBlockingPieceAt((piece.fineX - 128) >> 7, piece.fineY >> 7)) {
					break;
				}
				return false;
			case 7:
				if (!isBlocked(tx + 1, ty) && !isBlockingPieceAt((piece.fineX + 128) >> 7, piece.fineY >> 7)) {
					break;
				}
				return false;
			case 8:
				if (!isBlocked(tx, ty - 1) && !isBlockingPieceAt(piece.fineX >> 7, (piece.fineY - 128) >> 7)) {
					break;
				}
				return false;
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * Uses the cached tileX/tileY. These are refreshed in buildCollisionMap for solid pieces
	 * and in pushPieces for blocking ones.
	 */
	private boolean isBlockingPieceAt(int x, int y) {
		Enumeration e = world.pieces();
		while (e.hasMoreElements()) {
			Piece piece = (Piece) e.nextElement();
			if (piece.tileX == x && piece.tileY == y && piece.blocking) {
				return true;
			}
		}
		return false;
	}

	// Tiles outside the map count as blocked.
	private boolean isBlocked(int x, int y) {
		// Any nonzero value blocks, so live units (3), marks (4) and terrain (2 and 5) block
		// stepping even though findPath accepts unit tiles.
		byte[][] map = world.collisionMap;
		if (x >= 0 && x < map[0].length && y >= 0 && y < map.length) {
			if (map[y][x] != 0) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Rebuilt from scratch each game frame. Later passes overwrite earlier ones, giving 4 (mark)
	 * over 5 (height -128) or 2 (any other nonzero height) over 3 (live unit) over 1 (solid
	 * piece) over 0 (free).
	 */
	public final void buildCollisionMap() {
		// world.collisionMap is reused, not reallocated, so its size stays that of the loaded
		// level.
		byte[][] map = world.collisionMap;
		for (int i = 0; i < map.length; i++) {
			for (int j = 0; j < map[i].length; j++) {
				map[i][j] = 0;
			}
		}
		Enumeration e = world.pieces();
		while (e.hasMoreElements()) {
			Piece piece = (Piece) e.nextElement();
			if (piece.solid) {
				// Solid pieces have their tile cache refreshed here; pieces off the map are left
				// out.
				piece.tileX = piece.fineX >> 7;
				piece.tileY = piece.fineY >> 7;
				piece.tileZ = piece.fineZ >> 7;
				if (piece.tileX >= 0 && piece.tileX < map[0].length && piece.tileY >= 0
						&& piece.tileY < map.length) {
					map[piece.tileY][piece.tileX] = 1;
				}
			}
		}
		Enumeration units = world.units();
		while (units.hasMoreElements()) {
			Unit unit = (Unit) units.nextElement();
			unit.tileX = unit.fineX >> 7;
			unit.tileY = unit.fineY >> 7;
			unit.tileZ = unit.fineZ >> 7;
			if (!unit.dead) {
				// Live units are written without a range check, so their positions must lie inside
				// the map.
				map[unit.tileY][unit.tileX] = 3;
			}
		}
		for (int i = 0; i < map.length; i++) {
			for (int j = 0; j < map[i].length; j++) {
				if (world.heightMap[i][j] == -128) {
					map[i][j] = 5;
				} else if (world.heightMap[i][j] > 0 || world.heightMap[i][j] < 0) {
					map[i][j] = 2;
				}
			}
		}
		for (int i = 0; i < map.length; i++) {
			for (int j = 0; j < map[i].length; j++) {
				if (world.markMap[i][j] == 1) {
					map[i][j] = 4;
				}
			}
		}
	}

	/**
	 * Returns the first visible piece of kind "C4" on (x, y). While scanning it refreshes the tile
	 * caches of every piece, including those before the match.
	 */
	private Piece findMarkerAt(int x, int y) {
		Enumeration e = world.pieces();
		while (e.hasMoreElements()) {
			Piece piece = (Piece) e.nextElement();
			piece.tileX = piece.fineX >> 7;
			piece.tileY = piece.fineY >> 7;
			piece.tileZ = piece.fineZ >> 7;
			if (piece != null && piece.tileX == x && piece.tileY == y && piece.kind != null
					&& piece.kind.equals("C4") && piece.visible) {
				return piece;
			}
		}
		return null;
	}

	/**
	 * Runs after updatePlayer. A blocking piece in the player's exact row or column, closer than
	 * 128 fine units, is pushed to exactly one tile away. With the player at fineX 300 and a piece
	 * at 380 in the same row, the piece moves to 428. The player then shows pose 4 and moved is
	 * set.
	 */
	private void pushPieces() {
		Unit player = world.player;
		Enumeration e = world.pieces();
		while (e.hasMoreElements()) {
			Piece piece = (Piece) e.nextElement();
			if (piece.blocking) {
				boolean above = piece.fineY < player.fineY && player.fineY - piece.fineY < 128
						&& player.fineX == piece.fineX;
				boolean below = piece.fineY > player.fineY && piece.fineY - player.fineY < 128
						&& player.fineX == piece.fineX;
				boolean leftOf = piece.fineX < player.fineX && player.fineX - piece.fineX < 128
						&& player.fineY == piece.fineY;
				boolean rightOf = piece.fineX > player.fineX && piece.fineX - player.fineX < 128
						&& player.fineY == piece.fineY;
				if (above) {
					piece.fineY = player.fineY - 128;
				}
				if (below) {
					piece.fineY = player.fineY + 128;
				}
				if (leftOf) {
					piece.fineX = player.fineX - 128;
				}
				if (rightOf) {
					piece.fineX = player.fineX + 128;
				}
				if (above || below || leftOf || rightOf) {
					boolean walking = false;
					if (player.pose == 2) {
						walking = true;
					}
					player.setPose((byte) 4);
					// Switching from walking restarts the frame only when the current frame lies
					// outside pose 4's range, poseStart[4] to poseStart[4] + poseLength[4];
					// otherwise the pushing animation continues.
					if (walking && (player.frame > player.poseStart[4] + player.poseLength[4]
							|| player.frame < player.poseStart[4])) {
						player.setFrame(0);
					}
					player.moved = true;
				}
				// Tile caches of blocking pieces are refreshed here every frame, whether or not
				// they were pushed.
				piece.tileX = piece.fineX >> 7;
				piece.tileY = piece.fineY >> 7;
				piece.tileZ = piece.fineZ >> 7;
			}
		}
	}

	/**
	 * Shown after an exit is reached; input is accepted only while completeReady is 1. Confirm or
	 * action goes on to the next level unless this is the last level. Back unlocks the next level
	 * and returns to level select. Both save every unlock flag under "level_" + index as one byte,
	 * 1 or 0.
	 */
	private void updateLevelComplete() {
		if (!Keys.isPressed(Keys.confirm) && !Keys.isPressed(Keys.action) || world.confirmTimer != 0
				|| world.completeReady != 1) {
			if (Keys.isPressed(Keys.back) && world.backTimer == 0 && world.completeReady == 1) {
				Keys.consume(Keys.back);
				world.backTimer = 9;
			}
		} else if (world.level != world.unlockedLevels.length - 1) {
			Keys.consume(Keys.confirm);
			world.confirmTimer = 9;
		}
		if (world.confirmTimer > 0) {
			world.confirmTimer--;
			// After the countdown the next level is made current, unlocked and saved, and the
			// loading screen 4 starts it.
			if (world.confirmTimer == 0 && world.level < world.unlockedLevels.length) {
				world.level++;
				world.unlockedLevels[world.level] = true;
				Storage storage = Storage.getInstance();
				byte[] value = new byte[1];
				for (int i = 0; i < world.unlockedLevels.length; i++) {
					value[0] = world.unlockedLevels[i] ? (byte) 1 : (byte) 0;
					storage.put("level_" + i, value);
				}
				GameCanvas.getInstance().unloadLevel();
				GameCanvas.getInstance().clearScene();
				world.screen = 4;
			}
		}
		if (world.backTimer > 0) {
			world.backTimer--;
			if (world.backTimer == 0) {
				// On the last level there is no next level to unlock, so only the return to level
				// select happens.
				if (world.level < world.unlockedLevels.length - 1) {
					world.unlockedLevels[world.level + 1] = true;
					Storage storage = Storage.getInstance();
					byte[] value = new byte[1];
					for (int i = 0; i < world.unlockedLevels.length; i++) {
						value[0] = world.unlockedLevels[i] ? (byte) 1 : (byte) 0;
						storage.put("level_" + i, value);
					}
				}
				GameCanvas.getInstance().unloadLevel();
				GameCanvas.getInstance().clearScene();
				world.screen = 2;
				world.stopSound("title");
				world.playSound("title");
			}
		}
	}

	private void updateMapScreen() {
		// Leaving the map uses a 2-frame delay rather than 9.
		if ((Keys.isPressed(Keys.back) || Keys.isPressed(Keys.map)) && world.backTimer == 0) {
			Keys.consume(Keys.back);
			Keys.consume(Keys.map);
			world.backTimer = 2;
		}
		if (world.backTimer > 0) {
			world.backTimer--;
			if (world.backTimer == 0) {
				world.screen = 0;
			}
		}
	}

	/**
	 * Pause menu with entries 0 to 4; up and down wrap around. Choosing an entry sets menuOrigin
	 * to 1, so the settings, help and info screens return here (screen 5) instead of to the main
	 * menu. Back resumes the game after the 9-frame delay.
	 */
	private void updateGameMenu() {
		if (Keys.isPressed(Keys.up)) {
			if (world.gameMenuIndex < 4) {
				world.gameMenuIndex++;
			} else {
				world.gameMenuIndex = 0;
			}
			Keys.consume(Keys.up);
		} else if (Keys.isPressed(Keys.down)) {
			if (world.gameMenuIndex > 0) {
				world.gameMenuIndex--;
			} else {
				world.gameMenuIndex = 4;
			}
			Keys.consume(Keys.down);
		} else if (!Keys.isPressed(Keys.confirm) && !Keys.isPressed(Keys.action) || world.confirmTimer != 0) {
			if (Keys.isPressed(Keys.back) && world.backTimer == 0) {
				Keys.consume(Keys.back);
				world.backTimer = 9;
			}
		} else {
			Keys.consume(Keys.confirm);
			world.confirmTimer = 9;
		}
		if (world.confirmTimer > 0) {
			world.confirmTimer--;
			if (world.confirmTimer == 0) {
				world.menuOrigin = 1;
				switch (world.gameMenuIndex) {
				case 0:
					world.screen = 0;
					break;
				case 1:
					world.screen = 9;
					break;
				case 2:
					GameCanvas.getInstance().initHelp();
					world.screen = 10;
					break;
				case 3:
					GameCanvas.getInstance().initInfo();
					world.screen = 8;
					break;
				case 4:
					// Quitting to the main menu unloads the level and restarts the title music.
					GameCanvas.getInstance().unloadLevel();
					world.screen = 3;
					world.mainMenuIndex = 0;
					world.stopSound("title");
					world.playSound("title");
					System.gc();
					break;
				default:
					break;
				}
			}
		}
		if (world.backTimer > 0) {
			world.backTimer--;
			if (world.backTimer == 0) {
				world.screen = 0;
			}
		}
	}

	/**
	 * Loading runs on a thread. The screen changes only after at least levelLoadFrames frames and
	 * once the thread has set loaded. The route file is optional: any exception while loading it
	 * is ignored.
	 */
	private void updateLevelLoading() {
		// The thread is started only on the first frame, while loadTimer is 0. Files are named
		// after level + 1, so level 0 loads "/res/level/level_1.etd" and its siblings. The thread
		// also builds the collision map and runs the agents once, so the first game frame starts
		// with valid data.
		if (world.loadTimer == 0) {
			loaded = false;
			loadThread = new Thread() {
				public final void run() {
					world.reset();
					LevelLoader loader = new LevelLoader();
					world.levelTable.select(world.level);
					loader.loadEntities("/res/level/level_" + (world.level + 1) + ".etd");
					loader.loadScene("/res/level/level_" + (world.level + 1) + ".3ms");
					loader.loadModels("/res/level/level_" + (world.level + 1) + ".mdb");
					try {
						loader.loadRoutes("/res/level/level_" + (world.level + 1) + ".rdd");
					} catch (Exception e) {
					}
					GameCanvas.getInstance().refreshStage();
					GameController.getInstance().buildCollisionMap();
					GameController.getInstance().updateAgents();
					System.gc();
					loaded = true;
				}
			};
			loadThread.start();
			world.stopSound("title");
		}
		world.loadTimer++;
		if (world.loadTimer > GameState.levelLoadFrames && loaded) {
			// loadTimer goes back to 0, so the next visit to this screen starts a new load.
			world.loadTimer = 0;
			world.screen = 0;
			loadThread = null;
		}
	}

	/**
	 * ++timer exceeds 30 on the 31st call. The screen then switches to resource loading (19),
	 * after loading the level table and loading images.
	 */
	private void updateStartup() {
		if (++timer > 30) {
			timer = 0;
			GameCanvas.getInstance().releaseBackdropA();
			world.levelTable = new LevelTable();
			world.levelTable.load();
			GameCanvas.getInstance().loadLoadingImages();
			world.screen = 19;
		}
	}

	/**
	 * Screens 15, 16 and 17 form a chain, each held for 4 frames: every step releases one
	 * backdrop, loads the next, and moves on. The chain ends at the language menu (18).
	 */
	private void updateLoadStage1() {
		if (++timer > 3) {
			timer = 0;
			GameCanvas.getInstance().releaseBackdropB();
			GameCanvas.getInstance().loadBackdropC();
			world.screen = 16;
		}
	}

	private void updateLoadStage2() {
		if (++timer > 3) {
			timer = 0;
			GameCanvas.getInstance().releaseBackdropC();
			GameCanvas.getInstance().loadBackdropD();
			world.screen = 17;
		}
	}

	private void updateLoadStage3() {
		if (++timer > 3) {
			timer = 0;
			GameCanvas.getInstance().releaseBackdropD();
			world.screen = 18;
		}
	}

	/**
	 * Screen 20. The dialog is updated every frame, and back closes the screen and returns to the
	 * main menu with the title music.
	 */
	private void updateExternalScreen() {
		GameCanvas.getInstance().dialog.update();
		if (Keys.isPressed(Keys.back) && world.backTimer == 0) {
			Keys.consume(Keys.back);
			world.backTimer = 9;
		}
		if (world.backTimer > 0) {
			world.backTimer--;
			if (world.backTimer == 0) {
				GameCanvas.getInstance().closeExternalScreen();
				world.screen = 3;
				world.stopSound("title");
				world.playSound("title");
			}
		}
	}

	/**
	 * Up and down scroll the text and move infoPage, clamped to 0 to infoLastPage. Back returns to
	 * the main menu when menuOrigin is 0, and otherwise to the pause menu.
	 */
	private void updateInfo() {
		if (Keys.isPressed(Keys.up)) {
			world.infoText.scrollForward();
			if (world.infoPage < world.infoLastPage) {
				world.infoPage++;
			}
			Keys.consume(Keys.up);
		} else if (Keys.isPressed(Keys.down)) {
			world.infoText.scrollBack();
			if (world.infoPage > 0) {
				world.infoPage--;
			}
			Keys.consume(Keys.down);
		} else if (Keys.isPressed(Keys.back) && world.backTimer == 0) {
			Keys.consume(Keys.back);
			world.backTimer = 9;
		}
		if (world.backTimer > 0) {
			world.backTimer--;
			if (world.backTimer == 0) {
				GameCanvas.getInstance().closeInfo();
				if (world.menuOrigin == 0) {
					world.screen = 3;
					return;
				}
				world.screen = 5;
			}
		}
	}

	/**
	 * startupChoice cycles through 0 to 4. Confirm or action acts on the same frame, without a
	 * countdown, and goes to resource loading just as the startup screen does.
	 */
	private void updateLanguageMenu() {
		if (Keys.isPressed(Keys.up)) {
			if (world.startupChoice < 4) {
				world.startupChoice++;
			} else {
				world.startupChoice = 0;
			}
			Keys.consume(Keys.up);
		} else if (Keys.isPressed(Keys.down)) {
			if (world.startupChoice > 0) {
				world.startupChoice--;
			} else {
				world.startupChoice = 4;
			}
			Keys.consume(Keys.down);
		}
		if ((Keys.isPressed(Keys.confirm) || Keys.isPressed(Keys.action)) && world.confirmTimer == 0) {
			Keys.consume(Keys.confirm);
			Keys.consume(Keys.action);
			world.levelTable = new LevelTable();
			world.levelTable.load();
			GameCanvas.getInstance().loadLoadingImages();
			world.screen = 19;
		}
	}

	/**
	 * Same pattern as level loading: the thread sets loaded, and the sound prompt (screen 13)
	 * comes after resourceLoadFrames frames.
	 */
	private void updateResourceLoading() {
		if (world.loadTimer == 0) {
			loaded = false;
			resourceThread = new Thread() {
				public final void run() {
					GameCanvas.getInstance().loadAssets();
					System.gc();
					loaded = true;
				}
			};
			resourceThread.start();
		}
		world.loadTimer++;
		if (world.loadTimer > GameState.resourceLoadFrames && loaded) {
			world.loadTimer = 0;
			world.screen = 13;
			resourceThread = null;
		}
	}

	/**
	 * Confirm or action turns sound on and starts the title music; back turns it off. Either way
	 * the title screen (1) follows after the 9-frame delay. If both countdowns run, confirm is
	 * handled first.
	 */
	private void updateSoundPrompt() {
		if (Keys.isPressed(Keys.back) && world.backTimer == 0) {
			Keys.consume(Keys.back);
			world.backTimer = 9;
		} else if ((Keys.isPressed(Keys.confirm) || Keys.isPressed(Keys.action)) && world.confirmTimer == 0) {
			Keys.consume(Keys.confirm);
			Keys.consume(Keys.action);
			world.confirmTimer = 9;
		}
		if (world.confirmTimer > 0) {
			world.confirmTimer--;
			if (world.confirmTimer == 0) {
				world.soundEnabled = true;
				GameCanvas.getInstance().initTitle();
				world.screen = 1;
				world.stopSound("title");
				world.playSound("title");
			}
		}
		if (world.backTimer > 0) {
			world.backTimer--;
			if (world.backTimer == 0) {
				world.soundEnabled = false;
				GameCanvas.getInstance().initTitle();
				world.screen = 1;
			}
		}
	}

	/**
	 * Only the confirm key quits here; the action key is ignored. Back closes the prompt and
	 * returns to the main menu.
	 */
	private void updateExitConfirm() {
		if (Keys.isPressed(Keys.back) && world.backTimer == 0) {
			Keys.consume(Keys.back);
			world.backTimer = 9;
		} else if (Keys.isPressed(Keys.confirm) && world.confirmTimer == 0) {
			Keys.consume(Keys.confirm);
			world.confirmTimer = 9;
		}
		if (world.confirmTimer > 0) {
			world.confirmTimer--;
			if (world.confirmTimer == 0) {
				MainMIDlet.quitApp();
			}
		}
		if (world.backTimer > 0) {
			world.backTimer--;
			if (world.backTimer == 0) {
				GameCanvas.getInstance().closeConfirm();
				world.screen = 3;
			}
		}
	}

	private void updateHelp() {
		if (Keys.isPressed(Keys.up)) {
			world.helpText.scrollForward();
			if (world.helpPage < world.helpLastPage) {
				world.helpPage++;
			}
			Keys.consume(Keys.up);
		} else if (Keys.isPressed(Keys.down)) {
			world.helpText.scrollBack();
			if (world.helpPage > 0) {
				world.helpPage--;
			}
			Keys.consume(Keys.down);
		} else if (Keys.isPressed(Keys.back) && world.backTimer == 0) {
			Keys.consume(Keys.back);
			world.backTimer = 9;
		}
		// The confirm countdown only drains here, so a countdown left over from another screen
		// cannot fire on this one.
		if (world.confirmTimer > 0) {
			world.confirmTimer--;
		}
		if (world.backTimer > 0) {
			world.backTimer--;
			if (world.backTimer == 0) {
				if (world.menuOrigin == 0) {
					world.screen = 3;
					return;
				}
				world.screen = 5;
			}
		}
	}

	/**
	 * settingsIndex is clamped to 0 both ways, so only entry 0 (sound) can be chosen. Left turns
	 * sound on, with a preview that depends on menuOrigin; right turns it off and stops the title
	 * music if it was on.
	 */
	private void updateSettings() {
		if (Keys.isPressed(Keys.up)) {
			world.settingsIndex++;
			if (world.settingsIndex > 0) {
				world.settingsIndex = 0;
			}
			Keys.consume(Keys.up);
		} else if (Keys.isPressed(Keys.down)) {
			world.settingsIndex--;
			if (world.settingsIndex < 0) {
				world.settingsIndex = 0;
			}
			Keys.consume(Keys.down);
		} else if (Keys.isPressed(Keys.left)) {
			switch (world.settingsIndex) {
			case 0:
				if (world.menuOrigin == 0) {
					if (!world.soundEnabled) {
						world.previewSound("title");
					}
				} else {
					world.previewSound("knock");
				}
				world.soundEnabled = true;
				break;
			default:
				break;
			}
			Keys.consume(Keys.left);
		} else if (Keys.isPressed(Keys.right)) {
			switch (world.settingsIndex) {
			case 0:
				if (world.soundEnabled) {
					world.stopSound("title");
				}
				world.soundEnabled = false;
				break;
			default:
				break;
			}
			Keys.consume(Keys.right);
		} else if (Keys.isPressed(Keys.back) && world.backTimer == 0) {
			Keys.consume(Keys.back);
			world.backTimer = 9;
		}
		if (world.confirmTimer > 0) {
			world.confirmTimer--;
		}
		if (world.backTimer > 0) {
			world.backTimer--;
			if (world.backTimer == 0) {
				if (world.menuOrigin == 0) {
					world.screen = 3;
					return;
				}
				world.screen = 5;
			}
		}
	}

	/**
	 * Input is accepted only once gameOverReady is 1. Confirm reloads the same level, since level
	 * is unchanged. Back unloads and returns to the main menu.
	 */
	private void updateGameOver() {
		if (!Keys.isPressed(Keys.confirm) && !Keys.isPressed(Keys.action) || world.confirmTimer != 0
				|| world.gameOverReady != 1) {
			if (Keys.isPressed(Keys.back) && world.backTimer == 0 && world.gameOverReady == 1) {
				Keys.consume(Keys.back);
				world.backTimer = 9;
			}
		} else {
			Keys.consume(Keys.confirm);
			world.confirmTimer = 9;
		}
		if (world.confirmTimer > 0) {
			world.confirmTimer--;
			if (world.confirmTimer == 0 && world.level < world.unlockedLevels.length) {
				GameCanvas.getInstance().unloadLevel();
				GameCanvas.getInstance().clearScene();
				world.screen = 4;
			}
		}
		if (world.backTimer > 0) {
			world.backTimer--;
			if (world.backTimer == 0) {
				GameCanvas.getInstance().unloadLevel();
				GameCanvas.getInstance().clearScene();
				world.screen = 3;
				world.mainMenuIndex = 0;
				world.stopSound("title");
				world.playSound("title");
			}
		}
	}

	/**
	 * Entries 0 to lastIndex wrap around; with GameCanvas.extendedMenu there is one more entry,
	 * and entries 3 and 4 change meaning. Confirm sets menuOrigin to 0 so sub-screens return here.
	 * Back opens the exit prompt.
	 */
	private void updateMainMenu() {
		int lastIndex = 4;
		if (GameCanvas.extendedMenu) {
			lastIndex = 5;
		}
		// Resetting every frame means the digit sequence on level select must be entered within
		// one visit.
		cheatCount = 0;
		if (Keys.isPressed(Keys.up)) {
			if (world.mainMenuIndex < lastIndex) {
				world.mainMenuIndex++;
			} else {
				world.mainMenuIndex = 0;
			}
			Keys.consume(Keys.up);
		} else if (Keys.isPressed(Keys.down)) {
			if (world.mainMenuIndex > 0) {
				world.mainMenuIndex--;
			} else {
				world.mainMenuIndex = lastIndex;
			}
			Keys.consume(Keys.down);
		} else if (!Keys.isPressed(Keys.confirm) && !Keys.isPressed(Keys.action) || world.confirmTimer != 0) {
			if (Keys.isPressed(Keys.back) && world.backTimer == 0) {
				Keys.consume(Keys.back);
				world.backTimer = 9;
			}
		} else {
			Keys.consume(Keys.confirm);
			world.confirmTimer = 9;
		}
		if (world.confirmTimer > 0) {
			world.confirmTimer--;
			if (world.confirmTimer == 0) {
				world.menuOrigin = 0;
				switch (world.mainMenuIndex) {
				case 0:
					world.screen = 2;
					break;
				case 1:
					world.screen = 9;
					break;
				case 2:
					GameCanvas.getInstance().initHelp();
					world.screen = 10;
					break;
				case 3:
					if (GameCanvas.extendedMenu) {
						GameCanvas.getInstance().showDialog();
						// On this entry the dialog is shown, quitApp is called, then the dialog
						// and the external screen are closed, in that order.
						MainMIDlet.quitApp();
						GameCanvas.getInstance().dialog.close();
						GameCanvas.getInstance().closeExternalScreen();
						break;
					}
					GameCanvas.getInstance().initInfo();
					world.screen = 8;
					break;
				case 4:
					if (GameCanvas.extendedMenu) {
						GameCanvas.getInstance().initInfo();
						world.screen = 8;
						break;
					}
					GameCanvas.getInstance().initExitScreen();
					world.screen = 12;
					break;
				case 5:
					GameCanvas.getInstance().initExitScreen();
					world.screen = 12;
					break;
				default:
					break;
				}
			}
		}
		if (world.backTimer > 0) {
			world.backTimer--;
			if (world.backTimer == 0) {
				GameCanvas.getInstance().initExitScreen();
				world.screen = 12;
			}
		}
	}

	/**
	 * Any action press releases the title resources and opens the main menu.
	 */
	private void updateTitle() {
		if (Keys.isPressed(Keys.action)) {
			Keys.consume(Keys.action);
			GameCanvas.getInstance().releaseTitle();
			world.screen = 3;
		}
	}

	private void updateLevelSelect() {
		// Only digits 1, 0, 6 and 8 are recorded, tested in that fixed order within a frame. Once
		// four digits are stored nothing more is recorded until the main menu resets cheatCount.
		if (Keys.isPressed(Keys.digitKeys[1]) && cheatCount < 4) {
			cheatBuffer[cheatCount++] = 1;
			Keys.consume(Keys.digitKeys[1]);
		}
		if (Keys.isPressed(Keys.digitKeys[0]) && cheatCount < 4) {
			Keys.consume(Keys.digitKeys[0]);
			cheatBuffer[cheatCount++] = 0;
		}
		if (Keys.isPressed(Keys.digitKeys[6]) && cheatCount < 4) {
			Keys.consume(Keys.digitKeys[6]);
			cheatBuffer[cheatCount++] = 6;
		}
		if (Keys.isPressed(Keys.digitKeys[8]) && cheatCount < 4) {
			Keys.consume(Keys.digitKeys[8]);
			cheatBuffer[cheatCount++] = 8;
		}
		// Entering 1-8-6-0 unlocks every level.
		if (cheatCount == 4 && cheatBuffer[0] == 1 && cheatBuffer[1] == 8 && cheatBuffer[2] == 6
				&& cheatBuffer[3] == 0) {
			for (int i = 0; i < world.unlockedLevels.length; i++) {
				world.unlockedLevels[i] = true;
			}
			cheatBuffer[0] = -1;
			cheatBuffer[1] = -1;
			cheatBuffer[2] = -1;
			cheatBuffer[3] = -1;
			cheatCount = 0;
			// Any exception from save is ignored; the levels stay unlocked in memory either way.
			try {
				world.save();
			} catch (Exception e) {
			}
		}
		// Up moves to the next level only if it is unlocked; down moves back freely to level 0.
		// Confirm starts loading the chosen level after the 9-frame delay.
		if (Keys.isPressed(Keys.up)) {
			if (world.level < world.unlockedLevels.length - 1 && world.unlockedLevels[world.level + 1]) {
				world.level++;
			}
			Keys.consume(Keys.up);
		} else if (Keys.isPressed(Keys.down)) {
			if (world.level > 0) {
				world.level--;
			}
			Keys.consume(Keys.down);
		} else if (!Keys.isPressed(Keys.confirm) && !Keys.isPressed(Keys.action) || world.confirmTimer != 0) {
			if (Keys.isPressed(Keys.back) && world.backTimer == 0) {
				Keys.consume(Keys.back);
				world.backTimer = 9;
			}
		} else {
			Keys.consume(Keys.confirm);
			world.confirmTimer = 9;
		}
		if (world.confirmTimer > 0) {
			world.confirmTimer--;
			if (world.confirmTimer == 0) {
				world.screen = 4;
			}
		}
		if (world.backTimer > 0) {
			world.backTimer--;
			if (world.backTimer == 0) {
				world.screen = 3;
				world.mainMenuIndex = 0;
			}
		}
	}

	/**
	 * An exit takes precedence over death when both are set on the same frame.
	 */
	private void checkLevelEnd() {
		if (world.exitReached && world.player.isDone()) {
			GameCanvas.getInstance().showStageMenu();
			world.screen = 7;
			return;
		}
		if (world.playerDead) {
			world.screen = 11;
		}
	}

	/**
	 * Back or confirm opens the pause menu at once, without the usual delay. The map key opens
	 * screen 6. The simulation runs only when no tip is showing and startDelay is at most 0. The
	 * order matters: occupancy is rebuilt before units plan and move, units set alerts before
	 * updatePlayer reads them, and explodeBombs runs last so a bomb detonated by the player goes
	 * off in the same frame.
	 */
	private void updateGame() {
		if (Keys.isPressed(Keys.back)) {
			Keys.consume(Keys.back);
			world.screen = 5;
			world.gameMenuIndex = 0;
			return;
		}
		if (Keys.isPressed(Keys.confirm)) {
			Keys.consume(Keys.confirm);
			world.screen = 5;
			world.gameMenuIndex = 0;
			return;
		}
		if (Keys.isPressed(Keys.map)) {
			world.screen = 6;
			Keys.consume(Keys.map);
			return;
		}
		if (!world.tipShowing && world.startDelay <= 0) {
			buildCollisionMap();
			updateUnits();
			if (world.agentsEnabled) {
				updateAgents();
			}
			checkLevelEnd();
			updatePlayer();
			pushPieces();
			explodeBombs();
			return;
		}
		// While a tip is showing, action turns the dialog page. The tip closes when nextPage
		// returns true, and a queued nextMessage moves into pendingText.
		if (Keys.isPressed(Keys.action)) {
			if (world.dialog.nextPage()) {
				world.tipShowing = false;
			}
			if (world.nextMessage != null) {
				world.pendingText = world.nextMessage;
				world.nextMessage = null;
			}
			Keys.consume(Keys.action);
		}
	}

	/**
	 * Screen numbers: 0 game, 1 title, 2 level select, 3 main menu, 4 level loading, 5 pause menu,
	 * 6 map, 7 level complete, 8 info, 9 settings, 10 help, 11 game over, 12 exit prompt, 13 sound
	 * prompt, 14 startup, 15 to 17 load stages, 18 language menu, 19 resource loading, 20 external
	 * screen. Any other value does nothing.
	 */
	public final void update() {
		switch (world.screen) {
		case 0:
			updateGame();
			return;
		case 1:
			updateTitle();
			return;
		case 2:
			updateLevelSelect();
			return;
		case 3:
			updateMainMenu();
			return;
		case 4:
			updateLevelLoading();
			return;
		case 5:
			updateGameMenu();
			return;
		case 6:
			updateMapScreen();
			return;
		case 7:
			updateLevelComplete();
			return;
		case 8:
			updateInfo();
			return;
		case 9:
			updateSettings();
			return;
		case 10:
			updateHelp();
			return;
		case 11:
			updateGameOver();
			return;
		case 12:
			updateExitConfirm();
			return;
		case 13:
			updateSoundPrompt();
			return;
		case 14:
			updateStartup();
			return;
		case 15:
			updateLoadStage1();
			return;
		case 16:
			updateLoadStage2();
			return;
		case 17:
			updateLoadStage3();
			return;
		case 18:
			updateLanguageMenu();
			return;
		case 19:
			updateResourceLoading();
			return;
		case 20:
			updateExternalScreen();
			break;
		default:
			break;
		}
	}
}
