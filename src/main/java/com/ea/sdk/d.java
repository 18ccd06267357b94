package com.ea.sdk;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Resources by id: resource N is the file /r/N of the jar.
 */
public class d extends InputStream {
	private final byte[] data;
	private int pos;

	public d(int id) throws IOException {
		data = a(id);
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
		int count = (int) Math.max(0, Math.min(n, data.length - pos));
		pos += count;
		return count;
	}

	/** Reads a little-endian 16-bit value. */
	public short b() throws IOException {
		if (pos + 2 > data.length) {
			throw new EOFException();
		}
		int low = data[pos++] & 0xff;
		return (short) (low | data[pos++] << 8);
	}

	/** Releases cached resource data; nothing is cached, every resource is read when asked for. */
	public static void a() {
	}

	/** The whole resource, or null when there is none. */
	public static byte[] a(int id) {
		InputStream in = d.class.getResourceAsStream("/r/" + id);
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
			return null;
		}
	}

	/** The image in resource id, or null when there is none. */
	public static f b(int id) {
		byte[] png = a(id);
		return png == null ? null : new f(Image.createImage(png, 0, png.length));
	}

	/** One image in several colour variants: -1 is the image as stored, any other id a whole image of its own. */
	public static f[] a(int imageId, int[] variantIds) {
		f[] pictures = new f[variantIds.length];
		for (int i = 0; i < variantIds.length; i++) {
			pictures[i] = b(variantIds[i] == -1 ? imageId : variantIds[i]);
		}
		return pictures;
	}
}
