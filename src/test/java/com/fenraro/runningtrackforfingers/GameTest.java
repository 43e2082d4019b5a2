/*
 * Plays both game modes through simulated touches on the activity's scroll view and checks the
 * counters, the on-screen digits, the track images and the share card shown when a game ends. It
 * reads fields such as meters, speed, direction and scroll directly, so those must stay visible to
 * this package. Images are identified by the drawable resource Robolectric recorded for each
 * ImageView, compared with R.drawable constants.
 */
package com.fenraro.runningtrackforfingers;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.fenraro.runningtrackforfingers.Launcher.idle;
import static com.fenraro.runningtrackforfingers.Launcher.startGame;
import static com.fenraro.runningtrackforfingers.Launcher.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int image(MainActivity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void pressBack(MainActivity activity) {
		// Down and up are both dispatched so the activity sees a complete key press, whichever of
		// the two it handles.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void distanceGameCountsDownwardSwipesAndEndsOnTheShareCard() throws Exception {
		MainActivity activity = Launcher.menu();
		startGame(activity, R.id.button1_start);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu).getVisibility());
		assertTrue(((LinearLayout) activity.findViewById(R.id.scrolllayout)).getChildCount() > 0);
		// Each swipe moves the finger up from y 250 to 70 in 5 steps and must add one or two to
		// meters; the digits are checked only after 600 ms of looper time, when the display has
		// had time to update.
		for (int i = 1; i <= 3; i++) {
			int before = activity.meters;
			swipe(activity.scroll, -180, 5, false);
			assertTrue(activity.meters - before == 1 || activity.meters - before == 2);
			idle(600);
			assertEquals(String.valueOf(activity.meters), text(activity, R.id.trackdigts));
		}
		// Right after the third swipe the inner view is still shown; within 1.5 s more it is
		// hidden and the share card carries the final count on the centimetre background.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.inner).getVisibility());
		idle(1500);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.inner).getVisibility());
		assertEquals(String.valueOf(activity.meters), text(activity, R.id.trackdigts_share));
		assertEquals(R.drawable.duration_cm_share, image(activity, R.id.share_back));
	}

	@Test
	public void speedGameShowsTheCurrentSpeedAndKeepsTheBestOnTheCard() throws Exception {
		MainActivity activity = Launcher.menu();
		startGame(activity, R.id.button2_start);
		// 1800 px/s on a 470 px high screen, then half that
		swipe(activity.scroll, -180, 10, true);
		idle(500);
		// 180 px in 10 steps of 10 ms is 1800 px/s, and 1800 / 470 = 3.8298, shown with two
		// decimals as 3.83; hold keeps the finger down so the game stays in progress.
		assertEquals("3.83", text(activity, R.id.trackdigts));
		swipe(activity.scroll, -90, 10, true);
		idle(500);
		assertEquals("1.91", text(activity, R.id.trackdigts));
		// 900 / 470 = 1.9149 shows 1.91 while the card keeps 3.83, so the card holds the best
		// speed, not the latest.
		assertEquals("3.83", text(activity, R.id.trackdigts_share));
		// With zero steps no move is sent: the finger is put down and lifted at once, which must
		// end the game within the next 2 s.
		swipe(activity.scroll, 0, 0, false);
		idle(2000);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.inner).getVisibility());
		assertEquals("3.83", text(activity, R.id.trackdigts_share));
		assertEquals(R.drawable.speed_01_share, image(activity, R.id.share_back));
	}

	@Test
	public void scrollingBackUpIsUndone() throws Exception {
		MainActivity activity = Launcher.menu();
		startGame(activity, R.id.button1_start);
		// scrollTo triggers the scroll handling directly: going to 300 sets direction true, and a
		// later move up to 100 must be pushed back to 300 with direction false.
		activity.scroll.scrollTo(0, 300);
		assertTrue(activity.direction);
		activity.scroll.scrollTo(0, 100);
		assertEquals(300, activity.scroll.getScrollY());
		assertFalse(activity.direction);
		int before = activity.meters;
		// A positive dy starts at y 20 and drags down to 170, pulling the content back up; neither
		// the offset nor meters may change.
		swipe(activity.scroll, 150, 5, false);
		assertEquals(300, activity.scroll.getScrollY());
		assertEquals(before, activity.meters);
	}

	@Test
	public void backReturnsToTheMenuAndANewGameStartsFromZero() throws Exception {
		// distanceGame(2) leaves the activity on the share card; the back button must empty
		// scrolllayout so the next game shows 0.
		MainActivity activity = Launcher.distanceGame(2);
		activity.findViewById(R.id.back).performClick();
		idle(600);
		assertTrue(activity.findViewById(R.id.menu).isShown());
		assertEquals(0, ((LinearLayout) activity.findViewById(R.id.scrolllayout)).getChildCount());
		startGame(activity, R.id.button1_start);
		assertEquals("0", text(activity, R.id.trackdigts));
		swipe(activity.scroll, -180, 5, false);
		// the Back key in the middle of the game
		pressBack(activity);
		// Back pressed mid-game must give the same reset as the back button: menu and inner view
		// shown, track emptied.
		idle(600);
		assertTrue(activity.findViewById(R.id.menu).isShown());
		assertTrue(activity.findViewById(R.id.inner).isShown());
		assertEquals(0, ((LinearLayout) activity.findViewById(R.id.scrolllayout)).getChildCount());
		// The menu key must be consumed without finishing, whereas Back pressed on the menu
		// finishes the activity.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertFalse(activity.isFinishing());
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void distanceSwitchesFromCentimetresToMetresAbove100() throws Exception {
		MainActivity activity = Launcher.menu();
		startGame(activity, R.id.button1_start);
		// Setting meters skips swiping: 100 is still centimetres with the cm track, while 101
		// shows as 101 / 100 = 1.01 with the metre track.
		activity.meters = 100;
		idle(500);
		assertEquals("100", text(activity, R.id.trackdigts));
		assertEquals(R.drawable.duration_cm, image(activity, R.id.runtrack));
		activity.meters = 101;
		idle(500);
		assertEquals("1.01", text(activity, R.id.trackdigts));
		assertEquals(R.drawable.duration_m, image(activity, R.id.runtrack));
		// The swipe adds one or two to 101, so the game ends above 100 and the card must use the
		// metre background.
		swipe(activity.scroll, -180, 5, false);
		idle(2000);
		assertEquals(R.drawable.duration_m_share, image(activity, R.id.share_back));
	}

	@Test
	public void aCancelledTouchLeavesTheGameRunning() throws Exception {
		MainActivity activity = Launcher.menu();
		startGame(activity, R.id.button2_start);
		for (int i = 0; i < 2; i++) {
			swipe(activity.scroll, -180, 10, true);
			// ACTION_CANCEL after each held 1800 px/s swipe; the final 900 px/s swipe must still
			// read its own 1.91, so a cancelled touch neither ends the game nor leaves its speed
			// in the reading.
			activity.scroll.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 50, 70, 0));
		}
		swipe(activity.scroll, -90, 10, true);
		idle(500);
		assertEquals("1.91", text(activity, R.id.trackdigts));
	}

	@Test
	public void leavingTheAppMidGameStopsTheTrackAndTheDigits() throws Exception {
		ActivityController<? extends Activity> app = Launcher.launch();
		MainActivity activity = Launcher.menu(app);
		startGame(activity, R.id.button1_start);
		// Paused, stopped and destroyed mid-game; the fields set afterwards must have no effect:
		// no track image added, digits still 0, speed left at the written 1.
		app.pause().stop().destroy();
		LinearLayout track = (LinearLayout) activity.findViewById(R.id.scrolllayout);
		int images = track.getChildCount();
		activity.meters = 5;
		activity.speed = 1;
		idle(2000);
		assertEquals(images, track.getChildCount());
		assertEquals("0", text(activity, R.id.trackdigts));
		assertEquals(1, activity.speed, 0);
	}

	@Test
	public void aFinishedGameIgnoresTouches() throws Exception {
		// After a finished game a further swipe must change neither meters nor the scroll offset.
		MainActivity activity = Launcher.distanceGame(1);
		int meters = activity.meters;
		int scrollY = activity.scroll.getScrollY();
		swipe(activity.scroll, -180, 5, false);
		idle(600);
		assertEquals(meters, activity.meters);
		assertEquals(scrollY, activity.scroll.getScrollY());
	}
}
