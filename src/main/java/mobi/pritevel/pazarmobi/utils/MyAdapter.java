package mobi.pritevel.pazarmobi.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter made of groups. Each group has its row layout and, when its header is not null, a
 * header row above its rows. Item rows are bound by their data; header rows are not clickable.
 */
public class MyAdapter extends BaseAdapter {
	/** View type 0 is the header; each row layout gets the next type, up to this count. */
	private static final int MAX_VIEW_TYPES = 10;

	public interface ListAdapterBindable {
		void bindToView(int position, View view, ViewGroup parent, View.OnClickListener listener);
	}

	public static class ListItem {
		private ListAdapterBindable mData;

		public ListItem(ListAdapterBindable data) {
			mData = data;
		}

		public ListAdapterBindable getData() {
			return mData;
		}
	}

	public static class ListItemGroup {
		private String mHeader;
		private int mLayoutId;
		private List<ListItem> mItems = new ArrayList<ListItem>();
		private MyAdapter mAdapter;

		public ListItemGroup(String header, int layoutId) {
			mHeader = header;
			mLayoutId = layoutId;
		}

		public void addItem(ListItem item) {
			mItems.add(item);
		}

		/**
		 * Tells the adapter itself, as its caller (a failed chat send) does not.
		 */
		public void removeItem(ListItem item) {
			mItems.remove(item);
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}

		public List<ListItem> getItems() {
			return mItems;
		}

		/**
		 * Replaces the rows with the given data, or adds them after the present rows when append is
		 * true.
		 */
		public void fill(List<? extends ListAdapterBindable> data, boolean append) {
			if (!append)
				mItems.clear();
			for (ListAdapterBindable d : data)
				mItems.add(new ListItem(d));
		}

		public int getSize() {
			return mItems.size();
		}

		private int getRowCount() {
			return (mHeader != null ? 1 : 0) + mItems.size();
		}
	}

	public View.OnClickListener onClickListener;
	private Context mContext;
	private List<ListItemGroup> mGroups = new ArrayList<ListItemGroup>();
	/** Row layouts in the order first seen; kept over clear() so view types stay the same. */
	private List<Integer> mLayoutIds = new ArrayList<Integer>();

	public MyAdapter(Context context) {
		mContext = context;
	}

	public void addGroup(ListItemGroup group) {
		group.mAdapter = this;
		mGroups.add(group);
		if (!mLayoutIds.contains(group.mLayoutId))
			mLayoutIds.add(group.mLayoutId);
	}

	public ListItemGroup getGroup(int index) {
		return index < mGroups.size() ? mGroups.get(index) : null;
	}

	public void clear() {
		mGroups.clear();
	}

	private ListItemGroup groupAt(int position) {
		for (ListItemGroup g : mGroups) {
			if (position < g.getRowCount())
				return g;
			position -= g.getRowCount();
		}
		return null;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (ListItemGroup g : mGroups)
			count += g.getRowCount();
		return count;
	}

	/**
	 * A ListItem for an item row, the header String for a header row.
	 */
	@Override
	public Object getItem(int position) {
		for (ListItemGroup g : mGroups) {
			int row = g.mHeader != null ? position - 1 : position;
			if (row < 0)
				return g.mHeader;
			if (row < g.mItems.size())
				return g.mItems.get(row);
			position -= g.getRowCount();
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return MAX_VIEW_TYPES;
	}

	@Override
	public int getItemViewType(int position) {
		if (!(getItem(position) instanceof ListItem))
			return 0;
		int type = mLayoutIds.indexOf(groupAt(position).mLayoutId) + 1;
		return type < MAX_VIEW_TYPES ? type : IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItem(position) instanceof ListItem;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object obj = getItem(position);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		if (!(obj instanceof ListItem)) {
			TextView header = (TextView) (convertView != null ? convertView
					: inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
			header.setText((String) obj);
			return header;
		}
		View view = convertView != null ? convertView : inflater.inflate(groupAt(position).mLayoutId, parent, false);
		((ListItem) obj).getData().bindToView(position, view, parent, onClickListener);
		return view;
	}
}
