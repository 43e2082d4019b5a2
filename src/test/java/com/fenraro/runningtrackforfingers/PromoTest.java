/*
 * Tests the promo dialog against a local HTTP server on the port named by the sendstat.url
 * property: either PromoServer.java run as a separate JVM, whose printed lines are queued in
 * heard, or an HttpServer built inside the test. After two finished distance games the dialog must
 * offer the promotion with Install and No, thanks buttons, and each click must open the store page
 * or close the dialog and be reported to the server. The last test feeds incomplete or broken tip
 * answers and expects a dialog only for a complete one.
 */
package com.fenraro.runningtrackforfingers;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static com.fenraro.runningtrackforfingers.Launcher.idle;
import static com.fenraro.runningtrackforfingers.Launcher.settle;
import static com.fenraro.runningtrackforfingers.Launcher.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The promo dialog against the server that sendstat.url names: the stand-in in stubs/promo-server, or one of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class PromoTest {
	/**
	 * Read once at class load; URI.create(null) throws when sendstat.url is missing, so the
	 * property must always be set.
	 */
	private static final int PORT = URI.create(System.getProperty("sendstat.url")).getPort();

	/**
	 * Written by the reader thread or the server handler and drained by await on the test thread,
	 * hence a thread-safe queue.
	 */
	private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
	private Process standIn;
	private HttpServer server;

	@After
	public void stopServers() throws InterruptedException {
		if (standIn != null) {
			standIn.destroy();
			// Waiting for the process to end frees the port before the next test binds it.
			standIn.waitFor();
		}
		if (server != null) {
			server.stop(0);
		}
	}

	/** Runs the app's main looper, with short real waits for its requests, until the server says part. */
	private void await(String part) throws InterruptedException {
		// Up to 300 rounds of settle(1), about 50 ms of real sleep each, so a silent server fails
		// after roughly 15 s; lines without part are dropped as they are polled.
		for (int i = 0; i < 300; i++) {
			for (String line; (line = heard.poll()) != null; ) {
				if (line.contains(part)) {
					return;
				}
			}
			settle(1);
		}
		fail("the server never said " + part);
	}

	private AlertDialog promoAfterTwoGames(MainActivity activity) throws Exception {
		// The server prints the icon fetch, which follows its tip answer, so this marks the promo
		// data arriving; settle(10) lets the app finish with it.
		await("icon icon.png");
		settle(10);
		// Two one-swipe games with the back button between them; the dialog is checked after the
		// second has ended.
		Launcher.play(activity, 1).findViewById(R.id.back).performClick();
		idle(600);
		Launcher.play(activity, 1);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("Jumping Frog: how far will your frog jump?"));
		assertEquals("Install", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("No, thanks", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		return dialog;
	}

	private MainActivity startWithStandIn() throws Exception {
		// The JDK's single-file source launcher runs the script with this run's java, relative to
		// the working directory, which must be the project root; stderr is merged so errors also
		// reach heard.
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/promo-server/PromoServer.java",
				String.valueOf(PORT)).redirectErrorStream(true).start();
		// Copies each output line into heard until the stream closes; the IOException at that
		// point just ends the loop.
		Thread reader = new Thread(() -> {
			try (BufferedReader lines = new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = lines.readLine()) != null; ) {
					heard.add(line);
				}
			} catch (java.io.IOException ended) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		// Waiting for the listening line keeps the app's first tip request from reaching a closed
		// port.
		await("listening");
		return Launcher.menu();
	}

	@Test
	public void yesOpensTheTipsStorePageAndReportsTheClick() throws Exception {
		MainActivity activity = startWithStandIn();
		promoAfterTwoGames(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals("market://details?id=com.fenraro.jumpingfrog", shadowOf(activity).getNextStartedActivity().getDataString());
		// The server prints each stat.php body decoded in order, so this pins the exact fields
		// reported for a yes click.
		await("stat {id=2, show=1, click_yes=1, locale=en}");
		// A further tip request must follow, answered with another promotion, id 3.
		await("tip lang=en package=com.fenraro.runningtrackforfingers -> 3");
	}

	@Test
	public void noClosesTheDialogAndReportsTheClick() throws Exception {
		MainActivity activity = startWithStandIn();
		AlertDialog dialog = promoAfterTwoGames(activity);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(100);
		assertFalse(dialog.isShowing());
		await("stat {id=2, show=1, click_no=1, locale=en}");
	}

	private static String tip(String text, String link, String pkg) {
		// text, link and pkg are inserted without escaping, so callers pass values free of quotes
		// and backslashes.
		return "[{\"id\":\"7\",\"text\":\"" + text + "\",\"link\":\"" + link + "\",\"image\":\"\","
				+ "\"button_yes\":\"Yes\",\"button_no\":\"No\",\"pkg\":\"" + pkg + "\"}]";
	}

	@Test
	public void noDialogWithoutTextOrATargetNorForABrokenAnswer() throws Exception {
		// An array cell so the handler lambda can read the answer the loop keeps changing.
		final String[] answer = {"[]"};
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/tip.php", exchange -> {
			byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			// Queued only after the exchange is closed, so when await sees it the response has
			// been fully sent.
			heard.add("tip");
		});
		server.start();
		MainActivity activity = Launcher.start();
		await("tip");
		String good = tip("Play!", "https://example.org/play", "");
		// A package without text or link, text without link or package, a non-JSON page and an
		// empty list must give no dialog. good comes last because the shown-dialog list is not
		// cleared between rounds and stays non-empty once it shows.
		for (String tip : new String[] {tip("", "", "com.fenraro.jumpingfrog"), tip("Play!", "", ""), "<html>not a tip", "[]", good}) {
			answer[0] = tip;
			SendStat stat = new SendStat(activity);
			stat.requestData();
			await("tip");
			settle(10);
			// A fresh SendStat per answer is told to show promo 0 only after its request was
			// answered and processed.
			stat.showAD(0);
			idle(100);
			assertEquals(tip, tip == good, !ShadowDialog.getShownDialogs().isEmpty());
		}
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Play!"));
	}
}
