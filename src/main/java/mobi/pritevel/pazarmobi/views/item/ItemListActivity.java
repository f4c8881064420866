/*
 * Opens a list of items in one of three modes: a single stand, the user's likes, or items near a
 * pazar. The mode comes either from a "pazarmobi" or "http" link or from the "stand" and
 * "favorites" extras, and the choice is passed to a new ItemListFragment. A stand page hides the
 * action bar because the fragment draws its own stand header. The list loads when the window is
 * attached and again from the reload menu action.
 */
package mobi.pritevel.pazarmobi.views.item;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import java.util.List;

import mobi.pritevel.pazarmobi.BaseActivity;
import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Stand;
import mobi.pritevel.pazarmobi.utils.Log;

public class ItemListActivity extends BaseActivity {
	ItemListFragment mItemListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		int pazarId = -1;
		Stand stand = null;

		Intent intent = getIntent();
		String scheme = intent.getScheme();
		Log.i(PM.TAG, "scheme: " + scheme);
		// A path "stands/abc" opens stand "abc", which is also used as its alias; a path
		// "pazars/12" opens pazar 12.
		if (scheme != null && (scheme.equals("pazarmobi") || scheme.equals("http"))) {
			Uri uri = intent.getData();
			Log.i(PM.TAG, uri);
			List<String> segments = uri.getPathSegments();
			// The last segment is taken as the stand id or pazar id; a link without a path, or with
			// a pazar id that is not a number, opens the default list.
			String first = segments.isEmpty() ? "" : segments.get(0);
			if (first.equals("stands")) {

				stand = new Stand(segments.get(segments.size() - 1));
				stand.alias = stand._id;

			} else if (first.equals("pazars") && segments.get(segments.size() - 1).matches("\\d+")) {
				pazarId = Integer.parseInt(segments.get(segments.size() - 1));
			}
		} else {

			stand = getIntent().getParcelableExtra("stand");

		}

		// A window feature must be requested before any content is set, so this runs ahead of
		// super.onCreate and setContentView.
		if (stand != null) {
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
			getSupportActionBar().hide();
		}

		// The list fragment is made anew below with its stand or mode, so none is brought back.
		super.onCreate(null);

		mItemListFragment = new ItemListFragment();

		// A stand takes priority over favorites, and favorites take priority over a pazar id; with
		// none of these, the fragment keeps its default pazar.
		if (stand != null) {
			mItemListFragment.setStand(stand);
		} else if (intent.getBooleanExtra("favorites", false)) {
			mItemListFragment.setFavoriteMode();
			setTitle(getString(R.string.likes));

		} else if (pazarId > -1) {
			mItemListFragment.setPazarId(pazarId);
		}

		RelativeLayout layout = new RelativeLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setId(123456);
		setContentView(layout);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(123456, mItemListFragment, "itemlist");
		ft.commit();
	}

	@Override
	public void onAttachedToWindow() {
		// A non-forced load fetches only if the fragment has not loaded yet.
		mItemListFragment.load(false);
		super.onAttachedToWindow();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.reload, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.id.action_reload) {
			// Reload forces a new fetch even if the list is already loaded.
			mItemListFragment.load(true);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

}
