/*
 * Shows landscape thumbnails in a grid and tracks which cells are checked and which one is the
 * current landscape. When getView binds a cell it calls lazyImageLoad. That method shows a
 * placeholder, then either hands an already generated thumbnail file to Picasso or starts a
 * LandscapeThumbLoadTask for the photo. When the task reports its file, the path is recorded and
 * the grid is refreshed, so the next bind of that cell takes the Picasso branch. setPicasso must
 * be called before any thumbnail is ready, and dispose only stops task results from triggering
 * refreshes.
 */
package yo.lib.system.gallery;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import yo.lib.R;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.skyeraser.debug.DebugLog;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.ui.RoundedTransformation;

class LandscapeGalleryAdapter extends BaseAdapter {
    private static final String LOG_TAG = "LandscapeGalleryAdapter";
    private final PhotoIO myPhotoIO;
    private LandscapeGalleryItem[] myItems;
    private LayoutInflater myInflater;

    /**
     * Checked state by position; missing keys read as false. Entries are kept across setItems, so
     * they follow positions rather than items.
     */
    private SparseBooleanArray mySelectedItems = new SparseBooleanArray();
    private final int myRadius;
    private final int myMargin;
    private final Transformation myTransformation;
    private final int myColumnWidth;
    private final int myColumnHeight;
    private int myImageWidth;
    private int myImageHeight;
    /**
     * Defaults to 0, so the first cell shows the selector until setCurrentLandscapeIndex is
     * called.
     */
    private int myCurrentLandscapeIndex;
    /**
     * One task per photo path, kept after it finishes, so rebinding a cell never starts a second
     * task; only resetItem removes an entry.
     */
    private Map<String, LandscapeThumbLoadTask> myTaskMap = new ConcurrentHashMap<>();
    private final ArrayList<String> myThumbList;
    /**
     * Absolute thumbnail paths whose task has reported a file; only these are handed to Picasso.
     */
    private List<String> myLoadedThumbs = new ArrayList<>();
    private Picasso myPicasso;
    private boolean myIsDisposed;

    public LandscapeGalleryAdapter(Context context, LandscapeGalleryItem[] items, int columnWidth, int imageWidth) {
        myPhotoIO = new PhotoIO(context);
        myInflater = LayoutInflater.from(context);
        myItems = items;
        myRadius = LayoutUtils.convertDipToPixels(context, 5);
        myMargin = context.getResources().getDimensionPixelSize(R.dimen.gallery_item_selection_stroke_width);
        myTransformation = new RoundedTransformation(myRadius, 0);
        myColumnWidth = columnWidth;
        // Cells keep a fixed ratio: for example a column width of 282 gives a height of 282 / 1.41
        // = 200.
        myColumnHeight = (int) (columnWidth / 1.41f);
        myImageWidth = imageWidth;
        myImageHeight = (int) (myImageWidth / 1.41f);
        myThumbList = new ArrayList<>(myItems.length);
        // Creates the thumbnail directory up front so tasks and Picasso share an existing folder.
        makeThumbDirs();
    }

    private void makeThumbDirs() {
        File dir = new File(getThumbDir());
        if(!dir.exists()){
            dir.mkdirs();
        }
    }


    /**
     * Counts only positions inside the current item array; checked entries beyond its length are
     * ignored.
     */
    public int getSelectedCount(){
        int res = 0;
        for(int i = 0; i < myItems.length; i++){
            if(mySelectedItems.get(i)){
                res++;
            }
        }
        return res;
    }

    @Override
    public int getCount() {
        return myItems.length;
    }

