/*
 * Checks that a listener added twice is called once per dispatch. Listeners removed during a
 * dispatch must still receive that event but no later ones.
 */
package rs.lib.event;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;

public class EventDispatcherTest {
	@Test
	public void listenersRemovedDuringDispatchStillGetThatEvent() {
		final EventDispatcher d = new EventDispatcher();
		final ArrayList<String> calls = new ArrayList<String>();
		final EventListener last = new EventListener() {
			@Override
			public void onEvent(Event event) {
				calls.add("last");
			}
		};
		EventListener once = new EventListener() {
			@Override
			public void onEvent(Event event) {
				calls.add("once");
				d.remove(this);
				d.remove(last);
			}
		};
		d.add(once);
		d.add(once);
		d.add(last);
		// A null event is accepted.
		d.dispatch(null);
		d.dispatch(new Event("again"));
		assertEquals("[once, last]", calls.toString());
	}
}
