import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 2D drawing helpers: image regions, outlined text, numbers from a digit strip, and images
 * recoloured with a colour table.
 */
public final class SpriteDraw {
	private SpriteDraw() {
	}

	/** Draws the w by h region of image at (srcX, srcY) with its top left at (x, y). */
	public static void draw(Graphics g, Image image, int x, int y, int srcX, int srcY, int w,
			int h) {
		if (w <= 0 || h <= 0) {
			return;
		}
		// clipRect narrows the current clip, so the clip is saved here and restored below; without
		// that, later drawing stays cut to this region.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(x, y, w, h);
		// Shifts the whole image so its (srcX, srcY) lands on (x, y), and the clip shows only the
		// w by h region. For example, srcX 16 drawn at x 40 places the image at x 24.
		g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** Draws text in color with a one-pixel outline in outline, at the anchor point (x, y). */
	public static void draw(Graphics g, int color, int outline, int x, int y, String text,
			int anchor) {
		g.setColor(outline);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Draws value in decimal from a strip of ten digit cells, each digitW by digitH, the digit d
	 * at (d * digitW, srcY). Digits stand spacing pixels apart from x on. With clip, each cell is
	 * cut out of the strip; without it the strip is drawn whole at the digit's place.
	 */
	public static void draw(Graphics g, Image strip, int value, int x, int y, int digitW,
			int digitH, int spacing, int srcY, boolean clip) {
		// Negative values draw as 0, so no minus sign reaches the digit arithmetic.
		String digits = Integer.toString(Math.max(0, value));
		for (int i = 0; i < digits.length(); i++) {
			int d = digits.charAt(i) - '0';
			if (clip) {
				draw(g, strip, x + i * spacing, y, d * digitW, srcY, digitW, digitH);
			} else {
				g.drawImage(strip, x + i * spacing, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Builds an image from an indexed PNG with the colour table of a .cpt file (RGB triples) in
	 * place of its own PLTE chunk.
	 */
	public static Image loadCompressed(String pngName, String tableName) throws java.io.IOException {
		byte[] png = Launcher.read(pngName);
		byte[] table = Launcher.read(tableName);
		// Skips the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte type, the data
		// and a 4-byte CRC, so the next chunk starts 12 + length on.
		int offset = 8;
		while (offset + 8 <= png.length) {
			int length = ((png[offset] & 0xff) << 24) | ((png[offset + 1] & 0xff) << 16)
					| ((png[offset + 2] & 0xff) << 8) | (png[offset + 3] & 0xff);
			String type = new String(png, offset + 4, 4, "ISO-8859-1");
			if (type.equals("PLTE")) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.write(png, 0, offset);
				// The length field counts only the data, that is, the table.
				writeInt(out, table.length);
				byte[] chunk = new byte[4 + table.length];
				// The CRC covers the type and the data but not the length, so the chunk holds the
				// type followed by the table.
				System.arraycopy(png, offset + 4, chunk, 0, 4);
				System.arraycopy(table, 0, chunk, 4, table.length);
				out.write(chunk, 0, chunk.length);
				writeInt(out, crc(chunk));
				int next = offset + 12 + length;
				out.write(png, next, png.length - next);
				png = out.toByteArray();
				break;
			}
			offset += 12 + length;
		}
		// With no PLTE chunk, the PNG bytes are passed on unchanged.
		return Image.createImage(png, 0, png.length);
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		// write(int) keeps only the low 8 bits, so the four shifts give the bytes high first, as
		// PNG wants.
		out.write(value >>> 24);
		out.write(value >>> 16);
		out.write(value >>> 8);
		out.write(value);
	}

	/**
	 * The CRC-32 that PNG chunks use, with the reflected polynomial, starting from all ones and
	 * inverted at the end.
	 */
	private static int crc(byte[] data) {
		int c = 0xffffffff;
		for (int i = 0; i < data.length; i++) {
			c ^= data[i] & 0xff;
			for (int k = 0; k < 8; k++) {
				c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
			}
		}
		return ~c;
	}
}
