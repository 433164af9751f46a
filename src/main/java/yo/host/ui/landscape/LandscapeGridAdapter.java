/*
 * Feeds a grid with landscape cells, each showing a rounded thumbnail and a title, with one
 * position marked as selected. Built-in landscapes take their thumbnail from the app assets, and
 * others take it from a cache directory or, for http ids, from a remote URL; Picasso does all the
 * loading. setItemWidth must run before the grid asks for views, because it sets the cell height
 * and creates the corner transform that every load uses.
 */
package yo.host.ui.landscape;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import yo.app.R;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.ui.RoundedTransformation;

public class LandscapeGridAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final PhotoIO thumbStorage;
	/**
	 * Cell height is width divided by this, truncated: a 300 px width gives (int)(300 / 1.41) =
	 * 212 px.
	 */
	private final float aspectRatio;
	private final int cornerRadius;
	private final int noSelection;
	/**
	 * A cell's selector view is activated only when its position equals this value.
	 */
	private int selectedPosition;
	private int itemWidth;
	private int itemHeight;
	private final int selectionStrokeWidth;
	private List<LandscapeOrganizerActivity.LandscapeItem> items;
	private RoundedTransformation thumbTransform;

	public LandscapeGridAdapter(Context context, List<LandscapeOrganizerActivity.LandscapeItem> list) {
		this.items = list;
		this.inflater = LayoutInflater.from(context);
		aspectRatio = 1.41f;
		this.thumbStorage = new PhotoIO(context);
		noSelection = -1;
        cornerRadius = LayoutUtils.convertDipToPixels(context, 5);
		selectionStrokeWidth = context.getResources().getDimensionPixelSize(R.dimen.gallery_item_selection_stroke_width);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup container) {
		
		LandscapeOrganizerActivity.LandscapeItem item = (LandscapeOrganizerActivity.LandscapeItem) getItem(position);
		ImageView imageView = null;

		// The picture is inset by the selection stroke on each side so the selector frame stays
		// visible: 300 px cells with a 4 px stroke give a 292 px picture.
		int finalItemWidth = itemWidth - selectionStrokeWidth * 2;
		int finalItemHeight = itemHeight - selectionStrokeWidth * 2;
		// Sizes are applied only when a cell is inflated, so a recycled cell keeps the size it was
		// created with.
		if (view == null) {
			view = inflater.inflate(R.layout.landscape_organizer_grid_item, container, false);
			view.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
			imageView = (ImageView) view.findViewById(R.id.picture);
			ViewGroup.LayoutParams imageLayoutParams = imageView.getLayoutParams();
			imageLayoutParams.width = finalItemWidth;
			imageLayoutParams.height = finalItemHeight;
			imageView.setLayoutParams(imageLayoutParams);
		} else {
			imageView = (ImageView) view.findViewById(R.id.picture);
		}

		View selectorView = view.findViewById(R.id.selector);
		selectorView.setActivated(position == selectedPosition);

		String thumbPath = item.landscapeId;
		if (item.isYoWindowLandscape()) {
			// built-in landscapes ship their thumbnails in the assets
			thumbPath = "file:///android_asset/landscape/thumb/landscape_thumb_" + thumbPath.substring(thumbPath.lastIndexOf(".") + 1, thumbPath.length()) + ".jpg";
			Picasso.with(container.getContext())
				.load(thumbPath)
				.placeholder(R.drawable.landscape_thumb_placeholder)
				.fit()
				.transform(thumbTransform)
				.into(imageView);
		} else {
			// Other landscapes look for a .thumb_new file, named after the last path segment of
			// their id, in a cache directory supplied by PhotoIO.
			String thumbDirName = thumbStorage.getCacheDirectoryPath(3);
			String url = Uri.parse(thumbPath).getLastPathSegment();
			thumbPath = "file://" + new File(thumbDirName + File.separator + url + ".thumb_new").getAbsolutePath();
			// Remote ids skip the cache and load thumb.jpg under the id itself.
			if (item.landscapeId.startsWith("http") || item.landscapeId.startsWith("https")) {
				thumbPath = item.landscapeId + "/thumb.jpg";
			}
			Picasso.with(container.getContext())
				.load(thumbPath)
				.placeholder(R.drawable.landscape_thumb_placeholder)
				.fit()
				.transform(thumbTransform)
				.into(imageView);
		}

		TextView textView = (TextView) view.findViewById(R.id.text);
		textView.setText(item.title);
		return view;
	}

	/**
	 * Only stores the position; cells already on screen change only when the grid redraws them.
	 */
	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
	}

	/**
	 * set item size, width and height, must be set before use grid view, otherwise item size would always be 0
	 * @param itemWidth
	 */
	public void setItemWidth(int itemWidth) {
		this.itemWidth = itemWidth;
		itemHeight = (int) (this.itemWidth / aspectRatio);
        thumbTransform = new RoundedTransformation(cornerRadius, 0);
	}
	
	public int getItemHeight() {
		return itemHeight;
	}

}
