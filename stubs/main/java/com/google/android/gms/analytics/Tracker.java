/*
 * Stand-in for Google Analytics' Tracker: keeps the hits it is given in memory (Tracker.sent)
 * and sends nothing anywhere.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	public static final List<Map<String, String>> sent = new ArrayList<>();
	private String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<>(params);
		hit.put("tid", trackingId);
		if (screenName != null) hit.put("cd", screenName);
		sent.add(hit);
	}
}
