/*
 * Initializes the download manager, then shows a splash screen with an ad and a loading dialog
 * while a background thread records device settings and prepares the video folder. The worker
 * thread saves the "first" flag, a bitmap sample factor and the screen width to the default shared
 * preferences. It then starts a second thread that creates the directory from Common.getVideoDir.
 * The loading bar is hidden as soon as the ad loads or fails. The user leaves through
 * clickEventMy, which opens MainActivity.
 */
package com.fenlavex.video.downloader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.fenlavex.video.downloader.common.Common;
import com.fenlavex.video.downloader.download.DownManager;

import java.io.File;

public class IntroActivity extends Activity {

	// Sharedpreferences
	SharedPreferences sp;
	SharedPreferences.Editor ed;
	//
	ProgressBar mLoadingProgressBar;
	ProgressDialog mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because Android refuses window features once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_intro);
		DownManager.init(this); // download manager init
		mLoadingProgressBar = (ProgressBar) findViewById(R.id.prg);
		// Runs the preference and directory work off the UI thread so the splash layout and ad can
		// load at the same time.
		Thread startThread = new Thread(initRunnable);
		startThread.start();
		initAds();
		showProgress();
	}

	private void showProgress() {
		mProgress = new ProgressDialog(this);
		mProgress.setMessage("Now Loading...");
		mProgress.show();

		// The Handler is created on the UI thread, so the delayed dismiss runs there after a fixed
		// 1700 ms, however long the init work takes.
		Handler handle = new Handler();
		handle.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mProgress != null && mProgress.isShowing())
					mProgress.dismiss();
			}
		}, 1700);
	}

	Runnable initRunnable = new Runnable() {

		@Override
		public void run() {
			// get screen size, bitmap size
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			int bmpSample;
			// Devices below Honeycomb get a sample factor of 4 and newer ones get 2; the value is
			// stored under "bmp".
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				bmpSample = 4;
			else
				bmpSample = 2;

			// put to preferences
			sp = PreferenceManager.getDefaultSharedPreferences(IntroActivity.this);
			ed = sp.edit();
			ed.putBoolean("first", true);
			ed.putInt("bmp", bmpSample);
			ed.putInt("width", displayMetrics.widthPixels);
			// commit writes synchronously, which is acceptable here because this runs on the
			// worker thread.
			ed.commit();

			// prepare download directory
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						File dir = new File(Common.getVideoDir(IntroActivity.this));
						if (!dir.exists()) {
							// mkdirs also creates any missing parent folders; its boolean result
							// is not checked.
							dir.mkdirs();
						}
					} catch (Exception e) {
						// failure to create the directory is ignored
					}
				}
			});
			t.start();
		}
	};

	boolean AD_SHOWED = false;

	protected void initAds() {
		AdView adView = new AdView(this);
		adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
		adView.setAdUnitId(Common.NEW_ADMOB_MID);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		LinearLayout layoutAds = (LinearLayout) findViewById(R.id.layout_ads);
		layoutAds.addView(adView);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// The bar is hidden on both load and failure, so the spinner never outlives the ad
				// request.
				mLoadingProgressBar.setVisibility(View.GONE);
				super.onAdLoaded();
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				mLoadingProgressBar.setVisibility(View.GONE);
				super.onAdFailedToLoad(errorCode);
			}
		});

	}

	public void clickEventMy(View v) {
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		// finish removes the splash from the back stack, so Back in MainActivity does not return
		// here.
		finish();
	}
}
