/*
 * Exercises the download queue on its own. Items are added and a batch is requested, and a
 * main-looper handler records each message the manager sends while waitFor idles the looper until
 * the batch ends. The cases are two items downloading in order with a completion notification, and
 * failed items that leave no file while later ones still download. A cancel during a held-back
 * response must delete the partial file and drop the rest of the queue.
 */
package com.fenlavex.video.downloader.download;

import static com.fenlavex.video.downloader.HostSupport.VIDEO;
import static com.fenlavex.video.downloader.HostSupport.url;
import static com.fenlavex.video.downloader.HostSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenlavex.video.downloader.HostSupport;
import com.fenlavex.video.downloader.R;
import com.fenlavex.video.downloader.common.Common;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownManagerTest {

	Application app = RuntimeEnvironment.getApplication();
	CountDownLatch gate = new CountDownLatch(1);
	HttpServer server;
	File dir;
	/** "what item" of each message that DownManager sent, repeats left out */
	List<String> steps = new ArrayList<String>();
	/**
	 * arg2 of the latest progress message; the cancel test waits for it to pass zero so the file
	 * exists mid-transfer.
	 */
	int progress;

	@Before
	public void setUp() throws Exception {
		server = HostSupport.serve(gate);
		// Clearing the static instance before init gives each test a fresh manager.
		DownManager.downloadManager = null;
		DownManager.init(app);
		// Bound to the main looper, so messages run only when the test idles it.
		DownManager.setHandler(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				String step = msg.what + " " + msg.arg1;
				// Repeats in a row are dropped, so many progress messages for one item collapse
				// into one step whatever size the chunks are.
				if (steps.isEmpty() || !steps.get(steps.size() - 1).equals(step))
					steps.add(step);
				if (msg.what == DownManager.DOWNLOAD_ITEM_PROGRESS)
					progress = msg.arg2;
			}
		});
		dir = new File(Common.getVideoDir(app));
		dir.mkdirs();
	}

	@After
	public void tearDown() {
		gate.countDown();
		server.stop(0);
	}

	static void queue(String name, String url) {
		DownItem item = new DownItem();
		item.setName(name);
		item.setURL(url);
		// addItem only queues; nothing is fetched until requestDownload.
		DownManager.addItem(item);
	}

	CharSequence notification() {
		// The ticker text of the manager's notification shows what stage the batch reached.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(Common.NOTI_ID).tickerText;
	}

	@Test
	public void downloadsQueueInOrderReportingEachStep() throws Exception {
		queue("one.mp4", url(server, "/video/one.mp4"));
		queue("two.mp4", url(server, "/video/two.mp4"));
		DownManager.requestDownload();
		// Asserted before any waiting, so the start notification is posted within requestDownload
		// itself.
		assertEquals(app.getString(R.string.noti_start_download), notification());
		waitFor(() -> !DownManager.NOW_DOWNLOAD);

		assertArrayEquals(VIDEO, Files.readAllBytes(new File(dir, "one.mp4").toPath()));
		assertArrayEquals(VIDEO, Files.readAllBytes(new File(dir, "two.mp4").toPath()));
		assertEquals(app.getString(R.string.noti_download_complete), notification());
		assertTrue(DownManager.linkedList.isEmpty());
		// An opening step, then steps for index 0 and index 1 in turn, then a closing step; index
		// 1 has no 13 step before the close.
		assertEquals(Arrays.asList("0 0", "11 0", "12 0", "13 0", "11 1", "12 1", "1 0"), steps);
	}

	@Test
	public void failedItemsLeaveNoFileAndMarkTheBatchFailed() throws Exception {
		queue("missing.mp4", url(server, "/missing.mp4"));
		// A name climbing out with "../" must not produce a file outside the video directory.
		queue("../outside.mp4", url(server, "/video/outside.mp4"));
		// The last item still downloads after two failures, so one failure does not stop the
		// batch.
		queue("last.mp4", url(server, "/video/last.mp4"));
		DownManager.requestDownload();
		waitFor(() -> !DownManager.NOW_DOWNLOAD);

		assertFalse(new File(dir, "missing.mp4").exists());
		assertFalse(new File(dir, "../outside.mp4").exists());
		assertTrue(new File(dir, "last.mp4").exists());
		// The batch is reported as failed even though one item succeeded.
		assertEquals(app.getString(R.string.noti_download_fail), notification());
	}

	@Test
	public void cancelStopsTheBatchAndDeletesThePartialFile() throws Exception {
		File part = new File(dir, "part.mp4");
		queue("part.mp4", url(server, "/slow/part.mp4"));
		queue("next.mp4", url(server, "/video/next.mp4"));
		DownManager.requestDownload();
		// Waits until the first half has arrived, so the partial file exists.
		waitFor(() -> progress > 0);
		assertTrue(part.exists());

		// Cancelled while the slow response is stalled; opening the gate afterwards lets the
		// blocked transfer move on, and its file must then be deleted.
		DownManager.cancelIndex();
		gate.countDown();
		waitFor(() -> !part.exists());
		assertFalse(DownManager.NOW_DOWNLOAD);
		assertTrue(DownManager.linkedList.isEmpty());
		// The sequence ends with a 3 step for index 0, and index 1 never appears.
		assertEquals(Arrays.asList("0 0", "11 0", "12 0", "3 0"), steps);
		assertEquals(app.getString(R.string.noti_download_cancel), notification());
		// The pause gives the second item time to start if the batch went on; its file must still
		// be absent.
		Thread.sleep(200);
		assertFalse(new File(dir, "next.mp4").exists());
	}
}
