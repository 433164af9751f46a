/*
 * Builds the whole HUD tree once in the constructor and places it from the HUD's own size in
 * doLayout. Panels reach the app, the moment model and the font styles through this object. Drawer
 * drag callbacks are passed to the corner panel's cross-fade. A ticker listener writes the frame
 * time into the stats panel. That listener, the info flow and the button bar controller are
 * released in dispose.
 */
package yo.app.hud;

import rs.lib.LibFlags;
import rs.lib.controls.Container;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.Stub;
import rs.lib.util.ExceptionUtil;

import yo.app.YoApp;
import yo.app.view.hud.AlarmOverlay;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;

/**
 * The HUD over the landscape: the top bar (location button, landscape and "more" buttons), the
 * info flow (moment, secondary and weather panels), the corner panel, the time bar at the bottom
 * and the drawer that hangs from the top.
 */
public class Hud extends Container {
	/** the stage the HUD is on (set before it is added) */
	public final YoStage stage;
	/**
	 * Horizontal inset in pixels: 16 units times the dpi scale, for example 32 at scale 2. The
	 * corner panel, the time bar and the debug panels all use it.
	 */
	public float sideMargin;
	public final TextPanel debugPanel;
	public final TextPanel stats;
	private final YoApp myApp;
	private final DrawerPanel myDrawerPanel;
	private final Stub myDrawerBackground = new Stub();
	private final ButtonBarController myButtonBarController;
	private final TopBar myTopBar;
	private final CornerPanel myCornerPanel;
	private final TimeBar myTimeBar;
	private final InfoFlowController myInfoFlowController;
	private final AlarmOverlay myAlarmOverlay;

	private final EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (stats.isVisible()) stats.setLines("frame " + stage.getTicker().delta + " ms");
		}
	};

	public Hud(YoApp app, YoStage stage) {
		name = "hud";
		myApp = app;
		this.stage = stage;
		sideMargin = 16 * stage.getUiManager().dpiScale;

		myDrawerPanel = new DrawerPanel(this);
		myDrawerBackground.setColor(0x000000);
		myDrawerBackground.setAlpha(0.4f);
		// The background is a child of the drawer panel, so it moves with the drawer, as 40%
		// black.
		myDrawerPanel.addChild(myDrawerBackground);
		addChild(myDrawerPanel);

		myButtonBarController = new ButtonBarController(app);
		ButtonBar bar = myButtonBarController.getOrCreateBar();
		// The top bar's title is the location button that the bar controller's location controller
		// owns.
		myTopBar = new TopBar(bar, myButtonBarController.getLocationController().getButton());
		addChild(myTopBar);
		myCornerPanel = new CornerPanel(this);
		addChild(myCornerPanel);
		myTimeBar = new TimeBar(this);
		addChild(myTimeBar);
		myInfoFlowController = new InfoFlowController(this);
		addChild(myInfoFlowController.flowContainer);

		debugPanel = new TextPanel(stage.smallFontStyle);
		stats = new TextPanel(stage.smallFontStyle);
		debugPanel.setVisible(false);
		stats.setVisible(false);
		addChild(debugPanel);
		addChild(stats);
		// Added here and removed in dispose; otherwise the ticker would keep calling into a
		// disposed HUD.
		stage.getTicker().onTick.add(onTick);

		myAlarmOverlay = new AlarmOverlay(stage.mediumFontStyle);
		addChild(myAlarmOverlay);
	}

	@Override
	public void dispose() {
		// Removal is skipped when the ticker's onTick is null at this point.
		if (stage.getTicker().onTick != null) stage.getTicker().onTick.remove(onTick);
		myInfoFlowController.dispose();
		myButtonBarController.dispose();
		super.dispose();
	}

	public void setSize(float width, float height) {
		setWidth(width);
		setHeight(height);
	}

	@Override
	protected void doLayout() {
		float scale = stage.getUiManager().dpiScale;
		// Bar height is 56 units on large screens and 48 otherwise, times the dpi scale; for
		// example, 48 × 2 = 96 px. Both the top bar and the time bar use it.
		float barHeight = (LibFlags.largeScreen ? 56 : 48) * scale;
		myTopBar.setWidth(getWidth());
		myTopBar.setHeight(barHeight);
		myTopBar.validate();

		myDrawerBackground.setWidth(getWidth());
		myDrawerBackground.setHeight(getHeight() / 3);
		// The drawer's open height and its dark background both take a third of the HUD height,
		// for example 600 of 1800.
		myDrawerPanel.setExpandedHeight(getHeight() / 3);

		// The corner panel is validated first so its width is known. It is then right-aligned
		// inside sideMargin, just below the top bar.
		myCornerPanel.validate();
		myCornerPanel.setX(getWidth() - sideMargin - myCornerPanel.getWidth());
		myCornerPanel.setY(barHeight);

		myTimeBar.setWidth(getWidth());
		myTimeBar.setHeight(barHeight);
		// The time bar takes the bottom strip, for example y 1704 for a height of 1800 and a bar
		// of 96.
		myTimeBar.setY(getHeight() - barHeight);
		myTimeBar.validate();

		myInfoFlowController.layoutItems(barHeight);

		// Shows the resolved location id and the landscape id, or empty text when no landscape is
		// loaded. These are refreshed only on layout.
		debugPanel.setLines(myApp.getLocationController().getLocation().getResolvedId() + "", stage.getLandscape() == null ? "" : stage.getLandscape().info.getId());
		debugPanel.setX(sideMargin);
		debugPanel.setY(getHeight() / 2);
		stats.setX(sideMargin);
		// The stats line sits 20 units above the debug panel's midline position.
		stats.setY(getHeight() / 2 - 20 * scale);
	}

	/**
	 * toExpand is not used; the corner fade simply follows the drag progress.
	 */
	public void onDrawerDragStart(float progress, boolean toExpand) {
		myCornerPanel.setProgress(progress);
	}

	public void onDrawerDrag(float progress) {
		myCornerPanel.setProgress(progress);
	}

	public void onDrawerDragEnd() {
		// When the drag ends, the fade settles at 0 or 1 by the drawer's final state, not at the
		// last drag value.
		myCornerPanel.setProgress(myDrawerPanel.isExpanded() ? 1 : 0);
	}

	/**
	 * White HUD text is hard to read over a photo landscape, which may be light anywhere.
	 */
	public boolean getHudReadConflict() {
		Landscape landscape = stage.getLandscape();
		// Only a loaded landscape of type "picture" counts; with no landscape the result is false.
		return landscape != null && ExceptionUtil.equal(landscape.info.getType(), "picture");
	}

	public YoApp getApp() {
		return myApp;
	}

	public DrawerPanel getDrawerPanel() {
		return myDrawerPanel;
	}

	public ButtonBarController getButtonBarController() {
		return myButtonBarController;
	}

	public TopBar getTopBar() {
		return myTopBar;
	}

	public CornerPanel getCornerPanel() {
		return myCornerPanel;
	}

	public TimeBar getTimeBar() {
		return myTimeBar;
	}

	public AlarmOverlay getAlarmOverlay() {
		return myAlarmOverlay;
	}
}
