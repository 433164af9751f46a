package yo.widget;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;

/**
 * A widget's size in dp as the launcher reports it: portrait is minWidth x maxHeight, landscape
 * maxWidth x minHeight.
 */
public class WidgetConfig {
	public int minWidth;
	public int maxWidth;
	public int minHeight;
	public int maxHeight;

	public WidgetConfig(int minWidth, int maxWidth, int minHeight, int maxHeight) {
		this.minWidth = minWidth;
		this.maxWidth = maxWidth;
		this.minHeight = minHeight;
		this.maxHeight = maxHeight;
	}

	public WidgetConfig(Bundle options) {
		// Missing keys read as 0, which isValid rejects.
		this(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH), options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH),
				options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT), options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
	}

	/**
	 * False while the launcher has not reported a size.
	 */
	public boolean isValid() {
		// All four must be positive; a launcher that has not reported yet gives zeros.
		return minWidth > 0 && maxWidth > 0 && minHeight > 0 && maxHeight > 0;
	}

	/**
	 * A separate instance, so later changes to either one leave the other as it is.
	 */
	public WidgetConfig copy() {
		return new WidgetConfig(minWidth, maxWidth, minHeight, maxHeight);
	}

	@Override
	public String toString() {
		return "minWidth=" + minWidth + ", maxWidth=" + maxWidth + ", minHeight=" + minHeight + ", maxHeight=" + maxHeight;
	}
}
