/*
 * Keeps a widget's clock and AM/PM text current. startTimer creates a one-shot Timeout and
 * subscribes to it and to the host's time-change signal, but does not start it. Each updateViews
 * writes the time into the views, pushes them to AppWidgetManager, and then arms the timer for
 * just after the next minute boundary. Each tick asks the controller for an update and re-arms the
 * timer. stopTimer clears the timer field, and that ends the cycle.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.AppHost;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormatter;
import rs.lib.util.Timeout;

import yo.app.R;

public class ClockComponent extends WidgetComponent {
	private Timeout timer;

	public ClockComponent(WidgetController controller) {
		super(controller);
	}

	private EventListener timeChangeListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			controller.requestUpdate();
		}
	};

	private EventListener timerListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// A tick can still arrive after stopTimer has cleared the field; without this check
			// scheduleNextTick would dereference null.
			if (timer == null) return;
			controller.requestUpdate();
			scheduleNextTick();
		}
	};

	@Override
	protected void startTimer() {
		// The 1 s delay is only an initial value; scheduleNextTick replaces it before the timer is
		// ever started.
		timer = new Timeout(1 * 1000);
		timer.onTick.add(timerListener);
		AppHost.getInstance().onTimeChange.add(timeChangeListener);
	}

	@Override
	protected void stopTimer() {
		if (timer != null) {
			timer.onTick.remove(timerListener);
			AppHost.getInstance().onTimeChange.remove(timeChangeListener);
			timer.stop();
			timer = null;
		}
	}
	
	@Override
	protected void updateViews(RemoteViews views) {
		// While paused, nothing is drawn and nothing is rescheduled.
		if (paused) return;
		updateClock(views);
		// The timer is null before startTimer and after stopTimer, so updates in those states draw
		// once without arming a tick.
		if (timer != null) scheduleNextTick();
	}

	private void updateClock(RemoteViews view) {
		Moment now = controller.getData().getMomentModel().moment;
		TimeFormatter formatter = AppHost.getInstance().getTimeFormatter();
		Date date = now.getLocalTime();
		String text = formatter.format(date, false, false);
		view.setTextViewText(R.id.clock, text);
		setText(view, R.id.clock, text);
		String ampm = formatter.getAmPm(date);
		// An empty AM/PM string means 24-hour formatting, so the ampm view is removed from layout
		// with GONE.
		boolean is12Hour = !"".equals(ampm);
		view.setViewVisibility(R.id.ampm, is12Hour ? View.VISIBLE : View.GONE);
		if (is12Hour) setText(view, R.id.ampm, ampm);
		AppWidgetManager manager = AppWidgetManager.getInstance(controller.getContext());
		manager.updateAppWidget(controller.getData().getOptions().widgetId, view);
		if (Log2.debug) Log2.log("ClockController, updated with text: " + text);
	}

	private void scheduleNextTick() {
		Moment now = controller.getData().getMomentModel().moment;
		timer.stop();
		// Only a live moment advances on its own; for any other moment the timer stays stopped.
		if (now.isLive()) {
			Date date = now.getLocalTime();
			long millis = date.getTime();
			long seconds = date.getSeconds();
			long nextTick = 60 - seconds;
			// Example: at 42.250 s past the minute, nextTick = 18 and delay = 1000 − 250 + 100 +
			// 17 × 1000 = 17850 ms, which lands 100 ms after the minute rolls over.
			long delay = 1000 - (millis % 1000) + 100 + (nextTick - 1) * 1000;
			timer.setDelay(delay);
			timer.start();
		}
	}
}
