/*
 * Stand-in for the ad network, which is not part of this project: it shows no ad and leaves the
 * ad container empty and gone.
 */
package com.obnodex.humanfallwallpaper;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.obnodex.humanfallwallpaper.ads.AdPlacement;

public class AdLoader {

	public static void loadAd(Activity activity, LinearLayout container, AdPlacement placement) {
		container.removeAllViews();
		container.setVisibility(View.GONE);
	}
}
