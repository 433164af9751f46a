package rs.lib.event;

import android.os.Bundle;

public class Event {
	public String type;
	private Bundle myExtras;

	public Event(String type) {
		this.type = type;
	}

	/**
	 * An event with named values, e.g. the id of a widget that was added.
	 */
	public Event(String type, Bundle extras) {
		this.type = type;
		myExtras = extras;
	}

	public String getType() {
		return type;
	}

	public Bundle getExtras() {
		// Null for events made without extras.
		return myExtras;
	}
}
