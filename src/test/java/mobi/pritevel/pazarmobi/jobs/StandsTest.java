/*
 * Puts the device right beside the first stand, opens the Stands tab and waits for two stands. It
 * then checks row order, subtitles and whole-kilometre distances. Tapping the first row queues an
 * ItemListActivity intent. The activity is built from that intent and recreated, and it must still
 * show the stand header and only that stand's single item. Its back button finishes it.
 */
package mobi.pritevel.pazarmobi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import mobi.pritevel.pazarmobi.App;
import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.views.item.ItemListActivity;

/** The Stands tab, and a tap opening a stand's items under its header. */
public class StandsTest extends AppTestCase {
	@Test
	public void standsTabListsStandsAndOpensOne() throws Exception {
		// The position is set before the tab loads, because the row distances and their order are
		// measured from it.
		setLocation();
		MainActivity main = startMain();
		main.getActionBar().setSelectedNavigationItem(MainActivity.TAB_STANDS);
		final ListView list = (ListView) main.get(MainActivity.TAB_STANDS).getView().findViewById(R.id.list_view);
		waitFor(new Condition() {
			public boolean met() {
				return list.getAdapter().getCount() == 2;
			}
		});
		// nearest first: Ayşe's activated stand shows its link, Mehmet's trial stand its status
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Ayşe'nin Köşesi", text(row, R.id.title));
		assertEquals("shop.example/aysenin-kosesi", text(row, R.id.subtitle));
		// The stand's map marker is at 40.991, 29.0275, about 240 m from the set position of
		// 40.99, 29.03, which shows as 0 km.
		assertEquals("0 km", text(row, R.id.distance));
		View trial = list.getAdapter().getView(1, null, list);
		assertEquals("Deneme süresinde", text(trial, R.id.subtitle));
		assertEquals("6 km", text(trial, R.id.distance));

		// performItemClick runs the list's item click listener for position 0, as a tap would.
		list.performItemClick(row, 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ItemListActivity.class.getName(), intent.getComponent().getClassName());
		// restarted by Android (as on a rotation), it lists the stand's items alone
		final ItemListActivity items = Robolectric.buildActivity(ItemListActivity.class, intent).setup().recreate().get();
		assertEquals("Ayşe'nin Köşesi", text(items.getWindow().getDecorView(), R.id.stand_title));
		assertTrue(items.findViewById(R.id.stand_back).isShown());
		assertTrue(items.findViewById(R.id.stand_info).isShown());
		final ListView standItems = (ListView) items.findViewById(R.id.list_view);
		waitFor(new Condition() {
			public boolean met() {
				return standItems.getAdapter().getCount() == 1;
			}
		});
		items.findViewById(R.id.stand_back).performClick();
		assertTrue(items.isFinishing());
	}

	/** The device position, as Android's location service hands it on: by Ayşe's stand. */
	static void setLocation() {
		// Calls App.loc's onLocationChanged directly, the same listener the location service
		// calls, with a gps Location.
		Location here = new Location("gps");
		here.setLatitude(40.99);
		here.setLongitude(29.03);
		App.loc.onLocationChanged(here);
	}

	/**
	 * Reads the text of a TextView found by id under the given view. A missing id fails with a
	 * NullPointerException.
	 */
	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
