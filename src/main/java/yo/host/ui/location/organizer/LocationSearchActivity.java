/*
 * Each search cancels the running task, clears myIds, myNames and the adapter, and starts a
 * LoadTask. Its finish listener fills all three in step, so a list position indexes each of them.
 * Choosing a row starts a second task in the same myTask slot, so a new search or choice cancels
 * whatever is pending, and onDestroy cancels the last one. A RESULT_CANCELED result is set up
 * front and is replaced only when the info load succeeds.
 */
package yo.host.ui.location.organizer;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.LoadTask;
import rs.lib.task.Task;
import yo.app.R;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;

/**
 * Searches the location server (extraServerUrl, "?q=<text>&lang=<extraLanguage>") for places by
 * name. The chosen place's info is loaded into LocationInfoCollection before the screen returns
 * extraLocationId and extraName; initialHomeSearch is returned as it came, also on back.
 */
public class LocationSearchActivity extends AppCompatActivity {
	private EditText myQueryView;
	private TextView myMessageView;
	private ArrayAdapter<String> myAdapter;
	/**
	 * myNames keeps the bare name, without the country shown in the row, for the extraName result.
	 */
	private final ArrayList<String> myIds = new ArrayList<>();
	private final ArrayList<String> myNames = new ArrayList<>();
	/**
	 * The single task in flight, a search or an info load; null when idle.
	 */
	private Task myTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_search);
		setTitle(R.string.location_search);
		myQueryView = (EditText) findViewById(R.id.query);
		myMessageView = (TextView) findViewById(R.id.message);
		myAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(myAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				choose(myIds.get(position), myNames.get(position));
			}
		});
		myQueryView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				search(v.getText().toString());
				// Returning true consumes every editor action, whatever its actionId.
				return true;
			}
		});
		findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(myQueryView.getText().toString());
			}
		});
		// Set first, so back before any choice still returns the initialHomeSearch flag.
		setResult(RESULT_CANCELED, createResult());
		String query = getIntent().getStringExtra(SearchManager.QUERY);
		myQueryView.setText(query);
		search(query);
	}

	@Override
	protected void onDestroy() {
		cancelTask();
		super.onDestroy();
	}

	private void cancelTask() {
		if (myTask != null) myTask.cancel();
		myTask = null;
	}

	private void search(final String text) {
		// Cancelling before clearing keeps a late reply to an older query from adding rows,
		// because each listener checks isCancelled.
		cancelTask();
		myIds.clear();
		myNames.clear();
		myAdapter.clear();
		// Blank input such as "  " trims to "" and shows the empty-query message without a
		// request.
		final String query = text == null ? "" : text.trim();
		if (query.length() == 0) {
			myMessageView.setText(R.string.location_search_empty);
			return;
		}
		myMessageView.setText(R.string.location_searching);
		// Uri.Builder encodes the values, so "new york" is sent as q=new%20york, followed by the
		// lang parameter.
		String url = Uri.parse(getIntent().getStringExtra("extraServerUrl")).buildUpon()
			.appendQueryParameter("q", query)
			.appendQueryParameter("lang", getIntent().getStringExtra("extraLanguage"))
			.build().toString();
		final LoadTask task = new LoadTask(url);
		task.onFinishSignal.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				// A cancelled task returns at once, so it never clears myTask, which may already
				// hold a newer task.
				if (task.isCancelled()) return;
				myTask = null;
				if (task.getError() != null) {
					myMessageView.setText(R.string.location_search_error);
					return;
				}
				// A reply without a "location" array counts as no results; optString gives "" for
				// a missing field.
				JSONArray found = task.getJson().optJSONArray("location");
				for (int i = 0; found != null && i < found.length(); i++) {
					JSONObject item = found.optJSONObject(i);
					myIds.add(item.optString("id"));
					myNames.add(item.optString("name"));
					myAdapter.add(item.optString("name") + ", " + item.optString("country"));
				}
				// A null message hides the text once results are listed.
				myMessageView.setText(myIds.isEmpty() ? getString(R.string.location_search_nothing, query) : null);
			}
		});
		myTask = task;
		task.start();
	}

	/**
	 * The place's info is loaded first, so the caller finds it in LocationInfoCollection.
	 */
	private void choose(final String id, final String name) {
		// The rows stay in place, so after a load error another tap can retry the choice.
		cancelTask();
		myMessageView.setText(R.string.location_searching);
		final ServerLocationInfoLoadTask task = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(id));
		task.onFinishSignal.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				if (task.isCancelled()) return;
				myTask = null;
				if (task.getError() != null) {
					myMessageView.setText(R.string.location_search_error);
					return;
				}
				Intent result = createResult();
				result.putExtra("extraLocationId", id);
				result.putExtra("extraName", name);
				setResult(RESULT_OK, result);
				finish();
			}
		});
		myTask = task;
		task.start();
	}

	private Intent createResult() {
		Intent result = new Intent();
		result.putExtra("initialHomeSearch", getIntent().getBooleanExtra("initialHomeSearch", false));
		return result;
	}
}
