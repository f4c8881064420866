/*
 * Runs the full paid path for a seeded user with no frames. A post is refused and the purchase
 * list opens. A purchase is made with the static paid flag on, and the post screen gets RESULT_OK
 * back. The checks cover the frame count both in memory and in the stored session, the success
 * toast, the growth of the My Items list, and the posted item's fields read back from /me/items.
 */
package com.android.vending.billing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import mobi.pritevel.pazarmobi.App;
import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.jobs.BuyTest;
import mobi.pritevel.pazarmobi.jobs.MyItemsTest;
import mobi.pritevel.pazarmobi.jobs.SellTest;
import mobi.pritevel.pazarmobi.utils.SessionManager;
import mobi.pritevel.pazarmobi.views.profile.ProductListActivity;
import mobi.pritevel.pazarmobi.views.sell.PostItemActivity;

/**
 * Selling and buying with the billing stand-in switched to paid: after NOT_ENOUGH_FRAMES the frames
 * bought on ProductListActivity are credited (session too), it returns OK and the post goes again.
 */
public class PaidPurchaseTest extends AppTestCase {
	@Test
	public void paidFramesLetThePostGoAgain() throws Exception {
		signIn("fb-zeynep");
		MainActivity main = startMain();
		final PostItemActivity post = SellTest.postWithoutFrames(main);
		// This intent is used twice: it builds the purchase screen, and it is later handed to
		// receiveResult, which matches the result to the request that started it.
		Intent buy = shadowOf(post).getNextStartedActivity();
		final ProductListActivity products = Robolectric.buildActivity(ProductListActivity.class, buy).setup().get();
		final ListView rows = (ListView) products.findViewById(R.id.list_view);
		// Two frame products must be listed before a click on row 0 picks a real product.
		waitFor(() -> rows.getAdapter().getCount() == 2);
		// The flag is static, so every later test would share it; the finally block resets it even
		// when buying or waiting throws.
		PlayBilling.paid = true;
		try {
			BuyTest.buyFirst(products);
			waitFor(() -> products.isFinishing());
		} finally {
			PlayBilling.paid = false;
		}
		assertEquals(Activity.RESULT_OK, shadowOf(products).getResultCode());
		// u3 started with no frames, so 5 here means one purchase was credited, both in App's
		// current user and in the session store.
		assertEquals(5, App.currentUser().frames);
		assertEquals(5, new SessionManager(RuntimeEnvironment.getApplication()).getCurrentUser().frames);

		// Returns RESULT_OK to the post screen as if the purchase screen had closed; the post is
		// then sent again and the screen finishes.
		shadowOf(post).receiveResult(buy, Activity.RESULT_OK, null);
		waitFor(() -> post.isFinishing());
		assertEquals(post.getString(R.string.congrats), ShadowToast.getTextOfLatestToast());
		// My Items reloads with the new item: a second row under "not in stand".
		final ListView list = (ListView) main.get(MainActivity.TAB_MY_ITEMS).getView().findViewById(R.id.list_view);
		waitFor(() -> list.getAdapter().getCount() == 3);
		// The API answers column-wise, with a fields array of names and data rows of values, so
		// the loop zips row 0 into a name-to-value map; row 0 is taken to be the item just posted.
		JSONObject mine = ((JSONObject) MyItemsTest.call("/me/items", null)).getJSONObject("items");
		JSONArray fields = mine.getJSONArray("fields"), first = mine.getJSONArray("data").getJSONArray(0);
		Map<String, Object> posted = new HashMap<String, Object>();
		for (int i = 0; i < fields.length(); i++)
			posted.put(fields.getString(i), first.get(i));
		assertEquals("Bağlama, sapı onarıldı", posted.get("caption"));
		assertEquals(1, posted.get("numImages"));
		assertEquals(14, posted.get("pazarId"));
		assertEquals(true, posted.get("allowComments"));
	}
}
