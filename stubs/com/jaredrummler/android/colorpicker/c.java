// Stand-in for the colour picker library's dialog (com.jaredrummler.android.colorpicker, obfuscated
// names as WidgetConfigurationActivity calls them): c.a() gives a builder; a(type), a(showAlpha),
// c(dialogId), b(color) set it up and a(activity) shows a grid of colour swatches (the current colour
// first). A tap calls d.a(dialogId, color) on the activity, closing calls d.a(dialogId).
package com.jaredrummler.android.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridLayout;

public final class c {
	private static final int[] PRESETS = {
			0xffffffff, 0xffc0c0c0, 0xff808080, 0xff000000, 0xfff44336, 0xffe91e63, 0xff9c27b0, 0xff3f51b5,
			0xff2196f3, 0xff00bcd4, 0xff009688, 0xff4caf50, 0xffcddc39, 0xffffeb3b, 0xffff9800, 0xff795548
	};

	public static Builder a() {
		return new Builder();
	}

	public static final class Builder {
		private int myDialogId;
		private int myColor = Color.BLACK;
		private boolean myShowAlpha;

		/** Dialog type; the stand-in has one kind, the swatch grid. */
		public Builder a(int dialogType) {
			return this;
		}

		public Builder a(boolean showAlphaSlider) {
			myShowAlpha = showAlphaSlider;
			return this;
		}

		public Builder c(int dialogId) {
			myDialogId = dialogId;
			return this;
		}

		public Builder b(int color) {
			myColor = color;
			return this;
		}

		public void a(Activity activity) {
			final d listener = (d) activity;
			final int dialogId = myDialogId;
			int size = (int) (48 * activity.getResources().getDisplayMetrics().density);
			GridLayout grid = new GridLayout(activity);
			grid.setColumnCount(4);
			final AlertDialog dialog = new AlertDialog.Builder(activity).setView(grid).setNegativeButton(android.R.string.cancel, null).create();
			int count = PRESETS.length + 1;
			for (int i = 0; i < count; i++) {
				final int color = i == 0 ? myColor | (myShowAlpha ? 0 : 0xff000000) : PRESETS[i - 1];
				View swatch = new View(activity);
				GradientDrawable box = new GradientDrawable();
				box.setColor(color);
				box.setStroke(Math.max(1, size / 48), 0x40000000);
				swatch.setBackground(box);
				GridLayout.LayoutParams params = new GridLayout.LayoutParams();
				params.width = size;
				params.height = size;
				params.setMargins(size / 8, size / 8, size / 8, size / 8);
				swatch.setLayoutParams(params);
				swatch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.a(dialogId, color);
						dialog.dismiss();
					}
				});
				grid.addView(swatch);
			}
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					listener.a(dialogId);
				}
			});
			dialog.show();
		}
	}
}
