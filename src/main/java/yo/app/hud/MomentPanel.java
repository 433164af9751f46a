/*
 * Wraps a text panel that names the moment model's day and rewrites it on each model change. The
 * listener is removed inside the text panel's own dispose override, so disposing the view is what
 * detaches this object from the model.
 */
package yo.app.hud;

import java.text.SimpleDateFormat;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Strings;
import rs.lib.time.Moment;

import yo.lib.model.location.moment.MomentModel;

/**
 * The day the HUD shows: "Live", "Today", "Tomorrow" or the date.
 */
public class MomentPanel {
	private final TextPanel myView;
	private final MomentModel myModel;

	private final EventListener onModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			update();
		}
	};

	public MomentPanel(Hud hud) {
		myModel = hud.getApp().getLocationController().getMomentModel();
		myView = new TextPanel(hud.stage.mediumFontStyle) {
			@Override
			public void dispose() {
				myModel.onChange.remove(onModelChange);
				super.dispose();
			}
		};
		myView.name = "moment-panel";
		myModel.onChange.add(onModelChange);
		update();
	}

	private void update() {
		Moment moment = myModel.moment;
		String text;
		// The checks run in order, so live wins over today and today over tomorrow. Any other day
		// is formatted in the app locale as an abbreviated weekday, day and month.
		if (moment.isLive()) text = Strings.get("Live");
		else if (moment.isToday()) text = Strings.get("Today");
		else if (moment.isTomorrow()) text = Strings.get("Tomorrow");
		else text = new SimpleDateFormat("EEE, d MMM", Strings.getLocale()).format(moment.getLocalTime());
		myView.setLines(text);
	}

	public TextPanel getView() {
		return myView;
	}
}
