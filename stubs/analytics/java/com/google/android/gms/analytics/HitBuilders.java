// Stand-in for Play services analytics' hit builders (not served here): builds an event hit as a map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class EventBuilder {

		private final Map<String, String> _hit = new HashMap<String, String>();

		public EventBuilder setCategory(String category) {
			_hit.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			_hit.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			_hit.put("label", label);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(_hit);
		}
	}
}
