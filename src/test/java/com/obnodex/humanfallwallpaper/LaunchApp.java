/*
 * Finds this app's launcher activities through the package manager and builds each with
 * Robolectric from its launcher intent. It renders each decor view into a bitmap of the same size
 * and writes it as a PNG under target/, named after the activity class. Nothing is asserted; the
 * run fails only if an activity throws while starting or a file cannot be written.
 */
package com.obnodex.humanfallwallpaper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does: each MAIN/LAUNCHER activity with its launcher intent, and
 * writes a picture of each screen to target/. Run with: mvn test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// setPackage limits the query to this app's activities.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
			// Copies the launcher intent, then points it at this one activity.
			Intent launch = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
			// asSubclass throws ClassCastException if the named class is not an Activity.
			Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			View decor = Robolectric.buildActivity(screen, launch).setup().get().getWindow().getDecorView();
			// The size comes from the decor after setup has laid it out; createBitmap throws if
			// either side is 0.
			Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(picture));
			String file = "target/" + screen.getSimpleName() + ".png";
			// The path is relative to the working directory, so target/ must already exist there;
			// the stream is closed even if compress throws.
			try (FileOutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the quality value has no effect.
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Started " + info.activityInfo.name + ", screen written to " + file);
		}
	}
}
