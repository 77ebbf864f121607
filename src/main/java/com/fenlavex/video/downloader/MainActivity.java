/*
 * Hosts three tabs (video, download, menu) that swap fragments in content_frame, and turns a link
 * delivered in the launching intent into a queued download. For such a link it blocks dailymotion
 * URLs, guesses a file extension and asks for a file name in a dialog. It then hands a DownItem to
 * DownManager and counts downloads so a rate dialog can appear. Every tab change sets the static
 * SELECTMODE and calls uiChange, which reaches mHandler on the main thread to replace the
 * fragment. Common.NOW_LOADING stops the tab clicks from redrawing while a fragment is still
 * loading. Back opens an exit dialog that carries an ad.
 */
package com.fenlavex.video.downloader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.fenlavex.video.downloader.common.Common;
import com.fenlavex.video.downloader.common.RateDialog;
import com.fenlavex.video.downloader.download.DownItem;
import com.fenlavex.video.downloader.download.DownManager;
import com.fenlavex.video.downloader.fragment.DownloadFragment;
import com.fenlavex.video.downloader.fragment.MenuFragment;
import com.fenlavex.video.downloader.fragment.VideoFragment;

public class MainActivity extends FragmentActivity {

	/**
	 * Static, so the selection is shared across instances. Any value other than VIDEO or MENU
	 * shows the download tab.
	 */
	public static int SELECTMODE = 1;
	public static final int VIDEO = 1;
	public static final int DOWNLOAD = 2;
	public static final int MENU = 3;
	// preferences
	SharedPreferences sp;
	SharedPreferences.Editor ed;
	// ui controls
	RelativeLayout layoutVideo, layoutMenu, layoutDownload;
	FrameLayout layoutBackground, contentFrame;
	// Fragment manager
	FragmentManager mFragmentManager;
	Dialog exitDialog;
	// ///////// For get link from intent
	Uri URI;
	String fileName;
	String fileExt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_flag);

		// delete notification
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Opening the screen removes the notification posted under Common.NOTI_ID.
		nm.cancel(Common.NOTI_ID);

		init();
		initAds();
	}

	protected void initAds() {
		///////////////////////////// NEW ADMOB
		/////////////////////////////
		AdView adViewExit = new AdView(this);
		adViewExit.setAdSize(AdSize.MEDIUM_RECTANGLE);
		adViewExit.setAdUnitId(Common.NEW_ADMOB_MID);
		AdRequest adRequest1 = new AdRequest.Builder().build();
		// The exit ad starts loading now, so it can already be filled when Back first opens the
		// dialog.
		adViewExit.loadAd(adRequest1);

		///////////////////////////// CREATE DIALOG
		/////////////////////////////
		exitDialog = new Dialog(this);
		exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_exit, null);
		RelativeLayout layoutCancel = (RelativeLayout) layout.findViewById(R.id.layout_no);
		RelativeLayout layoutYes = (RelativeLayout) layout.findViewById(R.id.layout_yes);
		LinearLayout layoutExitAds = (LinearLayout) layout.findViewById(R.id.layout_ads);
		layoutExitAds.addView(adViewExit);
		exitDialog.setContentView(layout);

		// Cancelling by Back or by touching outside also hides the dimming layer, just as the No
		// button does.
		exitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				layoutBackground.setVisibility(View.GONE);
			}
		});

		layoutCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exitDialog.dismiss();
				layoutBackground.setVisibility(View.GONE);
			}
		});

		layoutYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exitDialog.dismiss();
				layoutBackground.setVisibility(View.GONE);
				finish();
			}
		});

		// ///////////////////////////// NEW ADMOB /////////////////////////////
		AdView adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(Common.NEW_ADMOB_ID);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		LinearLayout layoutAds = (LinearLayout) findViewById(R.id.layout_ads);
		layoutAds.addView(adView);
	}

	/**
	 * Back shows the exit dialog over the dimming layoutBackground instead of closing at once; other
	 * keys go on to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			layoutBackground.setVisibility(View.VISIBLE);
			exitDialog.show();
			return true;
		}

		}

		return super.onKeyDown(keyCode, event);
	}

	void init() {
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		ed = sp.edit();

		// get download url from intent
		if (getIntent().getData() != null) {
			// A data URI means the activity was opened with a link, so it starts on the download
			// tab.
			SELECTMODE = MainActivity.DOWNLOAD;
			URI = getIntent().getData();

			// String.matches must match the whole string, so the leading and trailing ".*" make
			// this a "contains" test. Confirming the dialog finishes the activity, and return
			// skips the rest of init.
			if (URI.toString().matches(".*dailymotion.*")) {
				AlertDialog.Builder dlg = new AlertDialog.Builder(this);
				dlg.setMessage("You can't download any copyright issues");
				dlg.setPositiveButton("OK", new AlertDialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				dlg.show();
				return;
			}
			// File extension handling
			boolean DOWNLOAD = true;
			if (URI.toString().matches(".*.3gp.*"))
				fileExt = ".3gp";
			else if (URI.toString().matches(".*.mp4.*"))
				fileExt = ".mp4";
			else if (URI.toString().matches(".*.avi.*"))
				fileExt = ".avi";
			else if (URI.toString().matches(".*.mp3.*"))
				fileExt = ".mp3";
			else if (URI.toString().matches(".*.wmv.*"))
				fileExt = ".wmv";
			else if (URI.toString().matches(".*.wma.*"))
				fileExt = ".wma";
			else if (URI.toString().matches(".*.mpg.*"))
				fileExt = ".mpg";
			else if (URI.toString().matches(".*.flv.*"))
				fileExt = ".flv";
			else if (URI.toString().matches(".*.mkv.*"))
				fileExt = ".mkv";
			else if (URI.toString().matches(".*.swf.*"))
				fileExt = ".swf";
			else if (URI.toString().matches(".*.mov.*"))
				fileExt = ".mov";
			else
				fileExt = ".mp4";

			if (DOWNLOAD) {
				// The default name is "HDV_" plus the current time in milliseconds plus the
				// extension, e.g. "HDV_<millis>.mp4".
				fileName = "HDV_" + System.currentTimeMillis() + fileExt;
				try {
					// Create dialog
					final Dialog dlg = new Dialog(this);
					dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
					RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.dialog_download, null);
					final EditText edt = (EditText) layout.findViewById(R.id.edt_save);
					// The default name appears only as a hint, so an empty field keeps fileName
					// unchanged.
					edt.setHint(fileName);
					RelativeLayout layoutCancel = (RelativeLayout) layout.findViewById(R.id.layout_cancel);
					RelativeLayout layoutDownload = (RelativeLayout) layout.findViewById(R.id.layout_download);
					dlg.setContentView(layout);

					layoutCancel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dlg.dismiss();
						}
					});

					layoutDownload.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							DownItem item = new DownItem();
							// A typed name gets the guessed extension appended, e.g. "clip"
							// becomes "clip.mp4", even if the user already typed an extension.
							if (!edt.getText().toString().equals(""))
								fileName = edt.getText().toString() + fileExt;
							item.setName(fileName);
							item.setURL(URI.toString());
							item.setStatus(0);
							DownManager.addItem(item);
							// The item is queued first and the download is requested second, so
							// the request can find the new item.
							DownManager.requestDownload();
							// count download amount
							int downCount = sp.getInt("download", 0) + 1;
							boolean alreadyRated = sp.getBoolean("rate_complete", false);
							ed.putInt("download", downCount);
							ed.commit();
							if (!alreadyRated) {
								if (downCount % 3 == 0) {
									RateDialog rateDlg = new RateDialog(MainActivity.this);
									rateDlg.show();
								}
							}
							dlg.dismiss();
							// SELECTMODE is still DOWNLOAD from above, so this redraws the
							// download tab.
							uiChange();
						}
					});

					dlg.show();
				} catch (Exception e) {
					// dialog could not be shown, queue the download directly
					DownItem item = new DownItem();
					item.setName(fileName);
					item.setURL(URI.toString());
					item.setStatus(0);
					DownManager.addItem(item);
					DownManager.requestDownload();
				}
			}

		} else {
			// A plain launch without a link starts on the video tab.
			SELECTMODE = MainActivity.VIDEO;
		}

		// ////////////////////////////////////// UI CONTROLS
		// //////////////////////////////////////
		layoutBackground = (FrameLayout) findViewById(R.id.layout_black);
		contentFrame = (FrameLayout) findViewById(R.id.content_frame);
		layoutVideo = (RelativeLayout) findViewById(R.id.layout_video);
		layoutDownload = (RelativeLayout) findViewById(R.id.layout_download);
		layoutMenu = (RelativeLayout) findViewById(R.id.layout_menu);

		// //////////////////////////////////// FIRST FRAGMENT ACTIVE ////
		VideoFragment videoFragment = new VideoFragment();
		mFragmentManager = getSupportFragmentManager();
		// commitAllowingStateLoss lets the transaction go through even after the state has been
		// saved, instead of throwing.
		mFragmentManager.beginTransaction().replace(R.id.content_frame, videoFragment).commitAllowingStateLoss();
		// This replaces the fragment again with the one chosen by SELECTMODE, which can be the
		// download tab for a link.
		uiChange();
		// /////////////////////////////////  FIRST FLAG /////////////////////////////////////
		showHelpDialog();
	}

	private void showHelpDialog() {
		boolean firstShow = sp.getBoolean("show_help", false);
		if (!firstShow) {
			// The flag is set before showing, so the help dialog appears only once unless the
			// preferences are cleared.
			ed.putBoolean("show_help", true);
			ed.commit();
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle(getResources().getString(R.string.help_title));
			dlg.setMessage(getResources().getString(R.string.help_msg));
			dlg.setNegativeButton(getResources().getString(R.string.help_close), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			dlg.setPositiveButton(getResources().getString(R.string.help_tutorial), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The empty catch hides the error when no installed app can open the tutorial
					// URL.
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Common.TUTORIAL_URL));
						startActivity(intent);
					} catch (Exception e) {
					}
				}
			});
			dlg.show();
		}
	}

	public void switchVideoAfterDownload() {
		SELECTMODE = VIDEO;
		// While a fragment is loading, only the choice is stored; it takes effect at the next
		// uiChange.
		if (Common.NOW_LOADING == false)
			uiChange();
	}

	public void clickEventVideo(View v) {
		SELECTMODE = VIDEO;
		if (Common.NOW_LOADING == false)
			uiChange();
	}

	public void clickEventMenu(View v) {
		SELECTMODE = MENU;
		if (Common.NOW_LOADING == false)
			uiChange();
	}

	public void clickEventDownload(View v) {
		SELECTMODE = DOWNLOAD;
		if (Common.NOW_LOADING == false)
			uiChange();
	}

	void uiChange() {
		// The thread does nothing except send message 0; all the view work happens in mHandler on
		// the main thread.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				mHandler.sendEmptyMessage(0);
			}
		});
		thread.start();
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, which
	 * is the main thread, so handleMessage can touch views.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Any exception in the tab switch is swallowed, which leaves the previous tab on
			// screen.
			try {
				// Every tab change goes through here. The tab's fragment sets NOW_LOADING back to
				// false once its view is made; until then the tab clicks only record the choice.
				Common.NOW_LOADING = true;
				if (SELECTMODE == VIDEO) {
					layoutVideo.setBackgroundResource(R.drawable.tab_press);
					layoutMenu.setBackgroundResource(R.drawable.tab_none);
					layoutDownload.setBackgroundResource(R.drawable.tab_none);
					mFragmentManager.beginTransaction().replace(R.id.content_frame, new VideoFragment()).commitAllowingStateLoss();
				} else if (SELECTMODE == MENU) {
					layoutVideo.setBackgroundResource(R.drawable.tab_none);
					layoutMenu.setBackgroundResource(R.drawable.tab_press);
					layoutDownload.setBackgroundResource(R.drawable.tab_none);
					mFragmentManager.beginTransaction().replace(R.id.content_frame, new MenuFragment()).commitAllowingStateLoss();
				} else {
					layoutVideo.setBackgroundResource(R.drawable.tab_none);
					layoutMenu.setBackgroundResource(R.drawable.tab_none);
					layoutDownload.setBackgroundResource(R.drawable.tab_press);
					mFragmentManager.beginTransaction().replace(R.id.content_frame, new DownloadFragment()).commitAllowingStateLoss();
				}
			} catch (Exception e) {
			}
		};
	};

}
