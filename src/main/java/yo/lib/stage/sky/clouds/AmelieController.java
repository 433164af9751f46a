package yo.lib.stage.sky.clouds;

import rs.lib.graphics.DisplayContainer;
import rs.lib.graphics.Stub;

/**
 * The fun mode's figure among the cumulus clouds: shown only while enabled.
 */
public class AmelieController {
	private final Stub myFigure = new Stub();

	public AmelieController(DisplayContainer clouds) {
		myFigure.name = "amelie";
		// Hidden from the start; only setEnabled(true) shows it.
		myFigure.setVisible(false);
		clouds.addChild(myFigure);
	}

	public void setEnabled(boolean enabled) {
		myFigure.setVisible(enabled);
	}
}
