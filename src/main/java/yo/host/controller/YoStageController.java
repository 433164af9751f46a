/*
 * Binds a lazily created YoStage to host preferences, parallax input and landscape events, with
 * subclasses supplying the stage and a readiness hook. attach initializes the stage after a
 * landscape load, applies fun mode and font styles, selects the loaded landscape and subscribes to
 * landscape, parallax and Options changes. detach removes those subscriptions and drops the stage.
 * Listeners push their updates onto stage threads. requestSleep and releaseSleep keep a nesting
 * count that pauses play and resumes it once every request is released.
 */
package yo.host.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import rs.lib.Log2;
import rs.lib.font.FontManager;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.AppHost;
import rs.lib.graphics.Point;
import rs.lib.util.ExceptionUtil;

import yo.host.parallax.ParallaxSource;
import yo.host.model.options.GeneralPrefs;
import yo.host.model.options.Options;
import yo.host.ui.alarm.AlarmListActivity;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeHostEvent;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.stage.sky.clouds.AmelieController;

public abstract class YoStageController {
	protected YoStage stage;
	private boolean initialized;
	private ParallaxSource parallaxSource;
	private int sleepDepth;
	private Landscape landscape;

	public YoStageController() {
		this.sleepDepth = 0;
	}

	/**
	 * Calls createStage on the first call and keeps the result in the stage field.
	 */
	public YoStage getOrCreateStage() {
		if (stage == null) stage = createStage();
		return stage;
	}
	
	protected abstract YoStage createStage();

	public void attach(LandscapeLoadTask task) {
		// initialized tells detach whether the Options listener was ever added.
		this.initialized = true;
		// getOrCreateStage must have run first; stage is dereferenced here without a null check.
		stage.init();
		
		// updateFunMode ends by calling onStageReady, so the subclass hook runs here and again on
		// every Options change.
		updateFunMode();
		
		FontManager fontManager = stage.getRenderer().fonts.getFontManager();
		FontStyles fontStyles = new FontStyles(fontManager);
		fontManager.fontStyles = fontStyles;
		
		stage.mediumFontStyle = fontStyles.getMediumFontStyle();
		stage.smallFontStyle = fontStyles.getSmallFontStyle();
		

		Landscape newLandscape = task.landscape;

		stage.selectLandscape(newLandscape, task.getError());
		// The host-event listener is held on the landscape only when loading produced one; a load
		// error is passed to the stage instead.
		if (newLandscape != null) newLandscape.onHostEvent.add(this.landscapeHostEventListener);
		this.landscape = newLandscape;
		stage.onLandscapeChange.add(this.landscapeChangeListener);

		// A parallax source has to be set before attach to get subscribed; the current rotation is
		// applied straight away.
		if (this.parallaxSource != null) {
			this.updateParallax();
			this.parallaxSource.onChange.add(this.parallaxChangeListener);
		}
		Options.getInstance().onChange.add(this.modelChangeListener);
	}
	
	public void detach() {
		// Calling detach before a stage exists, or a second time, does nothing.
		if(stage == null) return;
		stage.onLandscapeChange.remove(this.landscapeChangeListener);
		
		if(this.landscape != null){
			this.landscape.onHostEvent.remove(this.landscapeHostEventListener);
			this.landscape = null;
		}
		if (this.parallaxSource != null) {
			this.parallaxSource.onChange.remove(this.parallaxChangeListener);
			this.parallaxSource = null;
		}
		if (this.initialized)
			Options.getInstance().onChange.remove(this.modelChangeListener);
		
		// Clearing the stage makes the next getOrCreateStage build a new one.
		stage = null;
	}

	private void updateFunMode() {
		AmelieController amelieController = stage.getClassicSky().cloudsBox.cumulusClouds.getAmelieController();
		boolean fun = GeneralPrefs.isFunEnabled();
		stage.getStageModel().setFun(fun);
		amelieController.setEnabled(fun);
		onStageReady();
	}
	
	protected abstract void onStageReady();

	private void updateParallax() {
		Point rotation = this.parallaxSource.getRotation();
		// With parallax disabled the rotation is forced to zero. While enabled but paused, the
		// last rotation is kept until play resumes and a later change arrives.
		if (!this.stage.isParallaxEnabled()) {
			stage.setParallaxRotation(0, 0);
		} else if (this.stage.isPlay()) {
			stage.setParallaxRotation(rotation.x, rotation.y);
		}
	}

	private EventListener modelChangeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Options events can still arrive after detach has cleared the stage, also while the
			// update waits on the stage's thread.
			if (YoStageController.this.stage == null) return;
			YoStageController.this.stage.getThreadController().queueEvent(new Runnable() {
				@Override
				public void run() {
					if (YoStageController.this.stage == null) return;
					YoStageController.this.updateFunMode();
				}
			});
		}
	};

	private EventListener parallaxChangeListener = new EventListener() {
		public void onEvent(Event event) {
			// The update runs on the location's thread controller, not on the thread that raised
			// the change.
			YoStageController.this.stage.getStageModel().getLocation().getThreadController().queueEvent(new Runnable() {
				@Override
				public void run() {
					YoStageController.this.updateParallax();
				}
			});
		}
	};
	private EventListener landscapeChangeListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			// The listener is moved from the old landscape to the new one, so only the current
			// landscape's host events are handled.
			if (YoStageController.this.landscape != null) {
				YoStageController.this.landscape.onHostEvent.remove(YoStageController.this.landscapeHostEventListener);
			}
			YoStageController.this.landscape = YoStageController.this.stage.getLandscape();
			if(YoStageController.this.landscape != null) {
				YoStageController.this.landscape.onHostEvent.add(YoStageController.this.landscapeHostEventListener);
			}
		}
	};
	
	private EventListener landscapeHostEventListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			LandscapeHostEvent e = (LandscapeHostEvent)event;
			Log2.log("onLandscapeHostEvent(), e.type=" + e.getType());
			Context context = AppHost.getInstance().getContext();
			// Only the "openAlarmClock" type is acted on; every other event type is just logged.
			if (ExceptionUtil.equal(e.getType(),"openAlarmClock")) {
				Intent intent = new Intent(context, AlarmListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Starting an activity from a non-activity context needs the new-task flag, added
				// to the clear-top flag.
				if(!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}
	};


	public void requestSleep() {
		// Example: two requests bring the depth to 2, and the first release leaves it at 1 with
		// play still stopped. An extra release makes it -1, and the next request then skips
		// stopping play and brings it back to 0.
		if (this.sleepDepth>=0) {
			if (this.stage != null) {
				this.stage.setPlay(false);
			}
			else {
				Log2.warning("YoStageController.requestSleep(), YoStage missing");
			}
		}
		this.sleepDepth++;
	}

	public void releaseSleep() {
		// Only logs when called off the GL thread; it still goes on. After detach there is no
		// stage to ask, and only the count changes.
		if (this.stage != null && Thread.currentThread() != this.stage.getThread()){
			Log2.severe("releaseSleep(), not GL thread");
		}
		this.sleepDepth--;
		// Play resumes once the count reaches zero or below.
		if (this.sleepDepth<=0) {
			if (this.stage!=null) {
				stage.setPlay(true);
			}
			else {
				Log2.warning("YoStageController.releaseSleep(), YoStage missing");
			}
		}
	}

	public void setParallaxSource(ParallaxSource source) {
		// The source is only picked up by the next attach, and detach clears it, so it must be set
		// again before each attach.
		parallaxSource = source;
	}

	public YoStage getStage() {
		return stage;
	}

}
