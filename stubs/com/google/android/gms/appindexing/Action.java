// Stand-in for Google App Indexing's Action (com.google.android.gms.appindexing): a plain value.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {
	public static final String TYPE_VIEW = "http://schema.org/ViewAction";

	private Action() {
	}

	/**
	 * All arguments are dropped in this stub; App Indexing keeps them in the action it builds.
	 */
	public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
		return new Action();
	}
}
