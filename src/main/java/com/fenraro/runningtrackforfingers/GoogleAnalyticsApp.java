/*
 * Application subclass that hands out Analytics trackers, creating each on first request and
 * caching it in mTrackers so later calls with the same TrackerName return the same Tracker.
 */
package com.fenraro.runningtrackforfingers;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class GoogleAnalyticsApp extends Application {

	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	public static int GENERAL_TRACKER = 0;

	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	synchronized public Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
			// Every key gets a tracker built from the same app_tracker XML config; only the cache
			// slot differs.
			Tracker t = ga.newTracker(R.xml.app_tracker);


		
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}

}
