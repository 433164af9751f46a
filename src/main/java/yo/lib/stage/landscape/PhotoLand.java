/*
 * Shows a landscape's photo as a rotated sprite that follows parallax and ambient light. Loading
 * starts from the preload queue when the landscape info already has a url, or from onLandscapeInit
 * once it has one, and doRetryContent starts it again after a failure. onPhotoLoadFinish turns the
 * texture into myContent and sets rotation, size, horizon and vector scale; when attached it adds
 * the content and calls fadeIn. fadeIn raises myContentAlpha on timer ticks while a sky stub sits
 * behind the content. updateLight applies both the ambient color and that alpha.
 */
package yo.lib.stage.landscape;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.Point2;
import rs.lib.graphics.Rect2;
import rs.lib.graphics.SpriteContent;
import rs.lib.graphics.Stub;
import rs.lib.graphics.Texture;
import rs.lib.graphics.TextureRegion;
import rs.lib.matrix.MatrixUtil;
import rs.lib.task.Task;
import rs.lib.task.TaskFinishEvent;
import rs.lib.task.TaskQueue;
import rs.lib.task.TimeoutTask;
import rs.lib.util.Timeout;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.photo.PhotoLoadTask;
import yo.lib.stage.model.YoStageModelDelta;

public class PhotoLand extends LandPart {
	private static final String LOG_TAG = "PhotoLand";
	private PhotoLoadTask myPhotoLoadTask;
	private DisplayObject myContent;
	private float[] colorTransform;
	private boolean myIsWaitingForLandscapeInit;
	private Timeout myFadeInTimer;
	private Point2 myRotationShift = new Point2();
	private Stub mySkyStub;
	private float myContentAlpha = 1;

	public PhotoLand(String name) {
		super(name);
		colorTransform = MatrixUtil.identity();
	}
	
	@Override
	protected void doContributePreloadTask(final TaskQueue queue, final YoStage yoStage) {
		// No tasks are added to entryQueue; it is used only for its finish callback, which either
		// adds the photo task to queue or waits for the landscape's onInit.
		Task entryQueue = new TaskQueue();
		entryQueue.setName("end");
		entryQueue.onFinishCallback = new Task.OnFinishCallback() {
			
			@Override
			public void onFinish(TaskFinishEvent e) {
				Log2.log("PhotoLand.endTask.onFinish(), c.error=" + queue.getError());
				// With no url the photo cannot be loaded yet, so the part subscribes to onInit and
				// sets the flag that doStart and doDispose check.
				if (myLandscape.info.getUrl() == null) {
					myLandscape.onInit.addListener(onLandscapeInit);
					myIsWaitingForLandscapeInit = true;
				}
				else {
					myPhotoLoadTask = createPhotoLoadTask(yoStage);
					queue.add(new TimeoutTask(2000, myPhotoLoadTask));
				}
			}
		};
		queue.add(entryQueue, false, "successive");
	}
	
	@Override
	protected void doDispose() {
		if (myIsWaitingForLandscapeInit) {
			myIsWaitingForLandscapeInit = false;
			myLandscape.onInit.removeListener(onLandscapeInit);
		}
		if (myPhotoLoadTask != null) {
			myPhotoLoadTask.dispose();
			myPhotoLoadTask = null;
		}
		if (myFadeInTimer != null) {
			myFadeInTimer.stop();
			myFadeInTimer.onTick.removeListener(onFadeTick);
			myFadeInTimer = null;
		}
		if (mySkyStub != null) {
			mySkyStub.dispose();
			mySkyStub = null;
		}
	}
	
	@Override
	protected void doInit() {
		super.doInit();
		// Placeholder size with the horizon at the bottom edge; a loaded photo replaces both with
		// the texture size and its scaled horizon.
		setSize(1024, 768);
		setSkyHorizonLevel(getHeight());
		getLandscape().setWantSky(true);
	}
	
