/*
 * Two centred white labels, the temperature above the sky description, with an optional
 * translucent black plate behind them, refreshed on every moment model change. Touch events go to
 * one listener that records a press on down and dispatches onAction with no data on the next up.
 * cancelPress clears that press in between.
 */
package yo.lib.ui.weather;

import rs.lib.LibFlags;
import rs.lib.controls.Container;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.graphics.Stub;
import rs.lib.graphics.TouchEvent;
import rs.lib.locale.Strings;
import rs.lib.text.FontStyle;
import rs.lib.text.TextField;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.SkyDescriptionLocale;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;

/**
 * The weather of the moment: the temperature over the sky description. When editable, a tap
 * (down and up on it, not cancelled by a drag) dispatches onAction.
 */
public class WeatherStatePanel extends Container {
	public EventDispatcher onAction = new EventDispatcher();
	/**
	 * Without weather the panel says it is missing instead of staying empty.
	 */
	public boolean showWeatherErrorFeedback = false;
	private final MomentModel myModel;
	private final Stub myPlate = new Stub();
	private final TextField myTemperature = new TextField(new FontStyle("sans-serif", 40 * LibFlags.displayScale));
	private final TextField myDescription = new TextField(new FontStyle("sans-serif", 16 * LibFlags.displayScale));
	private boolean myIsPressed;

	private final EventListener onModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			update();
		}
	};

	private final EventListener onTouch = new EventListener() {
		@Override
		public void onEvent(Event event) {
			TouchEvent e = (TouchEvent) event;
			if (e.isDown()) {
				myIsPressed = true;
			}
			else if (e.isUp() && myIsPressed) {
				myIsPressed = false;
				onAction.dispatch(null);
			}
		}
	};

	public WeatherStatePanel(MomentModel model) {
		name = "weather-state";
		myModel = model;
		myPlate.setColor(0x000000);
		myPlate.setAlpha(0.3f);
		myPlate.setVisible(false);
		addChild(myPlate);
		myTemperature.setColor(0xffffff);
		myDescription.setColor(0xffffff);
		addChild(myTemperature);
		addChild(myDescription);
		onMotion.add(onTouch);
		model.onChange.add(onModelChange);
		update();
	}

	@Override
	public void dispose() {
		// Both listeners are removed so the model's dispatcher no longer refers to this panel.
		myModel.onChange.remove(onModelChange);
		onMotion.remove(onTouch);
		super.dispose();
	}

	public void setEditable(boolean value) {
		setInteractive(value);
	}

	/**
	 * A plate under the text keeps it readable over a light landscape.
	 */
	public void setHudReadConflict(boolean value) {
		myPlate.setVisible(value);
	}

	/**
	 * The touch going on is no tap any more (e.g. it drags the drawer).
	 */
	public void cancelPress() {
		myIsPressed = false;
	}

	private void update() {
		Weather weather = myModel.weather;
		myTemperature.setText(WeatherUtil.formatTemperature(weather, false, true));
		String description = "";
		if (weather.have && weather.sky.description.isProvided()) {
			description = SkyDescriptionLocale.get(weather.sky.description.getValue());
		}
		else if (!weather.have && showWeatherErrorFeedback) {
			description = Strings.get("Weather unavailable");
		}
		myDescription.setText(description);
		invalidate();
	}

	@Override
	protected void doLayout() {
		myTemperature.validate();
		myDescription.validate();
		// Width is the wider label's, and each label is centred in it and floored to whole pixels.
		// For example, widths 80 and 121 give x = floor(20.5) = 20 for the temperature and 0 for
		// the description.
		float width = Math.max(myTemperature.getWidth(), myDescription.getWidth());
		myTemperature.setX((float) Math.floor((width - myTemperature.getWidth()) / 2));
		myDescription.setX((float) Math.floor((width - myDescription.getWidth()) / 2));
		myDescription.setY(myTemperature.getHeight());
		myPlate.setWidth(width);
		// The plate covers both labels exactly, with no padding.
		myPlate.setHeight(myTemperature.getHeight() + myDescription.getHeight());
		setWidth(width);
		setHeight(myTemperature.getHeight() + myDescription.getHeight());
	}
}
