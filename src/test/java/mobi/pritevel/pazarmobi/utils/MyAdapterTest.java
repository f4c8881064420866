/*
 * Builds a MyAdapter with one untitled group and one titled group, fills them with Row items and
 * checks the flat positions. The titled group gets a disabled header row of its own before its
 * rows, and the untitled group gets none. It also checks that getItem wraps the row data in a
 * ListItem and how getGroup answers.
 */
package mobi.pritevel.pazarmobi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.pritevel.pazarmobi.R;

/** MyAdapter's groups: header rows above their rows, fill(list, false) replacing rows. */
@RunWith(RobolectricTestRunner.class)
public class MyAdapterTest {
	/**
	 * Binds only its title into the row's title TextView. Position and listener are ignored.
	 */
	static class Row implements MyAdapter.ListAdapterBindable {
		final String title;

		Row(String title) {
			this.title = title;
		}

		public void bindToView(int position, View view, ViewGroup parent, View.OnClickListener listener) {
			((TextView) view.findViewById(R.id.title)).setText(title);
		}
	}

	/**
	 * An id of 0 means the built view is itself the TextView, as with header rows.
	 */
	private static String text(MyAdapter adapter, int position, ListView parent, int id) {
		View v = adapter.getView(position, null, parent);
		return ((TextView) (id == 0 ? v : v.findViewById(id))).getText().toString();
	}

	@Test
	public void headerShowsAboveItsRowsAndFillReplacesRows() {
		Context context = RuntimeEnvironment.getApplication();
		ListView parent = new ListView(context);
		MyAdapter adapter = new MyAdapter(context);
		MyAdapter.ListItemGroup plain = new MyAdapter.ListItemGroup(null, R.layout.profile_news_row);
		MyAdapter.ListItemGroup named = new MyAdapter.ListItemGroup("Standsız", R.layout.profile_news_row);
		adapter.addGroup(plain);
		adapter.addGroup(named);
		plain.fill(Arrays.asList(new Row("a")), false);
		named.fill(Arrays.asList(new Row("b"), new Row("c")), false);

		// Count is 1 untitled row plus 1 header and 2 rows for the titled group, giving 4.
		// Position 1 is the header.
		assertEquals(4, adapter.getCount());
		assertEquals("a", text(adapter, 0, parent, R.id.title));
		assertEquals("Standsız", text(adapter, 1, parent, 0));
		assertFalse(adapter.isEnabled(1));
		assertEquals("b", text(adapter, 2, parent, R.id.title));
		assertEquals("c", text(adapter, 3, parent, R.id.title));

		Row d = new Row("d");
		named.fill(Arrays.asList(d), false);
		// After the refill the titled group holds only d, so the count is 1 + 1 + 1 = 3.
		assertEquals(3, adapter.getCount());
		// Position 2, after a and the header, holds the very Row object passed in, not a copy.
		assertSame(d, ((MyAdapter.ListItem) adapter.getItem(2)).getData());
		assertSame(named, adapter.getGroup(1));
		assertNull(adapter.getGroup(2));
	}
}
