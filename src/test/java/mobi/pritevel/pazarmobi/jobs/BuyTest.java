/*
 * Holds helpers that PaidPurchaseTest also uses: one opens the frame product list from the profile
 * tab, the other buys its first row. The test itself checks that an unpaid purchase shows the
 * failure message, keeps the screen open and credits no frames.
 */
package mobi.pritevel.pazarmobi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import mobi.pritevel.pazarmobi.App;
import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.views.profile.ProductListActivity;

/** Buy, here frames from the profile's "purchase" button. */
public class BuyTest extends AppTestCase {
	/** Opens ProductListActivity from the profile tab and waits for the two frame products. */
	public static ProductListActivity openPurchase(MainActivity main) throws Exception {
		// The purchase button is looked up in the button set after the profile tab is selected.
		main.getActionBar().setSelectedNavigationItem(MainActivity.TAB_PROFILE);
		main.getButtonSet().getButton("purchase").performClick();
		// performClick only records the started intent, so the product screen is built by hand
		// from that intent.
		ProductListActivity products = Robolectric.buildActivity(ProductListActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		final ListView list = (ListView) products.findViewById(R.id.list_view);
		waitFor(new Condition() {
			public boolean met() {
				return list.getAdapter().getCount() == 2;
			}
		});
		return products;
	}

	/** Buys the first product listed. */
	public static void buyFirst(ProductListActivity products) {
		ListView list = (ListView) products.findViewById(R.id.list_view);
		// A fresh view for row 0 is passed to performItemClick, which fires the list's item-click
		// listener for position 0.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
	}

	@Test
	public void unpaidPurchaseCreditsNothingAndStays() throws Exception {
		signIn("fb-ayse");
		ProductListActivity products = openPurchase(startMain());
		ListView list = (ListView) products.findViewById(R.id.list_view);
		TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title);
		assertEquals("5 çerçeve", title.getText().toString());
		buyFirst(products);
		// One idle of the main looper is enough for the failure to reach the message bar.
		shadowOf(Looper.getMainLooper()).idle();
		TextView message = (TextView) products.findViewById(R.id.message_bar);
		assertEquals(products.getString(R.string.purchase_failed), message.getText().toString());
		assertFalse(products.isFinishing());
		assertEquals(5, App.currentUser().frames);
	}
}
