/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), for running the app without
 * Google's services: only the members the app calls. It sends nothing anywhere; a tracker keeps
 * the hits it was given in memory.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;
	private boolean dryRun;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) instance = new GoogleAnalytics();
		return instance;
	}

	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
