/*
 * Shows a swipeable full-screen gallery of photos bundled as assets, with menu and context-menu
 * actions to toggle captions, share the current photo and set it as the wallpaper. A
 * PhotoPagerAdapter builds one PhotoViewerFragment per entry of the photo file array and keeps
 * weak references to live pages, so a caption toggle can reach them. Page-change callbacks push
 * the current caption state to the pages on screen. Setting the wallpaper first obtains the
 * external-storage permission, then either streams the asset straight to WallpaperManager or
 * copies it into the public Pictures folder, registers it with MediaStore and hands it to a set-as
 * chooser. A broadcast receiver registered in onCreate turns the system's wallpaper-changed event
 * into a success toast while a request is pending.
 */
package com.obnodex.humanfallwallpaper;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself as the pager's page-change listener in onCreate, so onPageScrolled and
 * onPageSelected drive the caption refreshes.
 */
public class Gallery169482 extends AndromoActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen is available
	 * under the "material" key.
	 */
	private final static AndromoActivity.ParentActivityChecker reachabilityHelper = new AndromoActivity.ParentActivityChecker();

	PhotoPagerAdapter adapter;
    PhotoViewPager pager;
    int pendingIndex = -1;
	private boolean useIntentIndex = false;
	/**
	 * Fixed when the activity is constructed: when device restrictions block wallpapers, both
	 * menus omit the wallpaper action and applyWallpaper does nothing.
	 */
	private boolean wallpaperEnabled = !DeviceRestrictions.isWallpaperBlocked();
    private boolean shareEnabled = true;
	private boolean captionsAvailable = false;
	/**
	 * Created once per activity, so the same instance registered in onCreate can be unregistered
	 * in onDestroy.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
	/**
	 * Set just before a wallpaper is written and cleared on failure or when the wallpaper-changed
	 * broadcast arrives, so only changes started here produce the success toast.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Starts equal to captionsAvailable, which is false here; onCreate and onRestoreInstanceState
	 * overwrite it.
	 */
	private boolean captionsShown = captionsAvailable;
	/**
	 * Only ever set to 2, which must match the case handled in onRequestPermissionsResult.
	 */
	private int permissionRequestCode;
	private CaptionManager captionManager = null;

    @Override
    protected boolean isParentReachable() { return reachabilityHelper.isAvailable(this, "material"); }

	@Override
	protected int getDetailOverridesResId() {
		// Maps each unpinned detail style to its pinned counterpart; any other style id is
		// returned unchanged.
		int overridesResId = super.getDetailOverridesResId();
		if(overridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) return R.style.DetailOverrides_PinnedWithBackgroundImage;
		else if(overridesResId == R.style.DetailOverrides_UnpinnedNoImage) return R.style.DetailOverrides_PinnedNoImage;
		else return overridesResId;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Gallery169482_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Photo"; }

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery169482_activity_title);
		// A saved bundle without the "CaptionState" key yields true, while a fresh start falls
		// back to captionsAvailable; onSaveInstanceState writes the same key.
		if(savedInstanceState != null) { captionsShown = savedInstanceState.getBoolean("CaptionState", true); }
		else { captionsShown = captionsAvailable; }
		captionManager = CaptionManager.getInstance(this);
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Paired with the unregisterReceiver call in onDestroy; the receiver only acts while
		// wallpaperPending is set.
		registerReceiver(wallpaperReceiver, filter);

        adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
		// Converts 16 dp to pixels for the current screen, for example 32 px at a density of 2.0,
		// with the fraction dropped by the int cast.
		pager.setPageMargin((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);
		// When enabled, an "index_position" extra opens the pager on that page without animation;
		// a missing extra or -1 leaves the first page.
		if(useIntentIndex) {
			Bundle extras = getIntent().getExtras();
			int intentIndex = -1;
			if(extras != null) intentIndex = extras.getInt("index_position", -1);
			if(intentIndex != -1) pager.setCurrentItem(intentIndex, false);
		}
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), com.obnodex.humanfallwallpaper.ads.AdPlacement.CONTENT);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), com.obnodex.humanfallwallpaper.ads.AdPlacement.CONTENT);
	}

	/**
	 * Wraps the send intent in a chooser titled with the share_using string; returns null when
	 * sharing is disabled or the index has no photo path.
	 */
	private Intent createShareIntent(int index) {
		if(shareEnabled) {
			Intent intent = (shareEnabled ? createShareIntentCore(index) : null);
			return (intent != null ? Intent.createChooser(intent, getString(R.string.share_using)) : null);
		}
		return null;
	}

	/**
	 * Builds an image/jpeg ACTION_SEND whose stream extra is a content URI made of a fixed
	 * provider authority followed by the asset path, so the receiving app reads the bundled asset
	 * through that provider.
	 */
	private Intent createShareIntentCore(int index) {
		if(shareEnabled) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			String path = getPhotoPath(index);
			if(path != "") {
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.obnodex.humanfallwallpaper.provider.FileAssetProvider/" + path));
			}
			else intent = null;
			return intent;
		}
		return null;
	}

    /**
     * Resolves a page index to its asset path, returning the empty string as a sentinel for an
     * out-of-range index or an empty array entry; callers check for that sentinel before using the
     * path.
     */
    private String getPhotoPath(int index) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery169482_photo_files);
        // For example, index 1 in a three-entry array whose entry is "b.jpg" yields the gallery
        // folder, a slash and "b.jpg"; index 3 yields "".
        if(index >= 0 && index < photoFiles.length && photoFiles[index] != "")
			return "Gallery169482/gallery_843013_645423_169482" + "/" + photoFiles[index];
        return "";
    }

	/**
	 * Applies a caption visibility to one page; instantiateItem returns the adapter's existing
	 * fragment for that position or creates one. Indexes outside 0 to getCount()-1 are ignored,
	 * which covers position + 1 on the last page.
	 */
	private void refreshFragment(int index, boolean showCaption, boolean force) {
        if(index >= 0 && index < adapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment)adapter.instantiateItem(pager, index);
            if(fragment != null) fragment.setCaptionVisible(showCaption, force);
        }
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a swipe both the leaving and the entering page are visible, so both get the
        // current caption state; force is false here, unlike the explicit toggle.
        refreshFragment(position, captionsShown, false);
		refreshFragment(position + 1, captionsShown, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) { }

    @Override
    public final void onPageSelected(int position) {
		pager.currentPhotoView = null;
        refreshFragment(position, captionsShown, false);
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		// captionsAvailable is never set to true in this class, so the captions item is removed
		// every time; the wallpaper item goes when wallpaperEnabled is false.
		if(menu != null) {
			if (!captionsAvailable) menu.removeItem(R.id.captions);
			if (!wallpaperEnabled) menu.removeItem(R.id.set_as_wallpaper);
		}

		// The share action is added in code rather than inflated, and is shown as an
		// always-visible action with the share icon.
		if(shareEnabled) {
			MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
        return super.onCreateOptionsMenu(menu);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.captions:
				// The current page is refreshed with force set, then every other page whose
				// fragment is still alive is updated without force; pages created later pick up
				// captionsShown in getItem.
				captionsShown = !captionsShown;
				int index = pager.getCurrentItem();
				refreshFragment(index, captionsShown, true);
				for(int i=0; i<adapter.getCount(); i++) {
					// only fragments that are already alive get updated
					WeakReference<Fragment> fragmentRef = adapter.fragmentRefs.get(i);
					PhotoViewerFragment pf = (PhotoViewerFragment)(fragmentRef != null ? fragmentRef.get() : null);
					if(i != index && pf != null) pf.setCaptionVisible(captionsShown, false);
				}
				break;
			case R.id.set_as_wallpaper:
				setWallpaperWithPermission();
				break;
            case R.id.share:
                startActivity(createShareIntent(pager.getCurrentItem()));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

	private void setWallpaperWithPermission() {
		// The same request code 2 is used by both requestPermissions calls and matched in
		// onRequestPermissionsResult.
		permissionRequestCode = 2;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the user has declined before, a dialog explains why storage access is needed
			// and requests it only if OK is pressed; Cancel leaves the wallpaper unchanged.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Gallery169482.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
						}
					}
				};
				new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
			} else ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
		} else {
			// With permission already granted, the wallpaper is applied at once to the page
			// currently on screen.
			applyWallpaper(pager.getCurrentItem());
		}
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 2:
				// An empty result array, as when the request is interrupted, is treated like a
				// denial and nothing happens.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyWallpaper(pager.getCurrentItem());
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if(wallpaperEnabled) menu.add(Menu.FIRST, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
        if(shareEnabled) menu.add(Menu.FIRST + 2, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = pager.getCurrentItem();
		if(index == -1) return super.onContextItemSelected(item);
		// Every context item has id Menu.NONE, so the group id (Menu.FIRST for wallpaper,
		// Menu.FIRST + 2 for share) is what tells them apart. These must stay in step with
		// onCreateContextMenu.
		switch(item.getGroupId()) {
            case Menu.FIRST:
                if(wallpaperEnabled) setWallpaperWithPermission();
                break;
            // onCreateContextMenu never adds group Menu.FIRST + 1, so this case only consumes the
            // event.
            case Menu.FIRST + 1:
                break;
            case Menu.FIRST + 2:
                if(shareEnabled) {
                    Intent intent = createShareIntent(index);
                    if(intent != null) startActivity(intent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
		}
		return true;
	}

	private final class WallpaperChangedReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Only a wallpaper change started by applyWallpaper shows the toast; clearing the flag
			// keeps later wallpaper changes silent.
			if(wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	private void applyWallpaper(int index) {
		if(wallpaperEnabled) {
			// Direct path: before Gingerbread and without set-as support, the asset stream is
			// written straight to WallpaperManager, and the stream is closed in finally even if
			// setStream throws.
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD &&
				!DeviceSupport.supportsSetAsIntent()) {
				String path = getPhotoPath(index);
				if(path != "") {
					try {
						// Raised before writing, so the broadcast that follows a successful set
						// triggers the toast; an IOException lowers it again and shows a failure
						// toast instead.
						wallpaperPending = true;
						InputStream inputStream = getResources().getAssets().open(path);
						try {
							WallpaperManager.getInstance(this).setStream(inputStream);
						} finally {
							inputStream.close();
						}
						getActivityTitleForAnalytics();
					} catch(IOException exc) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			} else if(wallpaperEnabled) {
				// Set-as path: the photo is copied into the public Pictures folder, found or
				// registered in MediaStore by its file path, and offered to other apps through an
				// ACTION_ATTACH_DATA chooser.
				String path = getPhotoPath(index);
				if(path != "") {
					Uri pictureUri = exportToPictures(index, wallpaperEnabled);
					File pictureFile = new File(pictureUri.getPath());
					String filePath = pictureFile.getAbsolutePath();
					Uri contentUriPrefix = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					// Looks up a MediaStore row whose DATA column equals the exported file's
					// absolute path, so a file that is already indexed reuses its id.
					Cursor contentCursor = getContentResolver().query(contentUriPrefix, new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ",
							new String[]{filePath}, null);
					Uri pictureContentUri = null;
					if (contentCursor != null && contentCursor.moveToFirst()) {
						int id = contentCursor.getInt(contentCursor.getColumnIndex(MediaStore.MediaColumns._ID));
						pictureContentUri = Uri.withAppendedPath(contentUriPrefix, String.valueOf(id));
					} else if (pictureFile.exists()) {
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.ImageColumns.DATA, filePath);
						pictureContentUri = getContentResolver().insert(contentUriPrefix, values);
					}
					if (contentCursor != null) contentCursor.close();
					if (pictureContentUri != null) {
						Intent setWallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
						setWallpaperIntent.setDataAndType(pictureContentUri, "image/*");
						setWallpaperIntent.putExtra("mimeType", "image/*");
						// Grants read and write access on the content URI to whichever app the
						// user picks.
						setWallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						Intent chooserIntent = Intent.createChooser(setWallpaperIntent, getString(R.string.set_as_chooser_title));
						chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getActivityTitleForAnalytics();
						try {
							startActivity(chooserIntent);
						} catch (ActivityNotFoundException exc) {
							if (DeviceSupport.hasChooserFallback()) {
								DeviceSupport.showChooserFallback(this);
							} else {
								try {
									if (path != "") {
										try {
											wallpaperPending = true;
											InputStream inputStream = getResources().getAssets().open(path);
											try {
												WallpaperManager.getInstance(this).setStream(inputStream);
											} finally {
												inputStream.close();
											}
											getActivityTitleForAnalytics();
										} catch (IOException e2) {
											wallpaperPending = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								} catch (NullPointerException npe) {
									// ignored, the wallpaper is simply not set
								}
							}
						}
					}
				}
			}
		}
	}

	private Uri exportToPictures(int index, boolean isWallpaper) {
		String sourcePath = getPhotoPath(index);
		if(sourcePath != "") {
			Uri sourceUri = Uri.parse(sourcePath);
			if(sourceUri != null) {
				String sourceUriPath = sourceUri.getLastPathSegment();
				String fileExt = sourceUriPath.substring(sourceUriPath.lastIndexOf("."));
				String fileName;
				if (isWallpaper) {
					fileName = "wallpaper";
					if (sourceUriPath != null && !"".equals(sourceUriPath)) {
						fileExt = sourceUriPath.substring(sourceUriPath.lastIndexOf("."));
					} else {
						fileExt = ".jpg";
					}
				} else {
					fileName = "image";
					if (sourceUriPath != null && !"".equals(sourceUriPath)) {
						fileName = sourceUriPath;
					} else {
						fileExt = ".jpg";
					}
				}
				File saveDir;
				// Froyo and later use the platform's public Pictures directory; older versions
				// build the same location from the external storage root.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					saveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Human Fall Flat Wallpaper");
				} else {
					saveDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Human Fall Flat Wallpaper");
				}
				if (!saveDir.exists()) {
					saveDir.mkdirs();
				}
				String uniqueFileUrl = saveDir.getAbsolutePath();
				if (uniqueFileUrl != null) {
					uniqueFileUrl = uniqueFileUrl(uniqueFileUrl, fileName, fileExt);
				}
				Uri uniqueFileUri = null;
				File outFile = null;
				if (uniqueFileUrl != null) {
					uniqueFileUri = Uri.parse(uniqueFileUrl);
					if (uniqueFileUri != null) {
						outFile = new File(uniqueFileUri.getPath());
					}
				}
				if (outFile != null) {
					try {
						// openFd on an asset needs the asset to be stored uncompressed in the
						// package; otherwise it throws an IOException, which is caught below.
						copyAssetToFile(getResources().getAssets().openFd(sourcePath), outFile);
						// Asks the media scanner to index the new file so it can show up in
						// gallery apps.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uniqueFileUri));
					} catch (IOException exc) {
						exc.printStackTrace();
						outFile.delete();
					}
				}
				return uniqueFileUri;
			}
		}
		return null;
	}

	private static String uniqueFileUrl(String directoryName, String baseName, String extension) {
		String filename = baseName+extension;
		File file = new File(directoryName, filename);
		int differentiator = 0;
		while( file.exists() ) {
			differentiator++;
			filename = baseName + differentiator + extension;
			file = new File(directoryName, filename);
		}
		return "file://" + directoryName + File.separator + filename;
	}

	/**
	 * Streams the asset into the target file through an 8 KB buffer until read returns -1,
	 * overwriting any existing file. Failures are logged and rethrown; both streams are closed in
	 * finally, the input first.
	 */
	private static void copyAssetToFile(AssetFileDescriptor src, File target) throws IOException {
		byte[] buf = new byte[8192];
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new BufferedInputStream(src.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(target));
			while (true) {
				int len = in.read(buf);
				if (len == -1)
					break;
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the caption toggle under the same key that onCreate and onRestoreInstanceState
		// read back.
		if(outState != null) outState.putBoolean("CaptionState", captionsShown);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Reads captionsShown before the base class restores views and fragments.
		if(savedInstanceState != null) captionsShown = savedInstanceState.getBoolean("CaptionState", true);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}

	@Override
	protected void onStart() { super.onStart(); }

	@Override
	protected void onStop() { super.onStop(); }

	@Override
	protected void onPause() { super.onPause(); }

	@Override
	protected void onResume() { super.onResume(); }

	/**
	 * Pages come from the photo file array. FragmentStatePagerAdapter keeps only nearby fragments
	 * alive and saves the state of the others, so fragmentRefs tracks which instances currently
	 * exist.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Keyed by page position; weak references let discarded fragments be collected, and a
		 * cleared or collected entry reads as null when the caption toggle walks the map.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Reads the resource array on every call; the titles and captions arrays used in getItem
         * are indexed by the same position and must be at least this long.
         */
        @Override
        public final int getCount() {
            return getResources().getStringArray(R.array.Gallery169482_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources res = getResources();
            if(res == null) return null;
            String[] files = res.getStringArray(R.array.Gallery169482_photo_files);
            String[] titles = res.getStringArray(R.array.Gallery169482_photo_titles);
            String[] captions = res.getStringArray(R.array.Gallery169482_photo_captions);

            if(files == null || titles == null || captions == null) return null;
            // Each fragment receives the full asset path and the current caption state at
            // creation, so pages built after a toggle already match it.
            String assetPath = "Gallery169482/gallery_843013_645423_169482" + "/" + files[position];
            return PhotoViewerFragment.newInstance(assetPath, titles[position], captions[position], captionsShown, captionManager);
        }

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// The entry stays in the map but its reference is cleared, so the caption toggle skips
			// this destroyed page.
			WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
			if (fragmentRef != null) {
				fragmentRef.clear();
			}
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {

			// The base class returns the fragment it already holds for this position or a new one
			// from getItem; the old reference for the position is cleared and replaced, so the map
			// points at the newest instance.
			Object object = super.instantiateItem(container, position);

			if(object != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment) object;

				WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
				if (fragmentRef != null) {
					fragmentRef.clear();
				}

				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}

			return object;
		}
    }
}
