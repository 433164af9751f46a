/*
 * Drives a vertically sliding drawer container with a Slider attached to it. In the slider, state
 * 0 means expanded and state 1, the starting state, means collapsed. Drag events move the panel's
 * y and report a 0..1 progress to the owning Hud. When a drag ends in a different open state than
 * the one stored in DrawerPrefs, the new state is saved on the main thread and the owner is
 * invalidated. dragStartEvent and dragEndEvent let other code react to the start and end of a
 * drag.
 */
package yo.app.hud;

import rs.lib.AppHost;
import rs.lib.controls.Container;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.ui.Slider;

import yo.host.model.options.DrawerPrefs;
import yo.host.model.options.GeneralPrefs;

public class DrawerPanel extends Container {
	private boolean dragging = false;
	private final Hud owner;
	protected Slider layout;
	public EventDispatcher dragStartEvent = new EventDispatcher();
	public EventDispatcher dragEndEvent = new EventDispatcher();
	private float progress = 0;
	/**
	 * When the drag starts, toExpand is true if the drawer is collapsed, meaning the drag is
	 * heading toward expanding it.
	 */
	private final EventListener dragStartListener = new EventListener() {
		public void onEvent(Event event) {
			dragging = true;
			boolean toExpand = layout.getState() == 0;
			toExpand = !toExpand;
			float progress = computeProgress(getY());
			owner.onDrawerDragStart(progress, toExpand);
			dragStartEvent.dispatch(null);
		}
	};

	public DrawerPanel(Hud owner) {
		this.owner = owner;
		setInteractive(true);

		layout = new Slider();
		layout.setDirection("vertical");
		// These listener fields are declared below, but field initializers run before the
		// constructor body, so they are already set here.
		layout.onDragStart.add(this.dragStartListener);
		layout.onDrag.add(this.dragListener);
		layout.onDragEnd.add(this.dragEndListener);
		layout.setState(1);
		layout.setMode(2);
		layout.setLength(400);
		layout.setStartOffset(0);
		layout.setEndOffset(0);
		layout.elastic = false;

		layout.attach(this);
	}

	protected void doDispose() {
		this.layout.onDragStart.remove(this.dragStartListener);
		this.layout.onDrag.remove(this.dragListener);
		this.layout.onDragEnd.remove(this.dragEndListener);
		this.layout.dispose();
	}

	/**
	 * Follows the slider's position while dragging. moveTo floors the position and passes the
	 * progress to the owner.
	 */
	private EventListener dragListener = new EventListener() {
		public void onEvent(Event event) {
			float y = layout.getPosition();
			moveTo(y);
		}
	};

	private EventListener dragEndListener = new EventListener() {
		public void onEvent(Event event) {
			owner.onDrawerDragEnd();
			
			final boolean open = layout.getState() == 0;
            // Prefs and the owner are touched only when the open state actually changed, so a drag
            // that snaps back does nothing here.
            if (DrawerPrefs.isOpen() != open) {
            	AppHost.getInstance().mainThreadController.post(new Runnable() {

					@Override
					public void run() {
						DrawerPrefs.setOpen(open);
						if (open) {
							GeneralPrefs.onDrawerOpened();
						} else {
							GeneralPrefs.onDrawerClosed();
						}
						
					}
            		
            	});

				
				owner.invalidate();
            }
			
			dragging = false;
			dragEndEvent.dispatch(null);
		}
	};

	/**
	 * Touches below the expanded height are rejected, even if they fall inside the container's
	 * bounds.
	 */
	public boolean hitTest(float x, float y) {
		return super.hitTest(x, y) && y < getExpandedHeight();
	}

	public void setExpandedHeight(float h)
	{
		// Leaves the slider alone when the length is unchanged, so refresh is not called
		// needlessly.
		if (layout.getLength() == h) return;
		layout.setLength(h);
		layout.refresh();
	}

	private float getExpandedHeight() {
		return layout.getLength();
	}

	private void moveTo(float y) {
		super.setY((float) Math.floor(y));
		float progress = computeProgress(y);
		this.progress = progress;
		owner.onDrawerDrag(progress);
	}

	public void expand() {
		layout.animateToState(0);
	}

	public Slider getSlider() {
		return layout;
	}

	/**
	 * Maps y to progress. Any y of 0 or more gives 1, and a y of minus the length or less gives 0.
	 * With a length of 400 and y = -100, that is 1 - 0.25 = 0.75.
	 */
	private float computeProgress(float y) {
		float progress = -y / layout.getLength();
        progress = Math.max(0, progress);
        progress = Math.min(1f, progress);
        return 1f - progress;

	}

	public boolean isDragging() {
		return this.dragging;
	}
	
	public boolean isExpanded() {
		return layout.getState() == 0;
	}
}
