package com.obnodex.humanfallwallpaper;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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
import android.provider.BaseColumns;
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
 * Photo gallery activity for the 'Gallery169474' screen. The available images are predetermined asset files
 * listed in resource arrays and are shown in a view pager, with options to share an image or set it as wallpaper.
 */
public class Gallery169474 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	private static AndromoActivity.ParentActivityChecker activityHelper = new AndromoActivity.ParentActivityChecker();
	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	PhotoPagerAdapter pagerAdapter;
    PhotoViewPager photoPager;

	private int permissionRequestCode;

	int selectedIndex = -1;

	/**
	 * If true the view pager will be scrolled to the index passed in as the "index_position" extra
	 * of the intent supplied to the activity.
	 */
	private boolean scrollToExtraIndex = false;

	/**
	 * If true the user is able to set an image as wallpaper
	 */
	private boolean wallpaperSupported = !DeviceRestrictions.isWallpaperBlocked();
	
	/**
	 * If true the user is able to share the currently viewed image
	 */
	private boolean shareEnabled = true;
	

	/**
	 * If true the captions option is enabled
	 */
	private boolean captionsAvailable = false;

	/**
	 * Broadcast receiver for handling the wallpaper changed event
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
	/**
	 * Set true just before this screen calls setStream and cleared once the change broadcast
	 * arrives or the stream fails, so that the success toast appears only for wallpapers set here.
	 */
	private boolean wallpaperSetPending = false;

	/**
	 * If true captions are visible.
	 */
	private boolean captionsVisible = captionsAvailable;

	/** Manager passed on to the photo fragments */
	private CaptionManager captionManager = null;
	
	/**
	 * Returns whether the parent activity can be navigated to.
	 * 
	 * @return true if the parent activity can be navigated to, i.e. is available
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isAvailable(this, "material");
	}

	/**
	 * Called to retrieve the style that is used for the detail screen context overrides.
	 * This version maps the unpinned styles to their pinned counterparts.
	 * @see AndromoActivity#getDetailOverridesResId()
	 */
	@Override
	protected int getDetailOverridesResId() {
		int styleId = super.getDetailOverridesResId();
		// Unpinned detail styles are swapped for their pinned versions; any other style is
		// returned unchanged.
		if (styleId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			styleId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (styleId == R.style.DetailOverrides_UnpinnedNoImage) {
			styleId = R.style.DetailOverrides_PinnedNoImage;
		}
		return styleId;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery169474_activity_title);
	}

	/**
	 * See if the activity is a detail activity.
	 * @return true for this activity
	 */
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * See if the activity class is configured for custom window decor color handling.
	 * @return false for this activity
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/****
	 * @see AndromoActivity#setContentView()
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery169474_activity_title);

		if (savedInstanceState != null) {
			// A restored state with no stored flag defaults to showing captions, unlike a fresh
			// start, which follows captionsAvailable.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		else {
			captionsVisible = captionsAvailable;
		}
		
		captionManager = CaptionManager.getInstance(this);

		//
		// Setup broadcast receiver for wallpaper changes, used to confirm a wallpaper set from this screen
		//
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered here and unregistered in onDestroy; the two calls must stay paired, because
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		registerReceiver(wallpaperReceiver, intentFilter);

		// Create an adapter that when requested, will return a fragments representing an object in
		// the collection.
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager, attaching the adapter
        photoPager = findViewById(R.id.pager);
		// The 16dp page gap is converted to pixels for this screen's density, e.g. 32px at density
		// 2.0.
		photoPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		photoPager.setAdapter(pagerAdapter);
		photoPager.setOnPageChangeListener(this);

		//
		// If supplied as parameter to the activity, scroll to the extra index supplied
		//
		if (scrollToExtraIndex) {
			Bundle extras = getIntent().getExtras();
			int scrollToIndex = -1;
			if (extras != null) {
				// -1 means no index was passed; the scroll is instant (no animation) so the first
				// page shown is already the requested one.
				scrollToIndex = extras.getInt("index_position", -1);
			}
			if (scrollToIndex != -1) {
                photoPager.setCurrentItem(scrollToIndex, false);
            }
		}
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), com.obnodex.humanfallwallpaper.ads.AdPlacement.CONTENT);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(wallpaperReceiver);
	}

	/**
	 * Loads the content ad once the delayed ad load occurs.
	 *
	 * @see AndromoActivity#onDelayedAdLoad()
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), com.obnodex.humanfallwallpaper.ads.AdPlacement.CONTENT);
	}	

	/**
	 * Creates a share intents for the supplied page.
	 * 
	 * @param page the index of the page for which the share intent should be created
	 * @return an Intent to send via "startActivity" or null if no Intent could be obtained
	 */
	private Intent createShareIntent(int page) {
		Intent shareIntent = null;
		if (shareEnabled) {
			shareIntent = createShareIntentNoChooser(page);
			if (shareIntent != null) {
				shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}
		return shareIntent;
	}

	/**
	 * Creates an Intent to send via startActivity for sharing the supplied page with a specific application.
	 * 
	 * @param page the index of the page for which the share intent should be created
	 * @return an Intent to send via "startActivity" or null if no Intent could be obtained
	 */
	private Intent createShareIntentNoChooser(int page) {
		Intent shareIntent = null;
		if (shareEnabled) {
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");
			String uriString = getPhotoPath(page);
			if (uriString != "") {
				// The asset path is appended to the provider authority, so the provider receives a
				// path such as Gallery169474/gallery_843013_645423_169474/ followed by the file
				// name.
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.obnodex.humanfallwallpaper.provider.FileAssetProvider/" + uriString));
			}
			else {
				shareIntent = null;
			}
		}
		return shareIntent;
	}

	/**
	 * Returns the asset path for the photo at the supplied index.
	 * 
	 * @param index the index of the photo to lookup
	 * @return the asset path of the photo or empty string if no path was obtained
	 */
	private String getPhotoPath(int index) {
		final Resources resources = getResources();
		final String[] photoFiles = resources.getStringArray(R.array.Gallery169474_photo_files);
		String result = "";
		// Out-of-range indexes give an empty string, which every caller tests before using the
		// path.
		if (index >= 0 && index < photoFiles.length && photoFiles[index] != "") {
			result = "Gallery169474/gallery_843013_645423_169474/" + photoFiles[index];
		}
		return result;
	}
	
	/**
	 * Updates the supplied photo viewer.
	 * 
	 * @param index the index of the page to update
	 * @param showCaption value to set for showing the caption
	 * @param dimNonCaptioned second flag passed on to the fragment
	 */
	private void updateFragment(int index, boolean showCaption, boolean dimNonCaptioned) {
		// instantiateItem hands back the page's existing fragment if there is one and creates it
		// otherwise, so only indexes below getCount are passed on.
		if (index >= 0 && index < pagerAdapter.getCount()) {
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(photoPager, index);
			if (fragment != null) {
				fragment.setCaptionVisible(showCaption, dimNonCaptioned);
			}
		}
	}

	/**
	 * Invoked when the current page is scrolled, either as part of a programmatically initiated smooth scroll or a user initiated touch scroll.
	 */
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// While a scroll is in progress both the current page and the next one are partly on
		// screen, so both get the current caption state.
		updateFragment(position, captionsVisible, false);
		updateFragment(position + 1, captionsVisible, false);
    }

	/**
	 * Invoked when a new page becomes selected. 
	 * 
	 * @param position position index of the new selected page.
	 */
	@Override
	public final void onPageSelected(int position) {
        // Cleared on every page selection so the pager does not hold on to the previous page's
        // view.
        photoPager.currentPhotoView = null;
		updateFragment(position, captionsVisible, false);
	}

	/**
	 * Invoked when the scroll state changes. 
	 * 
	 * @param state new scroll state
	 */
	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	/****
	 * Pager adapter derived from FragmentStatePagerAdapter which creates and maintains fragments for the current view pager context.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		
		/**
		 * Map which maps pages to available fragments
		 */
		Map<Integer, WeakReference<Fragment>> pageFragments = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final int getCount() {
			final Resources resources = getResources();
			final String[] photoFiles = resources.getStringArray(R.array.Gallery169474_photo_files);
			// The array is read again on each call, so the page count always equals the number of
			// entries in the resource array.
			return photoFiles.length;
		}

		@Override
		public final Fragment getItem(int index) {
			PhotoViewerFragment fragment = null;

			final Resources resources = getResources();

			if (resources != null) {
				final String[] photoFiles = resources.getStringArray(R.array.Gallery169474_photo_files);
				final String[] photoTitles = resources.getStringArray(R.array.Gallery169474_photo_titles);
				final String[] photoCaptions = resources.getStringArray(R.array.Gallery169474_photo_captions);
				if (photoFiles != null && photoTitles != null && photoCaptions != null) {
					// The titles and captions arrays are indexed with the same index, so each must
					// have at least as many entries as the file array or this throws
					// ArrayIndexOutOfBoundsException.
					String path = "Gallery169474/gallery_843013_645423_169474/" + photoFiles[index];
					// The caption flag is only read when the page is created; later toggles reach
					// existing pages through pageFragments.
					fragment = PhotoViewerFragment.newInstance(path, photoTitles[index], photoCaptions[index], captionsVisible, captionManager);
				}
			}
			
			return fragment;
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);

			// Clearing the reference on destroy means the caption toggle loop skips pages that no
			// longer exist.
			WeakReference<Fragment> pageRef = pageFragments.get(position);
			if (pageRef != null) {
				pageRef.clear();
			}
		}
		

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			final Object o = super.instantiateItem(container, position);
			if (o != null) {
				final PhotoViewerFragment indexFragment = (PhotoViewerFragment) o;

				// Cache the current fragment
				WeakReference<Fragment> pageRef = pageFragments.get(position);
				if (pageRef != null) {
					pageRef.clear();
				}
				// Weak references keep this map from holding on to fragments the adapter has
				// discarded; any older entry for the position is cleared first.
				pageFragments.put(position, new WeakReference<Fragment>(indexFragment));
			}
			return o;
		}

	}

	/****
	 * @see AndromoActivity#isToolbarEnabled()
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			if (!captionsAvailable) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperSupported) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		
		if (shareEnabled) {
			// The share action is added in code rather than from the menu resource and always
			// appears in the toolbar.
			MenuItem menuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}			
			}
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		
		case R.id.set_as_wallpaper:
			setAsWallpaper();
			return true;
		case R.id.share:
			startActivity(getShareIntent());
			return true;

		case R.id.captions:

			// Toggle caption status
			captionsVisible = !captionsVisible;

			// Update the current screen
			int index = photoPager.getCurrentItem();
			// Only the visible page gets the second flag set to true; other cached pages are
			// updated below with false.
			updateFragment(index, captionsVisible, true);

			// Update all other cached screens
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				Fragment pageFragment = null;
				WeakReference<Fragment> pageRef = pagerAdapter.pageFragments.get(i);
				if (pageRef != null) {
					pageFragment = pageRef.get();
				}
				PhotoViewerFragment fragment = (PhotoViewerFragment) pageFragment;
				// The visible page is skipped because it was already updated above.
				if (i != index && fragment != null) {
					fragment.setCaptionVisible(captionsVisible, false);
				}
			}
            return true;

        default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Obtains an Intent to send via startActivity for sharing the currently selected image with a specific application.
	 * 
	 * @return an Intent to send via "startActivity" or null if no Intent could be obtained
	 */
	private Intent getShareIntent() {
		return createShareIntent(this.photoPager.getCurrentItem());
	}

	private void setAsWallpaper() {

		// Reset permission request code so that we know we requested thru set as wallpaper.
		permissionRequestCode = 2;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Checking rationale for showing permission...
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String rationaleText = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Only the positive button asks for the permission; the other button
						// simply closes the dialog.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Gallery169474.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
						}
					}
				};
				new AlertDialog.Builder(this).setMessage(rationaleText).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).create().show();
				return;
			}
			// Same request code as permissionRequestCode, so the result goes to the same handler.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
			return;
		}
		applyWallpaper(photoPager.getCurrentItem());
	}

	@Override
	public void onRequestPermissionsResult(int permissionRequestCode, String permissions[], int[] grantResults) {
		switch (permissionRequestCode) {
		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// The page used is the one current when the result arrives, which may differ from
				// the page shown when the request was made.
				applyWallpaper(photoPager.getCurrentItem());
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(permissionRequestCode, permissions, grantResults);
			break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperSupported) {
			// Items are identified by group ID: Menu.FIRST is wallpaper and Menu.FIRST + 2 is
			// share. onContextItemSelected switches on these values.
			menu.add(Menu.FIRST, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
		}
		
		if (shareEnabled) {
			menu.add(Menu.FIRST + 2, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = photoPager.getCurrentItem();
		if (index != -1) {
			switch (item.getGroupId()) {
			case Menu.FIRST:
				if (wallpaperSupported) {
					setAsWallpaper();
				}
				return true;
			// The FIRST + 1 group is consumed without any action.
			case Menu.FIRST + 1:
				return true;
			case Menu.FIRST + 2:
				if (shareEnabled) {
					Intent intent = createShareIntent(index);
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	private void applyWallpaper(int index) {
		if (wallpaperSupported) {
			// Setting the stream directly from the asset is only used before Gingerbread on
			// devices without set-as support; every other case goes through the set-as chooser
			// below.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !DeviceSupport.supportsSetAsIntent()) {
				// Set the wallpaper directly from the asset
				final String photoPath = getPhotoPath(index); 
				if (photoPath != "") {
					try {
						// Set before setStream so that the broadcast it triggers finds the flag
						// already set.
						wallpaperSetPending = true;
						InputStream is = getResources().getAssets().open(photoPath);
						try {
							WallpaperManager.getInstance(this).setStream(is);
						} finally {
							is.close();
						}
						getActivityTitleForAnalytics();
					} catch (IOException e) {
						wallpaperSetPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
	
			// Otherwise let an app handle the image via a "set as" chooser
			} else if (wallpaperSupported) {
				Intent intent = null;
				Uri uri = null;
				String photoPath = getPhotoPath(index); 
	
				// Validate the photo path we're not called with invalid preconditions
				if (photoPath != "") {
	
					{
						intent = null;
						uri = prepareImageUri(index, wallpaperSupported);
						if (wallpaperSupported) {
						    final File tempFile = new File(uri.getPath());
						    final String path = tempFile.getAbsolutePath();
	
						    String selection = null;
						    String[] selectionArgs = null;
						    String[] projection = { BaseColumns._ID };
						    // Match on the file path
						    selection = MediaStore.Images.Media.DATA + "=? ";
						    selectionArgs = new String[] { path };
						    // Query for the ID of the media matching the file path
						    Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						    ContentResolver contentResolver = this.getContentResolver();
						    Cursor c = contentResolver.query(queryUri, projection, selection, selectionArgs, null);
						    Uri imagePath = null;
						    if (c!= null && c.moveToFirst()) {
						    	int imageId = c.getInt(c.getColumnIndex(BaseColumns._ID));
						    	// The content URI is built from the row ID, e.g. ID 42 gives the
						    	// external images URI followed by /42.
						    	imagePath = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
	
						    } else {
						    	if (tempFile.exists()) {
						            // If the file exists
						    		// Set up media details
						    		ContentValues values = new ContentValues();
						    		values.put(MediaStore.Images.Media.DATA, path);
						    		// A new row is inserted only if the copy actually exists on
						    		// disk; otherwise imagePath stays null and the chooser is
						    		// skipped.
						    		imagePath = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						        }
						    }
						    if (c != null) c.close();
						    uri = imagePath;
						}
						
						if (uri != null) {
							intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(uri, "image/*");
							intent.putExtra("mimeType", "image/*");
							// The grant flags let the chosen app open the MediaStore URI.
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	
							intent = Intent.createChooser(intent, getResources().getString(R.string.set_as_chooser_title));
							// NEW_TASK is needed because the chooser is started from an intent
							// built outside the usual task flow.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
							getActivityTitleForAnalytics();
	
							// The device may not contain an activity to set wallpaper, handle the exception
							try {
								startActivity(intent);
								
							} catch (ActivityNotFoundException e) {
								// The device-specific fallback takes priority over setting the
								// stream directly.
								if (DeviceSupport.hasChooserFallback()) {
									DeviceSupport.showChooserFallback(this);
								} else {
									// If no activity found, fall back on the Android API
									try {
										if (photoPath != "") {
											try {
												wallpaperSetPending = true;
												InputStream is = getResources().getAssets().open(photoPath);
												try {
													WallpaperManager.getInstance(this).setStream(is);
												} finally {
													is.close();
												}
												getActivityTitleForAnalytics();
											} catch (IOException ex) {
												wallpaperSetPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
										
									} catch(NullPointerException npe) {
										// Do nothing
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Copies the photo to the public pictures directory for use with a wallpaper app.
	 * 
	 * @param index the index of the photo to prepare
	 * @param isWallpaper true if the image will be used as wallpaper
	 * @return the file URI of the copied photo or null if no URI was obtained
	 */
	private Uri prepareImageUri(int index, boolean isWallpaper) {
		int num=0;
		String newPath, fileName, ext = "";
		Uri uri = null;
		File targetFile = null;
		
		final String photoPath = getPhotoPath(index); 
		if (photoPath != "") {
			Uri photoUri = Uri.parse(photoPath);
			if (photoUri != null) {
				fileName = photoUri.getLastPathSegment();
				// Photo file names need an extension: without a dot lastIndexOf returns -1 and
				// substring(-1) throws. For example, photo.png gives ".png".
				ext = fileName.substring(fileName.lastIndexOf("."));
				if (isWallpaper) {
					if (fileName != null && !("".equals(fileName))) {
						ext = fileName.substring(fileName.lastIndexOf("."));
						// Wallpaper copies always use the base name "wallpaper" and keep the
						// original extension.
						fileName = "wallpaper";
					} else {
						fileName = "wallpaper";
						ext = ".jpg";
					}
				} else {
					if(fileName == null || ("".equals(fileName))) {
						fileName = "image";
						ext = ".jpg";
					} 
				}
				File targetDir;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					targetDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Human Fall Flat Wallpaper");
				} else {
					targetDir = new File(Environment.getExternalStorageDirectory() + File.separator +
						      "Pictures" + File.separator + "Human Fall Flat Wallpaper");
				}
				if(!targetDir.exists()){
					targetDir.mkdirs();
				}
				String parentPath = targetDir.getAbsolutePath();
				if(parentPath != null) {
					// Find a file name that does not exist yet by appending a number
					newPath = parentPath + File.separator + fileName + ext;
					targetFile = new File(newPath);
					// Picks the first free name: if wallpaper.jpg exists the copy becomes
					// wallpaper1.jpg, then wallpaper2.jpg, and so on.
					while (targetFile.exists()) {
						num++;
						newPath = parentPath + File.separator + fileName + num + ext;
						targetFile = new File(newPath);
					}
					newPath = "file://" + parentPath + File.separator + fileName + (num > 0 ? String.valueOf(num) : "") + ext;
				} else {
					newPath = null;
				}
				if (newPath != null) {
					uri  = Uri.parse(newPath);
					if (uri != null) {
						targetFile = new File(uri.getPath());
					}
				}
				if (targetFile != null) {
					try {
						// AssetManager.openFd only works for assets stored uncompressed in the
						// package. If the copy fails, the error is logged, the partial copy is
						// deleted and the URI is still returned.
						copyAssetToFile(getResources().getAssets().openFd(photoPath), targetFile);
						// Asks the media scanner to index the new file so other apps can see it.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
								  uri));
					} catch (IOException e) {
						e.printStackTrace();
						targetFile.delete();
					}
				}
			}			
		}
		return uri;
	}

	/**
	 * Copies an asset as described by the supplied descriptor.
	 * 
	 * @param fd asset file descriptor for the asset to copy
	 * @param destinationFile the file to which to write the contents of the asset
	 * @throws IOException if the IO operation failed
	 */
	private static void copyAssetToFile(AssetFileDescriptor fd, File destinationFile) throws IOException {

		//create InputStream from file and OutputStream to file
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {
			inputStream = new BufferedInputStream(fd.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(destinationFile));
			// Copies in 8 KB chunks until read returns -1 at the end of the asset.
			byte[] buffer = new byte[8192];
			int nrBytesRead = 0;

			//while bytes are read from file
			while ((nrBytesRead = inputStream.read(buffer)) != -1) {

				//write bytes to file
				outputStream.write(buffer, 0, nrBytesRead);
			}

		} catch (IOException e) {
			e.printStackTrace();
			// Logged and then rethrown so the caller still sees the failure.
			throw e;
		}
		finally {

			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentActivity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (outState != null) {
		//
		// Save instance state for the selected caption UI state
		//
		outState.putBoolean("CaptionState", captionsVisible);
		}
	}

	/**
	 * Restores the caption visibility state.
	 * 
	 * @see android.support.v4.app.FragmentActivity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restored before super, so that fragments rebuilt during restoration read the saved
		// caption state. Missing keys default to true, as in onCreate.
		if (savedInstanceState != null) {

			//
			// Restore the caption visibility UI state
			//
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();

	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Broadcast receiver to be notified when the wallpaper changes.
	 */
	private final class WallpaperSetReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			// The broadcast arrives for any wallpaper change, including ones made by other apps,
			// so the toast is shown only while a set started here is pending.
			if (wallpaperSetPending) {
				// Show the result of the intent success
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperSetPending = false;
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.obnodex.humanfallwallpaper.AndromoActivity#getActivityTypeForAnalytics()
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

}
