/*
 * Holds process-wide static values that the app shares: a notification id, ad unit and test device
 * ids, a tutorial link, default screen size and SDK level, the cached video and photo lists, and
 * busy flags for loading and saving. getVideoDir builds the folder path for saved videos.
 */
package com.fenlavex.video.downloader.common;

import android.content.Context;
import android.os.Environment;

import com.fenlavex.video.downloader.data.VideoItem;

import java.util.LinkedList;

public class Common {
	
	static public int NOTI_ID = 153153;
	static public String ADAM_ID = "YOUR_ADAM_ID";
	static public String NEW_ADMOB_ID = "YOUR_ADMOB_BANNER_UNIT_ID";
	static public String NEW_ADMOB_MID = "YOUR_ADMOB_BANNER_UNIT_ID";
	static public String NEW_ADMOB_FULL = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";
	static public String TEST_S3 = "YOUR_TEST_DEVICE_ID_1";
	static public String TEST_SONY = "YOUR_TEST_DEVICE_ID_2";
	static public String TUTORIAL_URL = "http://www.youtube.com/watch?v=NC-T3aNRhPY";
	
	/**
	 * Builds the path under external storage and falls back to the app's private files directory
	 * if that call throws. The result always ends in a slash, so callers can append a file name
	 * directly. The directory is not created here.
	 */
	static public String getVideoDir(Context context){
		String result = "";
		try {
			result = Environment.getExternalStorageDirectory() 
					+ "/HDV Downloader/";
		}catch(Exception e){
			result = context.getFilesDir().getPath() + "/HDV Downloader/";
		}
		return result;
	}
	
	static public LinkedList<VideoItem> videoList, photoList; //取得したListを保持
	static public int width = 720, height = 1280, sdk = 16;
	static public boolean NOW_LOADING = false, //通信中フラグ
						  NOW_DOWNLOAD = false; //保存中フラグ
	
}
