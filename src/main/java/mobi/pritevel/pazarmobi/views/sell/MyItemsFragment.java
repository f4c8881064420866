/*
 * Shows the signed-in user's stands and items and marks items with new comments. load requests
 * /me/items once unless forced, and handleData parses the reply, computes per-item badges against
 * comment counts stored through DbHelper, shows or hides the main screen's "newstand" button,
 * groups items under their stands and fills the adapter. Items are kept in a field so
 * isBadgeVisible can recompute badges later. Screens started with ProductListActivity.REQUEST_CODE
 * trigger a forced reload when they return RESULT_OK.
 */
package mobi.pritevel.pazarmobi.views.sell;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobi.pritevel.pazarmobi.App;
import mobi.pritevel.pazarmobi.BaseListFragment;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.BaseModel;
import mobi.pritevel.pazarmobi.data.Item;
import mobi.pritevel.pazarmobi.data.Stand;
import mobi.pritevel.pazarmobi.utils.DbHelper;
import mobi.pritevel.pazarmobi.utils.Log;
import mobi.pritevel.pazarmobi.utils.MyAdapter;
import mobi.pritevel.pazarmobi.utils.PMRequestListener;
import mobi.pritevel.pazarmobi.views.item.ItemDetailsActivity;
import mobi.pritevel.pazarmobi.views.profile.ProductListActivity;
import mobi.pritevel.pazarmobi.views.stand.StandEditActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyItemsFragment extends BaseListFragment {

	/**
	 * Parsed items from the latest reply that had them; null until then.
	 */
	List<Item> items;

	@Override
	public boolean isBadgeVisible() {
		if (App.currentUser() == null)
			return false;

		boolean showBadge = false;

		// A cached answer is returned before anything is recomputed; the user check above runs
		// first so a signed-out user never shows a badge.
		if (_badgeVisible != null)
			return _badgeVisible;
		
		if (MainActivity.getInstance() == null)
			return false;

		if (items != null) {
			int prevNumComments;
			Map<String, Integer> itemNumComments = getItemNumComments();
			_badgeVisible = false;
			for (Item it : items) {
				prevNumComments = 0;
				if (itemNumComments.containsKey(it._id)) {
					prevNumComments = itemNumComments.get(it._id);
				}
				// A badge counts comments beyond the stored count, never below zero: 5 comments
				// with 3 stored gives 2, with 7 stored gives 0.
				it.badge = Math.max(0, it.numComments - prevNumComments);
				if (it.badge > 0)
					_badgeVisible = true;
			}
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
			showBadge = _badgeVisible;
		}
		return showBadge;
	}

	@Override
	protected void init() {
		mAdapter.onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object obj = v.getTag();
				// Row tags decide the target: an Item opens its details with the map enabled, a
				// String is taken as a stand id and opens its product list for a result.
				if (obj.getClass().isAssignableFrom(Item.class)) {
					Intent i = new Intent(getActivity(),
							ItemDetailsActivity.class);
					i.putExtra("item", (Item) v.getTag());
					i.putExtra("enablePazarMap", true);

					startActivity(i);
				} else if (obj.getClass().isAssignableFrom(String.class)) {
					Intent intent = new Intent(getActivity(), ProductListActivity.class);
					intent.putExtra("standId", obj.toString());
					startActivityForResult(intent, ProductListActivity.REQUEST_CODE);
				}
			}
		};
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setDividerHeight(
				getResources().getDimensionPixelSize(R.dimen.default_page_margin));
	}

	@Override
	protected void onItemClick(MyAdapter.ListAdapterBindable obj) {
		if (obj instanceof Stand) {
			Stand stand = (Stand) obj;
			Intent i = new Intent(getActivity(), StandEditActivity.class);
			i.putExtra("stand", stand);
			// Uses the same request code as the product list so a RESULT_OK from the editor also
			// reloads.
			startActivityForResult(i, ProductListActivity.REQUEST_CODE);
		}
	}

	@Override
	public int getTitle() {
		return R.string.my_items;
	}

	@Override
	public int getIcon() {
		return R.drawable.icon_sell;
	}

	@Override
	public void handleCommand(String commandName) {
		// Only "newstand" is started for a result; returning from posting an item does not reload
		// here.
		if (commandName.equals("sell")) {
			Intent intent = new Intent(getActivity(), PostItemActivity.class);
			startActivity(intent);
		} else if (commandName.equals("newstand")) {
			Intent intent = new Intent(getActivity(), StandEditActivity.class);
			startActivityForResult(intent, ProductListActivity.REQUEST_CODE);
		}
	}

	@Override
	public void load(boolean force) {
		if (isDetached() || !isAdded() || isHidden() || !isVisible()) {
			return;
		}
		// The flag is set as soon as the request is sent, so later unforced calls skip whatever
		// the reply.
		if (!force && mIsLoaded) {
			return;
		}
		req().get("/me/items", new PMRequestListener() {
			@Override
			public void onComplete(boolean success, Object data) {
				if (success) {
					handleData((JSONObject) data);
				}
			}
		});
		mIsLoaded = true;
	}

	private Map<String, Integer> getItemNumComments() {
		DbHelper db = null;
		try {
			// Stored comment counts are per user, keyed by item id; the helper is closed even when
			// reading throws.
			db = new DbHelper(App.context, App.currentUser().getId());
			return db.getItemBadges();			
		} finally {
			if (db != null)
				db.close();
		}
	}
	
	public void handleData(JSONObject jo) {
		try {
			List<Stand> stands = new ArrayList<Stand>();
			boolean canCreateStand = true;
			if (jo.has("stands")) {
				// The user's stand list is replaced only when the reply carries stands.
				App.currentUser().stands = new ArrayList<Stand>();
				JSONArray jStands = jo.getJSONArray("stands");
				for (int i = 0; i < jStands.length(); i++) {
					Stand st = new Stand(jStands.getJSONObject(i));
					stands.add(st);
					App.currentUser().stands.add(st);
					// Any stand not yet Activated blocks creating another one.
					if (st.status != Stand.StandStatus.Activated)
						canCreateStand = false;
				}
			}

			if (jo.has("items")) {
				items = BaseModel.parseJson(jo.getJSONObject("items"),
						Item.class);

				int prevNumComments;
				boolean showBadge = false;
				Map<String, Integer> itemNumComments = getItemNumComments();
				
				for (Item it : items) {
					prevNumComments = 0;
					if (itemNumComments.containsKey(it._id)) {
						prevNumComments = itemNumComments.get(it._id);
					}
					it.badge = Math.max(0, it.numComments - prevNumComments);
					if (it.badge > 0) {
						showBadge = true;
					}
				}

				// Here the cached badge flag is only set, not cleared, when no item has a badge.
				if (showBadge) {
					_badgeVisible = true;
					if (MainActivity.getInstance() != null) {
						MainActivity.getInstance().updateBadges();
					}
				}
			}

			// An answer that has never carried items counts as one with none.
			if (items == null)
				items = new ArrayList<Item>();
			// A new stand also needs at least three items: two items hide the newstand button even
			// when every stand is Activated.
			if (items.size() < 3)
				canCreateStand = false;
			if (MainActivity.getInstance() != null) {
				View button = MainActivity.getInstance().getButtonSet()
						.getButton("newstand");
				if (button != null)
					button.setVisibility(canCreateStand ? View.VISIBLE : View.GONE);
			}

			// /me/check may hand its answer on before the tab is shown; the list is filled on its load.
			if (!isAdded())
				return;

			// This stand has no id and gathers items whose stand is missing or not among this
			// reply's stands; fill gives it a "not in stand" header and no stand row.
			Stand rest = new Stand();
			rest.items = new ArrayList<Item>();
			// Items come from this response or an earlier one.
			for (Item item : items) {
				if (item.stand != null) {
					Stand stand = find(stands, item.stand._id);
					if (stand != null) {
						if (stand.items == null)
							stand.items = new ArrayList<Item>();
						stand.items.add(item);
						continue;
					}
				}
				rest.items.add(item);
			}

			if (rest.items.size() > 0)
				stands.add(rest);

			fill(stands);

			// The message shows only when there are no stands and no items.
			if (stands.size() + items.size() == 0) {
				setMessage(R.string.no_items);
			} else {
				setMessage(null);
			}
		} catch (JSONException je) {
			Log.e(PM.TAG, "error loading /me/items: " + je.getMessage());
		}
	}

	/**
	 * The rest group is added to the list only after all lookups, so every stand searched here
	 * comes from the reply.
	 */
	private Stand find(List<Stand> stands, String id) {
		for (Stand stand : stands) {
			if (stand._id.equals(id))
				return stand;
		}
		return null;
	}

	private void fill(List<Stand> stands) {
		mAdapter.clear();

		Log.i(PM.TAG, "fill stands " + stands.size());
		for (Stand stand : stands) {
			// Only real stands get a stand row; every stand, the rest group included, then gets an
			// items group, empty if it has no items.
			if (stand._id != null) {
				MyAdapter.ListItemGroup lig = new MyAdapter.ListItemGroup(
						null, R.layout.stand_list_row);
				lig.addItem(new MyAdapter.ListItem(stand));
				mAdapter.addGroup(lig);
			}
			MyAdapter.ListItemGroup lig_items = new MyAdapter.ListItemGroup(
					stand._id == null ? getString(R.string.not_in_stand) : null,
					R.layout.item_list_row);
			
			if (stand.items != null && stand.items.size() > 0) {
				lig_items.fill(Item.ItemGroup.from(stand.items, 3, false, true), false);
			}
			mAdapter.addGroup(lig_items);
		}

		
		
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Every screen this fragment starts for a result uses ProductListActivity.REQUEST_CODE, so
		// one check covers product lists, stand edits and new stands.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == ProductListActivity.REQUEST_CODE) {
				load(true);
			}
		}
	}
}
