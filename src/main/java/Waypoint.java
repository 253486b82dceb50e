/**
 * A point of a guard's route: the tile, the pose and heading while walking there, and the frames
 * (count), pose and angle the guard holds on arrival.
 */
public final class Waypoint {
	/**
	 * Tiles. arriveAngle is in Unit's facing units, 4096 a turn.
	 */
	public int tileX, tileY, tileZ;
	public byte pose;
	public byte heading;
	public int count;
	public byte arrivePose;
	public int arriveAngle;
}
