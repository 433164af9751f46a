package rs.lib.graphics;

/**
 * The point a hit test converts from stage to local coordinates in place.
 */
public class HitPoint extends Point {
}
