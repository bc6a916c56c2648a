// Plain stand-in for Google Analytics' HitBuilders, not the real SDK.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	public static class ScreenViewBuilder {
		public Map<String, String> build() {
			return Map.of("&t", "screenview");
		}
	}

	public static class EventBuilder {
		private final Map<String, String> mHit = new HashMap<>(Map.of("&t", "event"));

		public EventBuilder setCategory(String category) {
			mHit.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			mHit.put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			mHit.put("&el", label);
			return this;
		}

		/**
		 * Hands out its own live map; the real build() returns a fresh copy.
		 */
		public Map<String, String> build() {
			return mHit;
		}
	}
}
