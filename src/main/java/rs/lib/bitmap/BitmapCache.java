package rs.lib.bitmap;

import java.util.HashMap;
import java.util.Map;

import rs.lib.Log2;

/**
 * Bitmaps loaded from paths, counted by the textures that hold them; a bitmap is recycled when the
 * last one releases it. Shared and unshared bitmaps of one path are separate entries.
 */
public class BitmapCache {
	private static BitmapCache ourInstance;
	private final HashMap<String, Entry> myEntries = new HashMap<String, Entry>();

	public static synchronized BitmapCache getInstance() {
		if (ourInstance == null) {
			ourInstance = new BitmapCache();
		}
		return ourInstance;
	}

	private static String key(String path, boolean shared) {
		// The prefix keeps the shared and own bitmaps of one path under different keys.
		return (shared ? "shared:" : "own:") + path;
	}

	public synchronized BitmapData find(String path, boolean shared) {
		Entry entry = myEntries.get(key(path, shared));
		return entry == null ? null : entry.data;
	}

	/**
	 * Adds the bitmap with one holder.
	 */
	public synchronized void put(String path, boolean shared, BitmapData data) {
		// Starts a fresh count of 1; any earlier entry under the key is replaced along with its
		// count.
		Entry entry = new Entry();
		entry.data = data;
		entry.count = 1;
		myEntries.put(key(path, shared), entry);
	}

	public synchronized void retain(String path, boolean shared) {
		// Throws NullPointerException when nothing is cached under the key, while release only
		// warns.
		myEntries.get(key(path, shared)).count++;
	}

	public synchronized void release(String path, boolean shared) {
		String key = key(path, shared);
		Entry entry = myEntries.get(key);
		if (entry == null) {
			Log2.warning("BitmapCache.release(), not cached, path=" + path);
			return;
		}
		// Each put or retain must be matched by exactly one release.
		entry.count--;
		// At zero the bitmap is recycled and removed, so a later find returns null and the path
		// must be loaded again.
		if (entry.count == 0) {
			entry.data.recycle();
			myEntries.remove(key);
		}
	}

	public synchronized void printState() {
		for (Map.Entry<String, Entry> e : myEntries.entrySet()) {
			Log2.debug("BitmapCache, " + e.getKey() + ", count=" + e.getValue().count);
		}
	}

	private static class Entry {
		BitmapData data;
		int count;
	}
}
