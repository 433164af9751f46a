/*
 * Wraps org.json with path lookup and lenient typed reads. getValue splits off the last key and
 * walks the rest with getObject, and each typed getter converts what it finds or falls back to the
 * default. All writes go through one put that turns JSONException into IllegalArgumentException,
 * and the stream and file helpers use UTF-8.
 */
package rs.lib.json;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes JSON trees. A path is keys joined by "/" ("a/b" is key "b" of object "a").
 * Getters accept a null object or a missing path and then return null or the given default.
 */
public class JsonUtil {
	/**
	 * Used for every read and write, so the text never depends on the platform's default charset.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * The value at path, or null.
	 */
	public static Object getValue(JSONObject json, String path) {
		if (json == null) return null;
		// For "a/b/c" this gives the parent path "a/b" and the key "c"; a path with no "/" is read
		// straight from json.
		int p = path.lastIndexOf('/');
		if (p != -1) {
			json = getObject(json, path.substring(0, p));
			if (json == null) return null;
			path = path.substring(p + 1);
		}
		// opt returns null for a missing key, so a missing key and a missing parent both end in
		// null.
		return json.opt(path);
	}

	public static JSONObject getObject(JSONObject json, String path) {
		return getObject(json, path, false);
	}

	/**
	 * The object at path; with create, missing objects on the way are created.
	 */
	public static JSONObject getObject(JSONObject json, String path, boolean create) {
		if (json == null) return null;
		// Each segment must hold an object; a key holding another type counts as missing, and with
		// create it is replaced by an empty object.
		for (String key : path.split("/")) {
			JSONObject child = json.optJSONObject(key);
			if (child == null) {
				if (!create) return null;
				child = createObject(json, key);
			}
			json = child;
		}
		return json;
	}

	public static JSONArray findArray(JSONObject json, String path) {
		Object value = getValue(json, path);
		// A value of any other type, such as an object or a string, gives null.
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	public static Object get(JSONArray array, int index) {
		return array.opt(index);
	}

	public static String getString(JSONObject json, String path) {
		return getString(json, path, null);
	}

	public static String getString(JSONObject json, String path, String defaultValue) {
		Object value = getValue(json, path);
		// An explicit JSON null counts as missing; numbers and booleans come back as their text,
		// so 5 gives "5".
		return value == null || value == JSONObject.NULL ? defaultValue : value.toString();
	}

	public static boolean getBoolean(JSONObject json, String path, boolean defaultValue) {
		Object value = getValue(json, path);
		if (value instanceof Boolean) return (Boolean) value;
		// Only the exact strings "true" and "false" are accepted; "TRUE" or 1 give the default.
		if ("true".equals(value)) return true;
		if ("false".equals(value)) return false;
		return defaultValue;
	}

	public static int getInt(JSONObject json, String path) {
		return getInt(json, path, 0);
	}

	public static int getInt(JSONObject json, String path, int defaultValue) {
		// Goes through double, so 2.9 or "2.9" give 2 by truncation, and the cast clamps values
		// outside the int range to its limits.
		return (int) getDouble(json, path, defaultValue);
	}

	public static long getLong(JSONObject json, String path, long defaultValue) {
		Object value = getValue(json, path);
		// A double such as 3.7 truncates to 3; a string must be a whole number, so "3.7" gives the
		// default.
		if (value instanceof Number) return ((Number) value).longValue();
		if (value instanceof String) {
			try {
				return Long.parseLong((String) value);
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	public static double getDouble(JSONObject json, String path, double defaultValue) {
		Object value = getValue(json, path);
		if (value instanceof Number) return ((Number) value).doubleValue();
		if (value instanceof String) {
			try {
				return Double.parseDouble((String) value);
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	/**
	 * NaN when missing.
	 */
	public static float getFloat(JSONObject json, String path) {
		return (float) getDouble(json, path, Double.NaN);
	}

	/**
	 * A null value removes the key.
	 */
	public static void putString(JSONObject json, String key, String value) {
		put(json, key, value);
	}

	public static void putBoolean(JSONObject json, String key, boolean value) {
		put(json, key, value);
	}

	public static void putInt(JSONObject json, String key, int value) {
		put(json, key, value);
	}

	public static void putLong(JSONObject json, String key, long value) {
		put(json, key, value);
	}

	public static void putDouble(JSONObject json, String key, double value) {
		put(json, key, value);
	}

	public static void putObject(JSONObject json, String key, JSONObject value) {
		put(json, key, value);
	}

	public static void putArray(JSONObject json, String key, JSONArray value) {
		put(json, key, value);
	}

	/**
	 * Puts a new empty object under key, replacing what was there, and returns it.
	 */
	public static JSONObject createObject(JSONObject json, String key) {
		JSONObject child = new JSONObject();
		put(json, key, child);
		return child;
	}

	public static void removeNode(JSONObject json, String path) {
		// Splits the path the same way getValue does; a missing parent or a null json makes the
		// call a no-op.
		int p = path.lastIndexOf('/');
		if (p != -1) {
			json = getObject(json, path.substring(0, p));
			path = path.substring(p + 1);
		}
		if (json != null) json.remove(path);
	}

	private static void put(JSONObject json, String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			// only a NaN or infinite number gets here
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Indented text, for people.
	 */
	public static String formatJson(JSONObject json) {
		if (json == null) return "null";
		try {
			// Indents by two spaces per level.
			return json.toString(2);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Compact text, for storage.
	 */
	public static String toJsonString(JSONObject json) {
		return json.toString();
	}

	public static JSONObject readFromStream(InputStream is) throws IOException, JSONException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// Reads to the end before decoding, so a multibyte character split across two buffer reads
		// stays whole; closing is is left to the caller.
		while ((n = is.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return new JSONObject(new String(out.toByteArray(), UTF8));
	}

	/**
	 * Writes the text and flushes; the stream stays open (it may be a zip entry).
	 */
	public static void writeToStream(OutputStream os, JSONObject json) {
		try {
			// The writer is flushed but not closed, because closing it would also close os.
			Writer writer = new OutputStreamWriter(os, UTF8);
			writer.write(json.toString());
			writer.flush();
		} catch (IOException e) {
			// Wraps the IOException as unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	public static void writeToFile(File file, JSONObject json) throws IOException {
		FileOutputStream os = new FileOutputStream(file);
		try {
			// Replaces any existing file; close runs even when the write fails.
			os.write(json.toString().getBytes(UTF8));
		} finally {
			os.close();
		}
	}
}
