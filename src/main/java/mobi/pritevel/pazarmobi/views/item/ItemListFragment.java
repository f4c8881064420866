/*
 * Shows a grid of items in one of three modes: a stand's items, the user's liked items, or a
 * browse view filtered by pazar, search radius and text query. load picks the source for the mode;
 * it reads likes from the local DB, while the other modes request "/items" from the server, and
 * mListener turns the JSON reply into rows for the adapter's single group. Changes to pazar,
 * radius or query force a reload. Browse mode also wires a pazar map and, when a SearchView is
 * supplied, search suggestions. Stand mode fills a header with the stand's details and a like
 * toggle that is kept in step with the local follows set.
 */
package mobi.pritevel.pazarmobi.views.item;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SearchView;

import com.androidquery.AQuery;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import mobi.pritevel.pazarmobi.App;
import mobi.pritevel.pazarmobi.BaseListFragment;
import mobi.pritevel.pazarmobi.DB;
import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.BaseModel;
import mobi.pritevel.pazarmobi.data.Item;
import mobi.pritevel.pazarmobi.data.Stand;
import mobi.pritevel.pazarmobi.utils.Log;
import mobi.pritevel.pazarmobi.utils.MyAdapter;
import mobi.pritevel.pazarmobi.utils.PMRequestListener;
import mobi.pritevel.pazarmobi.utils.ViewUtil;
import mobi.pritevel.pazarmobi.views.pazar.PazarSelectionActivity;
import mobi.pritevel.pazarmobi.views.stand.StandInfoActivity;
import mobi.pritevel.pazarmobi.widgets.PazarMapView;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemListFragment extends BaseListFragment {
	private int mPazarId;


	private Stand mStand;


	/**
	 * This is an index from the radius dialog's three choices, so the default of 2 selects the
	 * third option.
	 */
	private int mSearchRadius = 2;
	private String mQuery = "";
	ItemSearchAdapter mSearchAdapter;
	public SearchView mSearchView;
	private PazarMapView mPazarMap;
	private boolean favoriteMode = false;

	/**
	 * The map is updated only if the view has already been created; the list always reloads.
	 */
	public void setPazarId(int pazarId) {
		mPazarId = pazarId;
		if (mPazarMap != null)
			mPazarMap.setPazarId(pazarId);
		load(true);
	}

	public int getPazarId() {
		return mPazarId;
	}

	public void setStand(Stand stand) {
		mStand = stand;
	}

	public Stand getStand() {
		return mStand;
	}

	public int getSearchRadius() {
		return mSearchRadius;
	}

	public void setSearchRadius(int radius) {
		mSearchRadius = radius;
		load(true);
	}

	public void setSearchQuery(String query) {
		if (mQuery != query) {
			mQuery = query;
			load(true);
		}
	}

	public void setFavoriteMode() {
		favoriteMode = true;
	}

	@Override
	public void init() {
		// The layout depends on the mode: stand header, browse layout with map, or a padded plain
		// list for favorites.
		if (getStand() != null) {
			setLayoutId(R.layout.item_list_for_stand);
		} else if (!favoriteMode) {
			setLayoutId(R.layout.item_list);
		} else {
			setLayoutId(R.layout.default_list_view_with_padding);
		}
		// The adapter holds one group, which load and mListener refill.
		mAdapter.addGroup(new MyAdapter.ListItemGroup(null, R.layout.item_list_row));
		mAdapter.onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ItemDetailsActivity.class);
				intent.putExtra("item", (Item) v.getTag());
				intent.putExtra("enablePazarMap", true);
				if (getStand() != null)
					intent.putExtra("pushedFromStand", true);
				startActivityForResult(intent, PazarSelectionActivity.REQUEST_CODE);
			}
		};
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		load(false);


		if (mSearchView != null) {
			mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					setSearchQuery(query);
					mSearchView.clearFocus();
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// Typing only refreshes suggestions; the item list reloads on submit.
					mSearchAdapter.setQuery(newText);
					return false;
				}
			});
			mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
				@Override
				public boolean onClose() {
					// Closing the search clears the query to null, and load then sends an empty q.
					if (mQuery != null) {
						setSearchQuery(null);
					}
					return false;
				}
			});
			mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
				@Override
				public boolean onSuggestionSelect(int i) {
					Log.i(PM.TAG, "onSuggestionSelect: " + i);
					return false;
				}

				@Override
				public boolean onSuggestionClick(int i) {
					// Column 3 marks a pazar suggestion, column 0 holds its id and column 1 holds
					// the text of a query suggestion. Returning true for a text suggestion tells
					// the SearchView that the click was handled here.
					boolean result = false;
					Cursor c = (Cursor) mSearchAdapter.getItem(i);
					int isPazar = c.getInt(3);
					if (isPazar > 0) {
						int pazarId = c.getInt(0);
						mSearchView.setQuery("", false);
						mSearchView.clearFocus();
						mSearchView.setIconified(true);
						setPazarId(pazarId);

					} else {
						String str = c.getString(1);
						setSearchQuery(str);
						mSearchView.setQuery(str, false);
						mSearchView.clearFocus();
						result = true;
					}
					return result;
				}
			});

			mSearchAdapter = new ItemSearchAdapter(getActivity());
			mSearchView.setSuggestionsAdapter(mSearchAdapter);
		}

	}

	PMRequestListener mListener = new PMRequestListener() {

		@Override
		public void onComplete(boolean success, Object data) {
			if (success) {

				List<Item> items;
				try {
					// The reply's "items" object is parsed into Item models; a malformed reply is
					// logged and leaves the list unchanged.
					JSONObject jItems = ((JSONObject) data).getJSONObject("items");
					items = BaseModel.parseJson(jItems, Item.class);
				} catch (JSONException e) {
					Log.e(PM.TAG, e.getMessage());
					return;
				}

				// Rows are built by Item.ItemGroup.from with 3 and a flag that is true only when
				// no stand is set.
				List<Item.ItemGroup> rows = Item.ItemGroup.from(items, 3, getStand() == null, false);

				mAdapter.getGroup(0).fill(rows, false);
				mAdapter.notifyDataSetChanged();


			}
		}
	};


	@Override
	public void load(boolean force) {
		// req() can still be null early in the lifecycle, in which case nothing is loaded or
		// marked as loaded.
		if (req() == null) {
			Log.e(PM.TAG, "req is not ready!");
		} else if (force || !mIsLoaded) {

			if (favoriteMode) {
				// Favorites come from the local likes store for the current user, not from the
				// server.
				mAdapter.getGroup(0).fill(Item.ItemGroup.from(DB.likes(getActivity(), App.currentUser().getId()).getItems(), 3, false, false), false);
				mAdapter.notifyDataSetChanged();
			} else if (mStand != null) {
				req().get("/items?s=" + mStand._id, mListener);
			} else {

				// With radius 2, pazar 5 and query "red bike", the request is
				// "/items?r=2&p=5&q=red+bike"; URLEncoder turns spaces into "+".
				final String q;

				if (mQuery == null) {
					q = "";
				} else {
					String tmp = "";
					try {
						tmp = URLEncoder.encode(mQuery, "utf-8");
					} catch (UnsupportedEncodingException e) {
					}
					q = tmp;
				}
				req().get("/items?r=" + mSearchRadius + "&p=" + getPazarId() + "&q=" + q, mListener);


			}
			mIsLoaded = true;
		}
	}

	@Override
	protected void onItemClick(MyAdapter.ListAdapterBindable obj) {

	}


	@Override
	public int getTitle() {
		return R.string.tab_browse;
	}

	@Override
	public int getIcon() {
		return R.drawable.icon_browse;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mPazarMap = (PazarMapView) view.findViewById(R.id.pazar_map);
		// The map is wired only in browse mode.
		if (getStand() == null && !favoriteMode) {
			mPazarMap.setPazarId(mPazarId);
			mPazarMap.setOnPazarClickListener(new PazarMapView.PazarClickListener() {
				@Override
				public void onPazarClick(int pazarId) {

					// Tapping the pazar already shown opens the full picker, and the result comes
					// back through onActivityResult.
					if (pazarId == getPazarId()) {
						// open list

						Intent intent = new Intent(getActivity(), PazarSelectionActivity.class);
						intent.putExtra("pazarId", pazarId);
						intent.putExtra("pickAny", true);


						startActivityForResult(intent, PazarSelectionActivity.REQUEST_CODE);

					} else {
						// user selected another Pazar, show its items then
						setPazarId(pazarId);
					}
				}
			});
		}

		// The header below is filled only in stand mode.
		AQuery aq = new AQuery(getView());
		if (getStand() != null) {

			aq.id(R.id.stand_image).image(getStand().getImageUrl());
			aq.id(R.id.stand_title).text(getStand().name);
			aq.id(R.id.stand_subtitle).text("shop.example/" + getStand().alias);
			aq.id(R.id.stand_back).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});
			aq.id(R.id.stand_info).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), StandInfoActivity.class);
					intent.putExtra("stand", getStand());
					startActivity(intent);
				}
			});

			if (App.currentUser() != null) {

				// The starting like state comes from the locally stored follows set.
				isStandLiked = DB.follows(getActivity(), App.currentUser().getId()).contains(mStand._id);
				Log.i(PM.TAG, "stand is liked=" + isStandLiked);

				aq.id(R.id.stand_like).clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleLike((ImageButton) v);
					}
				}).image(getResources().getDrawable(isStandLiked ? R.drawable.bt_unlike : R.drawable.bt_like));

			} else {
				aq.id(R.id.stand_like).gone();
			}

		}
	}

	boolean isStandLiked;

	void toggleLike(final ImageButton bt) {
		final DB follows = DB.follows(getActivity(), App.currentUser().getId());
		// The request follows the current state: "/unlike" when the stand is liked and "/like"
		// otherwise.
		req().post("/stands/" + mStand._id + (isStandLiked ? "/unlike" : "/like"), new PMRequestListener() {
			@Override
			public void onComplete(boolean success, Object data) {
				// The flag, the button image and the local follows set change only after the
				// server confirms, so a failed request leaves all three as they were.
				if (success) {
					isStandLiked = !isStandLiked;
					if (isStandLiked) {
						bt.setImageDrawable(getResources().getDrawable(R.drawable.bt_unlike));
						follows.add(mStand._id);
					} else {
						bt.setImageDrawable(getResources().getDrawable(R.drawable.bt_like));
						follows.remove(mStand._id);
					}
				}
			}
		});
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(PM.TAG, "ItemListFragment.onActivityResult req: " + requestCode + ", res:" + resultCode);
		// The request code is shared with the item details screen, so an OK result from there also sets
		// the pazar, to 0 when there is no "pazarId" extra.
		if (requestCode == PazarSelectionActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			int pazarId = data.getIntExtra("pazarId", 0);
			setPazarId(pazarId);
		}
	}


	@Override
	public void handleCommand(String command) {
		if (command == "fav") {
			showFavorites();
		} else if (command == "radius") {
			selectRadius();
		}
	}

	private void showFavorites() {
		if (App.currentUser() == null) {

			ViewUtil.showToast(getActivity(), R.string.login_description);

		} else {

			Intent intent = new Intent(getActivity(), ItemListActivity.class);
			intent.putExtra("favorites", true);
			startActivity(intent);
		}
	}

	private void selectRadius() {
		ViewUtil.showAlert(getActivity(),
				getString(R.string.pick_radius),
				new String[]{getString(R.string.radius_0),
						getString(R.string.radius_1),
						getString(R.string.radius_2)}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The clicked index becomes the radius, and setSearchRadius reloads the list.
				setSearchRadius(which);
				dialog.dismiss();
			}
		}, getSearchRadius());
	}


}
