package rs.lib.graphics;

import android.view.KeyEvent;

import rs.lib.event.Event;

/**
 * A key event going through the stage; a listener that handles it sets consumed.
 */
public class KeyInput extends Event {
	public final KeyEvent keyEvent;
	public final long timeStamp;
	/**
	 * Starts false; a listener sets it and KeyHandler.handle returns it.
	 */
	public boolean consumed;

	public KeyInput(KeyEvent keyEvent, long timeStamp) {
		super("key");
		this.keyEvent = keyEvent;
		this.timeStamp = timeStamp;
	}
}
