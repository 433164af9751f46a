/*
 * Builds the "info-flow" container, which holds three items in this order: the moment panel view,
 * the secondary panel and the weather state panel. layoutItems stacks the visible items vertically
 * from a given top, skipping hidden ones. Any visibility or size change in an item invalidates the
 * flow and the Hud and re-checks whether the flow should show. The flow is shown when a library
 * flag forces it or the user pref allows it. Dragging the drawer cancels a pending press on the
 * weather panel, and tapping the weather panel opens location properties. dispose removes every
 * subscription made in the constructor.
 */
package yo.app.hud;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import rs.lib.AppHost;
import rs.lib.LibFlags;
import rs.lib.Log2;
import rs.lib.controls.Button;
import rs.lib.controls.Container;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Strings;

import yo.app.activity.MainFragment;
import yo.app.model.LocationContext;
import yo.app.view.StartupTask;
import yo.host.model.options.GeneralPrefs;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.TimeIndicator;
import yo.lib.ui.weather.WeatherStatePanel;

public class InfoFlowController {
    private MomentPanel momentPanel;
    private SecondaryPanel secondaryPanel;
    private WeatherStatePanel weatherPanel;
    /**
     * A geo-location that has no resolved location id yet has no properties to show, so the tap is
     * ignored.
     */
    private EventListener weatherTapListener = new EventListener() {
        public void onEvent(Event event) {
            Location location = hud.getApp().getLocationController().getLocation();
            if (location.isGeoLocation() && location.getGeoLocationInfo().getLocationId() == null) {
                return;
            }
            AppHost.getInstance().mainThreadController.post(new Runnable() {

                @Override
                public void run() {
                    Tracker tracker = AppHost.getInstance().tracker;
                    tracker.send(new HitBuilders.EventBuilder().setCategory("action").setAction("locationProperties").setLabel("tap weather state").build());
                    ((MainFragment)hud.getApp().getFragment()).openLocationProperties();
                }
            });
        }
    };

    private ArrayList<Container> items = new ArrayList<Container>();
    public Container flowContainer;
    private Hud hud;

    public InfoFlowController(Hud hud) {
        this.hud = hud;
        LocationContext locationContext = hud.getApp().getLocationController();

        Container root = new Container();
        root.name = "info-flow";

        flowContainer = root;


        momentPanel = new MomentPanel(hud);
        items.add(momentPanel.getView());

        secondaryPanel = new SecondaryPanel(hud);
        items.add(secondaryPanel);

        MomentModel momentModel = locationContext.getMomentModel();
        weatherPanel = new WeatherStatePanel(momentModel);
        // Weather error feedback is shown only when the startup flag is on and Log2 suppresses
        // neither feedback nor reports.
        weatherPanel.showWeatherErrorFeedback = StartupTask.getBoolean("show_weather_error_feedback") && !Log2.suppressFeedback && !Log2.suppressReports;
        items.add(weatherPanel);

        weatherPanel.setHudReadConflict(hud.getHudReadConflict());

        // The tap handler casts the fragment to MainFragment, so the weather panel is made
        // editable, and the listener added, only for that fragment.
        boolean editable = hud.getApp().getFragment() instanceof MainFragment;
        weatherPanel.setEditable(editable);
        if (editable) weatherPanel.onAction.add(weatherTapListener);


        // Each item is subscribed so that its visibility or size changes trigger refresh. Children
        // are added in list order, which is also the stacking order used by layoutItems.
        int count = items.size();
        for (int i = 0; i < count; i++) {
            Container v = items.get(i);
            v.onVisibleChange.add(this.visibilityListener);
            v.onResize.add(this.resizeListener);
            root.addChild(v);
        }


        // A drag on the drawer slider cancels any weather panel press, so a drag is not taken as a
        // tap.
        hud.getDrawerPanel().getSlider().onDrag.add(this.pressCancelListener);

        updateVisibility();
    }

    /**
     * Unsubscribes and disposes the items, then drops the references. After this, the controller's
     * listeners must no longer fire.
     */
    public void dispose() {
        int count = items.size();
        for (int i = 0; i < count; i++) {
            Container v = items.get(i);
            v.onVisibleChange.remove(this.visibilityListener);
            v.onResize.remove(this.resizeListener);
            v.dispose();
        }
        items.clear();
        items = null;
        momentPanel = null;
        weatherPanel = null;
        secondaryPanel = null;
        hud.getDrawerPanel().getSlider().onDrag.remove(this.pressCancelListener);
    }

