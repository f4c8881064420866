/*
 * As u1, sends two messages and a comment. Back as u3, pushes one of those messages while a chat
 * with u1 about i1 is open. Then checks what the check step left in u3's local database, in toasts
 * and on the tab badge.
 */
package mobi.pritevel.pazarmobi.jobs;

import static mobi.pritevel.pazarmobi.jobs.ChatTest.call;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import mobi.pritevel.pazarmobi.App;
import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.User;
import mobi.pritevel.pazarmobi.utils.DbHelper;
import mobi.pritevel.pazarmobi.views.chat.ChatActivity;

/**
 * The /me/check call, at start and on a push (here with the chat open), fills the conversations and
 * notifications and refreshes the user. (The 30-s poll needs no Play services; the stand-in has them.)
 */
public class CheckMessagesTest extends AppTestCase {
	@Test
	public void checkFillsOpenChatOtherConversationsNotificationsAndUser() throws Exception {
		// frames is set to 9 only on the local user; the wait passes once a refresh at start
		// brings back u3's count of 0.
		signIn("fb-zeynep").frames = 9;
		MainActivity main = startMain();
		waitFor(() -> App.currentUser().frames == 0);
		DbHelper db = new DbHelper(main, "u3");
		Intent intent = new Intent(main, ChatActivity.class).putExtra("conversation",
				db.getOrCreateConversation(new User("u1", "ayse", "Ayşe"), "i1"));
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();

		signIn("fb-ayse");
		// As u1, messages go to u3 about i1 and about i3, and a comment is added on i7; the test
		// then signs back in as u3.
		call("POST", "/users/u3/message", "body", "Evet, duruyor", "itemId", "i1");
		call("POST", "/users/u3/message", "body", "Sehpa da var", "itemId", "i3");
		call("POST", "/items/i7/comments", "body", "Hangi baskilar?");
		signIn("fb-zeynep");
		PushTest.push("type", "message", "text", "Evet, duruyor", "userId", "u1", "userAlias", "ayse", "itemId", "i1");
		ListView list = (ListView) chat.get().findViewById(R.id.list_view);
		// The pushed message appears in the open chat's list.
		waitFor(() -> list.getAdapter().getCount() == 1);
		chat.pause().stop();

		// The open chat's conversation has no unread messages, while the one about i3 has 1; the
		// comment becomes a comment notification.
		assertEquals(0, db.getConversation("u1", "i1").unreadCount);
		assertEquals(1, db.getConversation("u1", "i3").unreadCount);
		assertEquals("comment", db.getNotifications().get(0).type);
		db.close();
		// No toast is shown for this push, with the chat open.
		assertEquals(0, ShadowToast.shownToastCount());
		// The badge is looked up in the custom view of tab index 3.
		View badge = main.getActionBar().getTabAt(3).getCustomView().findViewById(R.id.badge);
		assertEquals(View.VISIBLE, badge.getVisibility());
	}
}
