package rs.lib.task;

/**
 * A task that does nothing itself: whoever holds it calls done() (or errorFinish/cancel).
 */
public class ManualTask extends Task {
}
