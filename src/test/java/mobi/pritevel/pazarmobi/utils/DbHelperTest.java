/*
 * Exercises DbHelper's conversations, messages and preferences on a database opened for user u1.
 * Conversations are keyed by partner and item. One without messages is left out of the list, the
 * list is sorted newest first with unread counts, and messages come back oldest first with at most
 * 100. Marking as read and deleting are checked as well. Each test closes the helper at its end.
 */
package mobi.pritevel.pazarmobi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.pritevel.pazarmobi.data.Conversation;
import mobi.pritevel.pazarmobi.data.Message;
import mobi.pritevel.pazarmobi.data.User;
import mobi.pritevel.pazarmobi.views.chat.ChatActivity;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {
	/**
	 * JUnit makes a new instance for each test method, so each test opens its own helper.
	 */
	private final DbHelper db = new DbHelper(RuntimeEnvironment.getApplication(), "u1");

	@Test
	public void conversationsByPartnerAndItemCountUnreadAndListNewestFirst() {
		// activeInstance is a static field, so it is cleared in case another test in the same JVM
		// left a value there.
		ChatActivity.activeInstance = null;
		User u = new User("u2", "mehmetk", "Mehmet");
		Conversation a = db.getOrCreateConversation(u, "i1");
		assertEquals(a.id, db.getOrCreateConversation(u, "i1").id);
		Conversation b = db.getOrCreateConversation(u, "i2");
		// Two conversations exist but neither has messages yet, so none are listed.
		assertEquals(0, db.getConversations().size());
		DateTime t = DateTime.now();
		db.createMessage(a.id, new Message("m1", "bir", t, false), false);
		db.createMessage(a.id, new Message("m2", "iki", t.plusMinutes(1), false), false);
		db.createMessage(a.id, new Message("m0", "eski", t.minusMinutes(1), false), false);
		db.createMessage(b.id, new Message("m3", "benim", t.plusMinutes(2), true), false);
		List<Conversation> list = db.getConversations();
		// The conversation with the newest message comes first. For conversation a, the last
		// message is iki, the latest by time, not eski, which was inserted last.
		assertEquals("benim", list.get(0).lastMessage);
		assertEquals(0, list.get(0).unreadCount);
		assertEquals("iki", list.get(1).lastMessage);
		assertEquals(2, list.get(1).unreadCount);
		// Messages are ordered by time, so eski, the earliest, comes back first even though it was
		// inserted last.
		assertEquals("eski", db.getMessages(a.id).get(0).body);
		// The latest 100, oldest first: "benim" drops out.
		for (int i = 0; i < 100; i++)
			db.createMessage(b.id, new Message("n" + i, "n" + i, t.plusMinutes(3 + i), true), false);
		// With 101 messages in b, only the newest 100 come back, so index 0 is n0 and index 99 is
		// n99.
		assertEquals("n0", db.getMessages(b.id).get(0).body);
		assertEquals("n99", db.getMessages(b.id).get(99).body);

		db.markConversationAsRead(a.id);
		assertEquals(0, db.getConversation("u2", "i1").unreadCount);
		db.deleteConversation(a.id);
		assertNull(db.getConversation("u2", "i1"));
		// Deleting a conversation also removes its messages.
		assertEquals(0, db.getMessages(a.id).size());
		db.close();
	}

	@Test
	public void prefsKeepTheLastValueAndNullRemovesIt() {
		// Writing the same key twice keeps only the second value, and writing null removes the
		// key, so getPref then returns null.
		db.putPref("seen", "1");
		db.putPref("seen", "2");
		assertEquals("2", db.getPref("seen"));
		db.putPref("seen", null);
		assertNull(db.getPref("seen"));
		db.close();
	}
}
