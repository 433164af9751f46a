package yo.app.view;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import rs.lib.event.EventDispatcher;

/**
 * The Android view of the stage: its size is the stage's, its touches go to the stage.
 * dismissEvent tells about every touch (the user is there).
 */
public class HudView extends View {
	public final EventDispatcher dismissEvent = new EventDispatcher();
	private final AppView myAppView;

	public HudView(Context context, AppView appView) {
		super(context);
		myAppView = appView;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Zero sizes are skipped: nothing can be drawn and the HUD would be laid out at 0.
		if (w == 0 || h == 0) return;
		// Coming from 0×0 means the first real size, so the renderer's surface is created before
		// the first resize.
		if (oldw == 0 && oldh == 0) myAppView.getRenderer().onSurfaceCreated();
		myAppView.onSizeChanged(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Before the HUD exists touches are not consumed, so they go to the views beneath.
		if (myAppView.hud == null) return false;
		myAppView.getStage().onTouchEvent(event, SystemClock.uptimeMillis());
		dismissEvent.dispatch(null);
		return true;
	}
}
