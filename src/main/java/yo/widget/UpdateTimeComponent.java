/*
 * Keeps the weather's update-age text current. updateViews writes the formatted age into the
 * update_time view and arms the timer to fire just after the age crosses its next whole minute.
 * Each tick requests a controller update and re-arms the timer. The component only sets the text;
 * pushing the views to the widget is left to the caller.
 */
package yo.widget;

import android.widget.RemoteViews;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timeout;

import yo.app.R;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;

public class UpdateTimeComponent extends WidgetComponent {
	private Timeout updateTimer;

	public UpdateTimeComponent(WidgetController controller) {
		super(controller);
		updateTimer = new Timeout(1 * 1000);
	}

	private EventListener timerListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			controller.requestUpdate();
			scheduleNextUpdate();
		}
	};

	@Override
	protected void startTimer() {
		updateTimer.onTick.add(timerListener);
	}

	@Override
	protected void stopTimer() {
		updateTimer.onTick.remove(timerListener);
		updateTimer.stop();
	}

	@Override
	protected void updateViews(RemoteViews view) {
		updateTimeText(view);
		scheduleNextUpdate();
	}

	private void scheduleNextUpdate() {
		Weather weather = controller.getData().getMomentModel().weather;
		updateTimer.stop();
		long updateTimeS = WeatherUtil.getWeatherAgeSec(weather);
		// An age of −1 means there is nothing to count from, so the timer stays stopped.
		if (updateTimeS != -1) {
			// Example: an age of 125 s gives 60 − 5 + 1 = 56, so the next tick comes 56000 ms
			// later at age 181 s, one second past three minutes.
			long nextTick = 60 - (updateTimeS % 60) + 1;
			long delay = 1000 * nextTick;
			updateTimer.setDelay(delay);
			updateTimer.start();
		}
	}

	private void updateTimeText(RemoteViews view) {
		Weather weather = controller.getData().getMomentModel().weather;
		String text = WeatherUtil.formatUpdateTime(weather);
		view.setTextViewText(R.id.update_time, text);
	}
}
