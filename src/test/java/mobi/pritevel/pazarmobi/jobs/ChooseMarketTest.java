/*
 * Walks the market tree in PazarSelectionActivity: down two levels, Up one level, then choose a
 * whole level. Up on a top-level leaf opened directly must finish the picker. The main screen then
 * receives the picker's result and refilters the Browse list; a breadcrumb click widens it again.
 */
package mobi.pritevel.pazarmobi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Pazar;
import mobi.pritevel.pazarmobi.views.pazar.PazarSelectionActivity;

/** Choose a market from the breadcrumb and the market tree. */
public class ChooseMarketTest extends AppTestCase {
	@Test
	public void walksTheTreePicksALevelAndUsesTheBreadcrumb() throws Exception {
		MainActivity main = startMain();
		ListView list = (ListView) main.findViewById(R.id.list_view);
		waitFor(() -> Pazar.allPazars != null && list.getAdapter().getCount() > 0);
		// The breadcrumb view tagged 0 starts the picker.
		main.findViewById(R.id.pazar_map).findViewWithTag(0).performClick();
		Intent asked = shadowOf(main).getNextStartedActivity();
		PazarSelectionActivity picker = Robolectric.buildActivity(PazarSelectionActivity.class, asked).setup().get();
		ListView tree = (ListView) picker.findViewById(R.id.list_view);

		// At each level row 0 is the whole current level, so children start at row 1.
		click(tree, 1); // Elektronik
		click(tree, 1); // Telefon
		assertEquals("Telefon (tümü)", label(tree, 0));
		// Up inside the tree goes back one level and leaves the picker open.
		picker.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals("Elektronik (tümü)", label(tree, 0));
		click(tree, 1); // Telefon
		// Row 0 picks the whole current level and sets RESULT_OK.
		click(tree, 0); // all in Telefon
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		PazarSelectionActivity leafUnderRoot = Robolectric.buildActivity(PazarSelectionActivity.class,
				new Intent(main, PazarSelectionActivity.class).putExtra("pazarId", 15)).setup().get();
		leafUnderRoot.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)); // Up acts as Back
		assertTrue(leafUnderRoot.isFinishing());

		// The main screen gets the picker's own result intent, as if it had returned normally.
		shadowOf(main).receiveResult(asked, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		waitFor(() -> ItemTiles.ids(list).equals(Arrays.asList("i1", "i2")));
		// The breadcrumb tagged 1 widens the choice to that level, which adds i4 before the
		// others.
		main.findViewById(R.id.pazar_map).findViewWithTag(1).performClick(); // Elektronik
		waitFor(() -> ItemTiles.ids(list).equals(Arrays.asList("i4", "i1", "i2")));
	}

	private static void click(ListView tree, int position) {
		// No row view is needed; the click reaches the list's item-click listener by position.
		tree.performItemClick(null, position, 0);
	}

	private static String label(ListView tree, int position) {
		// Builds a fresh row view for the position and reads its title.
		return ((TextView) tree.getAdapter().getView(position, null, tree).findViewById(R.id.title)).getText().toString();
	}
}
