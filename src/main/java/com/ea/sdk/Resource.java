package com.ea.sdk;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Resources by id: resource N is the file /r/N of the jar.
 */
public class Resource extends InputStream {
	private final byte[] data;
	private int pos;

	/**
	 * The whole resource is read at once; a missing file throws instead of giving an empty stream.
	 */
	public Resource(int id) throws IOException {
		data = load(id);
		if (data == null) {
			throw new IOException("no resource " + id);
		}
	}

	public int read() {
		return pos < data.length ? data[pos++] & 0xff : -1;
	}

	public int available() {
		return data.length - pos;
	}

	public long skip(long n) {
		// Clamps to what is left and never moves back: a negative n skips 0.
		int count = (int) Math.max(0, Math.min(n, data.length - pos));
		pos += count;
		return count;
	}

	/** Reads a little-endian 16-bit value. */
	public short readShort() throws IOException {
		// Both bytes are checked first, so a short read leaves pos where it was.
		if (pos + 2 > data.length) {
			throw new EOFException();
		}
		int low = data[pos++] & 0xff;
		// Low byte first: bytes 0x34, 0x12 give 0x1234; the cast keeps the 16 bits as a signed
		// value.
		return (short) (low | data[pos++] << 8);
	}

	/** Releases cached resource data; nothing is cached, every resource is read when asked for. */
	public static void release() {
	}

	/** The whole resource, or null when there is none. */
	public static byte[] load(int id) {
		InputStream in = Resource.class.getResourceAsStream("/r/" + id);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			for (int n; (n = in.read(chunk)) > 0;) {
				out.write(chunk, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			// A read error counts the same as a missing resource.
			return null;
		}
	}

	/** The image in resource id, or null when there is none. */
	public static Picture loadPicture(int id) {
		byte[] png = load(id);
		return png == null ? null : new Picture(Image.createImage(png, 0, png.length));
	}

	/** One image in several colour variants: -1 is the image as stored, any other id a whole image of its own. */
	public static Picture[] loadPictures(int imageId, int[] variantIds) {
		Picture[] pictures = new Picture[variantIds.length];
		for (int i = 0; i < variantIds.length; i++) {
			// A missing variant leaves a null entry at its index.
			pictures[i] = loadPicture(variantIds[i] == -1 ? imageId : variantIds[i]);
		}
		return pictures;
	}
}
