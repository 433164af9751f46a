package yo.lib.model.server;

import android.net.Uri;

/**
 * The one server setting. Weather, location info and search, and landscape files are all asked
 * from addresses derived from the server URL; setServerUrl(null) returns to the default.
 */
public class YoServer {
	public static final String DEFAULT_SERVER_URL = "http://weather.example";

	private static YoServer ourInstance;

	/**
	 * Created on first use.
	 */
	public static YoServer geti() {
		if (ourInstance == null) ourInstance = new YoServer();
		return ourInstance;
	}

	/**
	 * Location search address, given to the search screens.
	 */
	public String locationServerUrl;

	private String myServerUrl;

	private YoServer() {
		setServerUrl(null);
	}

	/**
	 * DebugOptions' serverUrl (or a test) overrides the default here.
	 */
	public void setServerUrl(String url) {
		// Null or empty selects the default. Trailing slashes are stripped so the suffixes added
		// below get exactly one slash: a URL ending in "//" loses both.
		if (url == null || url.length() == 0) url = DEFAULT_SERVER_URL;
		while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
		myServerUrl = url;
		// Recomputed on every set, overwriting any value assigned to the field.
		locationServerUrl = url + "/search";
	}

	public String getServerUrl() {
		return myServerUrl;
	}

	public String getServerName() {
		// The authority includes a port when the URL has one, e.g. "host:8080".
		return Uri.parse(myServerUrl).getAuthority();
	}

	/**
	 * Weather and location info requests go to this script.
	 */
	public String getServerScriptUrl() {
		return myServerUrl + "/server";
	}

	/**
	 * Landscape files are under getLandscapeServerUrl() + "/l/<id>/".
	 */
	public String getLandscapeServerUrl() {
		return myServerUrl;
	}
}
