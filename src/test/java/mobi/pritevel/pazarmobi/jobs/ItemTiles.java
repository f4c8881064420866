package mobi.pritevel.pazarmobi.jobs;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Item;

/** The item ids a list of tile rows shows, read from the rows its adapter binds. */
class ItemTiles {
	static List<String> ids(ListView list) {
		List<String> ids = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View row = a.getView(i, null, list);
			for (int tile : new int[] { R.id.item1, R.id.item2, R.id.item3 }) {
				Object item = row.findViewById(tile).findViewById(R.id.image).getTag();
				if (item != null)
					ids.add(((Item) item).getId());
			}
		}
		return ids;
	}
}
