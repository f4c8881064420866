/*
 * Checks search on Browse. Typing "kit" gives two suggestions, read straight from the adapter's
 * cursor. Submitting "sehpa" narrows the tiles to i3, and clearing and closing brings back all
 * nine. Picking the second suggestion then switches the market to 13, shows only i7 and closes the
 * search view.
 */
package mobi.pritevel.pazarmobi.jobs;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.database.Cursor;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Pazar;
import mobi.pritevel.pazarmobi.views.item.ItemListFragment;

/** Search from the action bar on Browse. */
public class SearchTest extends AppTestCase {
	@Test
	public void suggestsSubmitsClosesAndSwitchesMarket() throws Exception {
		MainActivity main = startMain();
		ListView list = (ListView) main.findViewById(R.id.list_view);
		// Both the market list and the first tiles must be loaded before searching.
		waitFor(() -> Pazar.allPazars != null && list.getAdapter().getCount() > 0);
		ItemListFragment browse = (ItemListFragment) main.get(MainActivity.TAB_BROWSE);
		SearchView sv = browse.mSearchView;
		CursorAdapter suggestions = sv.getSuggestionsAdapter();

		sv.setIconified(false);
		sv.setQuery("kit", false);
		// Each row reads as cursor column 1, then column 2 joined by a bar.
		List<String> both = Arrays.asList("kitapları|null", "Kitap|Hobi>Kitap");
		waitFor(() -> rows(suggestions).equals(both));

		sv.setQuery("sehpa", true);
		waitFor(() -> ItemTiles.ids(list).equals(Arrays.asList("i3")));

		sv.setQuery("", false);
		// Closing the search view with an empty query returns Browse to the unfiltered list.
		sv.findViewById(Resources.getSystem().getIdentifier("search_close_btn", "id", "android")).performClick();
		waitFor(() -> ItemTiles.ids(list).size() == 9);

		sv.setIconified(false);
		sv.setQuery("kit", false);
		waitFor(() -> rows(suggestions).equals(both));
		AutoCompleteTextView text = (AutoCompleteTextView) sv.findViewById(
				Resources.getSystem().getIdentifier("search_src_text", "id", "android"));
		// The listener is called directly with position 1, the "Kitap|Hobi>Kitap" row.
		text.getOnItemClickListener().onItemClick(null, null, 1, 0);
		waitFor(() -> ItemTiles.ids(list).equals(Arrays.asList("i7")));
		assertEquals(13, browse.getPazarId());
		assertEquals(true, sv.isIconified());
	}

	static List<String> rows(CursorAdapter adapter) {
		List<String> rows = new ArrayList<String>();
		Cursor c = adapter.getCursor();
		// Rows are read until moveToPosition fails; a null or closed cursor gives an empty list,
		// so the caller's wait keeps polling.
		for (int i = 0; c != null && !c.isClosed() && c.moveToPosition(i); i++)
			rows.add(c.getString(1) + "|" + c.getString(2));
		return rows;
	}
}
