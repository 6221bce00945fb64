/*
 * Drives the Yesterday activity under Robolectric with Launch's helpers and checks the app mostly
 * through the lines logged under the tag "engine", compared in order or by presence. Each test
 * keeps its ActivityController in a field, and quit runs after every test to end a running game
 * loop and destroy the activity, with System.exit refused and its status kept. The main looper
 * runs only when a test idles it, so work posted by other threads is awaited with waitFor, and
 * timed posts are reached by advancing the looper clock with idleFor.
 */
package com.obtanor.Yesterday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.adwhirl.AdWhirlLayout;
import com.chartboost.sdk.Chartboost;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.obtanor.Yesterday.IDownloadingResponseListener.DownloadingResult;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The app started the way Launch starts it; the tests do only Android's part. */
@RunWith(RobolectricTestRunner.class)
public class YesterdayTest {
	/**
	 * Matches Helpers.getExpansionAPKFileName for the main file with version code 1 and package
	 * com.obtanor.Yesterday.demo, the folder that Launch.obbDir creates.
	 */
	static final String EXPANSION_FILE = "main.1.com.obtanor.Yesterday.demo.obb";
	/**
	 * Helpers.doesFileExist accepts only a file of exactly this many bytes, so a file of
	 * EXPANSION_SIZE - 1 bytes counts as missing.
	 */
	static final int EXPANSION_SIZE = 1048576;

	/**
	 * Set by start, connectClient or a test itself; quit reads it after each test, and null tells
	 * quit there is nothing to tear down.
	 */
	private ActivityController<Yesterday> controller;
	/**
	 * Null unless quit saw the activity's destroy reach System.exit.
	 */
	private Integer exitStatus;

	/**
	 * With the file, the engine's game loop runs on its own thread, so this waits up to 5 s for
	 * its log line; without it, it returns as soon as Launch.startApp has idled.
	 */
	private Yesterday start(boolean withExpansionFile) throws Exception {
		if (withExpansionFile)
			installExpansion(EXPANSION_SIZE);
		controller = Launch.startApp();
		if (withExpansionFile)
			waitFor("the game loop", () -> engine().contains("GameLoop started, expansion file found"), 5000);
		return controller.get();
	}

	/**
	 * Mode "rw" creates the file if absent, and setLength grows or cuts any earlier copy to the
	 * size asked; the bytes themselves are never written.
	 */
	private static void installExpansion(long size) throws Exception {
		try (RandomAccessFile file = new RandomAccessFile(new File(Launch.obbDir(), EXPANSION_FILE), "rw")) {
			file.setLength(size);
		}
	}

	/**
	 * A new snapshot on each call, so a list taken earlier does not see lines logged later.
	 */
	private static List<String> engine() {
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine"))
			lines.add(item.msg);
		return lines;
	}

