/*
 * Checks the rating dialog. The back key does not close it, and its back row closes it without
 * recording anything. The rate row records rate_complete, closes the dialog and starts a view
 * intent whose id query parameter is the package name.
 */
package com.fenlavex.video.downloader.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenlavex.video.downloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {

	@Test
	public void onlyBackOrRateCloseTheDialogAndRateOpensTheStorePage() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		RateDialog dialog = new RateDialog(activity);
		dialog.show();
		// After a back press the dialog must still be showing, so only its own rows close it.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.layout_back).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(sp.getBoolean("rate_complete", false));

		// A new dialog is shown because the first one was dismissed.
		dialog = new RateDialog(activity);
		dialog.show();
		dialog.findViewById(R.id.layout_rate).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(sp.getBoolean("rate_complete", false));
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Only the id parameter of the store address is checked, not its scheme or host.
		assertEquals("com.fenlavex.video.downloader", store.getData().getQueryParameter("id"));
	}
}
