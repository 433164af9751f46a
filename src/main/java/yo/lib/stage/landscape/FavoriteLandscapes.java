package yo.lib.stage.landscape;

import java.util.ArrayList;

import rs.lib.event.EventDispatcher;

/**
 * Ids of the landscapes offered to the user and the id used by default; apply() reports a change.
 */
public class FavoriteLandscapes {
	public EventDispatcher onChange = new EventDispatcher();
	private ArrayList<String> myIds = new ArrayList<>();
	private String myDefaultId;
	/**
	 * Changes add up until apply(), which dispatches onChange once for all of them.
	 */
	private boolean myIsChanged;

	public void clear() {
		if (myIds.isEmpty()) return;
		myIds.clear();
		myIsChanged = true;
	}

	public void add(String id) {
		// Duplicates are ignored, and ids keep the order they were first added in.
		if (myIds.contains(id)) return;
		myIds.add(id);
		myIsChanged = true;
	}

	public void setDefaultId(String id) {
		// Null-safe compare; setting the same id again does not count as a change.
		if (id == null ? myDefaultId == null : id.equals(myDefaultId)) return;
		myDefaultId = id;
		myIsChanged = true;
	}

	public String getDefaultId() {
		return myDefaultId;
	}

	/**
	 * This is the live list; changing it directly does not mark a change for apply().
	 */
	public ArrayList<String> getIds() {
		return myIds;
	}

	public void apply() {
		if (!myIsChanged) return;
		myIsChanged = false;
		onChange.dispatch(null);
	}
}
