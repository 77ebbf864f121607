/*
 * Shows a transparent dialog with no title bar and two tappable areas. One only closes it. The
 * other stores "rate_complete" as true in the default shared preferences, opens the app's store
 * page with a view intent, and then closes it. The preferences and editor are obtained in the
 * constructor, before either click handler can run.
 */
package com.fenlavex.video.downloader.common;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.fenlavex.video.downloader.R;

public class RateDialog extends Dialog {
	
	Context mContext;
	
	public RateDialog(Context context) {
		super(context);
		mContext = context;
		
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		ed = sp.edit();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		RelativeLayout layout = (RelativeLayout)LayoutInflater.from(mContext).inflate(R.layout.dialog_rate, null);
		RelativeLayout layoutBack = (RelativeLayout)layout.findViewById(R.id.layout_back);
		RelativeLayout layoutRate = (RelativeLayout)layout.findViewById(R.id.layout_rate);
		
		setContentView(layout);
		// With setCancelable(false), back and outside touches do not close it, so only the two
		// areas do.
		setCancelable(false);
		
		layoutBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				dismiss();
			}
		});
		
		layoutRate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// The flag is committed before the launch attempt, so it stays set even if
				// starting the activity throws. Any exception is ignored, and the dialog closes
				// either way.
				try {
					ed.putBoolean("rate_complete", true);
					ed.commit();
					
					Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.fenlavex.video.downloader");
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					mContext.startActivity(i);
				}catch(Exception e){}
				
				dismiss();
			}
		});
	}

	SharedPreferences sp;
	SharedPreferences.Editor ed;
	
}