    public void layoutItems(float top) {
        boolean rtl = Strings.isRtl;
        float scale = hud.stage.getUiManager().dpiScale;
        float delta = 4 * scale;
        float edgeOffset = 16 * scale;
        float barWidth = hud.getWidth();

        boolean foremost = true;
        TopBar topBar = hud.getTopBar();
        Button topButton = topBar.getButton();
        // In immersive UI the top button is treated as hidden, even when it is visible.
        boolean isTopButtonVisible = topButton.isVisible() && !hud.getApp().getUiState().isImmersive();
        float topLeft = 0;
        if (isTopButtonVisible) {
            topLeft = topBar.getButtonX() + topButton.getWidth() + edgeOffset;
        }

        int count = items.size();
        float y = top;
        for (int i = 0; i < count; i++) {
            Container v = items.get(i);
            if (!v.isVisible()) continue;
            // By default each item is centered horizontally; the branches below change that.
            float itemX = barWidth / 2 - v.getWidth() / 2;
            if (LibFlags.compactLayout) {
                // In compact layout only the first visible item is special. If it is the moment
                // panel, it sits against the far edge inside the side margin, at its own y. Any
                // other first item is pushed below the top button when that button shows. Later
                // items keep the centered x.
                if (foremost) {
                    if (v == momentPanel.getView()) {
                        if (rtl) {
                            // In right-to-left the far side is the left edge.
                            itemX = hud.sideMargin;
                        } else {
                            itemX = barWidth - hud.sideMargin - v.getWidth();
                        }
                        foremost = false;
                    } else {
                        foremost = false;
                        if (isTopButtonVisible) {
                            y = top + topBar.getButton().getHeight() + delta;
                        }
                    }
                }
            } else {
                // The corner panel's open content is used only while its drawer is expanded;
                // otherwise its closed content is used.
                Container leftItem = hud.getCornerPanel().getOpenContent();
                Container rightItem = hud.getCornerPanel().getClosedContent();
                if (!hud.getCornerPanel().getDrawer().isExpanded()) {
                    leftItem = rightItem;
                }

                // topLeft becomes the width taken from the right edge by the corner item. For
                // example, a corner item at x 800 in a 1000-wide Hud takes 200.
                topLeft = barWidth - leftItem.getX();

                TimeIndicator timeIndicator = hud.getTimeBar().getTimeIndicator();
                float x = timeIndicator.getX();
                float timeIndicatorRight = x + timeIndicator.getWidth();

                // When the item does not fit beside the time indicator, try the top button's row, then below it, then below the corner item
                if (barWidth - (timeIndicatorRight + topLeft + 2 * edgeOffset) < v.getWidth()) {
                    x = topButton.getX();
                    float right = x + topButton.getWidth();
                    y = topButton.getY();
                    if (barWidth - (right + topLeft + 2 * edgeOffset) < v.getWidth()) {
                        y = topButton.getY() + topButton.getHeight() + delta;
                        if (barWidth - (0 + topLeft + 2 * edgeOffset) < v.getWidth()) {
                            topLeft = 0;
                            y = leftItem.getY() + leftItem.getHeight() + delta;
                        }
                    }
                }

                // Centers the item in the gap between the time indicator (plus the edge offset)
                // and the corner item (less the edge offset). With a width of 1000, a time
                // indicator ending at 300, topLeft 200, edge offset 16 and an item 200 wide, the
                // gap is 468 and itemX = 234 + 316 - 100 = 450.
                itemX = (barWidth - (topLeft + timeIndicatorRight + 2 * edgeOffset)) / 2 + (timeIndicatorRight + edgeOffset) - v.getWidth() / 2;
                // If the item would still reach into the corner item's margin, it is pushed left
                // to end there; it is then clamped at 0.
                if (itemX + v.getWidth() > leftItem.getX() - edgeOffset) {
                    itemX = leftItem.getX() - edgeOffset - v.getWidth();
                }

                if (itemX < 0) itemX = 0;
            }
            v.setX((int)itemX);
            v.setY((int)y);
            // The next item starts below this one plus a 4 dp gap, unless a fallback row above
            // sets y directly.
            y += v.getHeight() + delta;
        }
    }

    private EventListener visibilityListener = new EventListener() {
        public void onEvent(Event event) {
            refresh();
        }
    };

    private EventListener resizeListener = new EventListener() {
        public void onEvent(Event event) {
            refresh();            
        }
    };

    private EventListener pressCancelListener = new EventListener() {

        @Override
        public void onEvent(Event event) {
            weatherPanel.cancelPress();
        }
    };
    private void refresh() {
        flowContainer.invalidate();
        hud.invalidate();
        updateVisibility();
    }

    private void updateVisibility() {
        // The library flag overrides the user pref; otherwise the pref decides.
        boolean visible = LibFlags.infoFlowAlwaysVisible || GeneralPrefs.isInfoFlowVisible();
        flowContainer.setVisible(visible);
    }
}
