/*
 * Offers search suggestions as a cursor of rows for a search view. Each call to setQuery builds a
 * fresh MatrixCursor with columns _id, text, detail and isPazar. Word rows come from a cache of
 * server suggestions keyed by the query's first three lowercase letters. Pazar rows come from
 * matching child pazars. The first time a three-letter query is seen, the cache entry is fetched,
 * and on arrival the last query is run again so the new words appear.
 */
package mobi.pritevel.pazarmobi.views.item;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Pazar;
import mobi.pritevel.pazarmobi.utils.PMRequest;
import mobi.pritevel.pazarmobi.utils.PMRequestListener;
import mobi.pritevel.pazarmobi.utils.ViewUtil;

import org.json.JSONArray;
import org.json.JSONException;

public class ItemSearchAdapter extends SimpleCursorAdapter{
	private Context mContext;
	private String lastQuery;
	/**
	 * Maps a three-letter lowercase prefix to the suggestion words the server returned for it; an
	 * empty list means a fetch is pending or returned nothing.
	 */
	Map<String, List<String>> words = new HashMap<String, List<String>>();

	public ItemSearchAdapter(Context context) {
		// Starts with no cursor; the "text" and "detail" columns fill R.id.title and R.id.detail
		// in each row.
		super(context, R.layout.default_detail_row, null, new String[] {"text", "detail"},
				new int[] { R.id.title, R.id.detail }, 0);

		mContext = context;
	}

	public void setQuery(String s) {
		final String text = ViewUtil.toLower(s);
		// Stores the raw string so the fetch callback can rerun the latest query, not the one that
		// started the fetch.
		lastQuery = s;
		MatrixCursor c = new MatrixCursor(new String[] { "_id", "text", "detail", "isPazar" });

		// Collect word suggestions
		if(text.length() >= 3) {
			String prefix = text.substring(0,3);
			if(words.containsKey(prefix)) {
				List<String> prefixWords = words.get(prefix);
				int n = 0;
				for(String word : prefixWords) {
					// Matches the folded word against the folded text, so case doesn't matter.
					if(ViewUtil.toLower(word).startsWith(text)) {
						c.addRow(new Object[] { n++, word, null, 0 });
						// n is incremented before the test, so the loop stops after six word rows.
						if(n > 5) break;
					}
				}
			}
		}

		// Collect Pazar suggestions
		int size = Pazar.allPazars.size();
		int n = 0;
		for(int i=0; i < size; i++) {
			Pazar p = Pazar.allPazars.valueAt(i);
			// Only pazars that have a parent are offered, so a top-level pazar never appears as a
			// suggestion.
			if(p.parent != null) {
				if(p.getNameLower().contains(text)) {
					c.addRow(new Object[] { p.id, p.getName(), p.getMap(), 1 });
					// The test uses n's value before the increment, so up to seven pazar rows are
					// added.
					if(n++ > 5) break;
				}
			}
		}

		// Search for words
		if(text.length() == 3 && words.containsKey(text) == false) {
			// The empty list is stored before the request goes out, so later queries with the same
			// prefix never fetch again, even if this request fails.
			words.put(text, new ArrayList<String>());
			new PMRequest(mContext, null).get("/ac?q="+text, 60, new PMRequestListener() {
				@Override
				public void onComplete(boolean success, Object data) {
					try {
						if(!success) return;
						JSONArray suggestions = (JSONArray) data;
						for(int i=0; i<suggestions.length(); i++) {
							words.get(text).add(suggestions.getString(i));
						}
						// Rebuilds the cursor from lastQuery now that the cache holds words for
						// this prefix.
						setQuery(lastQuery);
					}
					catch (JSONException e) {
					}
				}
			});
		}
		
		changeCursor(c);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		View detail = view.findViewById(R.id.detail);
		// Column 3 is isPazar, so the detail view shows only on pazar rows, where it holds the
		// pazar's map value.
		final int isPazar = cursor.getInt(3);
		detail.setVisibility(isPazar > 0 ? View.VISIBLE : View.GONE);
	}
}
