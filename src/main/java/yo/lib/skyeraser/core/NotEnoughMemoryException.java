package yo.lib.skyeraser.core;

import java.io.IOException;

/**
 * Thrown by PhotoIO when no sample size lets the photo and its working buffers fit in memory.
 */
public class NotEnoughMemoryException extends IOException {
	/**
	 * Extends IOException, so code catching I/O failures catches it too; SkyEraserActivity still
	 * tells it apart to show the memory message.
	 */
	public NotEnoughMemoryException(String message) {
		super(message);
	}
}
