// Stand-in for Google App Indexing's AndroidAppUri: reads the package of an android-app:// URI.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class AndroidAppUri {
	private final Uri myUri;

	private AndroidAppUri(Uri uri) {
		myUri = uri;
	}

	public static AndroidAppUri newAndroidAppUri(Uri uri) {
		if (!"android-app".equals(uri.getScheme())) throw new IllegalArgumentException("android-app scheme is required: " + uri);
		return new AndroidAppUri(uri);
	}

	public String getPackageName() {
		return myUri.getHost();
	}
}
