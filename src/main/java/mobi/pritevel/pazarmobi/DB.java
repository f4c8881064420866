/*
 * Keeps per-user sets of string ids, likes and follows, in memory and persists each set as one
 * comma-joined preference through DbHelper. likes and follows cache one instance each and rebuild
 * it when the user id changes. The set is loaded from the stored string at construction, and each
 * mutation writes the whole set back.
 */
package mobi.pritevel.pazarmobi;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobi.pritevel.pazarmobi.data.Item;
import mobi.pritevel.pazarmobi.utils.DbHelper;
import mobi.pritevel.pazarmobi.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DB {
	private Context mContext;
	// string pref values delimited by ,

	private Set<String> mValues;
	private String mKey;
	private String mUserId;

	private static DB sLikes, sFollows;
	
	public static DB likes(Context context, String userId) {
		// The cache is keyed on user id only, so a call with another context but the same user
		// gets the existing instance.
		if(sLikes == null || !sLikes.mUserId.equals(userId)) {
			sLikes = new DB(context, "user_likes", userId);
		}
		return sLikes;
	}

	public static DB follows(Context context, String userId) {
		if(sFollows == null || !sFollows.mUserId.equals(userId)) {
			sFollows = new DB(context, "user_follows", userId);
		}
		return sFollows;
	}

	public DB(Context context, String key, String userId) {
		mContext = context;
		DbHelper helper = null;
		mKey = key;
		mUserId = userId;
		try {
			// A DbHelper is opened per operation for this user and closed in the finally block.
			helper = new DbHelper(context, userId);
			loadValues(helper.getPref(key));

		} finally {
			helper.close();
		}
	}

	private void persist() {
		DbHelper helper = null;
		try {
			helper = new DbHelper(mContext, mUserId);
			helper.putPref(mKey, getValuesString());
		} catch (Exception ex) {
			Log.e(PM.TAG, "error persisting: " + ex.getMessage());
		} finally {
			helper.close();
		}
	}

	/**
	 * A duplicate id leaves the set unchanged but still triggers a write.
	 */
	public void add(String itemId) {
		if (mValues == null)
			mValues = new HashSet<String>();
		mValues.add(itemId);
		persist();
	}

	public void remove(String itemId) {
		if (mValues != null) {
			mValues.remove(itemId);
			persist();
		}
	}

	/**
	 * Returns the live set; caller changes are not saved until a later mutating call persists it.
	 */
	public Set<String> values() {
		if (mValues == null)
			mValues = new HashSet<String>();
		return mValues;
	}
	
	/**
	 * Each add already persists, so an array of n ids causes n + 1 writes; an empty array writes
	 * an empty string.
	 */
	public void replace(JSONArray ja) throws JSONException {
		Log.i(PM.TAG, "replacing likes");
		if(mValues != null) {
			mValues.clear();
		}
		for(int i=0;i<ja.length();i++) {
			add(ja.getString(i));
		}
		persist();
	}

	public boolean contains(String itemId) {
		return mValues != null ? mValues.contains(itemId) : false;
	}

	/**
	 * For example "a,b,a" loads {a, b}; a null or empty string leaves mValues null.
	 */
	private void loadValues(String csv) {
		if (csv != null && !csv.isEmpty()) {
			mValues = new HashSet<String>();
			for (String value : csv.split(","))
				mValues.add(value);
		}
	}

	/**
	 * Follows HashSet iteration order, so {a, b} may be written as "a,b" or "b,a"; an id
	 * containing a comma would come back as two ids.
	 */
	private String getValuesString() {
		if (mValues != null) {
			StringBuilder sb = new StringBuilder();
			for (String value : mValues) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append(value);
			}
			return sb.toString();
		} else
			return "";

	}
	

	public void update(List<Item> items) {
		mValues = new HashSet<String>();
		for(Item item: items) {
			mValues.add(item.getId());
		}
		persist();
	}
	
	/**
	 * Accepts bare id strings or objects carrying "_id"; other element types are skipped, and a
	 * missing "_id" throws before anything is persisted.
	 */
	public void update(JSONArray arr) throws JSONException {
		mValues = new HashSet<String>();
		for(int i=0;i<arr.length();i++) {
			Object obj = arr.get(i);
			if (obj instanceof String) {
				mValues.add((String) obj);
			} else if (obj instanceof JSONObject) {
				mValues.add(((JSONObject) obj).getString("_id"));
			}

		}
		persist();
	}

	/**
	 * Returns null, not an empty list, when no set exists; each Item is built from its id alone.
	 */
	public ArrayList<Item> getItems() {
		if (mValues != null) {
			ArrayList<Item> items = new ArrayList<Item>();
			for (String itemId : mValues) {
				items.add(new Item(itemId));
			}
			return items;
		} else
			return null;
	}
	
}
