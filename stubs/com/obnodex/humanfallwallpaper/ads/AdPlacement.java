/*
 * Stand-in for the ad network's placements, which are not part of this project.
 */
package com.obnodex.humanfallwallpaper.ads;

public enum AdPlacement {
	CONTENT
}
