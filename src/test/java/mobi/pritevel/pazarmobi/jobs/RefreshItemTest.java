/*
 * Checks refreshing and enlarging one's own item from its details screen as fb-ayse. Refresh is
 * paid with frames through the dialog's button_0. On the upgrade dialog, button_1 starts
 * ProductListActivity with action "upgrade" and the item, and button_0 pays with frames. A final
 * read of the item list and of /me checks that i2 leads in a big frame and that the frame count
 * dropped by three.
 */
package mobi.pritevel.pazarmobi.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Item;
import mobi.pritevel.pazarmobi.views.item.ItemDetailsActivity;
import mobi.pritevel.pazarmobi.views.profile.ProductListActivity;

/** Refresh and enlarge one's own item, with frames or by buying. */
public class RefreshItemTest extends AppTestCase {
	@Test
	public void payWithFramesOrBuy() throws Exception {
		signIn("fb-ayse"); // 5 frames
		MainActivity main = startMain();
		final ListView list = (ListView) main.findViewById(R.id.list_view);
		// More than one row is needed because the item is taken from the second row.
		waitFor(() -> list.getAdapter().getCount() > 1);
		// second row: i5, i2 (small frame), i3
		list.getAdapter().getView(1, null, list).findViewById(R.id.item2).findViewById(R.id.image).performClick();
		final ItemDetailsActivity details = Robolectric.buildActivity(ItemDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Waiting for the item's one comment makes sure the details have loaded before its buttons
		// are used.
		waitFor(() -> ((LinearLayout) details.findViewById(R.id.comments_container)).getChildCount() == 1);

		details.findViewById(R.id.refresh_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_0).performClick();
		// The toast only comes after the server answers, hence the wait.
		waitFor(() -> details.getString(R.string.item_refreshed).equals(ShadowToast.getTextOfLatestToast()));

		details.findViewById(R.id.upgrade_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Button 1's label shows it is the purchase choice.
		assertEquals(details.getString(R.string.bigframe_using_purchase), ((android.widget.Button) dialog.findViewById(R.id.button_1)).getText().toString());
		dialog.findViewById(R.id.button_1).performClick();
		Intent buy = shadowOf(details).getNextStartedActivity();
		assertEquals(ProductListActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals("upgrade", buy.getStringExtra("action"));
		assertEquals("i2", ((Item) buy.getParcelableExtra("item"))._id);

		// The purchase screen was only started, so the item is still small and can be upgraded
		// with frames.
		details.findViewById(R.id.upgrade_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_0).performClick();
		waitFor(() -> details.getString(R.string.item_upgraded).equals(ShadowToast.getTextOfLatestToast()));

		// i2 now leads the list in a big frame; refresh (1) and big frame (2) took 3 frames.
		JSONObject items = ((JSONObject) MyItemsTest.call("/items?r=2&p=0&q=", null)).getJSONObject("items");
		// Items come back as arrays of fields. Field 0 is the id, and field 7 holds 1 for the
		// enlarged item.
		assertEquals("i2", items.getJSONArray("data").getJSONArray(0).getString(0));
		assertEquals(1, items.getJSONArray("data").getJSONArray(0).getInt(7));
		// 5 frames minus 1 for the refresh and 2 for the big frame leaves 2.
		assertEquals(2, ((JSONObject) MyItemsTest.call("/me", null)).getJSONObject("user").getInt("frames"));
	}
}
