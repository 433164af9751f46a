package yo.lib.skyeraser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * A PNG file declaring the given size with only its first row of pixel data: enough for a bounds
 * decode, far too little for a full one.
 */
class PngHeader {
	static byte[] of(int width, int height) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// These are the fixed PNG signature bytes.
		out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(header);
		data.writeInt(width);
		data.writeInt(height);
		data.write(new byte[]{8, 2, 0, 0, 0});
		chunk(out, "IHDR", header.toByteArray());
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
			// Only one row is written: a filter byte plus three bytes a pixel, for example 120001
			// bytes for width 40000; all later rows are missing.
			deflater.write(new byte[1 + width * 3]);
		}
		chunk(out, "IDAT", pixels.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return bytes.toByteArray();
	}

	/**
	 * A chunk is its length, type and body, then a CRC over the type and body only, as PNG
	 * requires.
	 */
	private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(body);
		out.writeInt(body.length);
		out.writeBytes(type);
		out.write(body);
		out.writeInt((int) crc.getValue());
	}
}
