/*
 * A PhotoSource over one entry of a zip archive: each openStream asks the ZipFile for a new stream
 * of that entry, so the ZipFile must stay open while this is used. toString shows archive!entry.
 */
package yo.lib.skyeraser.core.source;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipEntrySource implements PhotoSource {
	private final ZipEntry entry;
	private final ZipFile zipFile;

	public ZipEntrySource(ZipEntry entry, ZipFile zipFile) {
		this.entry = entry;
		this.zipFile = zipFile;
	}

	@Override
	public InputStream openStream() throws IOException {
		return zipFile.getInputStream(entry);
	}

	@Override
	public String toString() {
		return "ZipEntrySource: " + zipFile.getName() + "!" + entry.getName();
	}
}
