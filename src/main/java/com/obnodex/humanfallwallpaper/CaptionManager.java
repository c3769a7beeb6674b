/*
 * Keeps one lazily made instance, created under the class lock in getInstance, and sets a caption
 * view's visibility.
 */
package com.obnodex.humanfallwallpaper;

import android.content.Context;
import android.view.View;

/**
 * Shows and hides the caption views of the photo pages; one instance serves the whole app.
 */
public class CaptionManager {
	private static CaptionManager instance;

	public static synchronized CaptionManager getInstance(Context context) {
		if (instance == null) {
			instance = new CaptionManager();
		}
		return instance;
	}

	/**
	 * Shows the caption view when visible is true, else hides it.
	 */
	public void setCaptionVisible(View captionView, boolean visible) {
		// GONE rather than INVISIBLE, so a hidden caption takes no space in the page layout.
		captionView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
