/*
 * Checks the splash screen from start to the tap. It shows a loading dialog for a fixed time, then
 * an ad banner, and builds the download manager. In the background it writes first-run preferences
 * and creates the video directory. A tap on its content starts MainActivity and finishes the
 * splash.
 */
package com.fenlavex.video.downloader;

import static com.fenlavex.video.downloader.HostSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.fenlavex.video.downloader.common.Common;
import com.fenlavex.video.downloader.download.DownManager;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

	@Test
	public void splashPreparesTheAppAndATapOpensTheMainScreen() throws Exception {
		// The manager is static, so an instance left by another test would let the assertNotNull
		// below pass without the splash creating one.
		DownManager.downloadManager = null;
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();

		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Now Loading...", shadowOf(loading).getMessage());
		// The two idles bracket the dismissal: the dialog still shows at 1600 ms and is gone by
		// 1700 ms.
		ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
		assertTrue(loading.isShowing());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertFalse(loading.isShowing());

		assertTrue(((ViewGroup) intro.findViewById(R.id.layout_ads)).getChildAt(0) instanceof AdView);
		assertEquals(View.GONE, intro.findViewById(R.id.prg).getVisibility());
		assertNotNull(DownManager.downloadManager);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(intro);
		File dir = new File(Common.getVideoDir(intro));
		// The preferences and directory are written off the main thread, so the test polls rather
		// than asserting at once.
		waitFor(() -> sp.getInt("width", 0) > 0 && dir.isDirectory());
		assertTrue(sp.getBoolean("first", false));
		assertEquals(2, sp.getInt("bmp", 0));
		assertEquals(intro.getResources().getDisplayMetrics().widthPixels, sp.getInt("width", 0));
		assertTrue(dir.getPath().endsWith("/HDV Downloader"));

		((ViewGroup) intro.findViewById(android.R.id.content)).getChildAt(0).performClick();
		// The tap on the root content view must start MainActivity by explicit class name and
		// finish the splash.
		assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
		assertTrue(intro.isFinishing());
	}
}
