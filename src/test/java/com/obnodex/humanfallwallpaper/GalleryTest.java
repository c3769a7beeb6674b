/*
 * Runs every test once per photo screen class through the parameterized Robolectric runner. Native
 * graphics is on so decoded bitmaps can be compared pixel by pixel. Each test calls start, then
 * drives the screen through the pager, toolbar menu, long-press dialog or permission callbacks. It
 * then checks the intents, files, wallpaper and toasts that result. Helpers build resource names
 * and asset paths from the screen's simple name, so both screens share one test body.
 */
package com.obnodex.humanfallwallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Start, browse, share, set as wallpaper and the long-press menu, each run on both photo screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

	/**
	 * "{0}" names each run after its screen class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Each array is the argument list for one constructor call.
		return Arrays.asList(new Object[] { Gallery169474.class }, new Object[] { Gallery169482.class });
	}

	private final Class<? extends AndromoActivity> screen;
	private final String name;
	private ActivityController<? extends AndromoActivity> controller;
	private AndromoActivity activity;

	public GalleryTest(Class<? extends AndromoActivity> screen) {
		this.screen = screen;
		this.name = screen.getSimpleName();
	}

	private void start() {
		// setup() drives the activity through create, start, resume and visible, so the toolbar
		// menu and pager exist before a test looks at them.
		controller = Robolectric.buildActivity(screen).setup();
		activity = controller.get();
	}

	private int res(String suffix, String type) {
		// For example, name Gallery169474 with "_photo_files" and "array" looks up the array
		// Gallery169474_photo_files; getIdentifier returns 0 when no such resource exists.
		return activity.getResources().getIdentifier(name + suffix, type, activity.getPackageName());
	}

	private String assetPath(int index) {
		// For example, screen Gallery169474 with file "x.jpg" gives
		// "Gallery169474/gallery_843013_645423_169474/x.jpg"; the substring drops the "Gallery"
		// prefix.
		return name + "/gallery_843013_645423_" + name.substring("Gallery".length()) + "/"
				+ activity.getResources().getStringArray(res("_photo_files", "array"))[index];
	}

	private byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Copies chunks until read returns -1 at end of stream, then closes the stream.
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private ViewPager pager() {
		return activity.findViewById(R.id.pager);
	}

	private View page(int index) {
		// getView is null while the fragment has no view, so callers show the page first.
		PhotoViewerFragment fragment = (PhotoViewerFragment) pager().getAdapter().instantiateItem(pager(), index);
		return fragment.getView();
	}

	private void showPage(int index) {
		// The jump is not animated, and idling the main looper runs pending fragment and layout
		// work before the caller asserts.
		pager().setCurrentItem(index, false);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Menu menu() {
		// The menu is read from the toolbar because onCreate installs the toolbar as the action
		// bar.
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	private MenuItem menuItem(int id) {
		return menu().findItem(id);
	}

	private Intent chooserTarget(String action) {
		// getNextStartedActivity consumes the intent, so each call checks the next activity
		// started.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(action, target.getAction());
		return target;
	}

	private void assertSharesPhoto(int index) throws IOException {
		Intent send = chooserTarget(Intent.ACTION_SEND);
		assertEquals("image/jpeg", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// Checks both the intent's declared type and the type the provider reports, then compares
		// the shared bytes with the asset byte for byte.
		assertEquals("image/jpeg", activity.getContentResolver().getType(stream));
		assertArrayEquals(read(activity.getAssets().open(assetPath(index))),
				read(activity.getContentResolver().openInputStream(stream)));
	}

	private File wallpaperFile(String fileName) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"Human Fall Flat Wallpaper/" + fileName);
	}

	private void grantStorage() {
		// Granted on the shadow application, so later permission checks in the activity succeed.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Test
	public void startsAndBrowsesPhotos() throws IOException {
		start();
		assertEquals(activity.getString(res("_activity_title", "string")),
				((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		// The Up flag must be off for both screens.
		assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		// The ad container stays gone because AdLoader as shown hides it.
		assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
		assertNull(menuItem(R.id.captions));
		assertNotNull(menuItem(R.id.set_as_wallpaper));

		String[] titles = activity.getResources().getStringArray(res("_photo_titles", "array"));
		String[] captions = activity.getResources().getStringArray(res("_photo_captions", "array"));
		assertEquals(3, pager().getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			showPage(i);
			View page = page(i);
			ImageView photo = page.findViewById(R.id.photo);
			// sameAs compares pixel data, which needs the native graphics mode set on the class.
			assertTrue(((BitmapDrawable) photo.getDrawable()).getBitmap()
					.sameAs(BitmapFactory.decodeStream(activity.getAssets().open(assetPath(i)))));
			TextView caption = page.findViewById(R.id.caption);
			assertEquals(titles[i] + "\n" + captions[i], caption.getText().toString());
			// Captions start hidden on every page.
			assertEquals(View.GONE, caption.getVisibility());
		}

		// The caption state survives the activity being recreated.
		controller.recreate();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, pager().getCurrentItem());
		assertEquals(View.GONE, page(2).findViewById(R.id.caption).getVisibility());
	}

	@Test
	public void sharesCurrentPhotoThroughAssetProvider() throws IOException {
		start();
		showPage(1);
		// Runs the share item as a tap would.
		menu().performIdentifierAction(R.id.share, 0);
		assertSharesPhoto(1);
	}

	private void longPressAndPick(int item) {
		// Robolectric shows the context menu as an alert dialog, so it is read from the latest
		// one. It must list wallpaper at position 0 and share at position 1.
		page(2).findViewById(R.id.photo).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		assertEquals(2, items.getCount());
		assertEquals(activity.getString(R.string.photo_context_menu_wallpaper), ((MenuItem) items.getItem(0)).getTitle());
		assertEquals(activity.getString(R.string.photo_context_menu_share), ((MenuItem) items.getItem(1)).getTitle());
		shadowOf(menu).clickOnItem(item);
	}

	@Test
	public void longPressMenuSharesAndSetsWallpaper() throws IOException {
		start();
		showPage(2);
		// Position 1 shares page 2, then position 0 asks for the wallpaper, which without storage
		// permission leads to a request with code 2.
		longPressAndPick(1);
		assertSharesPhoto(2);
		longPressAndPick(0);
		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
	}

	@Test
	public void setsWallpaperAfterPermissionIsGranted() throws IOException {
		start();
		showPage(1);
		activity.onOptionsItemSelected(menuItem(R.id.set_as_wallpaper));
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(2, request.requestCode);
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
		// Robolectric records a permission request as a started activity with this action.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

		grantStorage();
		// Calling the callback directly stands for the user granting the request.
		activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent attach = chooserTarget(Intent.ACTION_ATTACH_DATA);
		assertEquals("content", attach.getData().getScheme());
		byte[] photo = read(activity.getAssets().open(assetPath(1)));
		// The first save writes wallpaper.jpg with the asset's exact bytes.
		assertArrayEquals(photo, Files.readAllBytes(wallpaperFile("wallpaper.jpg").toPath()));

		activity.onOptionsItemSelected(menuItem(R.id.set_as_wallpaper));
		chooserTarget(Intent.ACTION_ATTACH_DATA);
		// Since wallpaper.jpg now exists, a second save of the same page must write
		// wallpaper1.jpg.
		assertArrayEquals(photo, Files.readAllBytes(wallpaperFile("wallpaper1.jpg").toPath()));
	}

	@Test
	public void showsRationaleBeforeAskingForPermission() {
		start();
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		// With the rationale flag set, each tap first shows a dialog instead of requesting. After
		// the negative button nothing is requested; only after the positive button does a request
		// with code 2 appear.
		for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			activity.onOptionsItemSelected(menuItem(R.id.set_as_wallpaper));
			assertNull(shadowOf(activity).getLastRequestedPermission());
			Dialog dialog = ShadowDialog.getLatestDialog();
			((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
	}

	@Test
	public void fallsBackToWallpaperManagerAndToastsOnChange() {
		start();
		grantStorage();
		// With checkActivities on, starting an activity that nothing resolves throws, which sends
		// the screen down the WallpaperManager path.
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		// A wallpaper change broadcast before any set must not toast.
		assertEquals(0, ShadowToast.shownToastCount());

		activity.onOptionsItemSelected(menuItem(R.id.set_as_wallpaper));
		// The bitmap reached the system wallpaper through WallpaperManager.
		assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
		activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		// Once a set has happened, the next change broadcast shows the success toast.
		assertEquals(activity.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void blockingDeviceHasNoWallpaperItem() {
		// The manufacturer is set before start, so the menu is built with DeviceRestrictions
		// already reporting the block.
		ShadowBuild.setManufacturer("Amazon");
		start();
		assertNull(menuItem(R.id.set_as_wallpaper));
		assertNotNull(menuItem(R.id.share));
	}
}
