/*
 * Refreshes the widget's date line once per local day. The Timeout is built once in the
 * constructor, and startTimer and stopTimer only attach or detach the listener, so the same
 * instance is reused. Each updateViews looks up localized weekday and month names, formats them
 * with the locale's date format, pushes the views to AppWidgetManager, and re-arms the timer for
 * just after the next local midnight. Each tick requests an update and re-arms the timer.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.DateNames;
import rs.lib.locale.Strings;
import rs.lib.time.Clock;
import rs.lib.time.Moment;
import rs.lib.util.Timeout;

import yo.app.R;

/**
 * Date update signals
 */
public class DateComponent extends WidgetComponent {
	private Timeout dateTimer;

	public DateComponent(WidgetController controller) {
		super(controller);
		dateTimer = new Timeout(1 * 1000);
	}

	private EventListener dateTickListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			controller.requestUpdate();
			scheduleNextUpdate();
		}
	};

	@Override
	protected void startTimer() {
		dateTimer.onTick.add(dateTickListener);
	}
	
	@Override
	protected void stopTimer() {
		dateTimer.onTick.remove(dateTickListener);
		dateTimer.stop();
	}

	@Override
	protected void updateViews(RemoteViews view) {
		updateDate(view);
		scheduleNextUpdate();
	}

	private void updateDate(RemoteViews view) {
		Moment now = controller.getData().getMomentModel().moment;
		Date date = now.getLocalTime();
		// Date.getDay gives 0–6 starting at Sunday and getMonth gives 0–11; both are used directly
		// as list indexes, so the name lists must follow that order.
		String dayOfWeek = DateNames.getWeekdayNames().get(date.getDay());
		String dayOfMonth = "" + date.getDate();
		int month = date.getMonth();
		String monthString = DateNames.getMonthNames().get(month);
		String dateString = Clock.formatDate(dayOfWeek, monthString, dayOfMonth, Strings.getDateFormat(Strings.getLocale()));
		setText(view, R.id.date, dateString);
		AppWidgetManager manager = AppWidgetManager.getInstance(controller.getContext());
		manager.updateAppWidget(controller.getData().getOptions().widgetId, view);
	}

	private void scheduleNextUpdate() {
		Moment now = controller.getData().getMomentModel().moment;
		dateTimer.stop();
		if (now.isLive()) {
			Date nowDate = now.getLocalTime();
			// getTimezoneOffset is in minutes and positive west of UTC, so for UTC+2 it returns
			// −120 and this adds 7,200,000 ms to get wall-clock millis.
			long localTime = nowDate.getTime() - nowDate.getTimezoneOffset() * 60000;
			long t = localTime % 86400000;
			// Example: at local 23:00:00, t = 82,800,000 and delay = 86,400,000 − 82,800,000 + 100
			// = 3,600,100 ms, which is 100 ms past midnight.
			long delay = 86400000 - t + 100;
			dateTimer.setDelay(delay);
			dateTimer.start();
		}
	}
}
