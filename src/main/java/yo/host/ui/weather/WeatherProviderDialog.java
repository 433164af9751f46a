/*
 * Shows a single-choice dialog of weather providers for one location's current weather, with a
 * Default entry first, and fills each row with a temperature and an icon as results arrive. The
 * constructor builds providerIds and providerItems as parallel lists. showDialog creates the
 * shared itemStates map and the adapter, then requestWeather applies fresh cache entries and
 * starts a queue of WeatherTasks. Each finished task calls updateProviderItem, which stores a row
 * state keyed by item id and redraws the list. Picking a row records its id and dismisses the
 * dialog, and every dismissal dispatches changeSignal, so callers read getProviderId from that
 * signal.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.locale.Strings;
import rs.lib.task.TaskFinishEvent;
import rs.lib.task.TaskQueue;
import rs.lib.util.ExceptionUtil;

import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherTask;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.model.Weather;
import yo.lib.ui.weather.WeatherIcon;
import yo.lib.ui.weather.WeatherIconPicker;
import yo.widget.WidgetIcons;

public class WeatherProviderDialog {
	/**
	 * Dispatched with a null event on every dismissal, whether or not a row was picked.
	 */
	public EventDispatcher changeSignal = new EventDispatcher();
	/**
	 * A weak reference doesn't keep the activity reachable; showDialog hands its current value
	 * straight to the builder.
	 */
	private final WeakReference<Activity> activityRef;
	private LocationInfo location;
	/**
	 * Parallel to providerItems: index i of each list describes the same provider, and index 0 is
	 * the empty default id.
	 */
	private List<String> providerIds;
	private List<ProviderAdapter.ProviderItem> providerItems;
	/**
	 * Created anew by each showDialog and shared with the adapter; keyed by item id, with "" for
	 * the default row.
	 */
	private Map<String, ProviderAdapter.ItemState> itemStates;
	/**
	 * null means the default provider; set by selectProvider or setProviderId.
	 */
	private String providerId;
	private ProviderAdapter adapter;
	/**
	 * Scratch object reused by updateProviderItem, which overwrites it from cache JSON before
	 * reading the temperature and icon.
	 */
	private Weather currentWeather = new Weather();
	private boolean dayTime;
	private WeatherIconPicker iconPicker = new WeatherIconPicker();
	private DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			changeSignal.dispatch(null);
		}
	};

	private TaskQueue weatherTasks;

	public WeatherProviderDialog(Activity activity, LocationInfo locationInfo) {
		this.activityRef = new WeakReference<Activity>(activity);
		this.location = locationInfo;
		// Debug builds list the debug provider set instead.
		String[] providerIds = WeatherManager.CURRENT_PROVIDERS;
		if (Log2.debug) {
			providerIds = WeatherManager.DEBUG_CURRENT_PROVIDERS;
		}
		this.providerIds = new ArrayList<String>();
		// the empty id stands for the location's default provider
		this.providerIds.add("");
		this.providerIds.addAll(Arrays.asList(providerIds));
		providerItems = new ArrayList<ProviderAdapter.ProviderItem>();
		for (int i = 0; i < this.providerIds.size(); i++) {
			String providerId = this.providerIds.get(i);
			String name = WeatherManager.getProviderName(providerId);
			ProviderAdapter.ProviderItem item = new ProviderAdapter.ProviderItem();
			if (ExceptionUtil.equal(providerId, "foreca-nowcasting")) {
				item.description = "By Foreca";
			}
			item.id = providerId;
			item.name = name;
			// Row 0 is the default entry; its description names the provider the server currently
			// assigns to this location, and null is passed when the server info has none.
			if (i == 0) {
				item.name = Strings.get("Default");
				ServerLocationInfo info = locationInfo.getServerInfo();
				String currentProviderId = null;
				if (info.getCurrentProviderId() != null) {
					currentProviderId = info.getCurrentProviderId();
				}
				item.description = WeatherManager.getCurrentProviderName(currentProviderId);
			}
			providerItems.add(item);
		}
	}

	/**
	 * Cancels the running weather queue and drops it; a queue that is absent or already stopped is
	 * left as it is.
	 */
	public void cancelTasks() {
		if (weatherTasks == null || !weatherTasks.isRunning()) {
			return;
		}

		weatherTasks.cancel();
		weatherTasks = null;
	}

	/**
	 * Both null and "" check the default row.
	 */
	public void showDialog(String providerId) {
		if (providerId == null) {
			providerId = "";
		}
		itemStates = new HashMap<String, ProviderAdapter.ItemState>();
		Activity activity = activityRef.get();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		String title = location.getName() + " - " + Strings.get("Current weather");
		builder.setTitle(title);
		// An id not in providerIds gives -1, so no row is checked.
		int checkedItem = providerIds.indexOf(providerId);
		if ("".equals(providerId)) {
			checkedItem = 0;
		}
		ProviderAdapter adapter = new ProviderAdapter(activityRef.get(), providerItems, checkedItem, itemStates);
		adapter.setShowWeather(true);
		// A pick records the id and then dismisses, which fires changeSignal.
		builder.setSingleChoiceItems(adapter, checkedItem, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectProvider(which);
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		ListView listView = dialog.getListView();
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		dialog.setOnDismissListener(onDismissListener);
		dialog.show();
		// Stored before requestWeather, because fresh cache entries are applied synchronously and
		// redraw through this adapter.
		this.adapter = adapter;
		requestWeather();
	}

	/**
	 * Runs once per provider task and reads the entity from the cache only if the task succeeded;
	 * a failed task passes null, so the row shows no temperature and the unsupported icon.
	 */
	private EventListener taskFinishListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			WeatherTask task = (WeatherTask)((TaskFinishEvent)event).getTask();
			task.onFinishSignal.remove(this);
			WeatherRequest request = task.getRequest();
			WeatherCacheEntity entity = null;
			WeatherCache cache = WeatherManager.geti().getCache();
			if (task.isSuccess()) {
				entity = cache.getEntity(request.locationId, request.requestId, request.providerId, false);
			}
			updateProviderItem(request.providerId, entity);
		}
		
	};
	/**
	 * Clears the queue reference once the whole queue finishes, so cancelTasks then has nothing to
	 * cancel.
	 */
	private EventListener groupFinishListener = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			if (groupFinishListener == null || weatherTasks == null) {
				return;
			}
			weatherTasks.onFinishSignal.remove(groupFinishListener);
			weatherTasks = null;
		}
	};

	private void requestWeather() {
		// The queue of an earlier showing that still runs is cancelled, so its finish cannot
		// drop this one.
		cancelTasks();
		weatherTasks = new TaskQueue();
		LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
		// One request per provider, including the default. For "" the request's providerId is left
		// unset, and updateProviderItem maps a null id back to the "" row.
		for (String providerId : providerIds) {
			String id = locationManager.resolveId(location.getId());
			WeatherRequest request = new WeatherRequest(id, "current");
			if (!"".equals(providerId)) {
				request.providerId = providerId;
			}
			WeatherCache cache = WeatherManager.geti().getCache();
			// A fresh cache entry fills the row at once, but a task is still queued for every
			// provider, whether or not its entry is fresh.
			if (!cache.isExpired(request.locationId, request.requestId, request.providerId)) {
				WeatherCacheEntity entity = cache.getEntity(request.locationId, request.requestId, request.providerId, false);
				updateProviderItem(request.providerId, entity);
			}
			
			WeatherTask weatherTask = new WeatherTask(request);
			weatherTask.onFinishSignal.add(taskFinishListener);
			weatherTasks.add(weatherTask, true, "parallel");
		}
		weatherTasks.onFinishSignal.add(groupFinishListener);
		weatherTasks.start();
	}

	public void setDayTime(boolean value) {
		dayTime = value;
	}
	
	/**
	 * Precondition: providerId (null for the default) is one of providerIds. Without an entity the
	 * row gets no temperature and the unsupported icon. With one, the JSON is reflected into
	 * currentWeather to format the temperature and pick an icon, offset by the default widget icon
	 * id.
	 */
	private void updateProviderItem(String providerId, WeatherCacheEntity entity) {
		String itemId = providerId == null ? "" : providerId;
		
		int i = providerIds.indexOf(itemId);
		ProviderAdapter.ProviderItem item = providerItems.get(i);

		int widgetIconId = WidgetIcons.getDefaultIconId(null);
		ProviderAdapter.ItemState itemState = new ProviderAdapter.ItemState();
		itemState.temperature = null;
		itemState.iconId = WeatherIcon.UNSUPPORTED + widgetIconId;
		
		JSONObject jsonObject = null;
		if (entity != null) {
			jsonObject = entity.getJson();
		}

		if (entity != null) {
			currentWeather.reflectJson(jsonObject);
			itemState.temperature = WeatherUtil.formatTemperature(currentWeather, false);
			// The picker receives the negation of dayTime.
			int iconId = iconPicker.pickForDayTime(currentWeather, !dayTime);
			itemState.iconId = iconId + widgetIconId;
			
			// Only the default row refreshes its description, from the server's current provider
			// for the entity's location.
			if (providerId == null) {
				LocationInfo info = LocationInfoCollection.geti().get(entity.getLocationId());
				if (info != null) {
					ServerLocationInfo serverInfo = info.getServerInfo();
					if (serverInfo.getCurrentProviderId() != null) {
						item.description = WeatherManager.getCurrentProviderName(serverInfo.getCurrentProviderId());
					}
				}
			}
		}
		
		// Replaces any earlier state for this row, then redraws all rows.
		itemStates.put(item.id, itemState);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Maps the clicked position back to its item; the default row's "" becomes null.
	 */
	private void selectProvider(int which) {
		ProviderAdapter.ProviderItem item = (ProviderAdapter.ProviderItem) adapter.getItem(which);
		String id = item.id;
		if ("".equals(id)) {
			id = null;
		}
		providerId = id;
	}

	public String getProviderId() {
		return providerId;
	}

	public void setProviderId(String value) {
		providerId = value;
	}
}
