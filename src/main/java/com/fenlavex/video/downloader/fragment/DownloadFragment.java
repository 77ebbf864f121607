package com.fenlavex.video.downloader.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenlavex.video.downloader.MainActivity;
import com.fenlavex.video.downloader.R;
import com.fenlavex.video.downloader.common.Common;
import com.fenlavex.video.downloader.download.DownItem;
import com.fenlavex.video.downloader.download.DownManager;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Download tab: lists the queued items with the progress that DownManager reports, and cancels the
 * running batch.
 */
public class DownloadFragment extends Fragment {

	ListView mList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_download, container, false);
		mList = (ListView) view.findViewById(R.id.list_download);

		// Cancel acts only while a batch is running; a tap at any other time does nothing.
		view.findViewById(R.id.layout_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (DownManager.NOW_DOWNLOAD)
					DownManager.cancelIndex();
			}
		});

		// MainActivity may be started from a link without the splash, so the queue is made here too
		DownManager.getInstance(getActivity());
		// Progress messages reach this tab only through this handler, so it is registered before
		// the first refresh.
		DownManager.setHandler(mHandler);
		refresh();

		// the tab is drawn, so MainActivity may switch tabs again
		Common.NOW_LOADING = false;
		return view;
	}

	@Override
	public void onDestroyView() {
		// Unregistering first stops DownManager from posting to a fragment whose list is gone.
		DownManager.setHandler(null);
		// Drops messages already queued, which would otherwise refresh a destroyed list or cast a
		// null activity.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	/**
	 * DownManager replaces its list when a batch ends or is cancelled, so it is read afresh here.
	 */
	void refresh() {
		ArrayList<String> rows = new ArrayList<String>();
		for (DownItem item : DownManager.linkedList)
			rows.add(item.getName() + "  " + item.getProgress() + "%");
		mList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DownManager.DOWNLOAD_SUCCESS:
				((MainActivity) getActivity()).switchVideoAfterDownload();
				return;
			case DownManager.DOWNLOAD_ITEM_START:
			case DownManager.DOWNLOAD_ITEM_PROGRESS:
			case DownManager.DOWNLOAD_ITEM_SUCCESS:
				LinkedList<DownItem> list = DownManager.linkedList;
				// a message sent before a cancel may name an item of a list that is gone
				if (msg.arg1 < list.size()) {
					DownItem item = list.get(msg.arg1);
					// The status is the message code itself.
					item.setStatus(msg.what);
					// On start arg2 carries the size; on progress it is the percent, and success
					// forces 100 whatever arg2 holds.
					if (msg.what == DownManager.DOWNLOAD_ITEM_START)
						item.setSize(msg.arg2);
					else
						item.setProgress(msg.what == DownManager.DOWNLOAD_ITEM_SUCCESS ? 100 : msg.arg2);
				}
			}
			// Every other code also refreshes, so a cancelled or finished batch shows the replaced
			// list.
			refresh();
		}
	};
}
