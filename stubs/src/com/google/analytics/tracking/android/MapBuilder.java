// Stand-in for Google Analytics v3 (not served by any registry): builds the hit parameters; see
// README.md.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> map = new HashMap<String, String>();

	public static MapBuilder createTiming(String category, Long intervalInMilliseconds, String name, String label) {
		return new MapBuilder().set("&t", "timing").set("&utc", category).set("&utt", String.valueOf(intervalInMilliseconds))
				.set("&utv", name).set("&utl", label);
	}

	public static MapBuilder createException(String exceptionDescription, Boolean fatal) {
		return new MapBuilder().set("&t", "exception").set("&exd", exceptionDescription).set("&exf", String.valueOf(fatal));
	}

	/**
	 * Private in this stub; in Google Analytics v3, set is public, so callers can add fields of
	 * their own.
	 */
	private MapBuilder set(String key, String value) {
		map.put(key, value);
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(map);
	}
}
