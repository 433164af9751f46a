package rs.lib.texture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import rs.lib.AppHost;
import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.Application;
import rs.lib.graphics.Rect2;
import rs.lib.graphics.Texture;
import rs.lib.graphics.TextureLoadTask;

/**
 * Loads an atlas from the assets: the picture name + ".png" and its description name + ".json",
 * {"frames": {"walk_0000": [x, y, width, height], ...}}. Fails when either is missing.
 */
public class AtlasTask extends rs.lib.task.Task {
	/** the page grid callers ask for (-1: one page); this loader reads the sheet as one page */
	public int columns = -1;
	public int rows = -1;
	private final Application myApp;
	private final String myName;
	private TextureAtlas myAtlas;

	public AtlasTask(Application app, String name) {
		myApp = app;
		myName = name;
	}

	@Override
	protected void doStart() {
		final HashMap<String, Rect2> rects;
		// The description is read first, so a missing or broken json fails before any texture is
		// created.
		try {
			rects = readRects();
		}
		catch (IOException | JSONException e) {
			errorFinish(new RsError(e));
			return;
		}
		final Texture texture = myApp.createTextureFromPath(myName + ".png", false);
		final TextureLoadTask loader = new TextureLoadTask(texture);
		// The listener is added before start() in case the loader finishes inside that call.
		loader.onFinishSignal.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				if (loader.getError() != null) {
					// No atlas will own the texture after a failed load, so it is disposed here.
					texture.dispose();
					errorFinish(loader.getError());
					return;
				}
				// The atlas is set before finish(), so finish listeners and requestAtlas callbacks
				// see it.
				myAtlas = new TextureAtlas(texture, rects);
				finish();
			}
		});
		loader.start();
	}

	private HashMap<String, Rect2> readRects() throws IOException, JSONException {
		InputStream in = AppHost.getInstance().getContext().getAssets().open(myName + ".json");
		byte[] bytes;
		try {
			bytes = new byte[in.available()];
			int n = 0;
			while (n < bytes.length) n += in.read(bytes, n, bytes.length - n);
		}
		finally {
			in.close();
		}
		// Only "frames" is read. Each value must be an array of at least four numbers, else a
		// JSONException fails the task.
		JSONObject frames = new JSONObject(new String(bytes, "UTF-8")).getJSONObject("frames");
		HashMap<String, Rect2> rects = new HashMap<String, Rect2>();
		Iterator<String> keys = frames.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			JSONArray r = frames.getJSONArray(key);
			// The four numbers are read as x, y, width and height, in that order.
			rects.put(key, new Rect2((float) r.getDouble(0), (float) r.getDouble(1), (float) r.getDouble(2), (float) r.getDouble(3)));
		}
		return rects;
	}

	public TextureAtlas getAtlas() {
		return myAtlas;
	}

	/**
	 * Gives the atlas, null after a failure, once the task has finished.
	 */
	public void requestAtlas(final Callback callback) {
		// Once the task has finished, the callback runs at once, inside this call.
		if (isFinished()) {
			callback.onReady(myAtlas);
			return;
		}
		onFinishSignal.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				// The listener removes itself, so the callback runs once even if the task is
				// started again.
				onFinishSignal.remove(this);
				callback.onReady(myAtlas);
			}
		});
	}

	public interface Callback {
		void onReady(Atlas atlas);
	}
}
