/*
 * Checks the Browse heart button, which lists the items liked on this device. A guest only gets a
 * login toast and no screen. A signed-in user gets an item list built from his stored likes. After
 * a reload the list follows likes added since it opened. Likes are stored per user id, so another
 * account signed in later starts with none.
 */
package mobi.pritevel.pazarmobi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.DB;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.User;
import mobi.pritevel.pazarmobi.views.item.ItemListActivity;

/** The heart button on Browse lists the items liked on this device. */
public class LikedItemsTest extends AppTestCase {
	@Test
	public void guestGetsALoginToastUserGetsHisLikes() throws Exception {
		MainActivity main = startMain();
		// With no one signed in, the tap shows the login description and starts no activity, as
		// the null check below asserts.
		main.getButtonSet().getButton("fav").performClick();
		assertEquals(main.getString(R.string.login_description), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		User ayse = signIn("fb-ayse");
		DB likes = DB.likes(main, ayse.getId());
		likes.add("i4");
		likes.add("i7");
		main.getButtonSet().getButton("fav").performClick();
		Intent asked = shadowOf(main).getNextStartedActivity();
		ItemListActivity favs = Robolectric.buildActivity(ItemListActivity.class, asked).setup().get();
		ListView list = (ListView) favs.findViewById(R.id.list_view);
		assertEquals(main.getString(R.string.likes), favs.getTitle());
		// Compared as sets, since the tiles' order does not matter here.
		assertEquals(likes.values(), new HashSet<String>(ItemTiles.ids(list)));

		likes.add("i1"); // a reload shows the likes as they are now
		likes.add("i5");
		likes.add("i8");
		favs.onOptionsItemSelected(new RoboMenuItem(R.id.action_reload));
		// Each row holds three tiles, so the row count is the number of likes rounded up: five
		// likes give (5 + 2) / 3 = 2 rows.
		assertEquals((likes.values().size() + 2) / 3, list.getCount());
		// another user signed in on this device sees his own likes, not the first one's
		assertEquals(0, DB.likes(main, signIn("fb-zeynep").getId()).values().size());
	}
}
