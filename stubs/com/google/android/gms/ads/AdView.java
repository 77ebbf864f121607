// Stand-in for the ad service's AdView: an empty view that answers every load as an ad service
// with no ad to give, by calling the listener's onAdFailedToLoad afterwards on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {

	/** The ad service's error code for a request that it answered with no ad. */
	static final int ERROR_CODE_NO_FILL = 3;

	AdListener mAdListener;

	public AdView(Context context) {
		super(context);
	}

	/**
	 * The real AdView applies the size; this stub drops it.
	 */
	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mAdListener != null)
					mAdListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
			}
		});
	}
}
