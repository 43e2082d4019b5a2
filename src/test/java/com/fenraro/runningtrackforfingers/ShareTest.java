/*
 * Checks the sharing actions on the share card and the menu through the intents, broadcasts and
 * dialogs Robolectric records. Card pictures are read back from the JPEG the intent names and must
 * match share_layout's size, and texts end with TAIL. The Instagram button must fall back to a
 * chooser until an activity accepting image sends is registered with the package manager.
 */
package com.fenraro.runningtrackforfingers;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import static com.fenraro.runningtrackforfingers.Launcher.idle;
import static com.fenraro.runningtrackforfingers.Launcher.texts;
import static com.fenraro.runningtrackforfingers.Launcher.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * Common end of every share text: the game name, a hashtag and the app's store link.
	 */
	private static final String TAIL = " in Running Track for Fingers #RunningTrackForFingers "
			+ "https://play.google.com/store/apps/details?id=com.fenraro.runningtrackforfingers";

	/** The JPEG the intent points at, under Pictures/RunningTrack/. */
	private static Bitmap picture(Uri uri) throws IOException {
		// The URI must be a file path under Pictures/RunningTrack with the run_ prefix, because
		// the bytes are read straight from that path.
		assertTrue(uri.getPath().contains("/Pictures/RunningTrack/run_"));
		byte[] jpeg = Files.readAllBytes(new File(uri.getPath()).toPath());
		// The first decode fills outMimeType to prove the file is a JPEG; the second returns the
		// bitmap that is compared.
		BitmapFactory.Options options = new BitmapFactory.Options();
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		assertEquals("image/jpeg", options.outMimeType);
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	@Test
	public void shareSendsTheCardPictureAndTheResult() throws Exception {
		MainActivity activity = Launcher.distanceGame(2);
		activity.findViewById(R.id.share).performClick();
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// A distance result is 'I ran', meters, 'cm' and TAIL; two swipes add at most 2 + 2 = 4,
		// far below the 100 where metres begin.
		assertEquals("I ran " + activity.meters + "cm" + TAIL, send.getStringExtra(Intent.EXTRA_TEXT));
		Bitmap picture = picture((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
		// The picture is share_layout captured at its laid-out pixel size.
		assertEquals(activity.findViewById(R.id.share_layout).getWidth(), picture.getWidth());
		assertEquals(activity.findViewById(R.id.share_layout).getHeight(), picture.getHeight());
	}

	@Test
	public void instagramGetsTheShareWhenInstalledElseAChooserOpens() throws Exception {
		MainActivity activity = Launcher.distanceGame(1);
		activity.findViewById(R.id.in).performClick();
		// With no matching app installed the button opens a chooser titled 'Share to'.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share to", chooser.getStringExtra(Intent.EXTRA_TITLE));

		ComponentName instagram = new ComponentName("com.instagram.android", "com.instagram.share.ShareHandlerActivity");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(instagram);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(instagram, filter);
		activity.findViewById(R.id.in).performClick();
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.instagram.android", send.getPackage());
		picture((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void saveScansThePictureAndSaysSo() throws Exception {
		MainActivity activity = Launcher.distanceGame(1);
		activity.findViewById(R.id.save).performClick();
		List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
		// The scan request is the last broadcast, sent by the save click.
		Intent scan = broadcasts.get(broadcasts.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		picture(scan.getData());
		// A dialog saying 'Saved to the gallery' must be showing after the save.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Saved to the gallery"));
	}

	@Test
	public void shareTheAppSendsTheIconAndTheInvitation() throws Exception {
		MainActivity activity = Launcher.menu();
		activity.findViewById(R.id.sh).performClick();
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("I play" + TAIL, send.getStringExtra(Intent.EXTRA_TEXT));
		// The app share attaches the icon, expected 48 px wide, with 'I play' before TAIL.
		assertEquals(48, picture((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getWidth());
	}

	@Test
	public void vkSignsInThenShowsTheShareDialogWithTheCard() throws Exception {
		MainActivity activity = Launcher.distanceGame(1);
		activity.findViewById(R.id.vk).performClick();
		// Lets the click's queued work run before the dialog and its fragment are looked up.
		idle(500);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("VK_SHARE_DIALOG"));
		assertTrue(texts(dialog).contains("I ran " + activity.meters + "cm" + TAIL));
		assertTrue(texts(dialog).contains("I play\nhttps://play.google.com/store/apps/details?id=com.fenraro.runningtrackforfingers"));
		// The first ImageView holding a BitmapDrawable is taken as the card and must be as wide as
		// share_layout; if none exists the test fails.
		for (ImageView image : views(dialog, ImageView.class)) {
			if (image.getDrawable() instanceof BitmapDrawable) {
				assertEquals(activity.findViewById(R.id.share_layout).getWidth(), ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
				return;
			}
		}
		fail("no card picture in the VK dialog");
	}

	@Test
	public void rateOpensTheStorePage() throws Exception {
		MainActivity activity = Launcher.menu();
		activity.findViewById(R.id.rate).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("market://details?id=com.fenraro.runningtrackforfingers", view.getDataString());
	}
}
