/*
 * Has three other users block u1, then as another user opens item i1's details and taps the seller
 * header to reach u1's profile. The profile must show two items, the join and last-seen lines,
 * three blocks and no blocked warning. Blocking turns the button into unblock, raises the count to
 * four in red and shows the warning, and unblocking reverses all three. Requests and the button
 * lookup come from ChatTest's call and find.
 */
package mobi.pritevel.pazarmobi.jobs;

import static mobi.pritevel.pazarmobi.jobs.ChatTest.call;
import static mobi.pritevel.pazarmobi.jobs.ChatTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;

import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Item;
import mobi.pritevel.pazarmobi.views.item.ItemDetailsActivity;
import mobi.pritevel.pazarmobi.views.user.UserDetailsActivity;

/** Someone's profile from the seller header, with block and unblock. */
public class UserProfileTest extends AppTestCase {
	@Test
	public void sellerProfileShowsDatesBlocksAndItemsAndBlockFlips() throws Exception {
		// Each token signs in as a different user and posts one block, so u1 starts at three.
		for (String token : new String[] { "fb-b1", "fb-b2", "fb-b3" }) {
			signIn(token);
			call("POST", "/users/u1/block");
		}
		signIn("fb-zeynep");
		ItemDetailsActivity details = Robolectric.buildActivity(ItemDetailsActivity.class,
				new Intent().putExtra("item", new Item("i1"))).setup().get();
		// The header view is not in the layout straight away, so the tap waits until it exists.
		waitFor(() -> details.findViewById(R.id.header) != null);
		details.findViewById(R.id.header).performClick();
		UserDetailsActivity user = Robolectric.buildActivity(UserDetailsActivity.class,
				shadowOf(details).getNextStartedActivity()).setup().get();
		// The block button is found by its label among the button set. The same predicate later
		// tells whether the label has changed back.
		Predicate<View> isBlock = v -> v instanceof Button
				&& ((Button) v).getText().toString().equals(user.getString(R.string.block));
		waitFor(() -> find(user.getButtonSet(), isBlock) != null);
		Button block = (Button) find(user.getButtonSet(), isBlock);
		ListView list = (ListView) user.findViewById(R.id.list_view);
		assertEquals(2, list.getAdapter().getCount());
		TextView joined = (TextView) user.findViewById(R.id.date);
		TextView lastSeen = (TextView) user.findViewById(R.id.last_activity);
		// Formatting the string with an empty argument yields the text before its placeholder, so
		// startsWith checks the label whatever the date is.
		assertTrue(joined.getText().toString().startsWith(user.getString(R.string.user_joined, "")));
		assertTrue(lastSeen.getText().toString().startsWith(user.getString(R.string.user_last_seen, "")));
		TextView count = (TextView) user.findViewById(R.id.num_blocks);
		View warning = user.findViewById(R.id.user_is_blocked_warning);
		assertEquals(user.getString(R.string.user_num_blocks, 3), count.getText().toString());
		assertEquals(View.GONE, warning.getVisibility());

		block.performClick();
		// The label switching to unblock signals that the block request has come back, after which
		// the warning and count are read.
		waitFor(() -> block.getText().toString().equals(user.getString(R.string.unblock)));
		assertEquals(View.VISIBLE, warning.getVisibility());
		assertEquals(user.getString(R.string.user_num_blocks, 4), count.getText().toString());
		assertEquals(Color.RED, count.getCurrentTextColor());

		block.performClick();
		waitFor(() -> block.getText().toString().equals(user.getString(R.string.block)));
		assertEquals(View.GONE, warning.getVisibility());
		assertEquals(user.getString(R.string.user_num_blocks, 3), count.getText().toString());
		assertTrue(count.getCurrentTextColor() != Color.RED);
	}
}
