package yo.app.hud;

import java.text.SimpleDateFormat;

import rs.lib.controls.Container;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Strings;
import rs.lib.time.Clock;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;

/**
 * The top corner of the HUD: with the drawer closed the location's clock, with it open when the
 * weather was updated.
 */
public class CornerPanel extends Container {
	private final Hud myHud;
	private final MomentModel myModel;
	private final TextPanel myOpenContent;
	private final TextPanel myClosedContent;

	private final EventListener onModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			update();
		}
	};

	public CornerPanel(Hud hud) {
		myHud = hud;
		name = "corner-panel";
		myModel = hud.getApp().getLocationController().getMomentModel();
		myOpenContent = new TextPanel(hud.stage.smallFontStyle);
		myClosedContent = new TextPanel(hud.stage.smallFontStyle);
		addChild(myOpenContent);
		addChild(myClosedContent);
		myModel.onChange.add(onModelChange);
		update();
	}

	@Override
	public void dispose() {
		myModel.onChange.remove(onModelChange);
		super.dispose();
	}

	private void update() {
		java.util.Date now = Clock.now();
		Clock.toLocal(now, myModel.moment.getTimeZone());
		myClosedContent.setLines(new SimpleDateFormat("HH:mm", Strings.getLocale()).format(now));
		myOpenContent.setLines(WeatherUtil.formatUpdateTime(myModel.weather));
		setProgress(getDrawer().isExpanded() ? 1 : 0);
	}

	/**
	 * 0: the drawer is closed, 1: open.
	 */
	public void setProgress(float progress) {
		myOpenContent.setAlpha(progress);
		myClosedContent.setAlpha(1 - progress);
	}

	@Override
	protected void doLayout() {
		myOpenContent.validate();
		myClosedContent.validate();
		setWidth(Math.max(myOpenContent.getWidth(), myClosedContent.getWidth()));
		setHeight(Math.max(myOpenContent.getHeight(), myClosedContent.getHeight()));
		myOpenContent.setX(getWidth() - myOpenContent.getWidth());
		myClosedContent.setX(getWidth() - myClosedContent.getWidth());
		myHud.invalidate();
	}

	public Container getOpenContent() {
		return myOpenContent;
	}

	public Container getClosedContent() {
		return myClosedContent;
	}

	public DrawerPanel getDrawer() {
		return myHud.getDrawerPanel();
	}
}
