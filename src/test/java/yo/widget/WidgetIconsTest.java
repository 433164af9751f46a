/*
 * Checks which drawable each weather icon set shows for an icon index. It applies a forecast day
 * cell's RemoteViews and reads back the resource that the icon's drawable was made from.
 */
package yo.widget;

import android.app.Application;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import yo.app.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Icons are the colour set's first id plus the icon index; the bright and shape sets swap some of
 * them for their own drawables by number (ids pinned in public.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetIconsTest {
	private final Application myApp = RuntimeEnvironment.getApplication();

	private int shown(String setId, int index) {
		RemoteViews views = new RemoteViews(myApp.getPackageName(), R.layout.forecast_day_cell_layout);
		// The icon id passed in is the set's default id plus the index, so index 12 of the colour
		// set is its default id + 12.
		WidgetIcons.setWeatherIcon(views, R.id.cell_icon, setId, WidgetIcons.getDefaultIconId(setId) + index);
		ImageView icon = views.apply(myApp, new FrameLayout(myApp)).findViewById(R.id.cell_icon);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void setsSwapTheirOwnIcons() {
		assertEquals(R.drawable.weather_icons_color_large_05, shown("color", 5));
		assertEquals(R.drawable.weather_icons_color_large_12, shown("color", 12));
		assertEquals(R.drawable.weather_icons_color_bright_large_12, shown("colorBright", 12));
		// Index 18 of the bright set shows its drawable 20, so an index and a drawable's number
		// need not match.
		assertEquals(R.drawable.weather_icons_color_bright_large_20, shown("colorBright", 18));
		assertEquals(R.drawable.weather_icons_color_bright_large_21, shown("colorBright", 21));
		// An index the bright set does not swap falls back to the colour set's drawable.
		assertEquals(R.drawable.weather_icons_color_large_05, shown("colorBright", 5));
		assertEquals(R.drawable.weather_icons_large_15, shown("shape", 15));
	}
}
