/*
 * Decides from the device's manufacturer string alone whether setting the wallpaper is blocked.
 */
package com.obnodex.humanfallwallpaper;

import android.os.Build;

/**
 * Restrictions of devices whose maker limits what apps may do.
 */
public class DeviceRestrictions {

	/**
	 * Returns true on devices whose maker does not let apps set the wallpaper.
	 */
	public static boolean isWallpaperBlocked() {
		// equalsIgnoreCase matches any letter case, and a null manufacturer gives false rather
		// than throwing.
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}
}
