package rs.lib.json;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.RsError;
import rs.lib.task.Task;

/**
 * Loads a JSON document from a URL (http, https or file) on a background thread; the result is
 * taken on the starting thread. Errors: id "loadError" when it can't be read (an http status
 * other than 200 included), "java.net.UnknownHostException" when the host is not found (weather
 * updates retry those sooner), "parseError" when it is not JSON.
 */
public class LoadTask extends Task {
	private final String myUrl;
	private JSONObject myJson;

	public LoadTask(String url) {
		myUrl = url;
	}

	public JSONObject getJson() {
		return myJson;
	}

	@Override
	protected void doStart() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject json = null;
				RsError error = null;
				try {
					json = load();
				} catch (IOException e) {
					// An unknown host keeps its class name as the id so callers can tell it apart;
					// every other read failure shares "loadError".
					error = new RsError(e instanceof UnknownHostException ? e.getClass().getName() : "loadError", "Can't load " + myUrl + ": " + e);
				} catch (JSONException e) {
					error = new RsError("parseError", "Not JSON at " + myUrl + ": " + e.getMessage());
				}
				final JSONObject result = json;
				final RsError resultError = error;
				// The result is handed to the starting thread; myJson is written only there.
				myThreadController.post(new Runnable() {
					@Override
					public void run() {
						// A task that stopped running in the meantime ignores the result.
						if (!myIsRunning) return;
						if (resultError != null) {
							errorFinish(resultError);
							return;
						}
						myJson = result;
						done();
					}
				});
			}
		}, "LoadTask").start();
	}

	private JSONObject load() throws IOException, JSONException {
		URLConnection connection = new URL(myUrl).openConnection();
		// A file URL has no status and is read directly.
		if (connection instanceof HttpURLConnection) {
			int status = ((HttpURLConnection) connection).getResponseCode();
			// Any status but 200 is an error, 204 and 3xx included.
			if (status != HttpURLConnection.HTTP_OK) throw new IOException("http status " + status);
		}
		InputStream is = connection.getInputStream();
		try {
			return JsonUtil.readFromStream(is);
		} finally {
			// Closed even when the text is not JSON.
			is.close();
		}
	}
}
