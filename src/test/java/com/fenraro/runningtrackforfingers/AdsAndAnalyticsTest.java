/*
 * Robolectric tests of the ad and analytics wiring. A freshly launched activity must have its
 * banner and interstitial loading with the unit ids from string resources, and a loaded
 * interstitial must end the loading screen. The application must cache one tracker per name and
 * report a screen view and button-click events. Hits are detected by polling the log lines
 * Robolectric captures under the GAv4 tag.
 */
package com.fenraro.runningtrackforfingers;

import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static com.fenraro.runningtrackforfingers.Launcher.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdsAndAnalyticsTest {
	@Test
	public void bannerAndInterstitialAreRequestedAndALoadedInterstitialEndsTheWait() throws Exception {
		MainActivity activity = Launcher.start();
		AdView banner = (AdView) activity.findViewById(R.id.adVi);
		assertTrue(banner.isLoading());
		assertEquals(activity.getString(R.string.banner_id), banner.getAdUnitId());
		assertTrue(activity.interstitial.isLoading());
		assertEquals(activity.getString(R.string.banner_inter), activity.interstitial.getAdUnitId());
		// Firing onAdLoaded by hand simulates the network's answer; the next lines expect the
		// loading view hidden and the first start button shown without any advance of the clock.
		activity.interstitial.getAdListener().onAdLoaded();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading).getVisibility());
		assertTrue(activity.findViewById(R.id.button1_start).isShown());
	}

	/** Hits are handed to the GA client, which logs each one it is given. */
	private static boolean hitSent(String part) throws InterruptedException {
		// Fifty rounds of settle(2), each with about 100 ms of real sleep plus looper time, so a
		// missing hit fails after roughly five seconds instead of hanging.
		for (int i = 0; i < 50; i++) {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
				if (item.msg.contains(part)) {
					return true;
				}
			}
			settle(2);
		}
		return false;
	}

	@Test
	public void oneTrackerPerNameAndTheClicksSendTheirEvents() throws Exception {
		// Makes Log.isLoggable report VERBOSE for GAv4, so a client that checks it before logging
		// its hits does log them for hitSent to find.
		ShadowLog.setLoggable("GAv4", Log.VERBOSE);
		MainActivity activity = Launcher.menu();
		GoogleAnalyticsApp app = (GoogleAnalyticsApp) activity.getApplication();
		Tracker tracker = app.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
		Tracker global = app.getTracker(GoogleAnalyticsApp.TrackerName.GLOBAL_TRACKER);
		// The activity's tracker must be the very APP_TRACKER instance, and a second
		// GLOBAL_TRACKER lookup must return the first one.
		assertSame(activity.newTracker, tracker);
		assertSame(global, app.getTracker(GoogleAnalyticsApp.TrackerName.GLOBAL_TRACKER));
		assertNotSame(tracker, global);
		assertEquals("UA-00000000-0", global.get("&tid"));
		assertTrue(hitSent("t=screenview"));
		activity.findViewById(R.id.button1_start).performClick();
		assertTrue(hitSent("ea=Duration, ec=Click button"));
		activity.findViewById(R.id.rate).performClick();
		assertTrue(hitSent("ea=Rate, ec=Click button"));
	}
}
