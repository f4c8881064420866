package mobi.pritevel.pazarmobi.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.views.item.ImageCarouselAdapter;
import mobi.pritevel.pazarmobi.views.item.ItemDetailsActivity;

/** Item details from a tile on Browse. */
public class ItemDetailsTest extends AppTestCase {
	@Test
	public void tileOpensDetailsAndCountsTheViewOnce() throws Exception {
		// the opened items are kept per process; other tests of this run may have opened i1
		Field visited = ItemDetailsActivity.class.getDeclaredField("sVisitedItems");
		visited.setAccessible(true);
		((Set<?>) visited.get(null)).clear();
		int views = serverItem("i1").getInt("numViews");

		ItemDetailsActivity details = openTile(1);
		LinearLayout comments = (LinearLayout) details.findViewById(R.id.comments_container);
		assertEquals(3, comments.getChildCount());
		assertEquals(2, ((ViewPager) details.findViewById(R.id.carousel_viewpager)).getAdapter().getCount());
		assertEquals(View.VISIBLE, details.findViewById(R.id.carousel_pageindicator).getVisibility());
		ImageCarouselAdapter later = new ImageCarouselAdapter(details.getSupportFragmentManager(),
				new String[] { "a", "b", "c" }, null); // a later page may be asked first
		assertEquals(later.getItem(2), later.getItem(2));
		View caption = comments.getChildAt(0);
		assertEquals("ayse", text(caption, R.id.user_alias));
		assertEquals("5 saat önce", text(caption, R.id.date));
		assertEquals("iPhone 5 16GB beyaz, kutusu ve şarj aleti ile", text(caption, R.id.body));
		assertEquals("650", text(caption, R.id.price));
		assertEquals("2", text(caption, R.id.numLikes));
		assertEquals("Biraz var, gelip görebilirsiniz.", text(comments.getChildAt(2), R.id.body));
		assertEquals(View.VISIBLE, details.findViewById(R.id.stand_header).getVisibility());
		assertEquals("Ayşe'nin Köşesi", text(details.findViewById(R.id.stand_header), R.id.stand_title));
		assertEquals(View.GONE, details.findViewById(R.id.pazar_map).getVisibility());
		assertEquals(views + 1, serverItem("i1").getInt("numViews"));

		// a second open in this run does not count; an item without a stand shows its market
		openTile(1);
		assertEquals(views + 1, serverItem("i1").getInt("numViews"));
		details = openTile(0);
		assertEquals(View.VISIBLE, details.findViewById(R.id.pazar_map).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.stand_header).getVisibility());
	}

	/**
	 * Starts the app, taps the Browse tile at that index (newest first: 0 i4 of u2 without stand, 1
	 * i1 of u1 in stand s1, 2 i7 of u3, 3 i5, 4 i2, 5 i3, 6 i6 without comments, ...) and starts the
	 * details screen the app asks for, once it has loaded.
	 */
	static ItemDetailsActivity openTile(int index) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) main.findViewById(R.id.list_view);
		waitFor(new Condition() {
			public boolean met() {
				return list.getAdapter().getCount() > 0;
			}
		});
		View row = list.getAdapter().getView(index / 3, null, list);
		int[] tiles = { R.id.item1, R.id.item2, R.id.item3 };
		row.findViewById(tiles[index % 3]).findViewById(R.id.image).performClick();
		final ItemDetailsActivity details = Robolectric.buildActivity(ItemDetailsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		waitFor(new Condition() {
			public boolean met() {
				return ((LinearLayout) details.findViewById(R.id.comments_container)).getChildCount() > 0;
			}
		});
		return details;
	}

	/** The item as the server keeps it (a plain GET counts no view). */
	static JSONObject serverItem(String id) throws Exception {
		return get("/items/" + id, null).getJSONObject("item");
	}

	/** A GET straight to the API replacement, as the user of that session token when given. */
	static JSONObject get(String path, String token) throws Exception {
		URLConnection c = new URL(System.getProperty("pazarmobi.api") + path).openConnection();
		if (token != null)
			c.setRequestProperty("X-PM-Token", token);
		InputStream in = c.getInputStream();
		String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return new JSONObject(body);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