	@Override
	protected void doStart() {
		Log2.log("PhotoLand.doStart()");
		// The flag prevents a second subscription when the preload hook has already subscribed.
		if (getLandscape().info.getUrl() == null && !myIsWaitingForLandscapeInit) {
			myIsWaitingForLandscapeInit = true;
			Log2.log("PhotoLand.doStart(), landscapeInfo.getUrl() is null, waiting for onLandscapeInit()");
			myLandscape.onInit.addListener(onLandscapeInit);
		}
	}
	
	@Override
	protected void doRetryContent () {
		Log2.log("PhotoLand.doRetryContent()");
		// Retries only while there is no content and the url is known; the task starts directly
		// instead of going through a queue.
		if (myContent == null && getLandscape().info.getUrl() != null) {
			myPhotoLoadTask = createPhotoLoadTask(getLandscape().getYoStage());
			myPhotoLoadTask.start();
		}
	}
	
	@Override
	protected void doAttach() {
		super.doAttach();
		// Content that finished loading while detached is added here without a fade-in and lit at
		// once.
		if (myContent != null) {
			getContentContainer().addChild(myContent);
			updateLight();
		}
	}
	
	@Override
	protected void doDetach() {
		if (myContent != null) getContentContainer().removeChild(myContent);
		super.doDetach();
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateLight();
	}

	private void updateLight() {
		if (myContent != null) {
			int color = stageModel.light.getAmbientLightColor();
			colorTransform = myContent.requestColorTransform();
			MatrixUtil.setColorTransform(colorTransform, color, myContentAlpha);
			myContent.updateColorTransform();
		}
	}
	
	@Override
	protected void doReflectParallax() {
		if (myContent != null) {
			Point2 p = myLandscape.getLand().projectShiftAtDistance(Float.NaN);
			// The parallax shift and the rotation shift add up, so the rotation offset is kept
			// while the land moves.
			myContent.setX(p.x + myRotationShift.x);
			myContent.setY(p.y + myRotationShift.y);
		}
	}

    private EventListener onLandscapeInit = new EventListener() {

        @Override
        public void onEvent(Event event) {
            Log2.log("PhotoLand.onLandscapeInit()");
            myIsWaitingForLandscapeInit = false;
            // The listener removes itself, so a second onInit event starts no further load.
            myLandscape.onInit.removeListener(onLandscapeInit);
            YoStage yoStage = PhotoLand.this.getLandscape().getYoStage();
            myPhotoLoadTask = PhotoLand.this.createPhotoLoadTask(yoStage);
            myPhotoLoadTask.start();
        }

    };

    public void fadeIn() {
    	myContentAlpha = 0;
    	updateLight();
    	
    	myFadeInTimer = new Timeout(16);
    	myFadeInTimer.onTick.addListener(onFadeTick);
    	myFadeInTimer.start();
    	mySkyStub = new LandscapeStubOfSky(myLandscape);
    	float horizonY = getSkyHorizonLevel();
		// The stub goes behind the content at index 0; for example, height 768 and horizon 500
		// give y 496 and height 268.
		mySkyStub.setY(horizonY - 4);
		mySkyStub.setWidth(getWidth());
		mySkyStub.setHeight(getHeight() - getSkyHorizonLevel());
		getContentContainer().addChildAt(mySkyStub, 0);
    }
    
    private EventListener onFadeTick = new EventListener() {
    	@Override
    	public void onEvent(Event event) {
    		// Alpha rises by delta/600 per tick: with deltas of 16, each tick adds about 0.027,
    		// and alpha passes 1 after 38 ticks.
    		myContentAlpha += myFadeInTimer.getDelta() / 600f;
    		// At the end alpha is clamped to 1, the timer is stopped and dropped, and the sky stub
    		// is removed, so the fade ends with the photo fully opaque.
    		if (myContentAlpha > 1) {
     			myContentAlpha = 1;
    			myFadeInTimer.stop();
    			myFadeInTimer.onTick.removeListener(this);
    			myFadeInTimer = null;
    			if (mySkyStub != null) {
    				mySkyStub.dispose();
    				mySkyStub = null;
    			}
    		}
    		updateLight();
    	}
    };
    
