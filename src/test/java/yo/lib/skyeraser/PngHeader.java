package yo.lib.skyeraser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * The start of a PNG file (signature and IHDR) declaring the given size: enough for a bounds decode.
 */
class PngHeader {
	static byte[] of(int width, int height) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		ByteArrayOutputStream chunk = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(chunk);
		data.writeBytes("IHDR");
		data.writeInt(width);
		data.writeInt(height);
		data.write(new byte[]{8, 6, 0, 0, 0});
		byte[] body = chunk.toByteArray();
		CRC32 crc = new CRC32();
		crc.update(body);
		out.writeInt(body.length - 4);
		out.write(body);
		out.writeInt((int) crc.getValue());
		return bytes.toByteArray();
	}
}
