/*
 * Builds one pager page. newInstance puts the asset path, title, caption and caption flag in the
 * arguments bundle. onCreateView decodes the asset into the image view, fills the caption text and
 * applies the flag through CaptionManager. setCaptionVisible rewrites the flag in the bundle, so a
 * view made later starts in the last state, and it changes the live caption only while a view
 * exists.
 */
package com.obnodex.humanfallwallpaper;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * One page of a photo screen: the photo decoded from its asset, with a caption view holding its
 * title and caption.
 */
public class PhotoViewerFragment extends Fragment {
	/**
	 * Keys of the arguments bundle, which the fragment framework keeps across recreation, unlike
	 * the two fields below.
	 */
	private static final String ARG_ASSET_PATH = "assetPath";
	private static final String ARG_TITLE = "title";
	private static final String ARG_CAPTION = "caption";
	private static final String ARG_CAPTION_VISIBLE = "captionVisible";

	private CaptionManager captionManager;
	private View captionView;

	public static PhotoViewerFragment newInstance(String assetPath, String title, String caption, boolean captionVisible, CaptionManager captionManager) {
		PhotoViewerFragment fragment = new PhotoViewerFragment();
		Bundle args = new Bundle();
		args.putString(ARG_ASSET_PATH, assetPath);
		args.putString(ARG_TITLE, title);
		args.putString(ARG_CAPTION, caption);
		args.putBoolean(ARG_CAPTION_VISIBLE, captionVisible);
		fragment.setArguments(args);
		fragment.captionManager = captionManager;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		View view = inflater.inflate(R.layout.photo_viewer, container, false);
		ImageView photoView = view.findViewById(R.id.photo);
		try {
			InputStream is = getActivity().getAssets().open(args.getString(ARG_ASSET_PATH));
			try {
				// decodeStream returns null for data it cannot decode, which leaves the image view
				// empty.
				photoView.setImageBitmap(BitmapFactory.decodeStream(is));
			} finally {
				// The stream is closed in finally even if decoding throws.
				is.close();
			}
		} catch (IOException e) {
			// A missing asset is only logged; the page still inflates and gets its caption, with
			// no photo.
			e.printStackTrace();
		}
		// A long press on the photo opens the activity's context menu.
		registerForContextMenu(photoView);

		TextView caption = view.findViewById(R.id.caption);
		// For example, title "A" and caption "B" give "A\nB"; a missing string shows as the text
		// "null".
		caption.setText(args.getString(ARG_TITLE) + "\n" + args.getString(ARG_CAPTION));
		captionView = caption;
		if (captionManager == null) {
			// A fragment restored by the fragment manager was not made through newInstance.
			captionManager = CaptionManager.getInstance(getActivity());
		}
		// The stored flag is applied every time a view is made, so the visibility set before a
		// view was destroyed comes back with the new view.
		captionManager.setCaptionVisible(captionView, args.getBoolean(ARG_CAPTION_VISIBLE));
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// With the view gone, setCaptionVisible updates only the bundle until onCreateView runs
		// again.
		captionView = null;
	}

	/**
	 * Shows or hides the caption of this page.
	 *
	 * @param visible true to show the caption
	 * @param force true to apply the state even if it is the current one
	 */
	public void setCaptionVisible(boolean visible, boolean force) {
		Bundle args = getArguments();
		// For example, with the stored flag false: visible false and force false does nothing,
		// while visible true stores true and shows the caption if a view exists.
		if (force || visible != args.getBoolean(ARG_CAPTION_VISIBLE)) {
			args.putBoolean(ARG_CAPTION_VISIBLE, visible);
			if (captionView != null) {
				captionManager.setCaptionVisible(captionView, visible);
			}
		}
	}
}
