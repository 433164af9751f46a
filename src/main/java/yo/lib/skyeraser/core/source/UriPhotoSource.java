/*
 * A PhotoSource over a Uri: each openStream opens it anew through SourceOpener, so paths and file
 * Uris are read from disk and other schemes through the content resolver.
 */
package yo.lib.skyeraser.core.source;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class UriPhotoSource implements PhotoSource {
	private final Context context;
	private final Uri uri;

	public UriPhotoSource(Context context, Uri uri) {
		this.context = context;
		this.uri = uri;
	}

	@Override
	public InputStream openStream() throws IOException {
		return SourceOpener.open(context, uri);
	}

	@Override
	public String toString() {
		return "UriPhotoSource: " + uri;
	}
}
