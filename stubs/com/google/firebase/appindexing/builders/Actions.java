// Stand-in for Firebase App Indexing's builders.Actions.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

public final class Actions {

	/**
	 * Name and URL are dropped in this stub; Firebase keeps them in the action.
	 */
	public static Action newView(String name, String url) {
		return new Action();
	}
}
