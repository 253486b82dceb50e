import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads text resources.
 */
public final class Launcher {
	/**
	 * Reads a UTF-8 text resource into lines, one line a slot, dropping carriage returns. Stops
	 * when lines is full. Returns the number of lines read; a missing resource reads none.
	 */
	public final int readLines(String name, String[] lines) {
		int count = 0;
		try {
			String text = new String(read(name), "UTF-8");
			int start = 0;
			// Stops when lines is full and drops the rest. A trailing newline adds no empty last
			// line; empty lines inside are kept as "".
			while (start < text.length() && count < lines.length) {
				int end = text.indexOf('\n', start);
				if (end < 0) {
					end = text.length();
				}
				String line = text.substring(start, end);
				if (line.endsWith("\r")) {
					line = line.substring(0, line.length() - 1);
				}
				lines[count++] = line;
				start = end + 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	/** The bytes of a resource. */
	public static byte[] read(String name) throws IOException {
		InputStream in = Launcher.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("missing " + name);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// read returns -1 at the end; it reads 0 only into an empty buffer.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
