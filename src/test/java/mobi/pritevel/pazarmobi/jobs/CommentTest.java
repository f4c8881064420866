/*
 * Checks comments on item details. A signed-in user sends a comment and deletes it, while the
 * server's numComments goes 1 then 0. A guest tapping the field gets the login alert. On a closed
 * item the field is disabled and shows the comments-disabled hint.
 */
package mobi.pritevel.pazarmobi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.views.item.ItemDetailsActivity;

/** Comments on an item's details. */
public class CommentTest extends AppTestCase {
	@Test
	public void sendAddsTheCommentAndItsAuthorDeletesIt() throws Exception {
		signIn("fb-zeynep");
		// Tile 0 opens i4, the item whose server copy is checked below.
		ItemDetailsActivity details = ItemDetailsTest.openTile(0);
		final LinearLayout comments = (LinearLayout) details.findViewById(R.id.comments_container);
		EditText input = (EditText) details.findViewById(R.id.comment_input);
		input.setText("Kutusu var mı?");
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		waitFor(new Condition() {
			public boolean met() {
				// The container starts with one child, so a count of two means the new comment was
				// added.
				return comments.getChildCount() == 2;
			}
		});
		View added = comments.getChildAt(1);
		assertEquals("Kutusu var mı?", ItemDetailsTest.text(added, R.id.body));
		assertEquals("", input.getText().toString());
		assertEquals(1, ItemDetailsTest.serverItem("i4").getInt("numComments"));

		// checkedPerformClick throws unless the view is shown and enabled, so the delete control
		// must be visible to the comment's author.
		shadowOf((View) added.findViewById(R.id.delete)).checkedPerformClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Condition() {
			public boolean met() {
				return comments.getChildCount() == 1;
			}
		});
		assertEquals(0, ItemDetailsTest.serverItem("i4").getInt("numComments"));
	}

	@Test
	public void guestsGetTheLoginAlertAndClosedItemsKeepTheFieldOff() throws Exception {
		ItemDetailsActivity details = ItemDetailsTest.openTile(0);
		// A guest's tap on the field opens the login alert.
		shadowOf((View) details.findViewById(R.id.comment_input)).checkedPerformClick();
		assertEquals(details.getString(R.string.login_description),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		signIn("fb-zeynep");
		// Tile 6 opens an item that allows no comments.
		EditText input = (EditText) ItemDetailsTest.openTile(6).findViewById(R.id.comment_input);
		assertFalse(input.isEnabled());
		assertEquals(details.getString(R.string.comments_disabled), input.getHint().toString());
	}
}
