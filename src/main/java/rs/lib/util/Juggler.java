package rs.lib.util;

/**
 * The stage's animation juggler; no animation is run through it yet, the stage only disposes it.
 */
public class Juggler {
	/**
	 * Holds nothing, so there is nothing to release.
	 */
	public void dispose() {
	}
}
