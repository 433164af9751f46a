/*
 * Builds and drives the location button shown as the ButtonBar title. The button holds a centered
 * horizontal flow of a geo-location arrow, a text label and, in app mode 1 only, a search icon.
 * Location manager changes are posted to the bar's thread controller and refresh the label text
 * and arrow visibility. UiManager changes recolor the button, and touch motion moves it through
 * pressed and released states. A release that is still over the button ends any highlight, then
 * dispatches tapEvent. dispose removes the three subscriptions made in the constructor.
 */
package yo.app.hud;

import rs.lib.AppHost;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import rs.lib.Log2;
import rs.lib.LibFlags;
import rs.lib.controls.LayoutContainer;
import rs.lib.controls.Skin;
import rs.lib.controls.UiManager;
import rs.lib.controls.layout.FlowLayout;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.graphics.Sprite;
import rs.lib.graphics.TouchEvent;
import rs.lib.locale.Strings;
import rs.lib.text.TextField;
import rs.lib.texture.TextureAtlas;

import yo.app.YoApp;
import yo.host.Host;
import yo.host.model.options.Options;
import yo.lib.YoLibrary;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class LocationButtonController {
	public EventDispatcher tapEvent = new EventDispatcher();
	private LocationButton button;
	private Sprite arrowIcon;
	private Sprite searchIcon;
	private TextField label;
	private LayoutContainer container;
	private YoApp app;
	private ButtonBar bar;
	private boolean highlighted = false;
	private EventListener stateListener = new EventListener() {
		public void onEvent(Event event) {
			// Touches are ignored while the button is not interactive. Otherwise down, move and up
			// each go to their own handler.
			TouchEvent e = (TouchEvent)event;
			if (!button.isInteractive()) return;
			if (e.isDown()) {
				onPress(e);
			} else if(e.isMove()) {
				onMove(e);
			} else if(e.isUp()) {
				onRelease(e);
			}
		}
	};
	private EventListener colorListener = new EventListener() {
		public void onEvent(Event event) {
			updateColors();
		}
	};
	private EventListener locationChangeListener = new EventListener() {
		public void onEvent(Event event) {
            // The update is posted to the bar's thread controller, not run inside the location
            // manager's callback.
            bar.getThreadController().post(new Runnable() {
				public void run() {
					updateLocation();
				}
			});
		}
	};

	public LocationButtonController(YoApp app, ButtonBar bar) {
		UiManager uiManager = app.getAppView().getStage().getUiManager();
		float scale = uiManager.dpiScale;
		this.app = app;
		this.bar = bar;
		TextureAtlas textures = YoLibrary.getInstance().textures;

		FlowLayout layout = new FlowLayout();
		layout.centerItems = true;
		layout.setOrientation(FlowLayout.HORIZONTAL);
		layout.setGap(8 * scale);
		layout.setPadding(0 * scale);
		layout.setMinItemSize(0);
		container = new LayoutContainer(layout);

		button = new LocationButton(container);
		button.name = "location-button";
		button.setInteractive(true);
		button.supportsRtl = true;
        // Each item in the flow is at least 52 dp wide on large screens and 36 dp otherwise; at
        // scale 2 that is 104 or 72 pixels.
        layout.setMinItemSize(LibFlags.largeScreen ? (int)(52 * scale) : (int)(36 * scale));


		arrowIcon = new Sprite(textures.getTexture("geo-location-arrow"));
		button.arrowIcon = arrowIcon;
		container.addChild(arrowIcon);


		// The label uses the bar's font style, so ButtonBarController must set fontStyle before
		// this constructor runs.
		label = new TextField(this.bar.fontStyle);
		label.setText("?");
		button.label = label;
		container.addChild(label);


		// Only mode 1 gets a search icon. Elsewhere searchIcon stays null, and both
		// ButtonBar.doLayout and updateColors check for that.
		if (app.getMode() == 1) {
			searchIcon = new Sprite(textures.getTexture("search"));
			container.addChild(searchIcon);
			button.searchIcon = searchIcon;
		}


		Host.getInstance().getHostModel().getLocationManager().onChange.add(locationChangeListener);
        // Runs after the icons and label exist, because it sets their visibility, text and colors.
        updateLocation();

        button.onMotion.add(stateListener);
        uiManager.onChange.add(this.colorListener);
	}
    
    public void dispose() {
		Host.getInstance().getHostModel().getLocationManager().onChange.remove(locationChangeListener);
        button.onMotion.remove(stateListener);
        app.getAppView().getStage().getUiManager().onChange.remove(this.colorListener);
    }

	private void onPress(TouchEvent e) {

		button.setPressed(true);
	}

	private void onMove(TouchEvent e) {
		// While the finger moves, the pressed look follows whether the pointer is still over the
		// button.
		button.setPressed(button.isHit());
	}

	private void onRelease(TouchEvent e) {
		button.setPressed(false);
		// A tap counts only when the finger is released over the button.
		if (button.isHit()) {
			finishTap();
		}
	}

	@TargetApi(23) private void updateLocation() {
        LocationManager manager = Host.getInstance().getHostModel().getLocationManager();
		String locationId = manager.getSelectedId();
		String resolvedId = manager.resolveId(locationId);
		// A selected location with no info entry throws, and the current Options text is added to
		// the message.
		LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
		if (info == null) {
		    throw new RuntimeException("info missing for locationId=" + resolvedId + ", options...\n" + Options.getInstance().toString());
        }
		boolean devicePermissionFailed = false;
		// Runtime location permission exists only from API 23. On older versions the permission
		// check is skipped and devicePermissionFailed stays false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Context context = app.getContext();
			devicePermissionFailed = context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED;
		}
		boolean isHomeFixed = Location.ID_HOME.equals(locationId);
        // The arrow shows only for a home location that is tracked by geo-location
        arrowIcon.setVisible(!(!isHomeFixed || !manager.isGeoLocationEnabled() || !manager.isAndroidGeoLocationEnabled() || devicePermissionFailed));
        String text = info.getName();
        // With no home location set, the label shows a prompt to search instead of the location's
        // name.
        if (manager.getHomeId() == null) {
                text = Strings.get("Tap to search for a location");
		}
		label.setText(text);
        updateColors();
		container.invalidate();
		button.invalidate();
		// The bar is invalidated as well, because ButtonBar.doLayout sets the label's maximum
		// width from this button's icons.
		bar.invalidate();
	}

	private void updateColors() {
		UiManager uiManager = app.getAppView().getStage().getUiManager();
		int color = uiManager.getInt("color");
		float alpha = uiManager.getFloat("alpha");
		label.setColor(color);
		label.setAlpha(alpha);

		// The icons stay white at 70% of the theme alpha; with an alpha of 1 they are drawn at
		// 0.7. Only the label takes the theme color.
		arrowIcon.setColor(0xffffff);
		arrowIcon.setAlpha(alpha * 0.7f);

		if (searchIcon != null) {
			searchIcon.setColor(0xffffff);
			searchIcon.setAlpha(alpha * 0.7f);
		}
	}

    /**
     * Logs an analytics event, marks the button highlighted and starts the skin's highlight. The
     * highlight lasts until the next completed tap calls exitHighlight.
     */
    public void enterHighlight() {
        Bundle analytics = new Bundle();
        AppHost.getInstance().firebaseAnalytics.logEvent("enter_initial_search", analytics);
        this.highlighted = true;
        Skin skin = (Skin)this.button.getDefaultSkin();
        skin.startHighlight();
        updateLocation();
    }

    private void exitHighlight() {
        Bundle analytics = new Bundle();
        AppHost.getInstance().firebaseAnalytics.logEvent("exit_initial_search", analytics);
        // The exit event is logged before this check, so it is sent even when no highlight was
        // active.
        if (!this.highlighted) {
            Log2.error("Not in highlight state");
            return;
        }
        this.highlighted = false;
        Skin skin = (Skin)this.button.getDefaultSkin();
        skin.stopHighlight();
        updateLocation();
    }
    
    private void finishTap() {
        // The highlight ends before tapEvent fires, so listeners see the button out of highlight.
        if (this.highlighted) {
            exitHighlight();
        }
        tapEvent.dispatch(null);
    }
    
    public LocationButton getButton() {
        return this.button;
    }
}
