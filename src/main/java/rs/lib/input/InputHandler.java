package rs.lib.input;

import rs.lib.event.EventDispatcher;
import rs.lib.graphics.KeyInput;
import rs.lib.graphics.Stage;

/**
 * Handles the stage's key input that no inputEvent listener consumed.
 */
public class InputHandler {
	private KeyHandler myKeyHandler = new KeyHandler();

	public InputHandler(Stage stage) {
	}

	public void dispose() {
		myKeyHandler.onKey = null;
	}

	public KeyHandler getKeyHandler() {
		return myKeyHandler;
	}

	public static class KeyHandler {
		/** listeners get the KeyInput and set consumed when they handle it */
		public EventDispatcher onKey = new EventDispatcher();

		public boolean handle(KeyInput input) {
			// Every listener gets the input; the return value tells whether any of them consumed
			// it.
			onKey.dispatch(input);
			return input.consumed;
		}
	}
}
