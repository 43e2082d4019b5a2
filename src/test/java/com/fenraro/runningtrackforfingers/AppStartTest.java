/*
 * Checks the launch sequence on Robolectric's paused main looper: loading stays visible through
 * 4.5 s of idle time and is gone by 5.2 s, leaving the menu and its buttons shown. An open menu
 * must also not keep adding MainActivity callbacks to the main queue.
 */
package com.fenraro.runningtrackforfingers;

import android.os.Looper;
import android.util.Printer;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.fenraro.runningtrackforfingers.Launcher.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void loadingShowsUntilTheAdWaitThenTheMenu() throws Exception {
		MainActivity activity = Launcher.start();
		assertTrue(activity.getApplication() instanceof GoogleAnalyticsApp);
		idle(4500);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu).getVisibility());
		idle(700);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading).getVisibility());
		for (int id : new int[] {R.id.menu, R.id.button1_start, R.id.button2_start, R.id.social}) {
			assertTrue(activity.findViewById(id).isShown());
		}
	}

	/** The app's own messages waiting on the main thread. */
	private static int timers() {
		// A one-element array because the anonymous Printer cannot assign a captured local; the
		// prefix match also counts inner classes such as MainActivity$1.
		final int[] count = {0};
		Looper.getMainLooper().dump(new Printer() {
			@Override
			public void println(String line) {
				if (line.contains("callback=" + MainActivity.class.getName())) {
					count[0]++;
				}
			}
		}, "");
		return count[0];
	}

	@Test
	public void theMenuLeftOpenDoesNotPileUpTimers() throws Exception {
		Launcher.menu();
		int timers = timers();
		idle(10000);
		// Equal counts before and after 10 s mean each repeating callback at most replaces itself.
		assertEquals(timers, timers());
	}
}
