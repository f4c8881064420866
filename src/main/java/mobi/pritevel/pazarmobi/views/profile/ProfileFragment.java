/*
 * init fixes three headerless groups whose indexes fill relies on. load shows the login message
 * when nobody is signed in; otherwise it draws local data at once and asks /me. handleData merges
 * the answer into the current user and mNews, then redraws through fill. Taps on rows open the
 * edit screen or a notification or news url. Any RESULT_OK from a started screen forces a reload.
 */
package mobi.pritevel.pazarmobi.views.profile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobi.pritevel.pazarmobi.App;
import mobi.pritevel.pazarmobi.BaseListFragment;
import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Item;
import mobi.pritevel.pazarmobi.data.News;
import mobi.pritevel.pazarmobi.data.Notification;
import mobi.pritevel.pazarmobi.data.Stand;
import mobi.pritevel.pazarmobi.data.User;
import mobi.pritevel.pazarmobi.utils.DbHelper;
import mobi.pritevel.pazarmobi.utils.Log;
import mobi.pritevel.pazarmobi.utils.MyAdapter;
import mobi.pritevel.pazarmobi.utils.PMRequestListener;
import mobi.pritevel.pazarmobi.views.item.ItemDetailsActivity;
import mobi.pritevel.pazarmobi.views.item.ItemListActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile tab: the signed-in user's row, the notifications stored locally and the news the
 * profile answer carries.
 */
public class ProfileFragment extends BaseListFragment {

	/**
	 * onActivityResult does not check request codes, so any RESULT_OK reloads.
	 */
	private static final int EDIT_USER = 1;

	/**
	 * Kept across fills, so news stays until an answer with "news" replaces it.
	 */
	private List<News> mNews = new ArrayList<News>();

	@Override
	public int getTitle() {
		return R.string.tab_profile;
	}

	@Override
	public int getIcon() {
		return R.drawable.icon_profile;
	}

	@Override
	protected void init() {
		// Group 0: the user, 1: notifications, 2: news.
		mAdapter.addGroup(new MyAdapter.ListItemGroup(null, R.layout.profile_user_row));
		mAdapter.addGroup(new MyAdapter.ListItemGroup(null, R.layout.profile_notification_row));
		mAdapter.addGroup(new MyAdapter.ListItemGroup(null, R.layout.profile_news_row));
	}

	@Override
	public void load(boolean force) {
		if (!isAdded())
			return;
		if (!force && mIsLoaded)
			return;
		// mIsLoaded stays false here, so the next load tries again after sign-in.
		if (App.currentUser() == null) {
			setMessage(R.string.login_description);
			return;
		}
		setMessage(null);
		// Draws the stored user and notifications before /me answers.
		fill();
		req().get("/me", new PMRequestListener() {
			@Override
			public void onComplete(boolean success, Object data) {
				if (success) {
					handleData((JSONObject) data);
				}
			}
		});
		// Set once the request is sent, not when it answers, so a failed /me is only retried by a
		// forced load.
		mIsLoaded = true;
	}

	/**
	 * Takes "user" (from /me or /me/check) into the current user and "news" when present, then
	 * redraws if the tab has been created.
	 */
	public void handleData(JSONObject jo) {
		try {
			if (jo.has("user")) {
				App.currentUser().readJSON(jo.getJSONObject("user"));
				App.session.saveCurrentUser();
			}
			if (jo.has("news")) {
				JSONArray jNews = jo.getJSONArray("news");
				// The list is replaced as a whole; an empty array clears the news.
				mNews = new ArrayList<News>();
				for (int i = 0; i < jNews.length(); i++) {
					mNews.add(new News(jNews.getJSONObject(i)));
				}
			}
		} catch (JSONException je) {
			Log.e(PM.TAG, "error loading profile: " + je.getMessage());
		}
		fill();
	}

	private void fill() {
		// /me/check may answer before the tab is created or while it has no activity.
		if (mAdapter == null || getActivity() == null || App.currentUser() == null)
			return;
		// Group 0 always holds exactly one row, the current user.
		mAdapter.getGroup(0).fill(Collections.singletonList(App.currentUser()), false);
		DbHelper db = null;
		try {
			// Notifications are read from a database for this user's id, closed in finally even if
			// reading throws.
			db = new DbHelper(getActivity(), App.currentUser().getId());
			mAdapter.getGroup(1).fill(db.getNotifications(), false);
		} finally {
			if (db != null)
				db.close();
		}
		mAdapter.getGroup(2).fill(mNews, false);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onItemClick(MyAdapter.ListAdapterBindable item) {
		if (item instanceof User) {
			startActivityForResult(new Intent(getActivity(), UserEditActivity.class), EDIT_USER);
		} else if (item instanceof Notification) {
			open(((Notification) item).url);
		} else if (item instanceof News) {
			News news = (News) item;
			// nativeUrl is preferred when present.
			open(news.nativeUrl != null ? news.nativeUrl : news.url);
		}
	}

	/**
	 * "/items/<id>" opens the item and "/stands/<id>" the stand's items, as GcmIntentService maps
	 * them; any other url is handed to whatever views it.
	 */
	private void open(String url) {
		if (url == null)
			return;
		Intent intent;
		if (url.startsWith("/items/")) {
			intent = new Intent(getActivity(), ItemDetailsActivity.class);
			// For example "/items/abc" opens the details for Item("abc").
			intent.putExtra("item", new Item(url.substring("/items/".length())));
		} else if (url.startsWith("/stands/")) {
			intent = new Intent(getActivity(), ItemListActivity.class);
			intent.putExtra("stand", new Stand(url.substring("/stands/".length())));
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		startActivity(intent);
	}

	@Override
	public void handleCommand(String cmd) {
		if ("purchase".equals(cmd)) {
			// No extras are passed, so the purchase screen sells frames.
			startActivityForResult(new Intent(getActivity(), ProductListActivity.class), ProductListActivity.REQUEST_CODE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An edited profile or a purchase changes the user's row.
		if (resultCode == Activity.RESULT_OK) {
			load(true);
		}
	}
}
