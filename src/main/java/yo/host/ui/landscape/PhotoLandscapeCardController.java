/*
 * Fills a horizontal card list with the photo landscapes the server lists for the currently
 * selected location. It highlights the one that matches a URL given beforehand and, after layout,
 * scrolls it into view. Each holder loads a rounded, resized thumbnail through Picasso and reports
 * to one shared counter, which tells a load-state listener when loading starts and when the
 * outstanding loads reach zero; a click passes the landscape URL to a selection listener. When the
 * screen goes away, scheduleDispose starts a static ten-minute timer that invalidates the
 * thumbnails, and the next attach cancels it. setSelectedUrl must be called before attach, and
 * setCardSize before the list first lays out.
 */
package yo.host.ui.landscape;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.Size;
import rs.lib.util.Timeout;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.ui.RoundedTransformation;

public class PhotoLandscapeCardController {

	private LandscapeOrganizerActivity activity;
	private RecyclerView recyclerView;

	private LandscapeAdapter adapter;
	private LayoutInflater inflater;
	private RoundedTransformation roundedTransform;
	private int cornerRadius;
	/**
	 * Stays 1 x 1 until setCardSize runs; it is read when holders are created, when thumbnails are
	 * resized and when attach scrolls.
	 */
	private Size cardSize = new Size(1, 1);
	private LoadCountCallback loadCallback;
	private Picasso picasso;
    private SelectionListener selectionListener;
	private String selectedUrl;
	/**
	 * Static, so a timer scheduled by one controller is still seen, and stopped, by the next
	 * controller's attach.
	 */
	private static Timeout disposeTimer;

	private LoadStateListener loadStateListener;

	public interface LoadStateListener {

		void onLoadStarted();

		void onLoadFinished();
	}

	public interface SelectionListener {

		void onSelected(String url);
	}

	public void attach(LandscapeOrganizerActivity activity) {
		this.activity = activity;

		picasso = Picasso.with(activity);

		loadCallback = new LoadCountCallback();
		loadCallback.controller = new WeakReference<>(this);

		LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
		String locationId = locationManager.resolveId(locationManager.getSelectedId());
		ServerLocationInfo serverInfo = LocationInfoCollection.geti().get(locationId).getServerInfo();

		// A pending cache clear from an earlier screen is cancelled, so its thumbnails stay
		// cached.
		if (disposeTimer != null) {
			Log2.log("PhotoLandscapeCardController", "init: removing dispose timer");
			disposeTimer.stop();
			disposeTimer = null;
		}

		ServerLocationInfo.LandscapeItem[] landscapes = serverInfo.getLandscapes();
		boolean show = landscapes != null && landscapes.length > 0;
		// INVISIBLE hides the card but keeps its space in the layout.
		activity.findViewById(R.id.photo_landscapes_card).setVisibility(show ? View.VISIBLE : View.INVISIBLE);

		recyclerView = (RecyclerView) activity.findViewById(R.id.photo_landscapes);
		LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);

		recyclerView.setLayoutManager(layoutManager);

		adapter = new LandscapeAdapter(landscapes);
		final int selectedIndex = findSelectedIndex(landscapes);
		adapter.setSelectedIndex(selectedIndex);
		recyclerView.setAdapter(adapter);
		
		// These are assigned after setAdapter, but holders are only created and bound during a
		// later layout pass, which is when they are read.
		inflater = LayoutInflater.from(activity);
		cornerRadius = LayoutUtils.convertDipToPixels(activity, 5);
		roundedTransform = new RoundedTransformation(cornerRadius, 0);

