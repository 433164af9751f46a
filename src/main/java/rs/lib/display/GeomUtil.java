package rs.lib.display;

import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.Vector2;

/**
 * Moves points across one display object's own transform.
 */
public class GeomUtil {
	/**
	 * From the object's coordinates to its parent's, in place.
	 */
	public static Vector2 transformPoint(DisplayObject dob, Vector2 p) {
		// Changes p itself; pass a copy to keep the original.
		dob.transformToParent(p);
		return p;
	}

	/**
	 * From the parent's coordinates into the object's, written to out (which may be p).
	 */
	public static Vector2 transformPointInto(DisplayObject dob, Vector2 p, Vector2 out) {
		// Copied first, so p stays unchanged unless out is p.
		out.x = p.x;
		out.y = p.y;
		dob.transformFromParent(out);
		return out;
	}
}
