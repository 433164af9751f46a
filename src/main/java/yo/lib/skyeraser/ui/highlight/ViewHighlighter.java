package yo.lib.skyeraser.ui.highlight;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Draws attention to a view by pulsing its size until stopped; a delayed highlighter starts half a
 * pulse later, so two highlighted views pulse in turn.
 */
public class ViewHighlighter {
	private static final long PULSE_MS = 600;
	private final View view;
	private final boolean delayed;
	private ObjectAnimator animator;

	public ViewHighlighter(View view) {
		this(view, false);
	}

	public ViewHighlighter(View view, boolean delayed) {
		this.view = view;
		this.delayed = delayed;
	}

	/**
	 * One pulse grows to 1.2x over 600 ms and shrinks back over another 600 ms, repeating until
	 * stop().
	 */
	public void start() {
		animator = ObjectAnimator.ofPropertyValuesHolder(view,
				PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.2f),
				PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.2f));
		animator.setDuration(PULSE_MS);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setRepeatMode(ValueAnimator.REVERSE);
		if (delayed) {
			// A 300 ms delay, half of a pulse, puts this view out of step with an undelayed one.
			animator.setStartDelay(PULSE_MS / 2);
		}
		animator.start();
	}

	/**
	 * Cancelling leaves the scale wherever the pulse was, so it is set back to 1; this may be
	 * called even if start() never was.
	 */
	public void stop() {
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
		view.setScaleX(1f);
		view.setScaleY(1f);
	}
}
