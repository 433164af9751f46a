/*
 * A cumulus cloud layer that builds the fun mode's figure controller on itself and hands it out.
 */
package yo.lib.stage.sky.clouds;

import rs.lib.graphics.DisplayContainer;

public class CumulusClouds extends DisplayContainer {
	private final AmelieController myAmelieController = new AmelieController(this);

	public AmelieController getAmelieController() {
		return myAmelieController;
	}
}
