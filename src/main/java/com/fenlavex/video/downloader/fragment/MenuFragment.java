/*
 * Builds the menu tab. One row opens a new rating dialog over the host activity. The other row
 * sends a view intent for the tutorial address. Drawing the tab clears the shared loading flag
 * that MainActivity checks before it switches tabs.
 */
package com.fenlavex.video.downloader.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlavex.video.downloader.R;
import com.fenlavex.video.downloader.common.Common;
import com.fenlavex.video.downloader.common.RateDialog;

/**
 * Menu tab: rating the app and the tutorial link.
 */
public class MenuFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu, container, false);

		view.findViewById(R.id.layout_rate).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A fresh dialog is made on each tap, bound to the activity rather than the
				// fragment.
				new RateDialog(getActivity()).show();
			}
		});

		view.findViewById(R.id.layout_tutorial).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Any exception from starting the viewer, such as no app handling the address,
					// is caught and dropped, so the tap then does nothing.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Common.TUTORIAL_URL)));
				} catch (Exception e) {
				}
			}
		});

		// the tab is drawn, so MainActivity may switch tabs again
		Common.NOW_LOADING = false;
		return view;
	}
}
