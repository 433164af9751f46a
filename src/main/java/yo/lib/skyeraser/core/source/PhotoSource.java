package yo.lib.skyeraser.core.source;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where the photo bytes come from; each openStream call returns a new stream over the same bytes.
 */
public interface PhotoSource {
	/**
	 * Callers close each stream they open.
	 */
	InputStream openStream() throws IOException;
}
