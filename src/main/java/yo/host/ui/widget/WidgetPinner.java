/*
 * Lets the user pick one of six widget kinds from a dialog, asks the launcher to pin it, and then
 * gives the new widget the landscape currently on stage. A pick calls bindWidget, which works only
 * on Android O or later with launcher pin support. It registers a PinReceiver for a package-local
 * success broadcast, subscribes a PinListener to the widget manager's change events and requests
 * the pin. The broadcast leads to onPinResult, which unregisters the receiver and shows a toast.
 * Separately, the first "added" change event unsubscribes the listener and writes the landscape id
 * into that widget's options. release undoes both registrations.
 */
package yo.host.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Strings;

import yo.app.R;
import yo.app.activity.MainFragment;
import yo.host.Host;
import yo.lib.radar.utils.LayoutUtils;
import yo.widget.WidgetController;
import yo.widget.clock.ClockSmallWidgetConfigurationActivity;
import yo.widget.clock.ClockSmallWidgetProvider;
import yo.widget.clock.ClockWidgetConfigurationActivity;
import yo.widget.clock.ClockWidgetProvider;
import yo.widget.forecast.ForecastWidgetConfigurationActivity;
import yo.widget.forecast.ForecastWidgetProvider;
import yo.widget.inspector.InspectorWidgetConfigurationActivity;
import yo.widget.inspector.InspectorWidgetProvider;
import yo.widget.small.MiniWidgetConfigurationActivity;
import yo.widget.small.MiniWidgetProvider;
import yo.widget.small.NanoWidgetConfigurationActivity;
import yo.widget.small.NanoWidgetProvider;

public class WidgetPinner {

	/**
	 * Registered at runtime in bindWidget and forwards the success broadcast to the pinner it
	 * holds.
	 */
	public static class PinReceiver extends BroadcastReceiver {
		private final WidgetPinner widgetPinner;

		public PinReceiver(WidgetPinner widgetPinner) {
			super();
			this.widgetPinner = widgetPinner;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			widgetPinner.onPinResult(context, intent);
		}
		
	}

	private final MainFragment host;
	/**
	 * Non-null only while a pin request waits for its broadcast.
	 */
	private PinReceiver pinReceiver;
	/**
	 * Non-null while subscribed to the widget manager's change events; addListener and
	 * removeListener keep at most one subscription.
	 */
	private EventListener pinListener;
	/**
	 * The widget kind picked last; onPinResult shows its toast only while this is set, and then
	 * clears it.
	 */
	private WidgetInfo pendingWidget;

	public WidgetPinner(MainFragment fragment) {
		this.host = fragment;
	}
	
	/**
	 * Each step does nothing if its registration is already gone.
	 */
	public void release() {
		unregisterPinReceiver();
		removeListener();
	}

	private void removeListener() {
		if (pinListener != null) {
			Host.getInstance().getWidgetManager().onChange.remove(pinListener);
			pinListener = null;
		}
	}

	private void addListener() {
		if (pinListener == null) {
			pinListener = new PinListener();
			Host.getInstance().getWidgetManager().onChange.add(pinListener);
		}
	}

	/**
	 * Each call builds a fresh list and adapter, with row 0 preselected; a pick both requests the
	 * pin and remembers the chosen kind.
	 */
	public void showPicker() {
		final Activity activity = host.getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(Strings.get("Select widget to add"));
		final List<WidgetInfo> widgets = new ArrayList<>();
		widgets.add(new WidgetInfo(R.drawable.nano_widget_preview, Strings.get("Nano widget"), NanoWidgetProvider.class, NanoWidgetConfigurationActivity.class));
		widgets.add(new WidgetInfo(R.drawable.mini_widget_preview, Strings.get("Mini widget"), MiniWidgetProvider.class, MiniWidgetConfigurationActivity.class));
		widgets.add(new WidgetInfo(R.drawable.forecast_widget_preview, Strings.get("Forecast widget"), ForecastWidgetProvider.class, ForecastWidgetConfigurationActivity.class));
		widgets.add(new WidgetInfo(R.drawable.inspector_widget_preview, Strings.get("Inspector widget"), InspectorWidgetProvider.class, InspectorWidgetConfigurationActivity.class));
		widgets.add(new WidgetInfo(R.drawable.clock_widget_preview, Strings.get("Clock widget"), ClockWidgetProvider.class, ClockWidgetConfigurationActivity.class));
		widgets.add(new WidgetInfo(R.drawable.clock_small_widget_preview, Strings.get("Small clock widget"), ClockSmallWidgetProvider.class, ClockSmallWidgetConfigurationActivity.class));
		final LayoutInflater inflater = LayoutInflater.from(activity);
		// Rows reuse convertView. Each row resolves the preview drawable only to read its
		// intrinsic size, then loads the image into the view at the fitted size.
		BaseAdapter adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return widgets.size();
			}

