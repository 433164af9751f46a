// Stand-in for Google Analytics' HitBuilders (com.google.android.gms.analytics); hits are plain maps
// that go nowhere.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class AppViewBuilder {
		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put("&t", "screenview");
			return hit;
		}
	}

	public static class EventBuilder {
		private final Map<String, String> myHit = new HashMap<String, String>();

		public EventBuilder() {
			myHit.put("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			myHit.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			myHit.put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			myHit.put("&el", label);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(myHit);
		}
	}
}
