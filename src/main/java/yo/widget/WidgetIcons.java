/*
 * Picks the drawable, tint and alpha for a widget weather icon from the icon set id.
 * getDefaultIconId returns the same base drawable for every set. The "shape" set gets a white tint
 * at reduced alpha and one icon swapped, "colorBright" remaps some icons to bright variants, and
 * any other set is shown untinted at full alpha. The chosen resource is always applied last.
 */
package yo.widget;

import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.view.ViewTint;

public class WidgetIcons {

	public static int getDefaultIconId(String iconSetId) {
		return R.drawable.weather_icons_color_large_00;
	}

	public static void setWeatherIcon(RemoteViews view, int viewId, String setId, int resourceId) {
		if ("shape".equals(setId)) {
			int brightColor = 0xffffffff;
			ViewTint.setTint(view, viewId, brightColor);
			// In the shape set only icon 15 is swapped, to its non-color variant.
			if (resourceId == R.drawable.weather_icons_color_large_15) resourceId = R.drawable.weather_icons_large_15;
			// 204 is 80% of 255.
			ViewTint.setAlpha(view, viewId, 204);
		}
		else if ("colorBright".equals(setId)){
			ViewTint.setTint(view, viewId, 0xffffff); // white color, no tint
			// Two ranges of icons are remapped to bright variants; the arithmetic relies on the
			// ids pinned in res/values/public.xml.
			if(resourceId >= R.drawable.weather_icons_color_large_09 && resourceId <= R.drawable.weather_icons_color_large_14) {
				// The offset is kept; for example, color_large_11 becomes bright_large_09 + 2,
				// that is bright_large_11.
				resourceId = R.drawable.weather_icons_color_bright_large_09 + resourceId - R.drawable.weather_icons_color_large_09;
			}
			if(resourceId >= R.drawable.weather_icons_color_large_17 && resourceId <= R.drawable.weather_icons_color_large_20) {
				// Icons 17 through 20 all collapse onto the single bright_20 drawable.
				resourceId = R.drawable.weather_icons_color_bright_large_20;
			}
			if(resourceId == R.drawable.weather_icons_color_large_21) resourceId = R.drawable.weather_icons_color_bright_large_21;
			ViewTint.setAlpha(view, viewId, 255);
		}
		else {
			ViewTint.setTint(view, viewId, 0xffffff); // white color, no tint
			ViewTint.setAlpha(view, viewId, 255);
		}
		view.setImageViewResource(viewId, resourceId);
	}
}