    @Override
    public LandscapeGalleryItem getItem(int position) {
        return myItems[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ImageView imageView;
        // Only new rows are sized; recycled rows keep their params. The picture is inset by the
        // stroke margin on each side, so a 200 px column with a 4 px margin gives a 192 px image.
        if (convertView == null) {

            view = myInflater.inflate(R.layout.gallery_item, parent, false);
            view.setLayoutParams(new AbsListView.LayoutParams(myColumnWidth, myColumnHeight));
            imageView = (ImageView) view.findViewById(R.id.picture);
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.width = myColumnWidth - myMargin * 2;
            layoutParams.height = myColumnHeight - myMargin * 2;
            imageView.setLayoutParams(layoutParams);
        } else {
            view = convertView;
            imageView = (ImageView) view.findViewById(R.id.picture);
        }
        TextView textView = (TextView) view.findViewById(R.id.gallery_picture_text);

        LandscapeGalleryItem item = getItem(position);
        LandscapeInfo landscape = item.getLandscapeInfo();
        View selectorView = view.findViewById(R.id.selector);
        boolean isSelected = false;
        // Two independent marks: the selector outlines the current landscape, while the tint shows
        // the multi-select checked state.
        if(position == myCurrentLandscapeIndex) {
            isSelected = true;
        }
        selectorView.setSelected(isSelected);
        final View tint = view.findViewById(R.id.tint);
        if(mySelectedItems.get(position, false)){
            tint.setVisibility(View.VISIBLE);
        }else{
            tint.setVisibility(View.INVISIBLE);
        }

        lazyImageLoad(imageView, landscape, myImageWidth, myImageHeight);
        textView.setText(landscape.getName());

        return view;
    }

    /**
     * Also called from getView with the adapter's own sizes, which it stores as the defaults for
     * later binds.
     */
    public void lazyImageLoad(final ImageView imageView, LandscapeInfo landscapeInfo, int imageWidth, int imageHeight) {
        myImageWidth = imageWidth;
        myImageHeight = imageHeight;
        String photoPath = landscapeInfo.getLocalPath();
        File thumbFile = getThumbFile(landscapeInfo);
        DebugLog.debug(LOG_TAG, "lazyImageLoad: "+thumbFile.getAbsolutePath());
        String thumbUri = "file://"
                + thumbFile.getAbsolutePath();
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();

        // Set first so a recycled view never keeps showing the previous item's image while this
        // one loads.
        imageView.setImageResource(R.drawable.landscape_thumb_placeholder);
        if(myThumbList.indexOf(thumbFile.getAbsolutePath()) == -1) {
            myThumbList.add(thumbFile.getAbsolutePath());
        }
        if (myLoadedThumbs.indexOf(thumbFile.getAbsolutePath()) != -1) {
            DebugLog.debug(LOG_TAG, "lazyImageLoad: loading from cache: %s", thumbUri);
            // Resizes to the image view's layout size, not to imageWidth/imageHeight, which only
            // size the generated file.
            myPicasso.load(thumbUri)
                    .placeholder(R.drawable.landscape_thumb_placeholder)
                    .error(R.drawable.landscape_thumb_placeholder)
                    .resize(layoutParams.width, layoutParams.height)
                    .transform(myTransformation)
                    .into(imageView);
        } else {
            DebugLog.debug(LOG_TAG, "lazyImageLoad: NOT loaded yet");
            // A task that already ended without a file still blocks new ones, so that photo keeps
            // the placeholder until resetItem clears it.
            LandscapeThumbLoadTask task = myTaskMap.get(photoPath);
            if (task == null) {
                DebugLog.debug(LOG_TAG, "lazyImageLoad: initiating task ...");
                task = new LandscapeThumbLoadTask();
                task.setLandscapeInfo(landscapeInfo);
                task.setThumbResultListener(new LandscapeThumbLoadTask.OnThumbResultListener() {
                    @Override
                    public void onThumbFileReady(File thumbFile) {
                        DebugLog.debug(LOG_TAG, "onThumbFileReady: %s", thumbFile);
                        // After dispose, finished tasks still call back, but nothing is recorded
                        // or refreshed.
                        if(myIsDisposed){
                            return;
                        }
                        if(thumbFile != null){
                            myLoadedThumbs.add(thumbFile.getAbsolutePath());
                            // Refresh re-runs getView for visible cells, which now find the path
                            // in myLoadedThumbs.
                            notifyDataSetChanged();
                        }
                    }
                });
                task.setThumbDir(getThumbDir());
                myTaskMap.put(photoPath, task);
                // Sizes go as strings because the task takes String parameters; it parses them
                // back in the same order.
                task.execute(photoPath,
                        String.valueOf(imageWidth),
                        String.valueOf(imageHeight));
            } else {
                DebugLog.debug(LOG_TAG, "lazyImageLoad: load task already exists. Skipping");
            }
        }
    }

    /**
     * The name is the photo file name plus ".thumb_new" in the thumbnail directory, for example
     * a.yla gives a.yla.thumb_new. LandscapeThumbLoadTask builds the same path.
     */
    public File getThumbFile(LandscapeInfo landscapeInfo) {
        String photoPath = landscapeInfo.getLocalPath();
        File landscapeFile = new File(photoPath);
        String thumbDir = getThumbDir();
        return new File(thumbDir + File.separator + landscapeFile.getName() + ".thumb_new");
    }

    private String getThumbDir() {
        // PhotoIO cache directory 3; the item loader scans directory 1.
        return myPhotoIO.getCacheDirectoryPath(3);
    }

    public List<LandscapeGalleryItem> getSelectedItems(){
        ArrayList<LandscapeGalleryItem> result = new ArrayList<>();
        for(int i = 0; i< myItems.length; i++){
            if(mySelectedItems.get(i, false)){
                result.add(myItems[i]);
            }
        }

        return result;
    }

    /**
     * Does not notify; the caller must refresh the grid for the selector to move.
     */
    public void setCurrentLandscapeIndex(int position) {
        myCurrentLandscapeIndex = position;
    }

    public void clearSelection(){
        mySelectedItems.clear();
        notifyDataSetChanged();
    }

    public boolean isSelected(int position){
        return mySelectedItems.get(position, false);
    }

    /**
     * Does not notify; unchecking stores false rather than removing the key.
     */
    public void setSelectedPosition(int position, boolean isChecked) {
        mySelectedItems.put(position, isChecked);
    }

    public void setItems(LandscapeGalleryItem[] items) {
        myItems = items;
        notifyDataSetChanged();
    }

    public List<String> getThumbs() {
        return myThumbList;
    }

    public void setPicasso(Picasso picasso) {
        myPicasso = picasso;
    }

    /**
     * Running tasks are not cancelled; their results are only ignored.
     */
    public void dispose(){
        myIsDisposed = true;
    }

    /**
     * Forgets the loaded path and the task, so the next bind starts a new task. The file on disk
     * is left, and a new task returns an existing file unchanged.
     */
    public void resetItem(LandscapeInfo landscapeInfo) {
        File thumbFile = getThumbFile(landscapeInfo);
        String photoPath = landscapeInfo.getLocalPath();
        myLoadedThumbs.remove(thumbFile.getAbsolutePath());
        myTaskMap.remove(photoPath);
    }
}
