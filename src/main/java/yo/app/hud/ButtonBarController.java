/*
 * Builds the ButtonBar and owns its behaviour: it sets the font style, attaches the location
 * button made by a LocationButtonController as the bar's title, and styles the bar's two icon
 * buttons. Their action listeners defer work to the main thread through AppHost's main thread
 * controller. There they open the landscape organizer or the main menu on the MainFragment, unless
 * the app has been disposed in the meantime. getOrCreateBar creates the bar lazily, and dispose
 * releases the location controller's listeners.
 */
package yo.app.hud;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.AppHost;
import rs.lib.LibFlags;
import rs.lib.controls.Button;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.Sprite;
import rs.lib.texture.TextureAtlas;

import yo.app.YoApp;
import yo.app.activity.MainFragment;
import yo.host.Host;
import yo.host.model.options.GeneralPrefs;
import yo.lib.YoLibrary;

public class ButtonBarController {
    private LocationButtonController locationController;
    private ButtonBar bar;
    private YoApp app;
    /**
     * Before opening the landscape organizer, it sends an analytics hit and records the click in
     * GeneralPrefs.
     */
    private EventListener locationListener = new EventListener() {

        @Override
        public void onEvent(Event event) {
            AppHost.getInstance().mainThreadController.post(new Runnable() {

                @Override
                public void run() {
                    // The runnable runs later than the tap, so the app may already be disposed; if
                    // so the fragment is left alone.
                    if (app.isDisposed()) return;
                    Tracker tracker = rs.lib.AppHost.getInstance().tracker;
                    tracker.send(new HitBuilders.EventBuilder().setCategory("action").setAction("landscape_july_2017").setLabel("button").build());
                    GeneralPrefs.markLandscapeButtonClicked();
                    ((MainFragment)app.getFragment()).openLandscapeOrganizer();
                }
            });
        }
    };
    private EventListener moreListener = new EventListener() {

        @Override
        public void onEvent(Event event) {
            AppHost.getInstance().mainThreadController.post(new Runnable() {

                @Override
                public void run() {
                    if (app.isDisposed()) return;
                    ((MainFragment)app.getFragment()).getMainMenu().open();
                }
            });
        }
    };

    public ButtonBarController(YoApp app) {
        this.app = app;
    }

    public ButtonBar createBar() {
        ButtonBar bar = new ButtonBar();
        bar.fontStyle = app.getAppView().getStage().mediumFontStyle;
        bar.init();
        this.bar = bar;
        // The location controller needs the bar's font style and thread controller, so the bar is
        // created and initialised first.
        this.locationController = new LocationButtonController(this.app, bar);

        // setTitle accepts only one title, so this must run once per bar.
        bar.setTitle(locationController.getButton());

        float scale = app.getAppView().getStage().getUiManager().dpiScale;
        TextureAtlas textures = YoLibrary.getInstance().textures;
        // Both icon buttons get a fixed width of 50 dp-scaled pixels, or 70 on large screens. At
        // scale 2 that is 100 or 140 pixels.
        int maxWidth = (int)(50 * scale);
        if (LibFlags.largeScreen) {
            maxWidth = (int)(70 * scale);
        }
        Button b = bar.locationButton;
        // In app mode 2 both icon buttons are hidden, and ButtonBar.doLayout skips them, giving
        // the title the full width.
        if (app.getMode() == 2) {
            b.setVisible(false);
        }
        b.setLeftPadding(14 * scale);
        b.setRightPadding(14 * scale);
        b.setWidth(maxWidth);
        b.setIcon(new Sprite(textures.getTexture("landscape")));
        b.setSkinMode("alpha");
        b.onAction.add(locationListener);

        b = bar.moreButton;
        if (app.getMode() == 2) {
            b.setVisible(false);
        }
        b.setLeftPadding(14 * scale);
        b.setRightPadding(14 * scale);
        b.setWidth(maxWidth);
        b.setIcon(new Sprite(textures.getTexture("ic_more_vert_white_24dp")));
        b.setSkinMode("alpha");
        b.onAction.add(moreListener);

        return bar;
    }
    
    /**
     * Only the location controller holds external subscriptions here, so it is the only thing
     * released.
     */
    public void dispose() {
    	if (this.locationController != null) {
    		this.locationController.dispose();
    	}
    }
    
    public LocationButtonController getLocationController() {
        return this.locationController;
    }

    public ButtonBar getBar() {
        return this.bar;
    }
    
    /**
     * Builds the bar on first use and returns the same instance after that.
     */
    public ButtonBar getOrCreateBar() {
        if (bar == null) {
            bar = createBar();
        }
        return bar;
    }

}
