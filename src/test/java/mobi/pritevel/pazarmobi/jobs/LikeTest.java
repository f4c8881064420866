package mobi.pritevel.pazarmobi.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;

import org.junit.Test;

import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.DB;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.views.item.ItemDetailsActivity;

/** Like and unlike an item on its details. */
public class LikeTest extends AppTestCase {
	@Test
	public void likeButtonPostsAndFlips() throws Exception {
		signIn("fb-zeynep");
		final ItemDetailsActivity details = ItemDetailsTest.openTile(0);
		final ImageButton like = (ImageButton) details.getButtonSet().findViewWithTag("like");
		// the likes set is one per process: start from what it holds
		final DB likes = DB.likes(details, "u3");
		for (int i = 0; i < 2; i++) {
			final boolean liked = likes.contains("i4");
			assertEquals(liked ? R.drawable.bt_unlike : R.drawable.bt_like, icon(like));
			like.performClick();
			waitFor(new Condition() {
				public boolean met() {
					return likes.contains("i4") != liked;
				}
			});
			assertEquals(liked ? R.drawable.bt_like : R.drawable.bt_unlike, icon(like));
			// i4 is liked by u1 in the seed
			assertEquals(liked ? 1 : 2, ItemDetailsTest.serverItem("i4").getInt("numLikes"));
		}
	}

	private static int icon(ImageButton button) {
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}
}
