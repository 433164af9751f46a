package rs.lib.event;

public class Event {
	public String type;

	public Event(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
