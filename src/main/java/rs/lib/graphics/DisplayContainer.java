package rs.lib.graphics;

/**
 * The name some callers give DisplayObjectContainer.
 */
public class DisplayContainer extends DisplayObjectContainer {
}
