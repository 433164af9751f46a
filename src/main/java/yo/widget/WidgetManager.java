package yo.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;

import yo.host.Host;
import yo.host.model.options.Options;
import yo.lib.model.location.Location;
import yo.widget.clock.ClockWidgetController;
import yo.widget.forecast.ForecastWidgetController;
import yo.widget.inspector.InspectorWidgetController;
import yo.widget.small.SmallWidgetController;

/**
 * The home-screen widgets' controllers, one per widget id, and their settings. A widget id seen
 * for the first time dispatches "added" on onChange (extra "extra_widget_id"). The first
 * controller starts WidgetUpdateService.
 */
public class WidgetManager {
	/**
	 * Widget kinds. Each value indexes DEFAULT_SIZES and picks a controller in createController.
	 */
	public static final int NANO = 0;
	public static final int MINI = 1;
	public static final int FORECAST = 2;
	public static final int INSPECTOR = 3;
	public static final int CLOCK = 4;
	public static final int CLOCK_SMALL = 5;
	/**
	 * Each kind's size in dp (width, height) until the launcher reports one; as in res/xml.
	 */
	private static final int[][] DEFAULT_SIZES = {{40, 40}, {110, 40}, {250, 110}, {250, 40}, {250, 110}, {110, 40}};

	public final EventDispatcher onChange = new EventDispatcher();
	private final Context context;
	private final SparseArray<WidgetController> controllers = new SparseArray<>();

	public WidgetManager(Context context) {
		this.context = context;
	}

	public WidgetController getController(int widgetId) {
		return controllers.get(widgetId);
	}

	/**
	 * NANO and MINI, and CLOCK and CLOCK_SMALL, share a controller class and differ only in the
	 * boolean flag. Any other type throws IllegalArgumentException.
	 */
	public WidgetController createController(Context context, int type, WidgetOptions options) {
		switch (type) {
			case NANO:
				return new SmallWidgetController(context, options, false);
			case MINI:
				return new SmallWidgetController(context, options, true);
			case FORECAST:
				return new ForecastWidgetController(context, options);
			case INSPECTOR:
				return new InspectorWidgetController(context, options);
			case CLOCK:
				return new ClockWidgetController(context, options, false);
			case CLOCK_SMALL:
				return new ClockWidgetController(context, options, true);
		}
		throw new IllegalArgumentException("unknown widget type " + type);
	}

	/**
	 * The width is passed twice, then the height twice, e.g. FORECAST gives 250, 250, 110, 110. A
	 * type outside 0..5 throws ArrayIndexOutOfBoundsException.
	 */
	public WidgetConfig getDefaultConfig(Context context, int type) {
		int[] size = DEFAULT_SIZES[type];
		return new WidgetConfig(size[0], size[0], size[1], size[1]);
	}

	/**
	 * The widget's running controller; one is started for a widget without one, with its saved
	 * options or, for a new widget, the home location.
	 */
	public WidgetController requestController(int type, int widgetId) {
		WidgetController controller = controllers.get(widgetId);
		if (controller != null) return controller;
		WidgetSettings settings = Host.getInstance().getHostModel().getWidgetSettings();
		WidgetOptions options = settings.getOptions(widgetId);
		// Having no saved options means the widget id has not been seen before.
		boolean added = options == null;
		if (added) {
			options = new WidgetOptions(widgetId, type, Location.ID_HOME);
			// A new widget starts with the shared showControls as its own value.
			options.setShowControls(settings.showControls);
			settings.addOptions(options);
			save();
		}
		// Built from the saved type, so an existing widget keeps its kind whatever type the caller
		// passes.
		controller = createController(context, options.type, options);
		controllers.put(widgetId, controller);
		controller.start();
		// Only the controller that makes the map size 1 starts WidgetUpdateService; later ones
		// don't.
		if (controllers.size() == 1) context.startService(new Intent(context, WidgetUpdateService.class));
		// Dispatched after the controller is stored and started, so listeners can already find it
		// with getController.
		if (added) {
			Bundle extras = new Bundle();
			extras.putInt("extra_widget_id", widgetId);
			onChange.dispatch(new Event("added", extras));
		}
		return controller;
	}

	/**
	 * Saves what the configuration screen chose for the widget (extras "selectedId",
	 * "showControls") and redraws it.
	 */
	public void configureWidget(Context context, int type, int widgetId, Intent intent) {
		// This creates and starts the controller first if the widget has none yet.
		WidgetController controller = requestController(type, widgetId);
		WidgetOptions options = controller.getData().getOptions();
		// A missing "selectedId" extra sets locationId to null.
		options.locationId = intent.getStringExtra("selectedId");
		// When the extra is absent, showControls keeps its current value.
		options.setShowControls(intent.getBooleanExtra("showControls", options.isShowControls()));
		save();
		controller.onLocationChanged();
	}

	public void removeWidget(int widgetId) {
		// The options are removed and saved even when no controller is running.
		WidgetController controller = controllers.get(widgetId);
		if (controller != null) {
			controller.dispose();
			controllers.remove(widgetId);
		}
		Host.getInstance().getHostModel().getWidgetSettings().removeOptions(widgetId);
		save();
	}

	/**
	 * Redraws every running widget.
	 */
	public void updateAll() {
		for (int i = 0; i < controllers.size(); i++) {
			controllers.valueAt(i).requestUpdate();
		}
	}

	/**
	 * Saves the shared look and redraws every widget with it.
	 */
	public void refresh() {
		save();
		for (int i = 0; i < controllers.size(); i++) {
			WidgetController controller = controllers.valueAt(i);
			// Forecast widgets rebuild their views before the general redraw below.
			if (controller instanceof ForecastWidgetController) ((ForecastWidgetController) controller).updateRemoteViews();
		}
		updateAll();
	}

	/**
	 * Every settings change ends here, so all writes go through this one call.
	 */
	private void save() {
		Options.getInstance().invalidate();
	}
}
