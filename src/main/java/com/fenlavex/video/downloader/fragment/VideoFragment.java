/*
 * Lists the regular files of the video directory by name, and a tap opens the tapped file in a
 * video player. Each view creation rebuilds the shared Common.videoList from disk in the same
 * order as the adapter rows. That shared order is what lets a tapped position map back to a file
 * path. Drawing the tab also clears the loading flag so MainActivity may switch tabs again.
 */
package com.fenlavex.video.downloader.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenlavex.video.downloader.R;
import com.fenlavex.video.downloader.common.Common;
import com.fenlavex.video.downloader.data.VideoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

/**
 * Video tab: lists the files saved in the video directory; a tap opens one in a video player.
 */
public class VideoFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = (ListView) inflater.inflate(R.layout.fragment_video, container, false);

		// The list is replaced, not appended to, so it holds only what this pass over the
		// directory found.
		Common.videoList = new LinkedList<VideoItem>();
		ArrayList<String> names = new ArrayList<String>();
		// listFiles gives null when the directory is absent or unreadable, which the check below
		// turns into an empty list; the entry order is whatever the file system returns.
		File[] files = new File(Common.getVideoDir(getActivity())).listFiles();
		if (files != null) {
			for (File f : files) {
				// Subdirectories are skipped, so they never become rows and positions stay aligned
				// with videoList.
				if (!f.isFile())
					continue;
				VideoItem item = new VideoItem();
				item.setName(f.getName());
				item.setSource(f.getPath());
				item.setDate(new Date(f.lastModified()).toString());
				Common.videoList.add(item);
				names.add(item.getName());
			}
		}
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(Common.videoList.get(position).getSource())), "video/*");
					startActivity(intent);
				} catch (Exception e) {
					// no video player installed
				}
			}
		});

		// the tab is drawn, so MainActivity may switch tabs again
		Common.NOW_LOADING = false;
		return list;
	}
}
