/*
 * Shows a list of flag reasons loaded from the server in the device's language. When started with
 * an "item" extra, tapping a reason posts that reason's id as a flag on the item, then thanks the
 * user and closes once the post succeeds. Without an item the list is for browsing only, and
 * tapping a reason just closes the screen. Both the title and the click handling follow from
 * whether mItem is null.
 */
package mobi.pritevel.pazarmobi.views.flag;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.androidquery.AQuery;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import mobi.pritevel.pazarmobi.BaseActivity;
import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Item;
import mobi.pritevel.pazarmobi.utils.Log;
import mobi.pritevel.pazarmobi.utils.MyAdapter;
import mobi.pritevel.pazarmobi.utils.PMRequestListener;
import mobi.pritevel.pazarmobi.utils.ViewUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlagActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	MyAdapter mAdapter;
	Item mItem;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.default_list_view);
		// A null item means browse mode; this one check picks the title here and the action in
		// onItemClick.
		mItem = getIntent().getParcelableExtra("item");
		if (mItem != null)
			setTitle(getString(R.string.select_reason));
		else
			setTitle(getString(R.string.flag_reasons));
        mAdapter = new MyAdapter(this);
        ListView lv = (ListView) findViewById(R.id.list_view);
        lv.setDivider(new ColorDrawable(0xFFEEEEEE));
        lv.setDividerHeight(1);
        lv.setAdapter(mAdapter);
        Configuration config = this.getResources().getConfiguration(); 
	    Locale userLocale = config.locale;
	    lv.setOnItemClickListener(this);
		// The query carries only the language code of the current locale, so an English device
		// requests "/flags?lang=en".
		req().get("/flags?lang="+userLocale.getLanguage(), 60*24, new PMRequestListener() {
			@Override
			public void onComplete(boolean success, Object responseEntity) {
				// A successful response is a JSON array; after a failure the list stays empty.
				if (!success)
					return;
				JSONArray reasons = (JSONArray) responseEntity;
				// All reasons go into one group with no header, each row using the detail layout.
				MyAdapter.ListItemGroup lig = new MyAdapter.ListItemGroup(null, R.layout.default_detail_row);
				mAdapter.addGroup(lig);
				for (int i = 0; i < reasons.length(); i++) {
					try {
						// The constructor throws if any of the three keys is missing; that entry
						// is skipped and the remaining reasons are still added.
						MyAdapter.ListItem item = new MyAdapter.ListItem(new FlagReason(reasons.getJSONObject(i)));
						lig.addItem(item);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The group was added after the adapter was attached, so the list must be told to
				// redraw.
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Holds one reason parsed from a JSON object with "_id", "title" and "description". It shows
	 * the title and description in the row's title and detail views.
	 */
	static class FlagReason implements MyAdapter.ListAdapterBindable {
		public FlagReason(JSONObject obj) throws JSONException {
			id = obj.getInt("_id");
	        title = obj.getString("title");
	        description = obj.getString("description");
		}
		public int id;
		public String title, description;
		@Override
		public void bindToView(int position, View v, ViewGroup parent, View.OnClickListener onItemClickListener) {
            AQuery aq = new AQuery(v);
            aq.id(R.id.title).text(title);
            aq.id(R.id.detail).text(description);
		}
	}

	public void onItemClick(AdapterView<?> adapter, View item, int position, long id) {
		Object o = mAdapter.getItem(position);
		// Only rows that are ListItem entries are acted on, and the cast assumes they hold
		// FlagReason data, which is all that onCreate adds.
		if (o instanceof MyAdapter.ListItem) {
			FlagReason fr = (FlagReason) ((MyAdapter.ListItem)o).getData();
			Log.i(PM.TAG, "FR:" + fr.title);
			if (mItem != null) {
				Map<String,Object> params = new HashMap<String,Object>();
				// The server receives the numeric id of the reason, not its title.
				params.put("reason", fr.id);
				req().post("/items/"+mItem.getId()+"/flag", params, new PMRequestListener() {
					@Override
					public void onComplete(boolean success, Object responseEntity) {
						// Thanks and closes once the flag is recorded; after a failure the list
						// stays for another try.
						if (success) {
							ViewUtil.showToast(FlagActivity.this, R.string.thanks_for_reporting);
							finish();
						}
					}
				});
			} else {
				finish();
			}
		}
	}
}