			@Override
			public Object getItem(int position) {
				return widgets.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.widget_select_list_item, parent, false);
				}
				WidgetInfo widgetInfo = (WidgetInfo) this.getItem(position);
				TextView textView = (TextView)convertView.findViewById(R.id.title);
				textView.setText(widgetInfo.title);
				ImageView imageView = (ImageView)convertView.findViewById(R.id.image);
				Drawable drawable = ContextCompat.getDrawable(activity, widgetInfo.previewResId);
				int size = activity.getResources().getDimensionPixelSize(R.dimen.list_item_height);
				int maxWidth = LayoutUtils.convertDipToPixels(activity, 100);
				// heightScale scales to the row height and widthScale to the 100dp width cap. For a
				// 200x100 image, a 48px row and a 100px cap give 0.48 and 0.5, so the width becomes
				// 96 and the height stays 48.
				float heightScale = (float)size/drawable.getIntrinsicHeight();
				float widthScale = (float)maxWidth/drawable.getIntrinsicWidth();
				// fit the preview into the row, keeping its aspect ratio
				if (heightScale < widthScale) {
					maxWidth = Math.round(heightScale*drawable.getIntrinsicWidth());
				} else {
					// Width-limited case: a 400x100 image with a 48px row and a 100px cap gives
					// scales of 0.48 and 0.25, so the height becomes round(0.25*100)=25 and the
					// width stays 100.
					size = Math.round(widthScale*drawable.getIntrinsicHeight());
				}
				Picasso.with(activity).load(widgetInfo.previewResId).resize(maxWidth, size).into(imageView);
				
				return convertView;
			}			
		};
		
		builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				bindWidget(widgets.get(which));
				pendingWidget = widgets.get(which);
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Where pinning is unsupported, or below Android O, a pick has no effect here.
	 */
	private void bindWidget(WidgetInfo widgetInfo) {
		Activity activity = host.getActivity();
		AppWidgetManager appWidgetManager = (AppWidgetManager) activity.getSystemService(Context.APPWIDGET_SERVICE);
		ComponentName provider = new ComponentName(activity, widgetInfo.providerClass);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && appWidgetManager.isRequestPinAppWidgetSupported()) {
			// A pick whose pin was cancelled left its receiver registered.
			unregisterPinReceiver();
			pinReceiver = new PinReceiver(this);
			activity.registerReceiver(pinReceiver, new IntentFilter("yo.host.ui.widget.ACTION_APP_WIDGET_PIN_SUCCESS"));
			// the launcher reports a successful pin through this broadcast
			Intent pinnedIntent = new Intent("yo.host.ui.widget.ACTION_APP_WIDGET_PIN_SUCCESS");
			pinnedIntent.setPackage(activity.getPackageName());
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every pick and
			// updates it each time.
			PendingIntent successIntent = PendingIntent.getBroadcast(activity,
					0,
					pinnedIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			// Subscribed before the request is made, so an "added" event is seen however soon it
			// arrives.
			addListener();
			// The null second argument passes no extras.
			appWidgetManager.requestPinAppWidget(provider, null, successIntent);
		}
	}

	/**
	 * Called from PinReceiver. If the broadcast carries no widget id, the -1 fallback suppresses
	 * the toast and pendingWidget stays set.
	 */
	private void onPinResult(Context context, Intent intent) {
		unregisterPinReceiver();
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		if (appWidgetId != -1 && pendingWidget != null) {
			Toast.makeText(host.getActivity(), Strings.get("Widget added to the desktop"), Toast.LENGTH_SHORT).show();
			pendingWidget = null;
		}
	}

	/**
	 * While the fragment has no activity nothing is unregistered, and the reference stays set for
	 * a later attempt.
	 */
	private void unregisterPinReceiver() {
		if (pinReceiver != null && host.getActivity() != null) {
			host.getActivity().unregisterReceiver(pinReceiver);
			pinReceiver = null;
		}
	}

	/**
	 * The widget id comes from the event's "extra_widget_id" extra. A null landscape id leaves the
	 * settings untouched; otherwise the id is stored in that widget's options, and its controller,
	 * if one exists, is told the location changed.
	 */
	private void applyLocation(Event e) {
		int appWidgetId = e.getExtras().getInt("extra_widget_id");
		String landscapeId = host.getHostController().getAppView().getStage().getLandscape().info.getId();
		if (landscapeId == null) {
			return;
		}
		Host.getInstance().getHostModel().getWidgetSettings().getOptions(appWidgetId).landscapeId = landscapeId;
		
		WidgetController widgetController = Host.getInstance().getWidgetManager().getController(appWidgetId);
		if (widgetController != null) {
			widgetController.onLocationChanged();
		}
	}

	/**
	 * Reacts only to "added" events. The first one unsubscribes it before applying the landscape,
	 * so each subscription updates at most one widget.
	 */
	private class PinListener implements EventListener {

		@Override
		public void onEvent(Event e) {
			if ("added".equals(e.getType())) {
				removeListener();
				applyLocation(e);
			}
		}
		
	}
	
	/**
	 * One pickable widget kind: its preview drawable, its localized title and the provider class
	 * that pinning targets.
	 */
	private static class WidgetInfo {
		@DrawableRes
		public int previewResId;
		public String title;
		public Class providerClass;
		public Class configurationClass;

		public WidgetInfo(int previewResId, String title, Class providerClass, Class configurationClass) {
			this.previewResId = previewResId;
			this.title = title;
			this.providerClass = providerClass;
			this.configurationClass = configurationClass;
		}
	}
}
