/*
 * A lazily created singleton that holds the answer cache and the weather tasks running now. A
 * WeatherTask adds itself on start and removes itself on finish; the start is then broadcast
 * through onNewTask, which each LocationWeatherPart filters by location and request. Provider ids
 * map to display names for the settings.
 */
package yo.lib.model.weather;

import java.util.ArrayList;
import java.util.HashMap;

import rs.lib.event.EventDispatcher;
import rs.lib.task.TaskEvent;
import yo.lib.model.weather.cache.WeatherCache;

/**
 * The weather providers, the answer cache and the weather tasks running now. onNewTask is
 * dispatched with a TaskEvent when a WeatherTask starts.
 */
public class WeatherManager {
	public static final String DEFAULT_CURRENT_PROVIDER = "metar";
	/**
	 * The debug list is this list plus one nowcasting id.
	 */
	public static final String[] CURRENT_PROVIDERS = new String[] {"metar", "yrno", "foreca", "nws"};
	public static final String[] DEBUG_CURRENT_PROVIDERS = new String[] {"metar", "yrno", "foreca", "foreca-nowcasting", "nws"};

	/**
	 * Ids without an entry are shown as the id itself.
	 */
	private static final HashMap<String, String> PROVIDER_NAMES = new HashMap<>();
	static {
		PROVIDER_NAMES.put("metar", "METAR (airport weather)");
		PROVIDER_NAMES.put("yrno", "yr.no");
		PROVIDER_NAMES.put("foreca", "Foreca");
		PROVIDER_NAMES.put("foreca-nowcasting", "Foreca Nowcasting");
		PROVIDER_NAMES.put("nws", "US National Weather Service");
	}

	private static WeatherManager ourInstance;

	public static WeatherManager geti() {
		if (ourInstance == null) ourInstance = new WeatherManager();
		return ourInstance;
	}

	public static String getProviderName(String providerId) {
		String name = PROVIDER_NAMES.get(providerId);
		return name != null ? name : providerId;
	}

	/**
	 * Null stands for the server's default current provider.
	 */
	public static String getCurrentProviderName(String providerId) {
		// E.g. null gives the name of "metar".
		return getProviderName(providerId != null ? providerId : DEFAULT_CURRENT_PROVIDER);
	}

	public final EventDispatcher onNewTask = new EventDispatcher();
	private final WeatherCache myCache = new WeatherCache();
	private final ArrayList<WeatherTask> myTasks = new ArrayList<>();

	public WeatherCache getCache() {
		return myCache;
	}

	/**
	 * Matches location and request only, so a running task for another provider of the same
	 * location also counts.
	 */
	public synchronized WeatherTask findWeatherTask(String locationId, String requestId) {
		for (WeatherTask task : myTasks) {
			WeatherRequest r = task.getRequest();
			if (r.locationId.equals(locationId) && r.requestId.equals(requestId)) return task;
		}
		return null;
	}

	void onTaskStart(WeatherTask task) {
		// The lock covers only the list change; dispatching outside it lets listeners call
		// findWeatherTask without waiting on the manager.
		synchronized (this) {
			myTasks.add(task);
		}
		// Dispatched on the thread that starts the task.
		onNewTask.dispatch(new TaskEvent("newTask", task));
	}

	synchronized void onTaskFinish(WeatherTask task) {
		myTasks.remove(task);
	}
}
