package com.fenraro.runningtrackforfingers;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void loadingShowsUntilTheAdWaitThenTheMenu() throws Exception {
		MainActivity activity = Launcher.start();
		assertTrue(activity.getApplication() instanceof GoogleAnalyticsApp);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading).getVisibility());
		for (int id : new int[] {R.id.menu, R.id.button1_start, R.id.button2_start, R.id.social}) {
			assertTrue(activity.findViewById(id).isShown());
		}
	}
}
