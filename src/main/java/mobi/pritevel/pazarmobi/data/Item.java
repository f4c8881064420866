/*
 * Item model with three ways in: readJSON for a keyed object, BaseModel.setProperties for paged
 * column lists, and a Parcel. Image URLs are not read from the data but built from a blob base
 * taken from a system property, the id and the image count. The nested ItemGroup splits items into
 * rows of up to three. It lays each row out in a RelativeLayout and can make one item a larger
 * box.
 */
package mobi.pritevel.pazarmobi.data;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.utils.Log;
import mobi.pritevel.pazarmobi.utils.MyAdapter;
import mobi.pritevel.pazarmobi.utils.ViewUtil;
import mobi.pritevel.pazarmobi.widgets.ItemView;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Item extends BaseModel implements Parcelable {

	public String _id;
	public int numImages;
	public double distance;
	public String caption;
	public User user;
	public Double price;
	public int numViews;
	public int numLikes;
	public int numComments;
	public int badge;
	public int frameType;
	public DateTime created;
	public Comment[] comments;
	public Stand stand;
	public boolean allowComments;
	public String[] images;
	public int numTwitterShares;
	public int numFacebookShares;
	public int pazarId;

	public String getImageUrl() {
		// The base comes from the system property pazarmobi.blob, with the built-in default as
		// fallback. For _id abc the path part is /items/abc.jpg.
		return System.getProperty("pazarmobi.blob", "http://pazarmobi.blob.core.windows.net") + "/items/" + _id + ".jpg";
	}

	public String getId() {
		return _id;
	}

	public Item() {
	}

	public Item(String id) {
		this._id = id;
	}

	public Item(JSONObject obj) {
		readJSON(obj);
	}

	public void readJSON(JSONObject obj) {
		try {
			// _id, numImages and user are read with throwing getters. If one is missing, parsing
			// stops and every field after it stays unset.
			_id = obj.getString("_id");
			numImages = obj.getInt("numImages");
			images = new String[numImages];
			// One URL is built per image index: numImages 3 gives /items/<id>/0.jpg through
			// /items/<id>/2.jpg under the blob base.
			for (int i=0; i<numImages; i++)
				images[i] = System.getProperty("pazarmobi.blob", "http://pazarmobi.blob.core.windows.net") + "/items/" + _id + "/" + i + ".jpg";
			caption = ViewUtil.getString(obj, "caption");
			user = new User(obj.getJSONArray("user"));
			price = ViewUtil.getDouble(obj, "price");
			numLikes = ViewUtil.getInt(obj, "numLikes");
			numComments = ViewUtil.getInt(obj, "numComments");
			numViews = ViewUtil.getInt(obj, "numViews");
			frameType = ViewUtil.getInt(obj, "frameType");
			distance = ViewUtil.getDouble(obj, "distance");
			created = ViewUtil.getDate(obj, "created");
			allowComments = ViewUtil.getBoolean(obj, "allowComments");
			
			// either a full stand object or only its id and name
			if(obj.has("stand"))
				stand = new Stand(obj.getJSONObject("stand"));
			else if(obj.has("standId")) {
				// With only standId, the Stand holds just the id, plus the name when standName is
				// present.
				stand = new Stand(obj.getString("standId"));
				if(obj.has("standName"))
					stand.name = obj.getString("standName");
			}
				

			if (obj.has("pazarId")) {
				Object p = obj.get("pazarId");
				// pazarId is taken only when the stored value is an Integer; any other type leaves
				// it unchanged.
				if(p instanceof Integer)
					pazarId = (Integer)p;
			}
			
			if (obj.has("comments")) {
				JSONArray commentsArray = obj.getJSONArray("comments");
				// Each comment is a positional array handed to Comment(JSONArray).
				comments = new Comment[commentsArray.length()];
				for (int i = 0; i < commentsArray.length(); i++)
					comments[i] = new Comment(commentsArray.getJSONArray(i));
			}
		} catch (JSONException e) {
			Log.i(PM.TAG, "json error while parsing item: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Group of items
	 */
	public static class ItemGroup implements MyAdapter.ListAdapterBindable {
		/**
		 * Slot view ids in layout order; getLayoutParams refers to slots by their index in this
		 * array.
		 */
		private static final int item_views[] = new int[] { R.id.item1, R.id.item2, R.id.item3 };
		private List<Item> mItems = new ArrayList<Item>();
		private int mGroupSize;
		private boolean mShowStats;
		private boolean mShowStandHeaders;

		/**
		 * Items are split in order into consecutive groups of groupSize: seven items with size 3
		 * give groups of 3, 3 and 1. A null iterable gives an empty list. groupSize must be at
		 * least 1 for the modulo, and at most 3 because binding indexes the three slots in
		 * item_views.
		 */
		public static List<ItemGroup> from(Iterable<Item> items, int groupSize, boolean showStandHeaders, boolean showStats) {
			List<ItemGroup> groups = new ArrayList<Item.ItemGroup>();
			int i = 0;
			ItemGroup ig = null;
			if (items != null) {
				for (Item it : items) {
					if (i % groupSize == 0) {
						ig = new ItemGroup(groupSize, showStandHeaders, showStats);
						groups.add(ig);
					}
					ig.add(it);
					i++;
				}
			}
			return groups;
		}

		private ItemGroup(int groupSize, boolean showStandHeader, boolean showStats) {
			mGroupSize = groupSize;
			mShowStats = showStats;
			mShowStandHeaders = showStandHeader;
		}

		public void add(Item item) {
			this.mItems.add(item);
		}

		public void bindToView(int position, View view, ViewGroup parentView, View.OnClickListener listener) {
			Resources r = view.getContext().getResources();
			int defaultItemSize = r.getDimensionPixelSize(R.dimen.item_box_size);
			int largeItemSize = r.getDimensionPixelSize(R.dimen.item_large_box_size);
			int margin = r.getDimensionPixelSize(R.dimen.default_page_margin);
			// The first item with frameType 1 becomes the large box, but only when stats are
			// hidden; with stats shown, every slot keeps the default size.
			int largeItemIndex = -1;
			// first onBind so set the size and position of each item box
			for (int i = 0; i < mGroupSize; i++) {
				ItemView iv = get(view, i);
				if (i < mItems.size()) {
					Item it = mItems.get(i);
					if (!mShowStats && largeItemIndex == -1 && it.frameType == 1) {
						largeItemIndex = i;
					}
					if (mShowStats) {
						iv.setStats(it.numViews, it.numLikes, it.numComments);
						iv.setBadge(it.badge);
					}
				} else {
					// Slots past the last item are reset here and again in the second pass.
					iv.reset();
				}
			}
			// getLayoutParams takes size, right margin, top margin, the slot to sit right of and
			// the slot to sit below, with -1 meaning none. Index 0: the large slot 0 is top left,
			// slot 1 sits right of it at the top, and slot 2 sits right of it under slot 1. Index
			// 1: the same with slots 0 and 1 swapped. Index 2: slot 1 goes under slot 0, and the
			// large slot 2 sits right of slot 0. Otherwise slot i sits right of slot i-1 along the
			// top.
			if (largeItemIndex == 0) {
				// large item on the left
				get(view, 0).setLayoutParams(getLayoutParams(largeItemSize, margin, 0, -1, -1));
				get(view, 1).setLayoutParams(getLayoutParams(defaultItemSize, 0, 0, 0, -1));
				get(view, 2).setLayoutParams(getLayoutParams(defaultItemSize, 0, margin, 0, 1));
			} else if (largeItemIndex == 1) {
				// large second item on the left
				get(view, 1).setLayoutParams(getLayoutParams(largeItemSize, margin, 0, -1, -1));
				get(view, 0).setLayoutParams(getLayoutParams(defaultItemSize, 0, 0, 1, -1));
				get(view, 2).setLayoutParams(getLayoutParams(defaultItemSize, 0, margin, 1, 0));
			} else if (largeItemIndex == 2) {
				// large third item on the right
				get(view, 0).setLayoutParams(getLayoutParams(defaultItemSize, margin, 0, -1, -1));
				get(view, 1).setLayoutParams(getLayoutParams(defaultItemSize, margin, margin, -1, 0));
				get(view, 2).setLayoutParams(getLayoutParams(largeItemSize, 0, 0, 0, -1));
			} else {
				// default
				for (int i = 0; i < mGroupSize; i++)
					get(view, i).setLayoutParams(getLayoutParams(defaultItemSize, i < 2 ? margin : 0, 0, i - 1, -1));	
			}
			// second onBind and set images and text
			for (int i = 0; i < mGroupSize; i++) {
				ItemView iv = get(view, i);
				if (i < mItems.size()) {
					Item it = mItems.get(i);
					// Content is bound only after every slot has been sized and placed.
					iv.setItem(it, null, false, mShowStandHeaders, listener);
				} else {
					iv.reset();
				}
			}
		}

		private ItemView get(View view, int i) {
			return (ItemView) view.findViewById(item_views[i]);
		}

		private RelativeLayout.LayoutParams getLayoutParams(int size, int marginRight, int marginTop, int rightOf, int below) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
			// Margins are set only when one is positive; the left and bottom margins stay zero.
			if (marginRight > 0 || marginTop > 0)
				lp.setMargins(0, marginTop, marginRight, 0);
			if (rightOf > -1)
				lp.addRule(RelativeLayout.RIGHT_OF, item_views[rightOf]);
			// A slot not placed below another is pinned to the parent's top edge.
			if (below > -1)
				lp.addRule(RelativeLayout.BELOW, item_views[below]);
			else
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			return lp;
		}

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Fields are written in the exact order the Parcel constructor reads them. A null caption
		// travels as an empty string and a null price as 0, so neither comes back null. User,
		// counts, dates and comments are not parcelled.
		out.writeString(_id);
		out.writeInt(numImages);
		out.writeInt(pazarId);
		out.writeString(caption != null ? caption : "");
		out.writeDouble(price != null ? price.doubleValue() : 0);

		out.writeInt(allowComments ? 1 : 0);
		out.writeParcelable(stand, 0);
	}

	public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
		public Item createFromParcel(Parcel in) {
			return new Item(in);
		}

		public Item[] newArray(int size) {
			return new Item[size];
		}
	};

	private Item(Parcel in) {
		_id = in.readString();
		numImages = in.readInt();
		pazarId = in.readInt();
		caption = in.readString();
		price = in.readDouble();
		allowComments = in.readInt() > 0;
		stand = in.readParcelable(Stand.class.getClassLoader());
		// Image URLs are rebuilt from _id and numImages rather than parcelled.
		images = new String[numImages];
		for (int i=0; i<numImages; i++)
			images[i] = System.getProperty("pazarmobi.blob", "http://pazarmobi.blob.core.windows.net") + "/items/" + _id + "/" + i + ".jpg";
	}

	@Override
	void setProperty(String field, Object newVal) {
		// "stand._id" can't match a Java field because of the dot, so setProperties routes it
		// here. It creates a Stand from the id only when none exists and the value is not null;
		// other names are ignored.
		if(field.equals("stand._id")) {
			if(stand==null && newVal!=null)
				stand = new Stand(newVal.toString());
		}
	}


}
