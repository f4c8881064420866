/*
 * Pages through an array of image URLs, with each page an ImageFragment that loads one image under
 * a progress indicator. Fragments are made lazily in getItem and kept in a list indexed by
 * position. Only the first page receives the cached image key, which it uses as a placeholder
 * while the full image loads.
 */
package mobi.pritevel.pazarmobi.views.item;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import java.util.ArrayList;

import mobi.pritevel.pazarmobi.R;

/**
 * Fragments are cached by position and reused; positions asked out of sequence leave empty places
 * until they are asked for.
 */
public class ImageCarouselAdapter extends FragmentPagerAdapter {

	String[] mImages;
	ArrayList<Fragment> mFragments;
	String mCachedImage;

	public ImageCarouselAdapter(FragmentManager fragmentManager, String[] images, String cachedImage) {
		super(fragmentManager);
		// Used only for position 0.
		mCachedImage = cachedImage;
		mImages = images;
		mFragments = new ArrayList<Fragment>();
	}

	public void setImages(String[] images) {
		mImages = images;
		this.notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		Fragment f;
		if (position < mFragments.size() && mFragments.get(position) != null) {
			f = mFragments.get(position);
		} else {
			f = ImageFragment.create(mImages[position], (position == 0?mCachedImage:null));
			// Pads the list with nulls up to the position. With size 1 and position 3, places 1 to
			// 3 are added, then place 3 is set.
			while (mFragments.size() <= position)
				mFragments.add(null);
			mFragments.set(position, f);
		}
		return f;
	}

	@Override
	public int getCount() {
		// A null array counts as zero pages.
		return mImages==null?0:mImages.length;
	}

	public static class ImageFragment extends Fragment {

		public static ImageFragment create(String imageUrl, String placeholder) {
			ImageFragment fragment = new ImageFragment();
			Bundle args = new Bundle();
			args.putString("img", imageUrl);
			// The key is stored only when a placeholder is given, so onCreateView reads null for
			// the other pages.
			if (placeholder != null)
				args.putString("ph", placeholder);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.carousel_image, container, false);
			Bundle args = getArguments();
			String imageUrl = args.getString("img");
			String placeholder = args.getString("ph");
			AQuery aq = new AQuery(rootView);
			if (placeholder != null) {
				// Looks up the bitmap stored in AQuery's cache under the placeholder URL.
				Bitmap preset = aq.getCachedImage(placeholder);
				// Caches the image in memory and on file, uses no target width or fallback, and
				// shows the preset bitmap until the image arrives.
				aq.id(R.id.carousel_image).progress(R.id.carousel_image_progress).image(imageUrl, true, true, 0,
						0, preset, 0);
			} else {
				aq.id(R.id.carousel_image).progress(R.id.carousel_image_progress).image(imageUrl);
			}
			return rootView;
		}
	}

}
