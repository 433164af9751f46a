package yo.host.parallax;

import rs.lib.event.EventDispatcher;
import rs.lib.graphics.Point;

/**
 * Device rotation (radians about x and y) that the landscape follows with parallax; onChange
 * tells when it changes.
 */
public class ParallaxSource {
	public EventDispatcher onChange = new EventDispatcher();
	private final Point myRotation = new Point();

	public Point getRotation() {
		return myRotation;
	}
}
