package rs.lib.display;

import rs.lib.graphics.Animation;

/**
 * The animations (tracks) of one animal, built from its atlas.
 */
public class HorseSource {
	private Animation[] myAnimations;

	public HorseSource(Animation[] animations) {
		myAnimations = animations;
	}

	public Animation getAnimation(String name) {
		for (Animation a : myAnimations) {
			// The first match wins; every animation needs a non-null name.
			if (a.name.equals(name)) return a;
		}
		return null;
	}

	public void dispose() {
		// After dispose, getAnimation throws NullPointerException.
		myAnimations = null;
	}

	public interface Callback {
		void onReady(HorseSource source);
	}
}
