package yo.lib.model.location;

import android.net.Uri;

import yo.lib.model.server.YoServer;

/**
 * Asks the server for a location's info by id.
 */
public class ServerLocationInfoRequest {
	public final String locationId;
	private boolean myIsForceUpdate;

	public ServerLocationInfoRequest(String locationId) {
		this.locationId = locationId;
	}

	/**
	 * Ask the server even when complete info is already known.
	 */
	public void setForceUpdate(boolean value) {
		myIsForceUpdate = value;
	}

	public boolean isForceUpdate() {
		return myIsForceUpdate;
	}

	/**
	 * e.g. "<script url>?request=location_info&location=gn:5128581"; Uri encodes the id.
	 */
	public String getUrl() {
		return Uri.parse(YoServer.geti().getServerScriptUrl()).buildUpon()
			.appendQueryParameter("request", "location_info")
			.appendQueryParameter("location", locationId)
			.build().toString();
	}
}
