/*
 * Stand-in for the device's own wallpaper helpers, as on a plain device: the "set as" intent is
 * supported and the device has no chooser fallback of its own.
 */
package com.obnodex.humanfallwallpaper;

import android.app.Activity;
import android.content.Intent;

public class DeviceSupport {

	public static boolean supportsSetAsIntent() {
		return true;
	}

	public static boolean hasChooserFallback() {
		return false;
	}

	/**
	 * Opens the system's wallpaper picker.
	 */
	public static void showChooserFallback(Activity activity) {
		activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
				activity.getString(R.string.set_as_chooser_title)));
	}
}