	/**
	 * Moves the main looper clock forward by ms, running each post that comes due; the pause and
	 * resume tests use it to reach 500 ms delays.
	 */
	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Waits for another thread, running the main looper meanwhile. */
	private static void waitFor(String what, java.util.function.BooleanSupplier done, long ms) throws Exception {
		// The condition is checked before any sleep, so a state already reached returns at once;
		// otherwise it is polled every 50 ms until ms has passed.
		for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			// Runs what other threads posted to the main looper, since a state that needs such a
			// post would otherwise never be reached.
			Launch.idle();
		}
	}

	private static void touch(View view, int action, float x, float y) {
		// One pointer, down and event times 0 and no meta state, so every engine touch line shows
		// pointer 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private YesterdayGlSurface glview() {
		return Launch.find(controller.get().getWindow().getDecorView(), YesterdayGlSurface.class);
	}

	/**
	 * Clicks the button on the newest AlertDialog and idles so the work it posts runs; the dialog
	 * is returned for checks on its message.
	 */
	private static AlertDialog answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		Launch.idle();
		return dialog;
	}

	/** Refuses System.exit, so a quitting activity does not end the test JVM. */
	static class ExitRefused extends SecurityManager {
		/**
		 * Stays null when System.exit is never reached.
		 */
		Integer status;

		/**
		 * Allows every other permission, so installing this manager and the rest of teardown are
		 * not blocked.
		 */
		@Override
		public void checkPermission(Permission permission) {}

		/**
		 * Keeps the status and throws, so the exception comes out of the lifecycle call in quit
		 * instead of ending the JVM.
		 */
		@Override
		public void checkExit(int status) {
			this.status = status;
			throw new SecurityException("exit " + status);
		}
	}

	/** Ends the game as the player does, then destroys the finishing activity as Android does. */
	@After
	public void quit() throws Exception {
		// Null when the test started nothing, or when quitEndsTheGameThenTheProcess has already
		// run quit itself.
		if (controller == null)
			return;
		Yesterday activity = controller.get();
		// A loop that started but never returned is ended as the player does; the activity becomes
		// finishing when the game thread ends.
		if (engine().stream().anyMatch(l -> l.startsWith("GameLoop started")) && !engine().contains("GameLoop returns")) {
			Yesterday.killYesterday();
			waitFor("the game thread", activity::isFinishing, 5000);
		}
		// Marks the activity as finishing, so destroy runs as it does for one the user leaves.
		activity.finish();
		ExitRefused exit = new ExitRefused();
		System.setSecurityManager(exit);
		try {
			// The exception from ExitRefused, or any earlier failure in onDestroy, is caught
			// below.
			controller.pause().stop().destroy();
		} catch (RuntimeException e) {
			// System.exit refused, or onDestroy failed before it
		} finally {
			// Cleared in finally, so later tests and the runner can exit normally.
			System.setSecurityManager(null);
		}
		exitStatus = exit.status;
	}

	/**
	 * With the file, the first three engine lines are the language, the expansion path and the
	 * writable path, and the banner is the game view's sibling, a 320x50 frame around an
	 * AdWhirlLayout.
	 */
	@Test
	public void startsWithExpansionFile() throws Exception {
		Yesterday activity = start(true);
		List<String> engine = engine();
		assertEquals("language en", engine.get(0));
		assertTrue(engine.get(1).endsWith("/Android/obb/com.obtanor.Yesterday.demo/" + EXPANSION_FILE));
		assertTrue(engine.get(2).startsWith("writable path /"));
		FrameLayout layout = (FrameLayout) glview().getParent();
		assertEquals(View.VISIBLE, glview().getVisibility());
		View banner = layout.getChildAt(1);
		assertEquals(320, banner.getWidth());
		assertEquals(50, banner.getHeight());
		assertTrue(((FrameLayout) banner).getChildAt(0) instanceof AdWhirlLayout);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void downloadsWhenExpansionFileIsMissing() throws Exception {
		// One byte short of EXPANSION_SIZE, so the size check fails and the file counts as
		// missing; start(false) then skips the wait for a game loop.
		installExpansion(EXPANSION_SIZE - 1);
		Yesterday activity = start(false);
		ProgressBar spinner = Launch.find(activity.getWindow().getDecorView(), ProgressBar.class);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Loading...", shadowOf(dialog).getMessage().toString());
		// the licence server stand-in refuses: the failure reaches the activity
		assertTrue(activity.isFinishing());
		// No engine call happens on this path.
		assertTrue(engine().isEmpty());
	}

	/** Stands in for the download service: keeps the client Messenger that the app registers. */
	private Messenger connectClient() throws Exception {
		// A one-element array, so the anonymous handler can store into it.
		final Messenger[] client = new Messenger[1];
		// DownloaderServiceMarshaller's proxy sends MSG_REQUEST_CLIENT_UPDATE with replyTo set to
		// the client's Messenger; this handler keeps the replyTo of whatever message comes.
		Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				client[0] = msg.replyTo;
			}
		});
		// Started without Launch.startApp, so no service is created; binding to
		// ExtensionDownloaderService reaches the handler above instead.
		controller = Launch.build().create();
		shadowOf(controller.get().getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(controller.get(), ExtensionDownloaderService.class), service.getBinder());
		controller.start().resume().visible();
		// Idling delivers the connection, which reaches the client's onServiceConnected, and then
		// the registration message.
		Launch.idle();
		assertNotNull(client[0]);
		return client[0];
	}

	/**
	 * The state goes in arg1 and the byte counts in the data; idling runs the client's handler,
	 * which is on the main looper.
	 */
	private static void send(Messenger client, int what, int state, long total, long progress) throws RemoteException {
		Message msg = Message.obtain(null, what, state, 0);
		Bundle data = new Bundle();
		data.putLong(DownloaderClientMarshaller.PARAM_OVERALL_TOTAL, total);
		data.putLong(DownloaderClientMarshaller.PARAM_OVERALL_PROGRESS, progress);
		msg.setData(data);
		client.send(msg);
		Launch.idle();
	}

	@Test
	public void downloadProgressPauseAndCompletionReachTheActivity() throws Exception {
		Messenger client = connectClient();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The dialog counts in units of 256 bytes: a 3145728-byte total gives max 12288 and
		// 1572864 bytes give progress 6144, and the text comes from
		// Helpers.getDownloadProgressString.
		send(client, DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS, 0, 3 * 1048576, 1048576 + 524288);
		assertEquals(12288, dialog.getMax());
		assertEquals(6144, dialog.getProgress());
		assertEquals("1.50MB / 3.00MB", shadowOf(dialog).getMessage().toString());

		// A pause keeps the dialog up and the activity running.
		send(client, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, IDownloaderClient.STATE_PAUSED_ROAMING, 0, 0);
		assertTrue(dialog.isShowing());
		assertFalse(controller.get().isFinishing());

		// The full-size file is in place before completion is sent, so it is found when completion
		// is handled.
		installExpansion(EXPANSION_SIZE);
		send(client, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, IDownloaderClient.STATE_COMPLETED, 0, 0);
		// Robolectric's removeDialog drops the managed dialog without dismissing it
		assertNull(shadowOf(controller.get()).getDialogById(Yesterday.LOADING_RESOURCES_DIALOG));
		assertEquals("language en", engine().get(0));
		// connectClient made no surface, so the game loop line is awaited only after it is made
		// here.
		Launch.createSurface(controller.get());
		waitFor("the game loop", () -> engine().contains("GameLoop started, expansion file found"), 5000);
	}

	@Test
	public void downloadStatesMapToResults() throws Exception {
		final List<DownloadingResult> results = new ArrayList<>();
		// Built on the application alone, with no activity.
		ExtensionFileManager manager = new ExtensionFileManager(RuntimeEnvironment.getApplication());
		manager.setDownloadingResponseListener(results::add);
		int[] states = {IDownloaderClient.STATE_FAILED, IDownloaderClient.STATE_FAILED_CANCELED,
				IDownloaderClient.STATE_FAILED_FETCHING_URL, IDownloaderClient.STATE_FAILED_UNLICENSED,
				IDownloaderClient.STATE_PAUSED_BY_REQUEST, IDownloaderClient.STATE_PAUSED_ROAMING,
				IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE, IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION,
				IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION, IDownloaderClient.STATE_COMPLETED,
				IDownloaderClient.STATE_IDLE, IDownloaderClient.STATE_CONNECTING, IDownloaderClient.STATE_FETCHING_URL,
				IDownloaderClient.STATE_DOWNLOADING};
		// Fourteen states, each sent once, in the order above.
		for (int state : states)
			manager.onDownloadStateChanged(state);
		// Four failures, then five pauses, then one success: idle, connecting, fetching the URL
		// and downloading add nothing, so ten results come from fourteen states.
		List<DownloadingResult> expected = new ArrayList<>();
		for (int i = 0; i < 4; i++)
			expected.add(DownloadingResult.DOWNLOADING_RESULT_FAILED);
		for (int i = 0; i < 5; i++)
			expected.add(DownloadingResult.DOWNLOADING_RESULT_PAUSED);
		expected.add(DownloadingResult.DOWNLOADING_RESULT_SUCCESS);
		assertEquals(expected, results);
	}

	@Test
	public void surfaceStartsRestartsAndStopsTheGame() throws Exception {
		Yesterday activity = start(true);
		// The first surface has already been injected and its environment set up by the time the
		// loop runs.
		assertTrue(engine().contains("surface injected (null)"));
		assertTrue(engine().contains("view for calls set"));
		assertTrue(engine().contains("initSurfaceEnv"));
		// Destroying and then creating the surface again ends in stop, inject, view set and
		// restart as the last four engine lines.
		glview().surfaceDestroyed(glview().getHolder());
		Launch.createSurface(activity);
		List<String> engine = engine();
		assertEquals(List.of("stopYesterday", "surface injected (null)", "view for calls set", "restartYesterday"),
				engine.subList(engine.size() - 4, engine.size()));
		// "enter game thread" logged once shows the new surface restarts the running game instead
		// of starting a second thread.
		assertEquals(1, ShadowLog.getLogsForTag("java view").stream().filter(l -> l.msg.equals("enter game thread")).count());
		Yesterday.killYesterday();
		waitFor("the game to end", activity::isFinishing, 5000);
		assertTrue(engine().contains("GameLoop returns"));
	}

	@Test
	public void touchesReachTheEngine() throws Exception {
		start(true);
		YesterdayGlSurface view = glview();
		touch(view, MotionEvent.ACTION_DOWN, 10, 20);
		// A second ACTION_DOWN with no release between logs nothing, which is why six events give
		// five engine lines.
		touch(view, MotionEvent.ACTION_DOWN, 11, 21);
		touch(view, MotionEvent.ACTION_MOVE, 30, 40);
		touch(view, MotionEvent.ACTION_UP, 30, 40);
		touch(view, MotionEvent.ACTION_CANCEL, 50, 60);
		// a cancelled gesture ends the count, so the next press begins a touch
		touch(view, MotionEvent.ACTION_DOWN, 70, 80);
		List<String> engine = engine();
		assertEquals(List.of("touch begin 0 10.0 20.0", "touch moved 0 30.0 40.0", "touch end 0 30.0 40.0",
				"touch cancel 0 50.0 60.0", "touch begin 0 70.0 80.0"), engine.subList(engine.size() - 5, engine.size()));
	}

	// the banner's box in 1024x768 design space, letterboxed, on a tall and a wide screen
	@Test
	public void tapsInsideTheBannerBoxGoToTheBanner() throws Exception {
		start(true);
		YesterdayGlSurface view = glview();
		AdWhirlLayout banner = Launch.find(view.getRootView(), AdWhirlLayout.class);
		// 320x470: bars on top, box x 125.6..225.6, y 222.8..238.4
		touch(view, MotionEvent.ACTION_DOWN, 175, 230);
		// Scaling 1024x768 to 320 wide gives 0.3125, so the design height becomes 240 and leaves
		// (470 - 240) / 2 = 115 pixels above and below.
		assertTrue(banner.isPressed());
		// A press inside the box goes to the banner and adds no touch line.
		assertFalse(engine().get(engine().size() - 1).startsWith("touch"));
		// y 239 is just below the box's bottom at 238.4, so this move reaches the engine although
		// its press did not.
		touch(view, MotionEvent.ACTION_MOVE, 175, 239);
		assertEquals("touch moved 0 175.0 239.0", engine().get(engine().size() - 1));
		// the banner's press released outside it leaves the game's presses working
		touch(view, MotionEvent.ACTION_UP, 175, 239);
		// 1280x720: bars on the sides, box x 536.9..836.9, y 668.4..715.3
		view.layout(0, 0, 1280, 720);
		// 720 / 768 gives 0.9375, so the design width becomes 960 and leaves (1280 - 960) / 2 =
		// 160 pixels at each side; y 700 lies inside the box.
		touch(view, MotionEvent.ACTION_DOWN, 700, 700);
		assertFalse(engine().get(engine().size() - 1).startsWith("touch begin"));
		// y 716 is just below the box's bottom at 715.3.
		touch(view, MotionEvent.ACTION_DOWN, 700, 716);
		assertEquals("touch begin 0 700.0 716.0", engine().get(engine().size() - 1));
		// the game's press released inside the box ends in the game
		touch(view, MotionEvent.ACTION_UP, 700, 700);
		assertEquals("touch end 0 700.0 700.0", engine().get(engine().size() - 1));
	}

	@Test
	public void backGoesToTheInterstitialThenTheEngineWhichAsksToLeave() throws Exception {
		Yesterday activity = start(true);
		Chartboost.showInterstitial("Default");
		// With an interstitial shown, Chartboost.onBackPressed closes it and the engine sees
		// nothing.
		activity.onBackPressed();
		assertFalse(engine().contains("back taken"));
		activity.onBackPressed();
		Launch.idle();
		// The back press reaches the engine only after idling.
		assertTrue(engine().contains("back taken"));
		AlertDialog dialog = answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Do you want to leave the game?", shadowOf(dialog).getMessage().toString());
		assertFalse(dialog.isShowing());
		// "No" dismisses the question and the game goes on.
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		Launch.idle();
		// "Yes" ends the game, which then finishes the activity.
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor("the game to end", activity::isFinishing, 5000);
		assertTrue(engine().contains("killYesterday"));
	}

	@Test
	public void backFinishesWhenTheEngineDoesNotTakeIt() throws Exception {
		installExpansion(EXPANSION_SIZE);
		// the game view is up, its surface not yet made: no game loop runs
		controller = Launch.build().create().start().resume().visible();
		Launch.idle();
		Yesterday activity = controller.get();
		// the player closes any interstitial
		Chartboost.onBackPressed();
		activity.onBackPressed();
		// With no game loop the engine declines back, and the activity finishes at once without
		// asking.
		assertTrue(engine().contains("back not taken"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leaveQuestionSpeaksTheLanguageOrEnglish() throws Exception {
		Yesterday activity = start(false);
		// Portuguese has no text of its own and falls back to English.
		String[][] cases = {{"fr", "Voulez-vous quitter le jeu ?", "Oui", "Non"},
				{"de", "Möchten Sie das Spiel verlassen?", "Ja", "Nein"},
				{"es", "¿Quieres salir del juego?", "Sí", "No"}, {"it", "Vuoi uscire dal gioco?", "Sì", "No"},
				{"pt", "Do you want to leave the game?", "Yes", "No"}};
		for (String[] expected : cases) {
			// The argument is a language code; the dialog is read only after idling.
			activity.showNotification(expected[0]);
			Launch.idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(expected[1], shadowOf(dialog).getMessage().toString());
			assertEquals(expected[2], dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
			assertEquals(expected[3], dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
			dialog.dismiss();
		}
	}

	@Test
	public void spinnerShowsCentredAndGoes() throws Exception {
		Yesterday activity = start(true);
		// Starting the game has already disabled the spinner.
		assertTrue(ShadowLog.getLogsForTag("spinner").stream().anyMatch(l -> l.msg.equals("disable spinner")));
		activity.showSpinner(1);
		Launch.idle();
		ProgressBar spinner = Launch.find(activity.getWindow().getDecorView(), ProgressBar.class);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		// A showSpinner of 1 adds a centred ProgressBar.
		assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) spinner.getLayoutParams()).gravity);
		activity.showSpinner(0);
		Launch.idle();
		// A showSpinner of 0 removes the ProgressBar from the view tree, not just hides it.
		assertNull(Launch.find(activity.getWindow().getDecorView(), ProgressBar.class));
	}

	@Test
	public void pauseAndResumeWaitAndFollowFocus() throws Exception {
		start(true);
		controller.pause();
		// The pause reaches the engine exactly 500 ms later: not at 499, but at 500.
		idleFor(499);
		assertFalse(engine().contains("pauseYesterday"));
		idleFor(1);
		assertTrue(engine().contains("pauseYesterday"));
		controller.resume();
		idleFor(500);
		// A resume alone brings no resumeYesterday; a focus change is also needed.
		assertFalse(engine().contains("resumeYesterday"));
		// a quick change cancels the pending one
		int seen = engine().size();
		controller.windowFocusChanged(true);
		controller.pause();
		idleFor(500);
		// The focus change made before the pause leaves no resumeYesterday; only the pause is
		// logged.
		assertEquals(List.of("pauseYesterday"), engine().subList(seen, engine().size()));
		controller.resume();
		controller.windowFocusChanged(true);
		idleFor(500);
		// Resume with focus brings resumeYesterday 500 ms later.
		assertEquals(List.of("pauseYesterday", "resumeYesterday"), engine().subList(seen, engine().size()));
		// focus back before the pending pause runs: the game goes on
		seen = engine().size();
		controller.pause();
		controller.resume();
		controller.windowFocusChanged(true);
		idleFor(1000);
		assertEquals(List.of("resumeYesterday"), engine().subList(seen, engine().size()));
	}

	@Test
	public void adsStartAndTheBannerReachesTheEngine() throws Exception {
		start(true);
		// Chartboost logs its start with the app id passed.
		assertTrue(ShadowLog.getLogsForTag("chartboost").stream().anyMatch(l -> l.msg.equals("started with app id chartboost-app-id")));
		// The 35 s allows for however long the banner update takes to reach the engine.
		waitFor("the banner update", () -> engine().contains("advert texture 320x50"), 35000);
	}

	@Test
	public void quitEndsTheGameThenTheProcess() throws Exception {
		Yesterday activity = start(true);
		Yesterday.killYesterday();
		waitFor("the game to end", activity::isFinishing, 5000);
		// Called here so the exit status can be checked inside the test; nulling the controller
		// makes the @After call return at once.
		quit();
		controller = null;
		// Destroying the activity reaches System.exit with status 0.
		assertEquals(Integer.valueOf(0), exitStatus);
		List<String> engine = engine();
		assertEquals("view for calls cleared", engine.get(engine.size() - 1));
		// The advertising thread is interrupted on the way out.
		assertTrue(ShadowLog.getLogsForTag("advertise thread").stream().anyMatch(l -> l.msg.equals("thread interrupted")));
	}
}
