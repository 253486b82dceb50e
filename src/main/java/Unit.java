import java.util.Stack;
import java.util.Vector;

import javax.microedition.m3g.SkinnedMesh;

/**
 * The player or a guard. Positions are fine units, 128 a tile; facing is an angle, 1024 a quarter
 * turn, 0 facing down (+y), 1024 right, 2048 up, 3072 left. The frame runs through the model's
 * animation: pose p plays the frames poseStart[p] to poseStart[p] + poseLength[p].
 */
public final class Unit {
	// Fine units a frame.
	private static final int PLAYER_SPEED = 32;
	private static final int GUARD_SPEED = 16;

	public String name;
	public String roleName;
	public SkinnedMesh model;
	public boolean drawLast;

	public int tileX, tileY, tileZ;
	public int fineX, fineY, fineZ;
	// Where updateMotion takes the unit.
	private int destX, destY, destZ;
	public int facing;
	private byte direction = 1;
	private final int speed;

	public int pose = 1;
	public int frame;
	// The last frame of the pose.
	public int lastFrame;
	public int[] poseStart = new int[21];
	public int[] poseLength = new int[21];

	// In motion: looped poses run on; at rest a pose plays once and holds its last frame.
	public boolean moving = true;
	public boolean dead;
	public int deathTimer;

	// ---- guard AI ----
	public int state = 1;
	public Vector waypoints = new Vector();
	public int waypointIndex;
	public int stepCount;
	public Stack path = new Stack();
	public int chaseTimer;
	public boolean waiting;
	public int waitTimer;
	public int alertStep = -1;

	// ---- player signals ----
	public boolean alerted;
	public boolean wasAlerted;
	public int alertCount;
	public boolean nearEnemy;
	public boolean nearPiece;
	public boolean chasing;
	public boolean sighted;
	public boolean inMotion;
	public boolean moved;
	public boolean holding;
	public int maxCharge;

	public Unit(String name, String roleName, int tileX, int tileY, int facing) {
		this.name = name;
		this.roleName = roleName;
		// Speed depends only on the name "player".
		speed = name.equals("player") ? PLAYER_SPEED : GUARD_SPEED;
		// x << 7 is x * 128, and + 64 is the tile centre: tile 3 gives 448.
		fineX = destX = (tileX << 7) + 64;
		fineY = destY = (tileY << 7) + 64;
		this.tileX = tileX;
		this.tileY = tileY;
		setAngle(facing);
		// Pose lengths, pose 0 unused: stand, walk, to the wall, push, knock, sidestep right and
		// left, place, arm, rise, caught, blast, and the rest.
		int[] lengths = { 0, 10, 8, 6, 8, 8, 8, 8, 8, 10, 6, 12, 12, 6, 10, 8, 6, 8, 8, 8, 10 };
		for (int p = 0; p < lengths.length; p++) {
			// Each pose has 20 frames of the track to itself, starting at 20 * p. The lengths must
			// stay under 20.
			poseStart[p] = p * 20;
			poseLength[p] = lengths[p];
		}
		setPose((byte) 1);
		frame = poseStart[1];
	}

	public final void setPose(byte pose) {
		this.pose = pose;
		// lastFrame is inclusive: pose 1 plays frames 20 through 30.
		lastFrame = poseStart[pose] + poseLength[pose];
	}

	public final void setFrame(int frame) {
		this.frame = frame;
	}

	// The frame at which the pose has played through: its first frame for a reversed pose.
	public final int getLength() {
		return isReversed() ? poseStart[pose] : lastFrame;
	}

	// Poses 13 to 15, picking a charge up again, play backwards.
	private boolean isReversed() {
		return pose >= 13 && pose <= 15;
	}

	// Brings a frame outside the pose to the pose's first frame of play.
	public final void updateAnimation() {
		if (frame < poseStart[pose] || frame > lastFrame) {
			frame = isReversed() ? lastFrame : poseStart[pose];
		}
	}

	private void step(boolean loop) {
		// A frame outside the pose, as after setPose, jumps to its first frame of play and takes
		// up this step.
		if (frame < poseStart[pose] || frame > lastFrame) {
			updateAnimation();
		} else if (isReversed()) {
			// Reversed poses run down to poseStart. Looping wraps back to lastFrame, and otherwise
			// the pose holds at poseStart.
			frame = frame > poseStart[pose] ? frame - 1 : loop ? lastFrame : frame;
		} else {
			frame = frame < lastFrame ? frame + 1 : loop ? poseStart[pose] : frame;
		}
	}

	// One frame of animation in motion: the pose runs on in a loop.
	public final void walk() {
		step(true);
	}

	// One frame of animation at rest: the pose plays once and holds.
	public final void stand() {
		step(false);
	}

	/** Sets where the unit goes, in fine units; the current position stops it. */
	public final void setPosition(int x, int y, int z) {
		destX = x;
		destY = y;
		destZ = z;
	}

	/** Sets where the unit goes: the centre of a tile. */
	public final void setTarget(int x, int y, int z) {
		// x and y go to the tile centre, while z gets no offset and stays at the level's base.
		setPosition((x << 7) + 64, (y << 7) + 64, z << 7);
	}

	public final boolean arrived() {
		return fineX == destX && fineY == destY && fineZ == destZ;
	}

	// Arrived with no path left to walk.
	public final boolean isDone() {
		return arrived() && path.size() == 0;
	}

	public final void updateMotion() {
		// Each axis moves at most speed a frame, on its own, and the last step takes exactly the
		// remainder so arrived() can come true. A tile of 128 takes the player 4 frames and a
		// guard 8.
		fineX += Math.max(-speed, Math.min(speed, destX - fineX));
		fineY += Math.max(-speed, Math.min(speed, destY - fineY));
		fineZ += Math.max(-speed, Math.min(speed, destZ - fineZ));
	}

	/** Faces a direction: 1 down, 2 left, 7 right, 8 up. */
	public final void setDirection(byte direction) {
		this.direction = direction;
		// Any other direction number faces down but is still kept as given.
		facing = direction == 7 ? 1024 : direction == 8 ? 2048 : direction == 2 ? 3072 : 0;
	}

	public final void setFace(byte direction) {
		setDirection(direction);
	}

	public final byte getDirection() {
		return direction;
	}

	public final void setAngle(int angle) {
		// & 4095 wraps the angle into one turn, so -1024 becomes 3072.
		facing = angle & 4095;
		int index = getFacingIndex();
		direction = index == 0 ? (byte) 1 : index == 1 ? (byte) 7 : index == 2 ? (byte) 8 : (byte) 2;
	}

	// The facing as a quarter: 0 down, 1 right, 2 up, 3 left.
	public final int getFacingIndex() {
		// + 512 rounds to the nearest quarter: 500 gives 0 and 600 gives 1.
		return ((facing + 512) >> 10) & 3;
	}

	// The angle from this unit to a fine position.
	public final int angleTo(int x, int y) {
		// atan2(dx, dy) measures from +y toward +x, matching 0 down and 1024 right. A point
		// straight to the right gives π / 2, which is 1024.
		double radians = Math.atan2(x - fineX, y - fineY);
		return ((int) Math.round(radians * 2048 / Math.PI)) & 4095;
	}

	// Poses the model for this unit's frame before it is drawn.
	public final void update() {
		if (model != null) {
			model.animate(frame);
		}
	}
}
