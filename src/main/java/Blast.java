/**
 * One charge or marked piece of a C4 chain; it goes off when its timer reaches 0.
 */
public final class Blast {
	public int id;
	public int timer;
	/**
	 * Whole tiles, not fine positions.
	 */
	public int tileX;
	public int tileY;

	public Blast(int id, int timer, int tileX, int tileY) {
		this.id = id;
		this.timer = timer;
		this.tileX = tileX;
		this.tileY = tileY;
	}
}
