/*
 * Keeps an editable copy of the caller's ids, homeId, selectedId and geoLocationEnabled, and draws
 * the list from it. Every change (a tap, the switch, set home, remove, or a place returned by
 * LocationSearchActivity) edits these fields and then calls update. update rebuilds myRows,
 * re-checks the selected row and replaces the result intent. The home row carries Location.ID_HOME
 * instead of a real id, and its name comes from the geo-location or home info.
 */
package yo.host.ui.location.organizer;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import rs.lib.locale.Strings;
import yo.app.R;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.server.YoServer;

/**
 * The user's locations: the home row first (the device's location while "current location" is
 * on), then the favourites. A row is selected by a tap (which closes the screen when
 * selectOnChoice), a favourite can be made home or removed, and search adds one. The result
 * (selectedId, homeId, geoLocationEnabled, ids, geoLocationInfo) is kept up to date, so back
 * returns it too.
 */
public class LocationOrganizerActivity extends AppCompatActivity {
	private static final int REQUEST_SEARCH = 1;

	/**
	 * Edited in place and returned as the ids extra; update skips any entry equal to myHomeId.
	 */
	private ArrayList<String> myIds;
	private String myHomeId;
	private String mySelectedId;
	private boolean myIsGeoLocationEnabled;
	/**
	 * Rebuilt by update: ID_HOME first when there is a home row, then every favourite except the
	 * home.
	 */
	private final ArrayList<String> myRows = new ArrayList<>();
	private ListView myList;
	private CompoundButton myGeoLocationSwitch;

	private final BaseAdapter myAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return myRows.size();
		}

		@Override
		public Object getItem(int position) {
			return myRows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Views are recycled, so the listeners below are set again on each bind and capture
			// this row's id, not that of an earlier row.
			if (view == null) view = getLayoutInflater().inflate(R.layout.location_organizer_item, parent, false);
			final String id = myRows.get(position);
			boolean isHome = Location.ID_HOME.equals(id);
			((TextView) view.findViewById(R.id.name)).setText(getRowName(id));
			TextView mark = (TextView) view.findViewById(R.id.home_mark);
			mark.setVisibility(isHome ? View.VISIBLE : View.GONE);
			// Set on every row but shown only on the home row: "current" while geo-location is on,
			// else "home".
			mark.setText(myIsGeoLocationEnabled ? R.string.location_current : R.string.location_home);
			View setHome = view.findViewById(R.id.set_home);
			setHome.setVisibility(isHome ? View.GONE : View.VISIBLE);
			setHome.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setHome(id);
				}
			});
			View remove = view.findViewById(R.id.remove);
			remove.setVisibility(isHome ? View.GONE : View.VISIBLE);
			remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					remove(id);
				}
			});
			return view;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_organizer);
		setTitle(R.string.location_organizer);
		Intent intent = getIntent();
		myIds = intent.getStringArrayListExtra("ids");
		myHomeId = intent.getStringExtra("homeId");
		mySelectedId = intent.getStringExtra("selectedId");
		myIsGeoLocationEnabled = intent.getBooleanExtra("geoLocationEnabled", false);

		myList = (ListView) findViewById(R.id.list);
		myList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		myList.setAdapter(myAdapter);
		myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id is stored rather than the position, so the choice survives the rebuild in
				// update.
				mySelectedId = myRows.get(position);
				update();
				// update has already put the new selection into the result, so closing here
				// returns it.
				if (getIntent().getBooleanExtra("selectOnChoice", false)) finish();
			}
		});
		myGeoLocationSwitch = (CompoundButton) findViewById(R.id.geo_location);
		myGeoLocationSwitch.setChecked(myIsGeoLocationEnabled);
		// setHome's setChecked(false) also lands here when the switch was on, so update then runs
		// twice.
		myGeoLocationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				myIsGeoLocationEnabled = isChecked;
				update();
			}
		});
		findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent search = new Intent(LocationOrganizerActivity.this, LocationSearchActivity.class);
				search.setAction(Intent.ACTION_SEARCH);
				// A null query opens the search screen with its empty-query message and sends no
				// request.
				search.putExtra(SearchManager.QUERY, (String) null);
				search.putExtra("extraServerUrl", YoServer.geti().locationServerUrl);
				search.putExtra("extraLanguage", Strings.getServerLanguage(Strings.getLocale()));
				search.putExtra("initialHomeSearch", false);
				startActivityForResult(search, REQUEST_SEARCH);
			}
		});
		update();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled search returns no id and is ignored, as is any other request code.
		String id = data == null ? null : data.getStringExtra("extraLocationId");
		if (requestCode != REQUEST_SEARCH || id == null) return;
		// No duplicates: with ids [a, b] and home h, a returned b or h changes nothing, while c is
		// appended.
		if (!myIds.contains(id) && !id.equals(myHomeId)) myIds.add(id);
		update();
	}

	/**
	 * The old home stays among the favourites; a fixed home turns "current location" off.
	 */
	private void setHome(String id) {
		// The old home takes the new home's slot: ids [a, b, c], home h, setHome(b) inserts h at
		// index 1 giving [a, h, b, c], then b is removed, leaving [a, h, c] with home b.
		if (myHomeId != null && !myIds.contains(myHomeId)) myIds.add(myIds.indexOf(id), myHomeId);
		myHomeId = id;
		myIds.remove(id);
		// The favourite row for id disappears, so a selection on it moves to the home row.
		if (id.equals(mySelectedId)) mySelectedId = Location.ID_HOME;
		// This fires the switch listener only if the switch was on.
		myGeoLocationSwitch.setChecked(false);
		update();
	}

	private void remove(String id) {
		myIds.remove(id);
		// A removed selected row falls back to the home row.
		if (id.equals(mySelectedId)) mySelectedId = Location.ID_HOME;
		update();
	}

	private String getRowName(String id) {
		if (!Location.ID_HOME.equals(id)) return LocationInfoCollection.geti().get(id).getName();
		// as LocationManager.resolveHomeId: the device's location once found, else the home
		String geoLocationId = getIntent().getStringExtra("geoLocationId");
		// Before the device's location is known, geoLocationId is null and the home's info names
		// the row.
		LocationInfo info = LocationInfoCollection.geti().get(myIsGeoLocationEnabled && geoLocationId != null ? geoLocationId : myHomeId);
		// With neither info loaded (for example geo-location on, no fix and no home), the row
		// reads "current location".
		return info != null ? info.getName() : getString(R.string.location_current);
	}

	/**
	 * Rebuilds the rows and the result.
	 */
	private void update() {
		myRows.clear();
		// Without a home and with geo-location off there is no home row, and the list starts with
		// the favourites.
		if (myHomeId != null || myIsGeoLocationEnabled) myRows.add(Location.ID_HOME);
		for (String id : myIds) {
			if (!id.equals(myHomeId)) myRows.add(id);
		}
		myAdapter.notifyDataSetChanged();
		int selected = myRows.indexOf(mySelectedId);
		// A selected id with no row, such as ID_HOME after the home row is gone, leaves nothing
		// checked.
		if (selected != -1) myList.setItemChecked(selected, true);
		else myList.clearChoices();

		Intent result = new Intent();
		result.putExtra("selectedId", mySelectedId);
		result.putExtra("homeId", myHomeId);
		result.putExtra("geoLocationEnabled", myIsGeoLocationEnabled);
		result.putStringArrayListExtra("ids", myIds);
		// geoLocationInfo is passed back unchanged from the caller.
		result.putExtra("geoLocationInfo", getIntent().getSerializableExtra("geoLocationInfo"));
		setResult(RESULT_OK, result);
	}
}
