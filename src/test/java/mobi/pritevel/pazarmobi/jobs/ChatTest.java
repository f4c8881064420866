/*
 * Drives a chat with the seller of i1 from its details screen. It sends a message, ignores a
 * duplicate, keeps a message sent while leaving, and opens the seller's profile. It then deletes
 * the conversation and checks the receiving side through /me/check. call and find are helpers;
 * CheckMessagesTest imports call.
 */
package mobi.pritevel.pazarmobi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Item;
import mobi.pritevel.pazarmobi.data.Message;
import mobi.pritevel.pazarmobi.data.User;
import mobi.pritevel.pazarmobi.utils.DbHelper;
import mobi.pritevel.pazarmobi.utils.MyAdapter;
import mobi.pritevel.pazarmobi.utils.PMRequest;
import mobi.pritevel.pazarmobi.utils.PMRequestListener;
import mobi.pritevel.pazarmobi.views.chat.ChatActivity;
import mobi.pritevel.pazarmobi.views.item.ItemDetailsActivity;
import mobi.pritevel.pazarmobi.views.user.UserDetailsActivity;

/** Chat with a seller from his item. */
public class ChatTest extends AppTestCase {
	/** Calls the API as the signed-in user and returns the answer. */
	static Object call(String method, String path, String... params) throws Exception {
		// The listener writes into a one-element array because an anonymous class can only capture
		// effectively final variables; waitFor pumps the main looper until it is set, so a null
		// answer times out after 10 s.
		final Object[] answer = new Object[1];
		PMRequestListener l = new PMRequestListener() {
			public void onComplete(boolean success, Object data) {
				answer[0] = data;
			}
		};
		Map<String, Object> p = new HashMap<String, Object>();
		// params alternate name and value, e.g. ("body", "x", "itemId", "i1") gives body=x and
		// itemId=i1; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2)
			p.put(params[i], params[i + 1]);
		PMRequest req = new PMRequest(RuntimeEnvironment.getApplication(), null);
		// Only the exact string "GET" issues a get; any other method posts.
		if (method.equals("GET"))
			req.get(path, l);
		else
			req.post(path, p, l);
		waitFor(() -> answer[0] != null);
		return answer[0];
	}

	@Test
	public void chatButtonOpensConversationThatSendsAndDeletes() throws Exception {
		signIn("fb-zeynep");
		ItemDetailsActivity details = Robolectric.buildActivity(ItemDetailsActivity.class,
				new Intent().putExtra("item", new Item("i1"))).setup().get();
		// The chat button appears only after the item's details load.
		waitFor(() -> details.getButtonSet().getButton("chat") != null);
		details.getButtonSet().getButton("chat").performClick();
		Intent chatIntent = shadowOf(details).getNextStartedActivity();
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, chatIntent).setup();
		ChatActivity chat = controller.get();
		// The title shows the other side's alias.
		assertEquals("ayse", chat.getTitle().toString());

		TextView input = (TextView) chat.findViewById(R.id.input);
		input.setText("Merhaba, hala satilik mi?");
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// typed while the send runs: not part of the sent message
		input.append(" Yarın?");
		ListView list = (ListView) chat.findViewById(R.id.list_view);
		waitFor(() -> list.getAdapter().getCount() == 1);
		// The field is emptied after the send, including the text appended while the send ran.
		assertEquals("", input.getText().toString());
		DbHelper db = new DbHelper(chat, "u3");
		long convId = chat.getConversation().id;
		assertEquals("Merhaba, hala satilik mi?", db.getMessages(convId).get(0).body);
		// The sent message is both stored in u3's local database and listed by the adapter.
		assertEquals("Merhaba, hala satilik mi?", ((Message) ((MyAdapter.ListItem) list.getAdapter().getItem(0)).getData()).body);
		// A message that comes again (push, then /me/check) is listed once.
		chat.onMessageReceived(db.getMessages(convId).get(0));
		assertEquals(1, list.getAdapter().getCount());
		// Opened again, a send that fails (an empty body) leaves the stored message listed.
		ActivityController<ChatActivity> againController = Robolectric.buildActivity(ChatActivity.class, chatIntent).setup();
		ChatActivity again = againController.get();
		// No text is set, so the body is empty and the send fails.
		again.onEditorAction((TextView) again.findViewById(R.id.input), EditorInfo.IME_ACTION_SEND, null);
		// busy is private and is read by reflection to tell when the failed attempt is over.
		Field busy = ChatActivity.class.getDeclaredField("busy");
		busy.setAccessible(true);
		waitFor(() -> !busy.getBoolean(again));
		assertEquals(1, ((ListView) again.findViewById(R.id.list_view)).getAdapter().getCount());
		// a message sent just before leaving the screen is still kept
		TextView field = (TextView) again.findViewById(R.id.input);
		field.setText("Yarın uygun mu?");
		again.onEditorAction(field, EditorInfo.IME_ACTION_SEND, null);
		// The screen is paused and stopped right after sending; the wait then requires the
		// database to reach two messages, so the send finishes after the screen stops.
		againController.pause().stop();
		waitFor(() -> db.getMessages(convId).size() == 2);

		// The first ImageButton in the chat's button set opens the other user's profile.
		find(chat.getButtonSet(), v -> v instanceof ImageButton).performClick();
		Intent profile = shadowOf(chat).getNextStartedActivity();
		assertEquals(UserDetailsActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("u1", ((User) profile.getParcelableExtra("user")).getId());

		// Delete from the menu finishes the screen, and once it stops there is no local
		// conversation left for u1 and i1.
		shadowOf(chat).clickMenuItem(R.id.delete);
		assertTrue(chat.isFinishing());
		controller.pause().stop();
		assertEquals(null, db.getConversation("u1", "i1"));
		db.close();

		// As u1, the server still holds the message: column 3 of the first data row is its item
		// id, i1.
		signIn("fb-ayse");
		JSONObject check = (JSONObject) call("GET", "/me/check");
		assertEquals("i1", check.getJSONObject("messages").getJSONArray("data").getJSONArray(0).getString(3));
	}

	/** The first view under v that matches. */
	static View find(View v, Predicate<View> match) {
		// Pre-order depth-first: v itself is returned if it matches, otherwise the first match in
		// its children's subtrees in child order, or null.
		if (match.test(v))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (find(((ViewGroup) v).getChildAt(i), match) != null)
				return find(((ViewGroup) v).getChildAt(i), match);
		return null;
	}
}
