/*
 * Checks the folder browser on the test's external storage root. Dot-named entries and .txt files
 * are left out, folders come first, and a tap either enters a folder or passes a file's path to
 * the callback with the dialog still open. Inside a folder the first row goes back up. A long
 * press passes the entry and closes the dialog.
 */
package com.fenlavex.video.downloader.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlavex.video.downloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FolderBrowserDialogTest {

	/**
	 * Reads the textViewPage text of each row from the adapter, so the list needs no layout pass.
	 */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textViewPage)).getText().toString());
		return rows;
	}

	@Test
	public void browsesFoldersAndReportsDocuments() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		// Folders and files are created out of order and with dot names, so the expected rows test
		// both sorting and hiding.
		for (String folder : new String[] { "b", "a", ".hidden" })
			new File(root, folder).mkdirs();
		for (String file : new String[] { "x.pdf", "y.xps", "z.txt", ".h.pdf", "a/inner.pdf" })
			new File(root, file).createNewFile();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> picked = new ArrayList<String>();

		FolderBrowserDialog dialog = FolderBrowserDialog.show(activity, picked::add);
		ListView list = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		// Folders a and b lead, then y.xps before x.pdf; z.txt and the dot-named entries are
		// missing.
		assertEquals(Arrays.asList("a", "b", "y.xps", "x.pdf"), rows(list));

		list.performItemClick(null, 0, 0);
		// The "..Upper" row inside a folder shifts inner.pdf to position 1.
		assertEquals(Arrays.asList("..Upper", "inner.pdf"), rows(list));
		list.performItemClick(null, 1, 1);
		// Tapping a file passes its full path to the callback and leaves the dialog open.
		assertEquals(Arrays.asList(new File(root, "a/inner.pdf").getPath()), picked);
		assertTrue(dialog.isShowing());
		list.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList("a", "b", "y.xps", "x.pdf"), rows(list));

		// Called directly with position 3, the x.pdf row at the root; the file is reported and the
		// dialog closes.
		dialog.onItemLongClick(list, null, 3, 3);
		assertEquals(new File(root, "x.pdf").getPath(), picked.get(1));
		assertFalse(dialog.isShowing());
	}
}
