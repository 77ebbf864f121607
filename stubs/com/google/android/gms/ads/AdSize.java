// Stand-in for the ad service's AdSize: the ad service is not part of this project, so only the
// sizes that the app asks for are named here.
package com.google.android.gms.ads;

public final class AdSize {

	/**
	 * Unlike the real sizes, these carry no width or height.
	 */
	public static final AdSize BANNER = new AdSize();
	public static final AdSize MEDIUM_RECTANGLE = new AdSize();
}