		// Posted so that it runs after the list has been laid out and the cards have their size.
		recyclerView.post(new Runnable() {
			@Override
			public void run() {
				// No selection (-1) and indices 0 or 1 need no scroll.
				if (selectedIndex < 2) {
					return;
				}
				if (selectedIndex == adapter.getItemCount() - 1) {
					recyclerView.scrollToPosition(selectedIndex);
				} else {
					// Scrolls past selectedIndex - 2 whole cards plus half a card: 200 px cards
					// and index 5 give 200 * 3 + 100 = 700 px.
					int dx = Math.round(cardSize.width)  * (selectedIndex - 2) + Math.round(cardSize.width / 2);
					recyclerView.scrollBy(dx, recyclerView.getScrollY());
				}
			}
		});

	}

	private int findSelectedIndex(ServerLocationInfo.LandscapeItem[] landscapes) {
		if (landscapes != null) {
			for (int i = 0; i < landscapes.length; i++) {
				// Rebuilds the same string the adapter stores as PhotoItem.url, so the match is by
				// exact text; a null selectedUrl never matches, and the result is then -1.
				String url = YoServer.geti().getLandscapeServerUrl() + String.format("/l/%s", landscapes[i].id);
				if (url.equals(selectedUrl)) {
					return i;
				}
			}
		}
		
		return -1;
	}

	public void setCardSize(int width, int height) {
		cardSize = new Size(width, height);
	}

	/**
	 * If attach runs again within the ten minutes, it stops this timer and the thumbnails stay
	 * cached; nothing is scheduled when attach never created an adapter.
	 */
	public void scheduleDispose() {
		Log2.log("PhotoLandscapeCardController", "onDestroy: setting up dispose timer");
		if (adapter != null) {
			// The list is captured now, so the later clear works on it without going through the
			// adapter.
			final List<PhotoItem> items = adapter.getItems();
			disposeTimer = new Timeout(TimeUnit.MINUTES.toMillis(10), 1);
			disposeTimer.onTick.add(new EventListener() {
				@Override
				public void onEvent(Event event) {
					clearCache(picasso, items);
				}
			});
			disposeTimer.start();
		}
	}

	private void clearCache(Picasso picasso, List<PhotoItem> items) {
		Log2.log("PhotoLandscapeCardController", "clearCache: items %d", items.size());
		// When attach has already cancelled the timer, disposeTimer is null and nothing is
		// invalidated.
		if (disposeTimer == null) {
			return;
		}
		disposeTimer.dispose();
		disposeTimer = null;
		int count = items.size();
		// Invalidation drops each thumbnail from Picasso's memory cache, so the next load fetches
		// it again.
		for (int i = 0; i < count; i++) {
			picasso.invalidate(items.get(i).thumbUrl);
		}
		Log2.log("PhotoLandscapeCardController", "clearCache: finished");
	}

	/**
	 * Counts the thumbnail loads still in flight across all holders; success and failure both
	 * count down, and reaching zero or below reports completion. The controller is held weakly, so
	 * a late Picasso callback does not keep it reachable.
	 */
	private static class LoadCountCallback implements Callback {

		WeakReference<PhotoLandscapeCardController> controller;
		int pendingCount;

		@Override
		public void onSuccess() {
			pendingCount--;
			if (pendingCount <= 0) {
				if (controller.get() != null) {
					controller.get().notifyAllLoaded();
				}
			}
		}

		@Override
		public void onError() {
			pendingCount--;
			if (pendingCount <= 0) {
				if (controller.get() != null) {
					controller.get().notifyAllLoaded();
				}
			}
		}
	}

	/**
	 * url is what a selection reports; thumbUrl is what is loaded and later invalidated.
	 */
	private class PhotoItem {

		public String id;
		public String url;
		public String name;
		public String thumbUrl;
	}

	private class LandscapeAdapter extends RecyclerView.Adapter {

		public final ArrayList<PhotoItem> items = new ArrayList<PhotoItem>();
		private int selectedIndex = -1;

		public LandscapeAdapter(ServerLocationInfo.LandscapeItem[] landscapes) {
			if (landscapes != null) {
				Log2.log("PhotoLandscapeCardController", "init adapter: landscape %d", landscapes.length);
				for (int i = 0; i < landscapes.length; i++) {
					ServerLocationInfo.LandscapeItem landscapeItem = landscapes[i];
					PhotoItem item = new PhotoItem();
					item.id = landscapeItem.id;
					item.name = landscapeItem.name;
					item.url = YoServer.geti().getLandscapeServerUrl() + String.format("/l/%s", landscapeItem.id);
					item.thumbUrl = YoServer.geti().getLandscapeServerUrl() + String.format("/l/%s", landscapeItem.id) + "/thumb.jpg";
					items.add(item);
				}
				// pad the list with copies of the last item
				if (!items.isEmpty()) {
					// With three landscapes the list holds 13 entries, and indices 3 to 12 are the
					// same PhotoItem object as index 2.
					for (int i = 0; i < 10; i++) {
						items.add(items.get(items.size() - 1));
					}
				}
			}
		}


		public void setSelectedIndex(int selectedIndex) {
			this.selectedIndex = selectedIndex;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.landscape_organizer_photo_landscape_item, parent, false);
			ViewGroup.LayoutParams params = view.getLayoutParams();
			// A holder's size is fixed here, so a later setCardSize does not resize holders that
			// already exist.
			params.width = Math.round(cardSize.width);
			params.height = Math.round(cardSize.height);
			view.setLayoutParams(params);
			return new PhotoViewHolder(view);
		}


		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			PhotoViewHolder photoHolder = (PhotoViewHolder) holder;

			photoHolder.bind(items.get(position));
			// Highlighting goes by position, so padding copies of a selected last item stay
			// unhighlighted.
			photoHolder.setSelected(position == selectedIndex);
		}


		public List<PhotoItem> getItems() {
			return items;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

	}

	/**
	 * Resets the counter and reports completion only when a listener is set; without one the
	 * counter stays as it is.
	 */
	private void notifyAllLoaded() {

		if (loadStateListener != null) {
			loadCallback.pendingCount = 0;
			loadStateListener.onLoadFinished();
		}
	}


	/**
	 * Acts as its own Picasso callback so it can clear its loading flag before it forwards to the
	 * shared counter.
	 */
	private class PhotoViewHolder extends RecyclerView.ViewHolder implements Callback {

		private final ImageView pictureView;
		private final View selectorView;
		private boolean selected;
		private boolean loading;

		public PhotoViewHolder(View itemView) {
			super(itemView);
			pictureView = (ImageView) itemView.findViewById(R.id.picture);
			selectorView = itemView.findViewById(R.id.selector);
		}

		public void bind(final PhotoItem item) {
			// Each bind adds one pending load and reports load start every time; a rebind while
			// the view's load still runs cancels that load, which never calls back, so it is
			// not counted again.
			if (!loading) loadCallback.pendingCount++;
			loading = true;
			if (loadStateListener != null) {
				loadStateListener.onLoadStarted();
			}
			Picasso.with(itemView.getContext())
					.load(item.thumbUrl)
					.placeholder(R.drawable.landscape_thumb_placeholder)
					.centerCrop()
					.transform(roundedTransform)
					.resize(Math.round(cardSize.width), Math.round(cardSize.height))
					.into(pictureView, this);

			// Replaced on every bind, so a recycled holder reports the URL of the item it now
			// shows.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectionListener != null) {
						selectionListener.onSelected(item.url);
					}
				}
			});
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
			selectorView.setActivated(selected);
		}

		@Override
		public void onSuccess() {
			// Clearing the flag first lets the next bind count a new pending load.
			loading = false;
			loadCallback.onSuccess();
		}

		@Override
		public void onError() {
			loading = false;
			loadCallback.onError();
		}


	}

	public void setSelectionListener(SelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	/**
	 * Read only by attach, through findSelectedIndex.
	 */
	public void setSelectedUrl(String selectedUrl) {
		this.selectedUrl = selectedUrl;
	}

	/**
	 * Without a listener, load start and finish go unreported and notifyAllLoaded leaves the
	 * counter unchanged.
	 */
	public void setLoadStateListener(LoadStateListener loadStateListener) {
		this.loadStateListener = loadStateListener;
	}
}
