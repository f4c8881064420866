/*
 * Checks how push messages are handled. push() sends the broadcast as the system would and runs
 * the service the receiver starts. It returns the content intent of the first active notification,
 * or null when none is posted. While MainActivity runs, a message push becomes a toast and an
 * unread conversation in the local database. After the activity is destroyed, the same push posts
 * a notification that opens ChatActivity. Like, news and untyped pushes open item details, the
 * item list or MainActivity, chosen by type and url.
 */
package mobi.pritevel.pazarmobi.jobs;

import static mobi.pritevel.pazarmobi.jobs.ChatTest.call;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import mobi.pritevel.pazarmobi.App;
import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.data.Conversation;
import mobi.pritevel.pazarmobi.data.Item;
import mobi.pritevel.pazarmobi.gcm.GcmIntentService;
import mobi.pritevel.pazarmobi.utils.DbHelper;
import mobi.pritevel.pazarmobi.views.chat.ChatActivity;
import mobi.pritevel.pazarmobi.views.item.ItemDetailsActivity;
import mobi.pritevel.pazarmobi.views.item.ItemListActivity;

/** Push messages, with the app running and not. */
public class PushTest extends AppTestCase {
	/** Sends the push broadcast as the system does and runs the service the receiver starts. */
	static Intent push(String... extras) {
		Application app = RuntimeEnvironment.getApplication();
		// The action and the package category are what the push receiver is registered for.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("mobi.pritevel.pazarmobi");
		// Extras come as key/value pairs, so an odd count would overrun the array.
		for (int i = 0; i < extras.length; i += 2)
			push.putExtra(extras[i], extras[i + 1]);
		app.sendBroadcast(push);
		// Idling the main looper delivers the broadcast before the started service is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// The service is built from the intent the receiver started, and its handleIntent runs
		// here on the test thread.
		Robolectric.buildIntentService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create()
				.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return nm.getActiveNotifications().length == 0 ? null
				: shadowOf(nm.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
	}

	@Test
	public void pushToastsAndChecksWhileRunningElseNotifies() throws Exception {
		// Setting frames to 9 locally and waiting for 0 shows that MainActivity's start has
		// replaced the local user.
		signIn("fb-zeynep").frames = 9;
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> App.currentUser().frames == 0);
		signIn("fb-ayse");
		call("POST", "/users/u3/message", "body", "Pazarlik olur mu?", "itemId", "i7");
		signIn("fb-zeynep");
		// Key/value pairs for push; index 3 holds the text, which is changed further down.
		String[] message = { "type", "message", "text", "Pazarlik olur mu?", "userId", "u1", "userAlias", "ayse",
				"userName", "Ayse", "itemId", "i7", "id", "m77" };
		// No notification while running: the message shows as a toast instead.
		assertEquals(null, push(message));
		assertEquals("ayse: Pazarlik olur mu?", ShadowToast.getTextOfLatestToast());
		assertEquals(null, push("text", "Kampanya")); // no type: a plain notice, running or not
		assertEquals("Kampanya", ShadowToast.getTextOfLatestToast());
		DbHelper db = new DbHelper(main.get(), "u3");
		waitFor(() -> db.getConversation("u1", "i7") != null);
		assertEquals(1, db.getConversation("u1", "i7").unreadCount);

		// Marking the conversation read means the next push leaves it at exactly one unread.
		db.markConversationAsRead(db.getConversation("u1", "i7").id); // read: the next one counts again
		// Destroying MainActivity makes the next push go down the not-running path.
		main.pause().stop().destroy();
		message[3] = "Son fiyat 35";
		Intent open = push(message);
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		Conversation conv = open.getParcelableExtra("conversation");
		// The pushed text is the conversation's second stored message, after the first push.
		assertEquals("Son fiyat 35", db.getMessages(conv.id).get(1).body);
		assertEquals(1, conv.unreadCount); // so the chat it opens marks it read
		db.close();
		assertEquals(ItemDetailsActivity.class.getName(),
				push("type", "like", "text", "x", "url", "/items/i7").getComponent().getClassName());
		// a later push about another item opens that one
		assertEquals("i5", ((Item) push("type", "like", "text", "x", "url", "/items/i5").getParcelableExtra("item")).getId());
		assertEquals(ItemListActivity.class.getName(),
				push("type", "like", "text", "x", "url", "/stands/s1").getComponent().getClassName());
		assertEquals(MainActivity.class.getName(), push("type", "news", "text", "x").getComponent().getClassName());
		assertEquals(MainActivity.class.getName(), push("text", "Kampanya").getComponent().getClassName());
	}
}
