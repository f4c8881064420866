/*
 * Shows one conversation, which arrives as the "conversation" parcelable in the Intent. On create
 * it loads the stored messages from the per-user DbHelper into a single-group MyAdapter, marks the
 * conversation read if it had unread messages, and refreshes the conversations tab badge. Pressing
 * Send on the keyboard posts the text to the partner's message endpoint, and the response listener
 * stores the sent message locally under the server's id. Incoming messages are added through
 * onMessageReceived. The static activeInstance is set between onStart and onStop and controls a
 * 30-second polling loop on devices without Google Play services.
 */
package mobi.pritevel.pazarmobi.views.chat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;
import java.util.Map;

import mobi.pritevel.pazarmobi.App;
import mobi.pritevel.pazarmobi.BaseActivity;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Conversation;
import mobi.pritevel.pazarmobi.data.Message;
import mobi.pritevel.pazarmobi.utils.DbHelper;
import mobi.pritevel.pazarmobi.utils.Log;
import mobi.pritevel.pazarmobi.utils.MyAdapter;
import mobi.pritevel.pazarmobi.utils.PMRequestListener;
import mobi.pritevel.pazarmobi.views.user.UserDetailsActivity;
import mobi.pritevel.pazarmobi.widgets.MyEditText;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity implements TextView.OnEditorActionListener, View.OnClickListener {

	private MyEditText mEditText;
	/**
	 * Row for a message being sent; it is removed from the list if the send fails and set to null
	 * if it succeeds.
	 */
	private MyAdapter.ListItem mPendingListItem;
	private MyAdapter mAdapter;

	private Conversation mConversation;
	/**
	 * Holds the started chat screen, or null. The polling runnable compares against it to decide
	 * whether to continue.
	 */
	public static ChatActivity activeInstance;

	public Conversation getConversation() {
		return mConversation;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);

		// Callers must supply this extra, because the title and header button read its partner
		// immediately.
		mConversation = getIntent().getParcelableExtra("conversation");
		setTitle(mConversation.partner.alias);
		getButtonSet().addButton(mConversation.partner.getImageUrl(), this);

		mAdapter = new MyAdapter(this);
		mAdapter.addGroup(new MyAdapter.ListItemGroup(null, R.layout.chat_bubble_row));
		DbHelper db = null;
		try {
			db = new DbHelper(this, App.currentUser().getId());
			for (Message msg : db.getMessages(mConversation.id))
				mAdapter.getGroup(0).addItem(new MyAdapter.ListItem(msg));
			// Writes to the database only when something is unread, before the tab badge is
			// invalidated below.
			if (mConversation.unreadCount > 0)
				db.markConversationAsRead(mConversation.id);
		} finally {
			db.close();
		}

		ListView listView = (ListView) findViewById(R.id.list_view);
		listView.setAdapter(mAdapter);

		mEditText = (MyEditText) findViewById(R.id.input);
		mEditText.setOnEditorActionListener(this);
		
		// Skipped when no MainActivity instance exists.
		if (MainActivity.getInstance() != null)
			MainActivity.getInstance().get(MainActivity.TAB_CONVERSATIONS).invalidateBadge();
	}

	/**
	 * Removes the conversation from the local database, marks the conversations tab for reload,
	 * and closes this screen.
	 */
	private void deleteConversation() {
		DbHelper db = null;
		try {
			db = new DbHelper(this, App.currentUser().getId());
			db.deleteConversation(mConversation.id);
		} finally {
			db.close();
		}
		MainActivity.invalidateTab(MainActivity.TAB_CONVERSATIONS);
		finish();
	}
	
	public void onMessageReceived(Message msg) {
		// Scans the messages already listed. If a message with _id "a1" is present, a second
		// delivery of "a1" returns here and changes nothing.
		for (MyAdapter.ListItem li : mAdapter.getGroup(0).getItems()) {
			Message m = (Message) li.getData();
			if (m._id.equals(msg._id))
				return;
		}
		mAdapter.getGroup(0).addItem(new MyAdapter.ListItem(msg));
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Set when a send starts and cleared in onComplete. A Send pressed while a request is out is
	 * still reported as handled but posts nothing.
	 */
	boolean busy;
	private String mSentText;
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		if (actionId == EditorInfo.IME_ACTION_SEND) {
			if (!busy) {
				// The text is kept in mSentText because the listener stores this text, not what
				// the field holds when the response arrives.
				String text = mSentText = v.getText().toString();
				busy = true;
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("body", text);
				params.put("itemId", mConversation.itemId);
				// The path embeds the partner's id; for example, id 42 gives "/users/42/message".
				req().post("/users/" + mConversation.partner.getId() + "/message", params, true, listener);
			}
			handled = true;
		}
		return handled;
	}
	
	PMRequestListener listener = new PMRequestListener() {

		@Override
		public void onComplete(boolean success, Object data) {
			// Cleared first on both outcomes, so the next Send is accepted.
			busy =false;
			if (!success)
				mAdapter.getGroup(0).removeItem(mPendingListItem);
			else {
				JSONObject jo = (JSONObject) data;
				DbHelper db = null;
				try {
					db = new DbHelper(ChatActivity.this, App.currentUser().getId());
					// The server's "_id" becomes the stored message id, and the time is local. If
					// the response has no "_id", the error is logged, nothing is stored, and the
					// input is still cleared.
					Message msg = new Message(jo.getString("_id"), mSentText, DateTime.now(), true);
					db.createMessage(mConversation.id, msg, true);
				} catch (JSONException e) {
					Log.e(PM.TAG, e.getMessage());
				} finally {
					db.close();
				}
				// The input is cleared only on success, so text from a failed send stays in place.
				mEditText.setText("");
				mPendingListItem = null;
			}
		}
	};
	
	@Override
	protected void onStart() 
	{
		// Set before checkMessages runs, so the first scheduled poll finds this instance active.
		activeInstance = this;
		super.onStart();
		checkMessages();
	}

	public void checkMessages() {
		int avail = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// With Play services available, nothing is polled here. Without them, messages are checked
		// now and again every 30000 ms.
		if (avail != ConnectionResult.SUCCESS) // poll only on devices without google play services
		{
			MainActivity.checkMessages();
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// Stops the chain once onStop has cleared activeInstance or another chat
					// screen has replaced it.
					if (activeInstance == ChatActivity.this)
						checkMessages();
				}
			}, 30000);
		}
		
	}
	
	
	@Override
	protected void onStop() {
		activeInstance = null;
		super.onStop();
	}


	@Override
	public void onClick(View view) {
		// Tapping the partner's image button opens their profile.
		Intent intent = new Intent(this, UserDetailsActivity.class);
		intent.putExtra("user", mConversation.partner);
		startActivity(intent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.delete, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == R.id.delete) {
			deleteConversation();
			handled = true;
		} else
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

}
