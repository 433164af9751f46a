package rs.lib.event;

import java.util.ArrayList;

/**
 * Calls its listeners in the order they were added. A listener is added once; dispatch runs over a
 * copy of the list, so listeners may add or remove listeners (themselves too) while being called.
 */
public class EventDispatcher {
	private final ArrayList<EventListener> myListeners = new ArrayList<EventListener>();

	public synchronized void add(EventListener listener) {
		// Duplicates are ignored, so a listener is called once per dispatch.
		if (!myListeners.contains(listener)) myListeners.add(listener);
	}

	public synchronized void remove(EventListener listener) {
		// Removing an absent listener does nothing.
		myListeners.remove(listener);
	}

	public void addListener(EventListener listener) {
		add(listener);
	}

	public void removeListener(EventListener listener) {
		remove(listener);
	}

	public void dispatch(Event event) {
		EventListener[] listeners;
		// The list is copied under the lock and listeners are called outside it. A listener
		// removed mid-dispatch still gets the current event.
		synchronized (this) {
			if (myListeners.isEmpty()) return;
			listeners = myListeners.toArray(new EventListener[myListeners.size()]);
		}
		for (EventListener listener : listeners) {
			listener.onEvent(event);
		}
	}
}
