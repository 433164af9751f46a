/*
 * Builds the list rows of a weather-provider chooser: each row shows a radio button, a name and an
 * optional description. Only the row at the checked position given to the constructor is marked.
 * Once setShowWeather(true) is called, each row also looks up its provider's id in the states map
 * and shows that icon and temperature.
 */
package yo.host.ui.weather;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import yo.app.R;

/**
 * Rows of weather providers, one checked; with setShowWeather(true) each row also shows the
 * provider's current weather icon and temperature from its ItemState (keyed by provider id).
 */
public class ProviderAdapter extends BaseAdapter {
	public static class ProviderItem {
		public String id;
		public String name;
		public String description;
	}

	public static class ItemState {
		public String temperature;
		public int iconId;
	}

	private final LayoutInflater myInflater;
	private final List<ProviderItem> myItems;
	private final int myCheckedItem;
	private final Map<String, ItemState> myStates;
	private boolean myShowWeather;

	public ProviderAdapter(Context context, List<ProviderItem> items, int checkedItem, Map<String, ItemState> states) {
		myInflater = LayoutInflater.from(context);
		myItems = items;
		myCheckedItem = checkedItem;
		myStates = states;
	}

	public void setShowWeather(boolean value) {
		myShowWeather = value;
	}

	@Override
	public int getCount() {
		return myItems.size();
	}

	@Override
	public Object getItem(int position) {
		return myItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, not anything from the provider.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row is reused as is, so every view in it is set again below, including the
		// ones that are hidden.
		if (view == null) view = myInflater.inflate(R.layout.provider_item, parent, false);
		ProviderItem item = myItems.get(position);
		((RadioButton) view.findViewById(R.id.radio)).setChecked(position == myCheckedItem);
		((TextView) view.findViewById(R.id.name)).setText(item.name);
		TextView description = (TextView) view.findViewById(R.id.description);
		description.setText(item.description);
		// A null description hides the text view, so that the row takes no room for it.
		description.setVisibility(item.description == null ? View.GONE : View.VISIBLE);
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		TextView temperature = (TextView) view.findViewById(R.id.temperature);
		// The state is null when weather is off or the map has no entry for this id, and both
		// cases look the same.
		ItemState state = myShowWeather ? myStates.get(item.id) : null;
		// INVISIBLE rather than GONE keeps the icon's space in the row.
		icon.setVisibility(state == null ? View.INVISIBLE : View.VISIBLE);
		if (state != null) icon.setImageResource(state.iconId);
		// Setting null clears any temperature left from a recycled row.
		temperature.setText(state == null ? null : state.temperature);
		return view;
	}
}
