/*
 * Stand-in for the M3G (JSR 184) class of this name: no implementation is served anywhere, so this
 * holds only the members the game calls. It draws no 3D.
 */
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads a resource: a PNG gives one Image2D. Any other file is a placeholder scene in plain
 * text, one node a line ('#' starts a comment), "Mesh 12", "Group 7" or "SkinnedMesh 3" (kind and user ID); it gives one
 * World that holds those nodes in file order.
 */
public class Loader {
	private static final byte[] PNG = { (byte) 0x89, 0x50, 0x4e, 0x47 };

	public static Object3D[] load(String name) throws IOException {
		InputStream in = Loader.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("resource not found: " + name);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		byte[] data = out.toByteArray();
		if (data.length > 4 && data[0] == PNG[0] && data[1] == PNG[1] && data[2] == PNG[2]
				&& data[3] == PNG[3]) {
			return new Object3D[] { new Image2D(Image2D.RGBA, Image.createImage(data, 0,
					data.length)) };
		}
		// Unlike M3G's Loader, which reads the binary M3G format, anything that is not a PNG is
		// read as this text.
		World world = new World();
		String[] lines = new String(data, "UTF-8").split("\n");
		for (int i = 0; i < lines.length; i++) {
			String[] fields = lines[i].trim().split("\\s+");
			if (fields.length < 2 || fields[0].startsWith("#")) {
				continue;
			}
			Node node;
			if (fields[0].equals("Mesh")) {
				node = new Mesh();
			} else if (fields[0].equals("SkinnedMesh")) {
				node = new SkinnedMesh();
			} else if (fields[0].equals("Group")) {
				node = new Group();
			} else {
				throw new IOException("unknown node kind in " + name + ": " + fields[0]);
			}
			node.setUserID(Integer.parseInt(fields[1]));
			world.addChild(node);
		}
		return new Object3D[] { world };
	}
}
