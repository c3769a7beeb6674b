/*
 * Base activity for the app's screens. onCreate applies the detail style to the theme, lets the
 * subclass set its layout, then installs the layout's toolbar as the action bar. Up is shown only
 * when isParentReachable says so. Subclasses supply the layout, the toolbar and detail flags and
 * the parent class names through the abstract methods. ParentActivityChecker caches, per
 * caller-chosen key, whether any of those names loads as a class.
 */
package com.obnodex.humanfallwallpaper;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class of the app's screens: applies the detail style overrides, sets the content view and
 * makes the layout's toolbar the action bar, showing Up only when the parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether any of an activity's parent class names is a class of this app, remembering
	 * the answer per key.
	 */
	public static class ParentActivityChecker {
		/**
		 * Maps a caller's key to the stored answer; an absent key means not checked yet. Answers
		 * are not tied to an activity, so reusing a key for another activity returns the first
		 * answer.
		 */
		private final Map<String, Boolean> available = new HashMap<String, Boolean>();

		/**
		 * Returns the cached answer, else tries the names in order and stops at the first that
		 * loads. For example, names {"x.Missing", "y.Present"}: the first throws
		 * ClassNotFoundException, the second loads, so true is stored. An empty array gives false.
		 */
		public boolean isAvailable(AndromoActivity activity, String key) {
			Boolean result = available.get(key);
			if (result == null) {
				result = false;
				for (String className : activity.getParentClassNamesArray()) {
					try {
						// Passing false loads the class without running its static initializers,
						// and the activity's class loader is the one that sees the app's classes.
						Class.forName(className, false, activity.getClassLoader());
						result = true;
						break;
					} catch (ClassNotFoundException e) {
						// not a class of this app, try the next name
					}
				}
				// False is stored too, so a name that failed is not searched again for this key.
				available.put(key, result);
			}
			return result;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The style is applied before the content view is inflated, so inflated views resolve
		// attributes against the overridden theme; force true lets it replace values the theme
		// already sets.
		if (isDetailActivity()) {
			getTheme().applyStyle(getDetailOverridesResId(), true);
		}
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			// The layout set just above must hold a view with the toolbar id, since the next line
			// uses the resulting action bar.
			setSupportActionBar(findViewById(R.id.toolbar));
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/**
	 * Sets the title shown in the toolbar.
	 */
	protected void setToolbarTitle(int titleResId) {
		// Relies on the action bar that onCreate installs when isToolbarEnabled returns true.
		getSupportActionBar().setTitle(titleResId);
	}

	/**
	 * Returns the style applied to the theme of a detail activity.
	 */
	protected int getDetailOverridesResId() {
		// Default for detail activities; onCreate uses whatever a subclass override returns.
		return R.style.DetailOverrides_UnpinnedNoImage;
	}

	/**
	 * Called when the ads that are loaded after the content may be loaded.
	 */
	public void onDelayedAdLoad() {
	}

	protected abstract boolean isParentReachable();

	/**
	 * ParentActivityChecker.isAvailable walks this array in order.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();
}
