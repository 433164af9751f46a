/*
 * Creates the stage with the display density as its dpi scale, plus the Android view. The view's
 * first real size change calls load(). That queues the HUD atlas (only when the library has no
 * textures yet) and the selected location's landscape. On finish it stores the atlas, attaches the
 * landscape, builds the HUD over the stage and tells the app the view is ready. dispose cancels an
 * unfinished queue and takes the HUD off the stage.
 */
package yo.app.view;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.TaskQueue;
import rs.lib.texture.AtlasTask;

import yo.app.YoApp;
import yo.app.hud.Hud;
import yo.host.Host;
import yo.lib.YoLibrary;
import yo.lib.model.location.LocationManager;
import yo.lib.stage.YoRenderer;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.stage.landscape.LandscapeLoadTaskFactory;

/**
 * What the app shows: the stage (landscape under the HUD) and the Android view it is drawn in.
 * Once the view has a size, the HUD pictures and the location's landscape are loaded, then the
 * landscape and the HUD go on the stage.
 */
public class AppView {
	private static final String HUD_ATLAS = "hud/icons";
	public Hud hud;
	public final HudView hudView;
	private final YoApp myApp;
	private final YoStage myStage;
	private TaskQueue myLoadTask;

	public AppView(YoApp app) {
		myApp = app;
		myStage = app.getSceneController().getOrCreateStage();
		myStage.getUiManager().dpiScale = app.getContext().getResources().getDisplayMetrics().density;
		hudView = new HudView(app.getContext(), this);
	}

	void load() {
		// load runs only once; later size changes just resize the renderer and the HUD.
		if (myLoadTask != null) return;
		myLoadTask = new TaskQueue();
		final AtlasTask atlasTask = new AtlasTask(myStage.getRenderer(), HUD_ATLAS);
		if (YoLibrary.getInstance().textures == null) myLoadTask.add(atlasTask);
		LocationManager manager = Host.getInstance().getHostModel().getLocationManager();
		String landscapeId = Host.getInstance().getHostModel().resolveLandscapeId(manager.getSelectedId());
		final LandscapeLoadTask landscapeTask = LandscapeLoadTaskFactory.build(myStage, landscapeId);
		myLoadTask.add(landscapeTask, true);
		myLoadTask.onFinishSignal.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				// The app may be disposed while loading; then nothing is put on the stage.
				if (myApp.isDisposed()) return;
				if (atlasTask.getAtlas() != null) YoLibrary.getInstance().textures = atlasTask.getAtlas();
				// Must run before the HUD is added: attach appends the wait screen as the stage's
				// last child, which the insertion index below relies on.
				myApp.getSceneController().attach(landscapeTask);
				hud = new Hud(myApp, myStage);
				// under the wait screen
				myStage.addChildAt(hud, myStage.children.size() - 1);
				// The HUD takes the stage's size, because the size change that started loading
				// happened before the HUD existed.
				hud.setSize(myStage.getWidth(), myStage.getHeight());
				myApp.onViewReady();
			}
		});
		myLoadTask.start();
	}

	void onSizeChanged(int width, int height) {
		myStage.getRenderer().onSurfaceChanged(width, height);
		// The renderer always follows the new size; the HUD follows only once it is built.
		if (hud != null) hud.setSize(width, height);
		load();
	}

	public void dispose() {
		if (myLoadTask != null) myLoadTask.cancel();
		if (hud != null) {
			myStage.removeChild(hud);
			hud.dispose();
			hud = null;
		}
	}

	public YoStage getStage() {
		return myStage;
	}

	public YoRenderer getRenderer() {
		return myStage.getRenderer();
	}
}
