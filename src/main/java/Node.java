/**
 * A tile of a path search. cost counts the steps from the start; estimate is the negated
 * Manhattan distance to the goal, so cost - estimate is steps taken plus steps still to go.
 */
public final class Node {
	public Node parent;
	public int x;
	public int y;
	public int cost;
	public int estimate;

	public Node(Node parent, int x, int y) {
		this.parent = parent;
		this.x = x;
		this.y = y;
	}

	public final void setCost(byte[][] map) {
		// A start node (no parent) costs 0; each step adds 1.
		cost = parent == null ? 0 : parent.cost + 1;
	}

	public final void setEstimate(int goalX, int goalY, byte[][] map) {
		// Example: node (1,1) with goal (4,3) gives -5, so cost - estimate = cost + 5.
		estimate = -(Math.abs(goalX - x) + Math.abs(goalY - y));
	}
}
