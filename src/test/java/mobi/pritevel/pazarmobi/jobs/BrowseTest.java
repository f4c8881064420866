package mobi.pritevel.pazarmobi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.widget.ListView;

import org.junit.Test;

import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Pazar;

/** Job 1: start and browse. */
public class BrowseTest extends AppTestCase {
	@Test
	public void startShowsFiveTabsAndTheBrowseList() throws Exception {
		final MainActivity main = startMain();
		ActionBar bar = main.getActionBar();
		assertEquals(5, bar.getTabCount());
		assertEquals(main.getString(R.string.tab_browse), bar.getTitle());
		final ListView list = (ListView) main.findViewById(R.id.list_view);
		waitFor(new Condition() {
			public boolean met() {
				return list.getAdapter().getCount() > 0 && Pazar.allPazars != null;
			}
		});
		assertTrue(Pazar.allPazars.size() > 3);
	}
}
