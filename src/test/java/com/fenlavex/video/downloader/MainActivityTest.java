/*
 * Drives MainActivity through Robolectric against the HostSupport server. It covers the default
 * video tab with its help dialog, tab switching and the exit dialog on back. It also covers link
 * intents that open the download tab with a save dialog, progress rows followed by a switch to the
 * video tab, and the rating prompt across repeated downloads. The refused host, playing a saved
 * file and the menu actions are tested too. setUp clears the static loading flag and download
 * manager so nothing carries over from an earlier test.
 */
package com.fenlavex.video.downloader;

import static com.fenlavex.video.downloader.HostSupport.url;
import static com.fenlavex.video.downloader.HostSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlavex.video.downloader.common.Common;
import com.fenlavex.video.downloader.common.RateDialog;
import com.fenlavex.video.downloader.download.DownManager;
import com.fenlavex.video.downloader.fragment.DownloadFragment;
import com.fenlavex.video.downloader.fragment.MenuFragment;
import com.fenlavex.video.downloader.fragment.VideoFragment;
import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The Robolectric application, used for preferences, system services and locating the video
	 * directory.
	 */
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept closed so /slow/ responses stall after half the body until a test counts it down.
	 */
	CountDownLatch gate = new CountDownLatch(1);
	HttpServer server;

	@Before
	public void setUp() throws Exception {
		// A loading flag still set by an earlier test would stop tab switches.
		Common.NOW_LOADING = false;
		DownManager.downloadManager = null;
		server = HostSupport.serve(gate);
	}

	@After
	public void tearDown() {
		// Releases any /slow/ exchange still waiting on the latch before the server is stopped.
		gate.countDown();
		server.stop(0);
	}

	static MainActivity start(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	static MainActivity startWithLink(String link) throws InterruptedException {
		// A view intent carrying a link, as a browser hands over, makes MainActivity open the
		// download tab; this helper returns only after that tab is drawn.
		MainActivity main = start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		waitForTab(main, DownloadFragment.class, R.id.layout_download);
		return main;
	}

	static Fragment shown(MainActivity main) {
		// The fragment now in the content frame, or null before any tab is attached.
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static void waitForTab(MainActivity main, Class<?> fragment, int tab) throws InterruptedException {
		// The tab switch arrives through a message from another thread, so the test polls until a
		// fragment of the expected class is attached with a view. It then checks that the tab's
		// background was created from the pressed drawable.
		waitFor(() -> fragment.isInstance(shown(main)) && shown(main).getView() != null);
		assertEquals(R.drawable.tab_press, shadowOf(main.findViewById(tab).getBackground()).getCreatedFromResId());
	}

	static Dialog saveDialog() {
		// The save dialog is picked out by its name field because other dialogs may be showing
		// too; null when none is.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog.findViewById(R.id.edt_save) != null)
				return dialog;
		return null;
	}

	static String row(ListView list, int position) {
		// Builds the row view straight from the adapter, which works even if the ListView has not
		// laid out its children.
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	@Test
	public void mainScreenShowsVideoTabBannerAndHelpOnlyOnce() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification posted beforehand shows that starting MainActivity removes it.
		nm.notify(Common.NOTI_ID, new Notification());
		MainActivity main = start(new Intent());

		assertNull(shadowOf(nm).getNotification(Common.NOTI_ID));
		waitForTab(main, VideoFragment.class, R.id.layout_video);
		assertTrue(((ViewGroup) main.findViewById(R.id.layout_ads)).getChildAt(0) instanceof AdView);
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.help_title), shadowOf(help).getTitle());
		assertEquals(app.getString(R.string.help_msg), shadowOf(help).getMessage());
		// The positive button of the help dialog must open the tutorial address.
		help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Common.TUTORIAL_URL, shadowOf(main).getNextStartedActivity().getDataString());

		// A second start leaves the same alert as the latest one, so the help dialog appears only
		// on the first run.
		start(new Intent());
		assertSame(help, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void tabsSwitchAsOftenAsTapped() throws Exception {
		MainActivity main = start(new Intent());
		waitForTab(main, VideoFragment.class, R.id.layout_video);
		// The last entry goes back to the download tab after visiting the others, so a tab can be
		// opened more than once.
		int[] tabs = { R.id.layout_download, R.id.layout_menu, R.id.layout_video, R.id.layout_download };
		Class<?>[] fragments = { DownloadFragment.class, MenuFragment.class, VideoFragment.class, DownloadFragment.class };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			waitForTab(main, fragments[i], tabs[i]);
		}
	}

	@Test
	public void backAsksBeforeExit() {
		MainActivity main = start(new Intent());
		View black = main.findViewById(R.id.layout_black);

		// Back shows an exit dialog and a dark overlay. "No" hides both and keeps the activity;
		// "yes" finishes it.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		assertEquals(View.VISIBLE, black.getVisibility());
		exit.findViewById(R.id.layout_no).performClick();
		assertFalse(exit.isShowing());
		assertEquals(View.GONE, black.getVisibility());
		assertFalse(main.isFinishing());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		exit.findViewById(R.id.layout_yes).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void linkDownloadShowsProgressThenTheVideoTab() throws Exception {
		// The slow path stops after half the body, so the row can show a partial percentage before
		// the gate opens.
		MainActivity main = startWithLink(url(server, "/slow/clip.3gp"));
		Dialog save = saveDialog();
		EditText name = (EditText) save.findViewById(R.id.edt_save);
		// The default name is HDV_ plus digits with the link's .3gp extension; the /video/stream
		// case below gets .mp4.
		assertTrue(name.getHint().toString().matches("HDV_\\d+\\.3gp"));
		name.setText("clip");
		// The typed "clip" is saved with ".3gp" added, as the queue row and the file below show.
		save.findViewById(R.id.layout_download).performClick();
		assertFalse(save.isShowing());

		waitFor(() -> {
			ListView queue = (ListView) main.findViewById(R.id.list_download);
			// Waits for exactly one row reading "clip.3gp", two spaces, and a percentage from 1 to
			// 99, so the download is mid-transfer.
			return queue.getCount() == 1 && row(queue, 0).matches("clip\\.3gp  [1-9]\\d?%");
		});
		// Opening the gate lets the rest arrive; the finished batch must switch to the video tab
		// with the new file listed.
		gate.countDown();

		waitForTab(main, VideoFragment.class, R.id.layout_video);
		File file = new File(Common.getVideoDir(main), "clip.3gp");
		assertTrue(Files.isRegularFile(file.toPath()));
		assertEquals("clip.3gp", row((ListView) main.findViewById(R.id.list_video), 0));
	}

	@Test
	public void saveDialogCancelsOrKeepsTheDefaultNameAndAsksForARatingEachThirdTime() throws Exception {
		startWithLink(url(server, "/video/stream"));
		// Cancelling the save dialog must queue nothing.
		saveDialog().findViewById(R.id.layout_cancel).performClick();
		assertNull(saveDialog());
		assertTrue(DownManager.linkedList.isEmpty());

		for (int download = 1; download <= 4; download++) {
			// Before the fourth run the stored count is set to 5 and rate_complete to true, and
			// the assertion below then expects no rating prompt.
			if (download == 4)
				PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("download", 5).putBoolean("rate_complete", true).commit();
			startWithLink(url(server, "/video/stream"));
			Dialog save = saveDialog();
			String hint = ((EditText) save.findViewById(R.id.edt_save)).getHint().toString();
			assertTrue(hint.matches("HDV_\\d+\\.mp4"));
			save.findViewById(R.id.layout_download).performClick();
			// Each run waits for its batch to end before the file and dialog checks.
			waitFor(() -> !DownManager.NOW_DOWNLOAD);
			// With the name field left empty, the file is saved under the hint.
			assertTrue(new File(Common.getVideoDir(app), hint).exists());
			assertEquals(download == 3, ShadowDialog.getLatestDialog() instanceof RateDialog);
		}
	}

	@Test
	public void dailymotionLinkIsRefused() {
		// A link on this host shows a refusal alert instead of the save dialog, and confirming the
		// alert finishes the activity.
		MainActivity main = start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.dailymotion.com/video/x1")));
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You can't download any copyright issues", shadowOf(refusal).getMessage());
		assertNull(saveDialog());
		refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void videoTabOpensASavedVideo() throws Exception {
		File video = new File(Common.getVideoDir(app), "saved.mp4");
		video.getParentFile().mkdirs();
		Files.write(video.toPath(), HostSupport.VIDEO);
		MainActivity main = start(new Intent());
		waitForTab(main, VideoFragment.class, R.id.layout_video);

		ListView list = (ListView) main.findViewById(R.id.list_video);
		assertEquals("saved.mp4", row(list, 0));
		list.performItemClick(null, 0, 0);
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.fromFile(video), play.getData());
		assertEquals("video/*", play.getType());
	}

	@Test
	public void menuOffersRatingAndTheTutorial() throws Exception {
		MainActivity main = start(new Intent());
		main.findViewById(R.id.layout_menu).performClick();
		waitForTab(main, MenuFragment.class, R.id.layout_menu);

		// The rate row must open a RateDialog, and the tutorial row must open the tutorial
		// address.
		main.findViewById(R.id.layout_rate).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof RateDialog);
		main.findViewById(R.id.layout_tutorial).performClick();
		assertEquals(Common.TUTORIAL_URL, shadowOf(main).getNextStartedActivity().getDataString());
	}
}
