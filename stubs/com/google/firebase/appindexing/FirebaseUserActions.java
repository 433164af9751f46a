// Stand-in for Firebase App Indexing's FirebaseUserActions: nothing is recorded or sent anywhere.
package com.google.firebase.appindexing;

public final class FirebaseUserActions {
	private static final FirebaseUserActions ourInstance = new FirebaseUserActions();

	public static FirebaseUserActions getInstance() {
		return ourInstance;
	}

	public void start(Action action) {
	}

	public void end(Action action) {
	}
}
