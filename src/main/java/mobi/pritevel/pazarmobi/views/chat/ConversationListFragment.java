/*
 * Conversations tab: lists the logged-in user's conversations from the per-user DbHelper, opens
 * ChatActivity on tap, and decides whether the tab shows an unread badge. A load is skipped once
 * done unless forced. With no user, the tab shows the login description instead.
 */
package mobi.pritevel.pazarmobi.views.chat;

import android.content.Intent;

import mobi.pritevel.pazarmobi.App;
import mobi.pritevel.pazarmobi.BaseListFragment;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Conversation;
import mobi.pritevel.pazarmobi.utils.DbHelper;
import mobi.pritevel.pazarmobi.utils.Log;
import mobi.pritevel.pazarmobi.utils.MyAdapter;

public class ConversationListFragment extends BaseListFragment {

	@Override
	public boolean isBadgeVisible() {
		if (App.currentUser() == null)
			return false;
		// A cached answer is returned without reading the database, so a fresh answer needs
		// _badgeVisible cleared first.
		if (_badgeVisible != null)
			return _badgeVisible;
		if (MainActivity.getInstance() == null)
			return false;
		DbHelper db = null;
		try {
			db = new DbHelper(MainActivity.getInstance(), App.currentUser().getId());
			// Starts false and becomes true at the first conversation with an unread count above
			// zero; for example, counts 0, 0, 3 give true at the third.
			_badgeVisible =  false;
			for (Conversation c : db.getConversations()) {
				Log.i(PM.TAG, "c=" + c.unreadCount);
				if (c.unreadCount > 0) {
					_badgeVisible = true;
					break;
				}
			}
		} finally {
			db.close();
		}
		return _badgeVisible;
	}

	@Override
	public void init() {
		mAdapter.addGroup(new MyAdapter.ListItemGroup(null, R.layout.conversation_row));
	}

	@Override
	public void load(boolean force) {
		Log.i(PM.TAG, "ConversationList.load(" + force + ") mIsLoaded=" + mIsLoaded);
		if (!force && mIsLoaded)
			return;
		if (App.currentUser() != null) {
			// Returns without setting mIsLoaded when the adapter has no group yet, so a later load
			// tries again.
			if (mAdapter.getGroup(0) == null)
				return;
			DbHelper db = null;
			try {
				db = new DbHelper(getActivity(), App.currentUser().getId());
				mAdapter.getGroup(0).fill(db.getConversations(), false);
			} finally {
				db.close();
			}
			
			if (mAdapter.getGroup(0).getSize() == 0)
				setMessage(R.string.no_conversations);
			else
				setMessage(null);
			mAdapter.notifyDataSetChanged();
			// Set only after a successful fill, which makes later unforced loads return early.
			mIsLoaded = true;
		} else 
			setMessage(R.string.login_description);
	}
	
	@Override
	protected void onItemClick(MyAdapter.ListAdapterBindable item) {
		Conversation conv = (Conversation) item;
		Intent intent = new Intent(getActivity(), ChatActivity.class);
		intent.putExtra("conversation", conv);
		startActivity(intent);
		// The badge is invalidated because ChatActivity marks the opened conversation as read.
		invalidateBadge();
	}

	@Override
	public int getTitle() {
		return R.string.tab_messages;
	}

	@Override
	public int getIcon() {
		return R.drawable.icon_messages;
	}

}
