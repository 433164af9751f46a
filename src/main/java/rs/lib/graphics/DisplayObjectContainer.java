/*
 * Keeps an ordered child list and pushes three things down through it: the stage reference on add
 * and remove, disposal, and world-transform updates, where each parent always goes before its
 * children.
 */
package rs.lib.graphics;

import java.util.ArrayList;

/**
 * A display object with children, drawn and hit in child order (the last one on top).
 */
public class DisplayObjectContainer extends DisplayObject {
	public final ArrayList<DisplayObject> children = new ArrayList<DisplayObject>();

	public void addChild(DisplayObject child) {
		addChildAt(child, children.size());
	}

	public void addChildAt(DisplayObject child, int index) {
		// A child has only one parent, so it is first taken out of any old list; the index then
		// counts positions in this list after that removal.
		if (child.parent != null) child.parent.removeChild(child);
		children.add(index, child);
		child.parent = this;
		child.setStage(stage);
	}

	public void removeChild(DisplayObject child) {
		// Only a child that is actually in the list is detached; for any other object the call
		// does nothing.
		if (children.remove(child)) {
			child.parent = null;
			child.setStage(null);
		}
	}

	public DisplayObject getChildAt(int index) {
		return children.get(index);
	}

	@Override
	protected void setStage(Stage stage) {
		super.setStage(stage);
		// Passes the stage through the whole subtree, so getStage and getThreadController of every
		// descendant follow the attach or detach.
		for (int i = 0; i < children.size(); i++) {
			children.get(i).setStage(stage);
		}
	}

	@Override
	public void dispose() {
		if (isDisposed()) return;
		// The hook runs while all children are still attached.
		doBeforeChildrenDispose();
		// Children remove themselves from the list while being disposed.
		while (!children.isEmpty()) {
			children.get(children.size() - 1).dispose();
		}
		// Runs last, so the container leaves its own parent only after its subtree is gone.
		super.dispose();
	}

	protected void doBeforeChildrenDispose() {
	}

	@Override
	protected void updateTransform() {
		// Computes its own matrix first, because each child's pass reads parent.worldTransform.
		super.updateTransform();
		for (int i = 0; i < children.size(); i++) {
			children.get(i).updateTransform();
		}
	}
}
