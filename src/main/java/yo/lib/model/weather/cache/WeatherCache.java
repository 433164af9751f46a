package yo.lib.model.weather.cache;

import org.json.JSONObject;

import java.util.HashMap;

import rs.lib.RsError;
import rs.lib.event.EventData;
import rs.lib.event.EventDispatcher;

/**
 * Answers by location, request and provider. onChange carries the entity that changed and is
 * dispatched on the thread that stored the answer.
 */
public class WeatherCache {
	public final EventDispatcher onChange = new EventDispatcher();
	private final HashMap<String, WeatherCacheEntity> myEntities = new HashMap<>();

	public synchronized WeatherCacheEntity getEntity(String locationId, String requestId, String providerId, boolean create) {
		// The key joins the three ids with "/"; a null providerId is part of the key as "null".
		String key = key(locationId, requestId, providerId);
		WeatherCacheEntity entity = myEntities.get(key);
		// Without create, a miss returns null and adds nothing.
		if (entity == null && create) {
			entity = new WeatherCacheEntity(locationId, requestId, providerId);
			myEntities.put(key, entity);
		}
		return entity;
	}

	/**
	 * True when there is no good answer or it is older than its expiry age.
	 */
	public boolean isExpired(String locationId, String requestId, String providerId) {
		WeatherCacheEntity entity = getEntity(locationId, requestId, providerId, false);
		// No entry counts as expired.
		return entity == null || entity.isExpired();
	}

	public void putResult(String locationId, String requestId, String providerId, String stationId, JSONObject json, long expireAgeSec) {
		WeatherCacheEntity entity = getEntity(locationId, requestId, providerId, true);
		// The entity is changed under the cache lock, but onChange is dispatched outside it, on
		// the calling thread.
		synchronized (this) {
			entity.setResult(stationId, json, expireAgeSec);
		}
		onChange.dispatch(new EventData("change", entity));
	}

	public void putError(String locationId, String requestId, String providerId, String stationId, RsError error) {
		WeatherCacheEntity entity = getEntity(locationId, requestId, providerId, true);
		synchronized (this) {
			entity.setError(stationId, error);
		}
		onChange.dispatch(new EventData("change", entity));
	}

	private static String key(String locationId, String requestId, String providerId) {
		return locationId + "/" + requestId + "/" + providerId;
	}
}
