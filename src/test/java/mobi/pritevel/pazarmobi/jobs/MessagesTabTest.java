/*
 * Checks the conversations tab, which sits at index 3. Two messages are sent as fb-ayse to u3
 * about items i3 and i2, and then MainActivity starts as fb-zeynep. The tab's badge shows while
 * anything is unread, and the list holds one row per conversation, newest first. Opening each
 * row's chat, with the MainActivity and ChatActivity lifecycles stepped as when going to a chat
 * and back, must bring that conversation's unread count to 0. Once both are read, the badge is
 * gone.
 */
package mobi.pritevel.pazarmobi.jobs;

import static mobi.pritevel.pazarmobi.jobs.ChatTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Conversation;
import mobi.pritevel.pazarmobi.utils.MyAdapter;
import mobi.pritevel.pazarmobi.views.chat.ChatActivity;

/** The messages tab. */
public class MessagesTabTest extends AppTestCase {
	@Test
	public void tabListsConversationsNewestFirstAndOpeningOneMarksItRead() throws Exception {
		signIn("fb-ayse");
		call("POST", "/users/u3/message", "body", "Sehpa hala duruyor", "itemId", "i3");
		// The short sleep gives the second message a later time, so its conversation ("Kilif da
		// var") sorts into row 0.
		Thread.sleep(5);
		call("POST", "/users/u3/message", "body", "Kilif da var", "itemId", "i2");
		signIn("fb-zeynep");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		ActionBar bar = main.getActionBar();
		// The badge lives in the tab's custom view, so it can be watched before the tab is
		// selected.
		View badge = bar.getTabAt(3).getCustomView().findViewById(R.id.badge);
		waitFor(() -> badge.getVisibility() == View.VISIBLE);

		bar.selectTab(bar.getTabAt(3));
		ListView list = (ListView) main.get(3).getView().findViewById(R.id.list_view);
		waitFor(() -> list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("ayse", ((TextView) row.findViewById(R.id.user_alias)).getText().toString());
		assertEquals("Kilif da var", ((TextView) row.findViewById(R.id.body)).getText().toString());
		// The row badge shows the conversation's unread count, here one message.
		assertEquals("1", ((TextView) row.findViewById(R.id.badge)).getText().toString());
		assertFalse(((TextView) row.findViewById(R.id.date)).getText().toString().isEmpty());

		for (int i = 0; i < 2; i++) {
			// At the top of each pass at least one conversation is still unread, so the tab badge
			// must still show.
			assertEquals(View.VISIBLE, badge.getVisibility());
			list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
			ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
					shadowOf(main).getNextStartedActivity()).setup();
			assertEquals(1, ((ListView) chat.get().findViewById(R.id.list_view)).getAdapter().getCount());
			// MainActivity stops before the chat pauses and resumes before the chat stops, so the
			// count at row i is read only after MainActivity has come back.
			c.pause().stop();
			chat.pause();
			c.restart().resume();
			chat.stop();
			Conversation conv = (Conversation) ((MyAdapter.ListItem) list.getAdapter().getItem(i)).getData();
			assertEquals(0, conv.unreadCount);
		}
		assertEquals(View.GONE, badge.getVisibility());
	}
}
