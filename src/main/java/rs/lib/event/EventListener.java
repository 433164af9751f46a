/*
 * Callback an EventDispatcher calls with each event, which may be null.
 */
package rs.lib.event;

public interface EventListener {
	void onEvent(Event event);
}
