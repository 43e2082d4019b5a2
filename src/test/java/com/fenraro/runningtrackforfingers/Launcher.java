package com.fenraro.runningtrackforfingers;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as Android does (install-time permissions granted, then the manifest's launcher activity) and plays it. */
final class Launcher {
	static MainActivity start() throws ClassNotFoundException {
		return (MainActivity) launch().get();
	}

	static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		// a new process: no animation of an earlier test's activity left running on the reset clock
		ValueAnimator.clearAllAnimations();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The activity class is taken from the manifest's launcher intent. start() throws
		// ClassCastException if that class is not MainActivity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs create, start, postCreate, resume and makes the activity visible.
		return Robolectric.buildActivity(launcher, launch).setup();
	}

	static MainActivity menu() throws ClassNotFoundException {
		return menu(launch());
	}

	/** The app started and its menu shown, once the ad wait is over. */
	static MainActivity menu(ActivityController<? extends Activity> app) {
		// 5200 ms is past the ad wait, which AppStartTest finds ending between 4500 and 5200 ms.
		idle(5200);
		return (MainActivity) app.get();
	}

	static void idle(long millis) {
		// This runs every message due on the paused main looper within that time. No real time
		// passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Rounds of the main looper with short real waits, for work on real threads (HTTP, analytics). */
	static void settle(int rounds) throws InterruptedException {
		for (int i = 0; i < rounds; i++) {
			// Each round is 50 ms of looper time and then 50 ms of real sleep.
			idle(50);
			Thread.sleep(50);
		}
	}

	/** A start button clicked and the menu slid away. */
	static void startGame(MainActivity activity, int button) {
		activity.findViewById(button).performClick();
		// 600 ms lets the menu finish sliding away.
		idle(600);
	}

	/** A finger put on the view and moved by dy in steps 10 ms apart; lifted unless hold. */
	static void swipe(View view, float dy, int steps, boolean hold) {
		long down = SystemClock.uptimeMillis();
		// Upward swipes start low at y = 250 and downward ones high at y = 20. For example, -180
		// ends at 70 and 150 ends at 170.
		float y = dy < 0 ? 250 : 20;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, y, 0));
		for (int i = 1; i <= steps; i++) {
			// Event times step 10 ms apart, but the looper clock is not advanced.
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, 50, y + dy * i / steps, 0));
		}
		if (!hold) {
			// The lift comes at the last move's time and place.
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * steps, MotionEvent.ACTION_UP, 50, y + dy, 0));
		}
	}

	/** A distance game of the given swipes, played to its end: the share card. */
	static MainActivity distanceGame(int swipes) throws ClassNotFoundException {
		return play(menu(), swipes);
	}

	static MainActivity play(MainActivity activity, int swipes) {
		startGame(activity, R.id.button1_start);
		for (int i = 0; i < swipes; i++) {
			swipe(activity.scroll, -180, 5, false);
			idle(300);
		}
		// 4000 ms covers the end of the game and the share card, which GameTest sees about 2100 ms
		// after the last swipe.
		idle(4000);
		return activity;
	}

	/** The views of a type in the tree under root. */
	static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		// The ViewGroup check is part of the loop condition, so a leaf view yields only itself.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		}
		return found;
	}

	static String texts(View root) {
		StringBuilder all = new StringBuilder();
		for (TextView view : views(root, TextView.class)) {
			all.append(view.getText()).append('\n');
		}
		return all.toString();
	}
}
