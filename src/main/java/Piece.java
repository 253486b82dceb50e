/**
 * A thing in a mission: a crate, a door, a switch, a searchable object, a placed C4 charge, or
 * (with a negative id) a template or effect mesh. kind is its mesh name.
 */
public final class Piece {
	/**
	 * An Integer because it is the key of GameState's piece table.
	 */
	public Integer id;
	public String kind;
	public int tileX, tileY, tileZ;
	public int fineX, fineY, fineZ;
	public int facing;
	public boolean visible;
	public boolean active;
	// Fire triggers it.
	public boolean usable;
	// It fills its tile in the collision map.
	public boolean solid;
	// Joins a C4 chain reaction.
	public boolean marked;
	// Pushed by the player.
	public boolean blocking;
	public boolean dropped;
	public boolean triggered;
	public int charge;
	public int chargeStep;
	public int chargeMax;
	// Frames of the burst still to play after a blast.
	public int frames;
	public int layer;
	public int frame;
	public String texKey;

	public Piece(int id, String kind) {
		this.id = new Integer(id);
		this.kind = kind;
	}

	/**
	 * Keeps the id, so adding the copy replaces the original. triggered, frames and frame start
	 * over. place recomputes fine positions from the tile.
	 */
	public final Piece copy() {
		Piece piece = new Piece(id.intValue(), kind);
		piece.place(tileX, tileY, tileZ);
		piece.facing = facing;
		piece.visible = visible;
		piece.active = active;
		piece.usable = usable;
		piece.solid = solid;
		piece.marked = marked;
		piece.blocking = blocking;
		piece.dropped = dropped;
		piece.charge = charge;
		piece.chargeStep = chargeStep;
		piece.chargeMax = chargeMax;
		piece.layer = layer;
		piece.texKey = texKey;
		return piece;
	}

	// Puts the piece on the centre of a tile.
	public final void place(int x, int y, int z) {
		tileX = x;
		tileY = y;
		tileZ = z;
		// Centre of the tile: tile 2 → 320. Z is the tile's bottom.
		fineX = (x << 7) + 64;
		fineY = (y << 7) + 64;
		fineZ = z << 7;
	}
}
