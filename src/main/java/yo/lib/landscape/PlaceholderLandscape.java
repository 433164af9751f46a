/*
 * Draws a landscape as a sky part over a land part whose only art is land.png, loaded from the
 * landscape's texture folder. doInit builds the parts. The preload task loads the texture and, if
 * loading succeeds, stores it in the land's season book under "land". When the land attaches, it
 * builds a picture from that key and stretches it to the land's size. doDispose then frees the
 * texture.
 */
package yo.lib.landscape;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.Image;
import rs.lib.graphics.Texture;
import rs.lib.task.Task;
import rs.lib.task.TaskQueue;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandPart;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.stage.sky.SkyPart;

/**
 * A built-in landscape whose art is missing: under the sky, its land is one placeholder picture,
 * land.png in the landscape's folder, stretched over the land's size from the registry.
 */
public abstract class PlaceholderLandscape extends Landscape {
	private static final String LAND_FILE_NAME = "land.png";
	private static final String LAND_KEY = "land";
	private Texture myTexture;

	@Override
	protected void doInit() {
		mySkyPart = new SkyPart("sky");
		myRootPart.add(mySkyPart);
		myLandPart = new Land();
		myLandPart.seasonBook = new SpriteTreeSeasonBook();
		myRootPart.add(myLandPart);
	}

	@Override
	protected void doContributePreloadTask(TaskQueue preloadTask, YoStage stage) {
		// The texture is kept in a field so that doDispose can free it whether or not loading
		// succeeded.
		final Texture texture = stage.getRenderer().createTextureFromPath(getTextureDir() + "/" + LAND_FILE_NAME, false);
		myTexture = texture;
		final Task task = texture.loader.create();
		task.onFinishSignal.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				// The listener removes itself, so it runs once for this load.
				task.onFinishSignal.remove(this);
				// A failed load puts nothing in the book, and the land is then drawn without a
				// picture.
				if (task.isSuccess()) myLandPart.seasonBook.putTexture(LAND_KEY, texture);
			}
		});
		preloadTask.add(task);
	}

	@Override
	protected void doDispose() {
		if (myTexture != null) {
			myTexture.dispose();
			myTexture = null;
		}
		super.doDispose();
	}

	private static class Land extends LandPart {
		private Image myPicture;

		Land() {
			super("land");
		}

		@Override
		protected void doAttach() {
			super.doAttach();
			// The picture is built once and reused when the part attaches again.
			if (myPicture == null) myPicture = (Image) buildDobForKey(LAND_KEY);
			if (myPicture == null) return;
			// The scale stretches the picture to fill the land. For example, a land 800 wide over
			// a picture 400 wide gives scaleX 2.
			myPicture.setScaleX(getWidth() / myPicture.getWidth());
			myPicture.setScaleY(getHeight() / myPicture.getHeight());
			getContentContainer().addChild(myPicture);
		}
	}
}
