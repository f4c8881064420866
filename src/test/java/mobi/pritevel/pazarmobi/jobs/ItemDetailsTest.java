package mobi.pritevel.pazarmobi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.views.item.ItemDetailsActivity;

/** Job 6: item details from a tile on Browse. */
public class ItemDetailsTest extends AppTestCase {
	@Test
	public void tileOpensDetailsAndCountsTheViewOnce() throws Exception {
		// the opened items are kept per process; other tests of this run may have opened i1
		Field visited = ItemDetailsActivity.class.getDeclaredField("sVisitedItems");
		visited.setAccessible(true);
		((Set<?>) visited.get(null)).clear();
		MainActivity main = startMain();
		final ListView list = (ListView) main.findViewById(R.id.list_view);
		waitFor(new Condition() {
			public boolean met() {
				return list.getAdapter().getCount() > 0;
			}
		});
		// newest first: i4 (no stand, market 5), i1 (stand s1, 2 images, 2 comments), i7
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.item2).findViewById(R.id.image).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		int views = numViews("i1");

		final ItemDetailsActivity details = Robolectric.buildActivity(ItemDetailsActivity.class, intent).setup().get();
		final LinearLayout comments = (LinearLayout) details.findViewById(R.id.comments_container);
		waitFor(new Condition() {
			public boolean met() {
				return comments.getChildCount() == 3;
			}
		});
		assertEquals(2, ((ViewPager) details.findViewById(R.id.carousel_viewpager)).getAdapter().getCount());
		assertEquals(View.VISIBLE, details.findViewById(R.id.carousel_pageindicator).getVisibility());
		View caption = comments.getChildAt(0);
		assertEquals("ayse", text(caption, R.id.user_alias));
		assertEquals("5 saat önce", text(caption, R.id.date));
		assertEquals("iPhone 5 16GB beyaz, kutusu ve şarj aleti ile", text(caption, R.id.body));
		assertEquals("650", text(caption, R.id.price));
		assertEquals("2", text(caption, R.id.numLikes));
		assertEquals("Biraz var, gelip görebilirsiniz.", text(comments.getChildAt(2), R.id.body));
		assertEquals(View.VISIBLE, details.findViewById(R.id.stand_header).getVisibility());
		assertEquals("Ayşe'nin Köşesi", text(details.getWindow().getDecorView(), R.id.stand_title));
		assertEquals(View.GONE, details.findViewById(R.id.pazar_map).getVisibility());
		assertEquals(views + 1, numViews("i1"));

		// a second open in this run does not count
		final ItemDetailsActivity again = Robolectric.buildActivity(ItemDetailsActivity.class, intent).setup().get();
		waitFor(new Condition() {
			public boolean met() {
				return ((LinearLayout) again.findViewById(R.id.comments_container)).getChildCount() == 3;
			}
		});
		assertEquals(views + 1, numViews("i1"));
	}

	/** The item's view count as the server keeps it (a plain GET counts nothing). */
	private int numViews(String id) throws Exception {
		InputStream in = new URL(server.url() + "/items/" + id).openStream();
		String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return new JSONObject(body).getJSONObject("item").getInt("numViews");
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
