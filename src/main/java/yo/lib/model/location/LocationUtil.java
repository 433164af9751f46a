package yo.lib.model.location;

/**
 * Location ids are GeoNames ids with the "gn:" prefix, e.g. "gn:5128581".
 */
public class LocationUtil {

	/**
	 * Adds the "gn:" prefix to a bare number ("5128581"); other ids and null stay as they are.
	 */
	public static String normalizeId(String id) {
		// Null and empty ids come back unchanged.
		if (id == null || id.length() == 0) return id;
		// Any non-digit, such as a prefix or a sign, means the id is already in its own form.
		for (int i = 0; i < id.length(); i++) {
			if (!Character.isDigit(id.charAt(i))) return id;
		}
		return "gn:" + id;
	}
}
