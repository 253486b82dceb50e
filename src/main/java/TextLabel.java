import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text, or a list of paragraphs, wrapped to a width in rows of lineHeight pixels and shown a
 * page of rows at a time. page is the page shown, pageCount the number of pages.
 */
public final class TextLabel {
	public int x;
	public int y;
	public int width;
	public int lineHeight;
	public int rows;
	public Font font;
	public String[] lines;
	public int page;
	public int pageCount;
	public int color;
	// -1 draws no box behind the text.
	public int backColor = -1;
	public int padding;
	// 0 left-aligned, 3 centred.
	public byte align;
	private String[] paragraphs;

	public TextLabel(String text, int x, int y, int width, int lineHeight, int rows, Font font) {
		this(new String[] { text }, x, y, width, lineHeight, rows, font);
	}

	public TextLabel(String[] paragraphs, int x, int y, int width, int lineHeight, int rows,
			Font font) {
		this.paragraphs = paragraphs;
		this.x = x;
		this.y = y;
		this.width = width;
		this.lineHeight = lineHeight;
		// A rows value under 1 becomes 1, so the page count never divides by zero.
		this.rows = rows > 0 ? rows : 1;
		this.font = font;
		layout();
	}

	public final void setStyle(byte align, int color, int backColor, int padding) {
		this.align = align;
		this.color = color;
		this.backColor = backColor;
		this.padding = padding;
	}

	/**
	 * Wraps the paragraphs to the width, word by word; a word wider than the line is cut. The label
	 * starts again at its first page.
	 */
	public final void layout() {
		Vector out = new Vector();
		for (int p = 0; p < paragraphs.length; p++) {
			String text = paragraphs[p] == null ? "" : paragraphs[p];
			String line = "";
			int start = 0;
			// A blank or null paragraph still gives one empty line, which keeps the gap between
			// paragraphs.
			if (text.trim().length() == 0) {
				out.addElement("");
				continue;
			}
			while (start < text.length()) {
				int end = text.indexOf(' ', start);
				if (end < 0) {
					end = text.length();
				}
				String word = text.substring(start, end);
				start = end + 1;
				// Runs of spaces give empty words, which are skipped.
				if (word.length() == 0) {
					continue;
				}
				String joined = line.length() == 0 ? word : line + " " + word;
				if (font.stringWidth(joined) <= width) {
					line = joined;
					continue;
				}
				// The line so far is emitted only if it holds text, so a too-wide first word
				// leaves no empty line before it.
				if (line.length() > 0) {
					out.addElement(line);
				}
				// Cuts the word into pieces that fit. cut never falls below 1, so a single
				// character wider than the line still goes out on its own. The last piece starts
				// the next line.
				while (font.stringWidth(word) > width && word.length() > 1) {
					int cut = word.length() - 1;
					while (cut > 1 && font.stringWidth(word.substring(0, cut)) > width) {
						cut--;
					}
					out.addElement(word.substring(0, cut));
					word = word.substring(cut);
				}
				line = word;
			}
			out.addElement(line);
		}
		lines = new String[out.size()];
		out.copyInto(lines);
		// Rounds up: 7 lines in 3 rows make 3 pages. An empty paragraph array gives no lines but
		// still one page.
		pageCount = (lines.length + rows - 1) / rows;
		if (pageCount < 1) {
			pageCount = 1;
		}
		page = 0;
	}

	public final void scrollForward() {
		if (page < pageCount - 1) {
			page++;
		}
	}

	public final void scrollBack() {
		if (page > 0) {
			page--;
		}
	}

	/** Turns to the next page; returns true when the last page was already shown. */
	public final boolean nextPage() {
		if (page >= pageCount - 1) {
			return true;
		}
		page++;
		return false;
	}

	public final void draw(Graphics g) {
		draw(g, x, y);
	}

	public final void draw(Graphics g, int x, int y) {
		int first = page * rows;
		// The last page may hold fewer rows, and the box is sized to the rows shown.
		int count = Math.min(rows, lines.length - first);
		if (backColor != -1) {
			g.setColor(backColor);
			g.fillRect(x - padding, y - padding, width + 2 * padding, count * lineHeight + 2
					* padding);
		}
		g.setFont(font);
		g.setColor(color);
		for (int i = 0; i < count; i++) {
			if (align == 3) {
				g.drawString(lines[first + i], x + width / 2, y + i * lineHeight, Graphics.TOP
						| Graphics.HCENTER);
			} else {
				g.drawString(lines[first + i], x, y + i * lineHeight, Graphics.TOP
						| Graphics.LEFT);
			}
		}
	}

	public final String toString() {
		StringBuffer text = new StringBuffer();
		// Joins the paragraphs as given, not the wrapped lines.
		for (int i = 0; i < paragraphs.length; i++) {
			text.append(i > 0 ? "\n" : "").append(paragraphs[i]);
		}
		return text.toString();
	}
}
