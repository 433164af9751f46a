package rs.lib.graphics;

/**
 * A plain rectangle of its colour, standing in for content that is not there yet.
 */
public class Stub extends DisplayObject {
}
