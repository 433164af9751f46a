/*
 * A label that shows the moment's local time as HH:mm in the app's locale. It reformats on every
 * moment model change and on each 60-second timer tick, both routed through one listener. Dispose
 * stops the timer and unhooks both sources.
 */
package yo.lib.ui;

import java.text.SimpleDateFormat;

import rs.lib.controls.Container;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Strings;
import rs.lib.text.FontStyle;
import rs.lib.text.TextField;
import rs.lib.util.Timeout;

import yo.lib.model.location.moment.MomentModel;

/**
 * The local time of the moment, e.g. "14:05"; while the moment is live it follows the clock.
 */
public class TimeIndicator extends Container {
	private final MomentModel myModel;
	private final TextField myLabel;
	private final Timeout myClock = new Timeout(60 * 1000);

	private final EventListener onChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			update();
		}
	};

	public TimeIndicator(MomentModel model, FontStyle style) {
		name = "time-indicator";
		myModel = model;
		myLabel = new TextField(style);
		myLabel.setColor(0xffffff);
		addChild(myLabel);
		model.onChange.add(onChange);
		myClock.onTick.add(onChange);
		myClock.start();
		update();
	}

	@Override
	public void dispose() {
		myClock.stop();
		myClock.onTick.remove(onChange);
		myModel.onChange.remove(onChange);
		super.dispose();
	}

	private void update() {
		myLabel.setText(new SimpleDateFormat("HH:mm", Strings.getLocale()).format(myModel.moment.getLocalTime()));
		// setText alone does not resize the container; invalidate leads to doLayout, which takes
		// the label's new size.
		invalidate();
	}

	@Override
	protected void doLayout() {
		// validate brings the label's measured size up to date before the container copies it.
		myLabel.validate();
		setWidth(myLabel.getWidth());
		setHeight(myLabel.getHeight());
	}
}
