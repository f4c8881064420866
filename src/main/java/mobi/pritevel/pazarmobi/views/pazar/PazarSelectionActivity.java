/*
 * Lets the user walk the pazar tree in Pazar.allPazars and returns the chosen id as the "pazarId"
 * extra with RESULT_OK. PazarAdapter lists the children of the selected pazar, or of its parent
 * when the selected one is a leaf. With pickAny, an extra row 0 stands for that parent itself.
 * Tapping a leaf or that row returns the result; tapping a branch moves the adapter down to it. Up
 * in the action bar moves it back toward the top.
 */
package mobi.pritevel.pazarmobi.views.pazar;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import mobi.pritevel.pazarmobi.BaseActivity;
import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Pazar;
import mobi.pritevel.pazarmobi.utils.Log;

public class PazarSelectionActivity extends BaseActivity {
	
	public static final int REQUEST_CODE = 123;

	PazarAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.default_list_view);
		setTitle(getString(R.string.select_pazar));
		
		Intent intent = getIntent();
		// Read before the adapter is built, because the adapter's row count and positions depend
		// on this flag.
		pickAny = intent.getBooleanExtra("pickAny", false);
		// Defaults to 0 when the caller gives no starting pazar.
		int pazarId = intent.getIntExtra("pazarId", 0);
		mAdapter = new PazarAdapter(this, pazarId);
		ListView listView = (ListView)findViewById(R.id.list_view);
		listView.setDivider(new ColorDrawable(0xffeeeeee));
		listView.setDividerHeight(1);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Pazar p = (Pazar)parent.getItemAtPosition(position);
				if(p != null) {
					// A leaf, or the "all" row at position 0 under pickAny, ends the selection;
					// any other branch is opened in place.
					if(p.children == null || (pickAny && position == 0)) {
						returnResult(p.id);
					}
					else {
						mAdapter.setSelectedPazarId(p.id);
					}
				}
				else {
					Log.e(PM.TAG, "pazar is null? pos=" + position);
				}
			}
		});
	}
	
	void returnResult(int pazarId) {
		Intent resultData = new Intent();
		resultData.putExtra("pazarId", pazarId);
		setResult(RESULT_OK, resultData);
		finish();
	}

	private boolean pickAny;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; go up to the parent pazar, or leave at the top level.
			Pazar current = mAdapter.getPazar();
			// An id of 0 is treated as the top level, where Up leaves the screen.
			if(current.id > 0) {
				if(current.children == null) {
					current = current.parent;
				}
				// A leaf right below the root shows the root's list, so Up acts as Back there too.
				if(current.parent != null) {
					mAdapter.setSelectedPazarId(current.parent.id);
				}
				else {
					onBackPressed();
				}
			}
			else {
				onBackPressed();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	class PazarAdapter extends BaseAdapter {
		/**
		 * Changing the selected id is the only way the list's contents change;
		 * notifyDataSetChanged makes the ListView reread count and items.
		 */
		public void setSelectedPazarId(int pazarId) {
			mSelectedPazarId = pazarId;
			notifyDataSetChanged();
		}
		
		public Pazar getPazar(int pazarId) {
			// Falls back to a new Pazar(0, "") when no pazars are loaded; otherwise it returns
			// whatever the map holds for that id.
			return Pazar.allPazars == null ? new Pazar(0, "") : Pazar.allPazars.get(pazarId);
		}
		
		public Pazar getPazar() {
			return getPazar(mSelectedPazarId);
		}
		
		public int getSelectedPazarId() {
			return mSelectedPazarId;
		}

		int mSelectedPazarId;
		LayoutInflater mInflater;

		public PazarAdapter(Context context, int selectedPazarId) {
			mInflater = LayoutInflater.from(context);
			mSelectedPazarId = selectedPazarId;
		}

		@Override
		public int getCount() {
			Pazar current = getPazar();
			// A selected id missing from the map yields no rows.
			if(current == null) return 0;
			if(current.children == null) {
				current = current.parent;
			}
			
			// Example: a selected branch with 4 children gives 5 rows with pickAny (row 0 is the
			// branch, row k is children[k-1]) and 4 without.
			return pickAny ? current.children.length + 1 : current.children.length;
		}

		@Override
		public Object getItem(int position) {
			Pazar current = getPazar();
			if(current.children == null) {
				current = current.parent;
			}
			
			return pickAny ? (position == 0 ? current : current.children[position-1]) : current.children[position];
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click handler looks items up by position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflated rows keep their ViewHolder in the tag, so recycled views skip findViewById.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_row, null);
				holder = new ViewHolder();
				holder.label = (TextView) convertView.findViewById(R.id.title);
				holder.detailDisclosure = (ImageView) convertView.findViewById(R.id.detail_disclusure);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Pazar p = (Pazar) getItem(position);
			String label;
			// Row 0 gets the all_pazars label built from the parent's name, except at id 0, where
			// the plain name is shown.
			if(pickAny && position == 0 && p.id > 0) {
				label = getString(R.string.all_pazars, p.getName());
			}
			else {
				label = p.getName();
			}
			holder.label.setText(label);
			
			if(pickAny && position == 0) {
				// The "all" row ends selection when tapped, so it shows no disclosure arrow and
				// uses the button color; other rows show the arrow only when they have children.
				holder.detailDisclosure.setVisibility(View.GONE);
				holder.label.setTextColor(getResources().getColor(R.color.button_color));
			}
			else {
				holder.label.setTextColor(getResources().getColor(R.color.text_color));
				holder.detailDisclosure.setVisibility(p.children != null ? View.VISIBLE : View.GONE);
			}

			return convertView;
		}

	}

	static class ViewHolder {
		TextView label;
		ImageView detailDisclosure;
	}
}
