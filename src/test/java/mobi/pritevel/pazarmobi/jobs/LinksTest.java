package mobi.pritevel.pazarmobi.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Item;
import mobi.pritevel.pazarmobi.views.item.ItemDetailsActivity;
import mobi.pritevel.pazarmobi.views.item.ItemListActivity;

/** Links to items, stands and markets open through the manifest's intent filters. */
public class LinksTest extends AppTestCase {
	@Test
	public void itemStandAndMarketLinksOpenTheirScreens() throws Exception {
		Activity details = open("pazarmobi://pazarmobi/items/i7", ItemDetailsActivity.class);
		final LinearLayout entries = (LinearLayout) details.findViewById(R.id.comments_container);
		waitFor(new Condition() {
			public boolean met() {
				return entries.getChildCount() == 2;
			}
		});
		assertEquals("Orhan Pamuk kitapları, beşi bir arada", ItemDetailsTest.text(entries.getChildAt(0), R.id.body));
		assertEquals(View.VISIBLE, details.findViewById(R.id.pazar_map).getVisibility()); // its market

		// a stand's items (by its alias): i1, i2, i3
		assertEquals("i1 i2 i3 ", items(open("http://shop.example/stands/aysenin-kosesi", ItemListActivity.class)));
		// a market's items with its sub-markets' (1 Elektronik): i4, i1, i2
		assertEquals("i4 i1 i2 ", items(open("pazarmobi://pazarmobi/pazars/1", ItemListActivity.class)));
		// a market that is not a number opens the whole list
		assertEquals("i4 i1 i7 ", items(open("pazarmobi://pazarmobi/pazars/x", ItemListActivity.class)));
	}

	/** Resolves the link as the system would and starts the activity it resolves to with that intent. */
	private static Activity open(String link, Class<? extends Activity> expected) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo;
		assertEquals(expected.getName(), info.name);
		view.setComponent(new ComponentName(info.packageName, info.name));
		return Robolectric.buildActivity(expected, view).setup().get();
	}

	/** The ids on the first row of the list, once it has loaded. */
	private static String items(Activity activity) throws Exception {
		final ListView list = (ListView) activity.findViewById(R.id.list_view);
		waitFor(new Condition() {
			public boolean met() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		View row = list.getAdapter().getView(0, null, list);
		String ids = "";
		for (int tile : new int[] { R.id.item1, R.id.item2, R.id.item3 })
			ids += ((Item) row.findViewById(tile).findViewById(R.id.image).getTag()).getId() + " ";
		return ids;
	}
}