    private PhotoLoadTask createPhotoLoadTask(YoStage yoStage) {
        LandscapeInfo info = getLandscape().info;
        final PhotoLoadTask task = new PhotoLoadTask(yoStage, info);
        task.onStartSignal.addListener(new EventListener() {

            @Override
            public void onEvent(Event event) {
                // The listener removes itself, so contentLoadTaskStart runs once per task.
                task.onStartSignal.removeListener(this);
                Log2.log("PhotoLand.PhotoLoadTask.onStart()");
                myLandscape.contentLoadTaskStart(task);
            }

        });

        // The shared callback reads myPhotoLoadTask, so the returned task must be stored in that
        // field before it finishes, as all three callers here do.
        task.onFinishCallback = onPhotoLoadFinish;
        return task;
    }

	private Task.OnFinishCallback onPhotoLoadFinish = new Task.OnFinishCallback() {

        @Override
        public void onFinish(TaskFinishEvent event) {
        	Log2.log("PhotoLand.onPhotoLoadFinish(), error=" + myPhotoLoadTask.getError() + ", cancelled=" + myPhotoLoadTask.isCancelled());
        	
            // Cancel and failure both dispose the task and leave myContent null, so doRetryContent
            // can start a new load later.
            if (myPhotoLoadTask.isCancelled()) {
                myPhotoLoadTask.dispose();
                myPhotoLoadTask = null;
                return;
            }

            if (!myPhotoLoadTask.isSuccess()) {
            	
                myPhotoLoadTask.dispose();
                myPhotoLoadTask = null;
                
            } else {
            	
            	Texture texture = myPhotoLoadTask.getBaseTexture();
            	TextureRegion region = new TextureRegion(texture, new Rect2(0, 0, texture.getWidth(), texture.getHeight()));
            	myContent = new SpriteContent(region);
            	LandscapeInfo info = getLandscape().info;
            	
            	int rotation = info.getRotation();
            	
            	// A value such as 45 throws here; multiples of 90 other than 0, 90, 180, 270 and
            	// 360, such as 450 or -90, throw in the switch default.
            	if (rotation % 90 != 0) throw new RuntimeException("Rotation must be a multiple of 90, rotation=" + rotation);
            	
            	// The shift is added to the parallax position in doReflectParallax; a 1024x768
            	// texture gives (768, 0) at 90, (1024, 768) at 180 and (0, 1024) at 270.
            	switch (rotation) {
            	case 0:
            	case 360:	            		
            		myRotationShift.x = 0;
            		myRotationShift.y = 0;
            		break;
            	case 90:	            		
            		myRotationShift.x = texture.getHeight();
            		myRotationShift.y = 0;
            		break;
            	case 180:	      
            		myRotationShift.x = texture.getWidth();
            		myRotationShift.y = texture.getHeight();
            		break;
            	case 270:
            		myRotationShift.x = 0;
            		myRotationShift.y = texture.getWidth();
            		break;
        		default: throw new RuntimeException("Unexpected rotation value=" + rotation);
            	}
            	float r = (float)(rotation * Math.PI / 180.0);
            	myContent.setRotation(r);
            	
            	float scale = myPhotoLoadTask.scale;
            	setSize(texture.getWidth(), texture.getHeight());
            	// The info horizon level is scaled like the photo and truncated, so 401 at scale
            	// 0.5 gives 200.
            	setSkyHorizonLevel((int)(info.getHorizonLevel() * scale));            	
            	getLandscape().setVectorScale(scale);            	
            	getLandscape().setWantSky(info.wantSky());
            	
                myPhotoLoadTask.dispose();
                myPhotoLoadTask = null;
                // The landscape is invalidated after the content is added so it redraws; fadeIn
                // then inserts the sky stub into the same container.
                if (myIsAttached) {
                	getContentContainer().addChild(myContent);
                	myLandscape.invalidate();
                }
                if (myIsAttached) {
                	fadeIn();
                }
            }
        }

    };
	
	public boolean isContentInstalled() {
		return myContent != null;
	}
}
