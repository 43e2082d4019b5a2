/*
 * A diagnostic run, not a check: it launches the app and prints, once a second for seven seconds,
 * which of the loading view, menu, both start buttons and social bar are shown. It then draws the
 * decor view into an ARGB bitmap and writes it as PNG, asserting nothing, so only an exception
 * fails it.
 */
package com.fenraro.runningtrackforfingers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/** Starts the app and shows its first seconds; saves the screen to target/screen.png. Run with: mvn test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Activity activity = Launcher.start();
		System.out.println("Application: " + activity.getApplication().getClass().getName());
		for (int second = 0; second <= 6; second++) {
			System.out.println(second + " s: loading " + shown(activity, R.id.loading) + ", menu " + shown(activity, R.id.menu)
					+ ", Distance " + shown(activity, R.id.button1_start) + ", Speed " + shown(activity, R.id.button2_start)
					+ ", social " + shown(activity, R.id.social));
			Launcher.idle(1000);
		}
		View root = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(screen));
		// The relative path needs an existing target directory under the working directory, or
		// FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/screen.png");
	}

	private static String shown(Activity activity, int id) {
		return activity.findViewById(id).isShown() ? "shown" : "hidden";
	}
}
