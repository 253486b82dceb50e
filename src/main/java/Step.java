/** A tile on a unit's path. */
public final class Step {
	/**
	 * In tiles, not the fine units of Unit positions.
	 */
	public int tileX;
	public int tileY;

	public Step(int tileX, int tileY) {
		this.tileX = tileX;
		this.tileY = tileY;
	}
}
