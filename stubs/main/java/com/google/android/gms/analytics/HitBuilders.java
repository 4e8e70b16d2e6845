/*
 * Stand-in for Google Analytics' HitBuilders: builds a hit's parameters as a map.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Only category and action can be set here; the library's EventBuilder also sets label and value.
 */
public class HitBuilders {

	public static class AppViewBuilder {
		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<>();
			hit.put("t", "screenview");
			return hit;
		}
	}

	public static class EventBuilder {
		private Map<String, String> hit = new HashMap<>();

		public EventBuilder setCategory(String category) {
			hit.put("ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			hit.put("ea", action);
			return this;
		}

		public Map<String, String> build() {
			hit.put("t", "event");
			return new HashMap<>(hit);
		}
	}
}
