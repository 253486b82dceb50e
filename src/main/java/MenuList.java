import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A list of text rows; draw shows the rows from startIndex up to endIndex, one font height
 * apart, centred on x from marginY down.
 */
public final class MenuList {
	public Vector items = new Vector();
	public int color;
	public int x;
	public int marginX;
	public int marginY;
	public int startIndex;
	public int endIndex;

	public final void draw(Graphics g) {
		int lineHeight = GameCanvas.getInstance().font.getHeight();
		g.setColor(color);
		// endIndex is exclusive and capped at the list size. E.g. start 2, end 5 draws rows 2-4 at
		// marginY plus 0, 1 and 2 line heights.
		for (int i = startIndex; i < endIndex && i < items.size(); i++) {
			g.drawString((String) items.elementAt(i), x, marginY + (i - startIndex) * lineHeight,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	public final void clear() {
		items.removeAllElements();
	}
}
