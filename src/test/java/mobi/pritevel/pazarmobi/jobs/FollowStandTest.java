/*
 * Follows a stand from its item list and checks the follow state at every step. The check covers
 * the like icon, the user's follow set stored on the device and the followed-stands screen opened
 * from Main; the same button then unfollows it. Follow changes finish asynchronously, so each one
 * is awaited by polling the stored set before the icon is checked.
 */
package mobi.pritevel.pazarmobi.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.DB;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.views.item.ItemListActivity;
import mobi.pritevel.pazarmobi.views.stand.StandListActivity;

/** Follow a stand from its items, then the followed stands list. */
public class FollowStandTest extends AppTestCase {
	@Test
	public void followFlipsIconAndListsTheStand() throws Exception {
		signIn("fb-ayse");
		// Follows are stored per user id on the device. Removing s2 first makes the test start
		// unfollowed whatever earlier tests left behind.
		final DB follows = DB.follows(RuntimeEnvironment.getApplication(), "u1");
		follows.remove("s2");
		MainActivity main = startMain();
		main.getActionBar().setSelectedNavigationItem(MainActivity.TAB_STANDS);
		final ListView list = (ListView) main.get(MainActivity.TAB_STANDS).getView().findViewById(R.id.list_view);
		waitFor(new Condition() {
			public boolean met() {
				// Two stands are expected on the Stands tab once it has loaded.
				return list.getAdapter().getCount() == 2;
			}
		});
		// without a position the newest stand comes first: Mehmet's s2
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		ItemListActivity items = Robolectric.buildActivity(ItemListActivity.class, intent).setup().get();
		final ImageButton like = (ImageButton) items.findViewById(R.id.stand_like);
		// getCreatedFromResId tells which drawable resource the button shows: bt_like means not
		// followed.
		assertEquals(R.drawable.bt_like, shadowOf(like.getDrawable()).getCreatedFromResId());

		like.performClick();
		// The follow completes asynchronously; the stored set changes first, and the icon is
		// checked after.
		waitFor(new Condition() {
			public boolean met() {
				return follows.contains("s2");
			}
		});
		assertEquals(R.drawable.bt_unlike, shadowOf(like.getDrawable()).getCreatedFromResId());

		main.getButtonSet().getButton("follows").performClick();
		intent = shadowOf(main).getNextStartedActivity();
		assertEquals(StandListActivity.class.getName(), intent.getComponent().getClassName());
		StandListActivity followed = Robolectric.buildActivity(StandListActivity.class, intent).setup().get();
		final ListView followedList = (ListView) followed.findViewById(R.id.list_view);
		waitFor(new Condition() {
			public boolean met() {
				// Exactly one followed stand is listed: the one just followed.
				return followedList.getAdapter().getCount() == 1;
			}
		});

		// A second tap on the same button unfollows; the set loses s2 and the icon goes back to
		// bt_like.
		like.performClick();
		waitFor(new Condition() {
			public boolean met() {
				return !follows.contains("s2");
			}
		});
		assertEquals(R.drawable.bt_like, shadowOf(like.getDrawable()).getCreatedFromResId());
	}
}
