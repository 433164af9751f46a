/*
 * An activity that shows the landscape items a loader supplies in a two-column grid. The first
 * load result builds the adapter with square cells half the screen wide and attaches it to the
 * grid; later results only replace its items. Tapping a cell returns that item's local file path
 * as a file Uri with RESULT_OK and closes the activity.
 */
package yo.lib.system.gallery;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import rs.lib.locale.Strings;

/**
 * Lists the landscape files (.yla) in the landscapes folder with thumbnails; the picked one is
 * returned as RESULT_OK with the file's Uri.
 */
public class LandscapeGallery extends AppCompatActivity implements LoaderManager.LoaderCallbacks<List<LandscapeGalleryItem>> {
    private static final int COLUMNS = 2;
    private GridView myGrid;
    private LandscapeGalleryAdapter myAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(Strings.get("Landscapes"));
        myGrid = new GridView(this);
        myGrid.setNumColumns(COLUMNS);
        myGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = myAdapter.getItem(position).getLandscapeInfo().getLocalPath();
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
                finish();
            }
        });
        setContentView(myGrid);
        // Loader id 0 with no arguments; onCreateLoader builds the item loader, and its results
        // arrive in onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<List<LandscapeGalleryItem>> onCreateLoader(int id, Bundle args) {
        return new LandscapeGalleryItemLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<LandscapeGalleryItem>> loader, List<LandscapeGalleryItem> items) {
        LandscapeGalleryItem[] array = items.toArray(new LandscapeGalleryItem[items.size()]);
        if (myAdapter == null) {
            // Each cell is a square one column wide, e.g. a screen 1080 pixels wide gives cells of
            // 540 by 540.
            int columnWidth = getResources().getDisplayMetrics().widthPixels / COLUMNS;
            myAdapter = new LandscapeGalleryAdapter(this, array, columnWidth, columnWidth);
            myAdapter.setPicasso(Picasso.with(this));
            // no landscape is the current one here
            myAdapter.setCurrentLandscapeIndex(-1);
            myGrid.setAdapter(myAdapter);
        }
        else {
            // Later results reuse the adapter already set on the grid and only swap its items.
            myAdapter.setItems(array);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<LandscapeGalleryItem>> loader) {
    }

    @Override
    protected void onDestroy() {
        // The adapter exists only once a load has finished, so it can still be null here.
        if (myAdapter != null) {
            myAdapter.dispose();
        }
        super.onDestroy();
    }
}
