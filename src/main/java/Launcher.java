import java.io.InputStream;

/**
 * Reads text resources.
 */
public final class Launcher {
	/**
	 * Reads a UTF-8 text resource into lines, one line a slot, dropping carriage returns. Stops
	 * when lines is full. Returns the number of lines read, 0 when the resource is missing.
	 */
	public final int readLines(String name, String[] lines) {
		int count = 0;
		try {
			InputStream in = getClass().getResourceAsStream(name);
			if (in == null) {
				return 0;
			}
			java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;) {
				data.write(buffer, 0, n);
			}
			in.close();
			String text = new String(data.toByteArray(), "UTF-8");
			int start = 0;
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
}
