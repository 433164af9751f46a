package yo.widget;

import android.widget.RemoteViews;

/**
 * A part of a widget that redraws on its own schedule (clock, date, update time): started and
 * stopped with its controller, it fills its views whenever the controller draws.
 */
public abstract class WidgetComponent {
	protected final WidgetController controller;
	/**
	 * True while stopped: a draw then leaves the component's views as they are.
	 */
	protected boolean paused = true;

	public WidgetComponent(WidgetController controller) {
		this.controller = controller;
	}

	/**
	 * Called by the controller in startUpdates; stop() is called in stopUpdates.
	 */
	public void start() {
		paused = false;
		startTimer();
	}

	public void stop() {
		paused = true;
		stopTimer();
	}

	/**
	 * Called on every controller draw, after fillViews.
	 */
	public void update(RemoteViews views) {
		updateViews(views);
	}

	protected void setText(RemoteViews views, int viewId, String text) {
		controller.setText(views, viewId, text);
	}

	protected abstract void startTimer();

	protected abstract void stopTimer();

	protected abstract void updateViews(RemoteViews views);
}
