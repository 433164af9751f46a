package rs.lib.event;

/**
 * An event that carries a value, e.g. the delta of a "change".
 */
public class EventData extends Event {
	public Object data;

	public EventData(String type, Object data) {
		super(type);
		// Any type; listeners cast it to what the event type implies.
		this.data = data;
	}
}
