// Stand-in for Google Analytics v3 (not served by any registry): a hit sink; see README.md.
package com.google.analytics.tracking.android;

import java.util.Map;

public interface Tracker {

	void send(Map<String, String> params);
}
