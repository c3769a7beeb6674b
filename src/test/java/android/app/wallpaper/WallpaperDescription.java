/*
 * Empty stand-in for an Android SDK 36 class that the test host's WallpaperManager shadow names and
 * the SDK 35 jar lacks; it only lets that shadow load.
 */
package android.app.wallpaper;

/**
 * Declares no members; only its implicit public no-argument constructor exists.
 */
public class WallpaperDescription {
}
