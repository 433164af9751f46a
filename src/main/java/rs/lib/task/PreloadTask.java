package rs.lib.task;

/**
 * The queue of what must be loaded before something (e.g. a landscape) is shown.
 */
public class PreloadTask extends TaskQueue {
}
