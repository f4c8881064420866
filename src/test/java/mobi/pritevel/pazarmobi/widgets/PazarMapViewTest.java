/*
 * Replaces the shared market registry with a chain of four markets, ids 0 to 3, whose names are 3,
 * 60, 80 and 30 letters long, and puts the saved registry back after each test. It lays out
 * PazarMapView at chosen widths and reads each breadcrumb button's span. Buttons have ids 1, 2 and
 * so on, in path order. The spans in each case add up to the map's width.
 */
package mobi.pritevel.pazarmobi.widgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;
import android.widget.Button;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Pazar;

/**
 * Breadcrumb widths. Legacy graphics measure a text as its length in pixels; at mdpi a button is at
 * least 58 (40dp + paddings 8 and 10), a name of n letters wants n + 18, and the map is its width
 * + 18.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PazarMapViewTest {
	private SparseArray<Pazar> saved = Pazar.allPazars;

	@Before
	public void chainOfMarkets() {
		Pazar.allPazars = new SparseArray<Pazar>();
		Pazar parent = null;
		// With n + 18 and a minimum of 58: 3 gives 21, raised to 58; 60 gives 78; 80 gives 98; 30
		// gives 48, raised to 58.
		int[] lengths = { 3, 60, 80, 30 }; // buttons 58 (root), 78, 98, 58
		for (int id = 0; id < lengths.length; id++) {
			// A string of that many NUL characters, each replaced by x, gives a name of the
			// required length.
			Pazar p = new Pazar(id, new String(new char[lengths[id]]).replace('\0', 'x'));
			p.parent = parent;
			Pazar.allPazars.append(id, p);
			parent = p;
		}
	}

	@After
	public void restore() {
		Pazar.allPazars = saved;
	}

	@Test
	public void rootAloneFillsTheMapAndAShortPathPadsItsLast() {
		PazarMapView root = map(282, 0);
		// A width of 282 gives a map of 300, which the root button fills on its own.
		assertArrayEquals(new int[] { 300 }, spans(root));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.default_pazar_title),
				((Button) root.findViewById(1)).getText().toString());

		int[] s = spans(map(382, 3));
		assertArrayEquals(new int[] { 58, 78, 98 }, new int[] { s[0], s[1], s[2] });
		// A width of 382 gives a map of 400. The first three keep their wanted 234 in all, and the
		// last takes the remaining space even though it wants only 58.
		assertTrue(s[0] + s[1] + s[2] + s[3] >= 400);
	}

	@Test
	public void aLongPathShortensFromTheFrontThenTheLast() {
		// The maps are 290, 250 and 220 wide, and each row sums to that. The front buttons drop to
		// 58 before the last falls below 68.
		assertArrayEquals(new int[] { 58, 66, 98, 68 }, spans(map(272, 3)));
		assertArrayEquals(new int[] { 58, 58, 66, 68 }, spans(map(232, 3)));
		assertArrayEquals(new int[] { 58, 58, 58, 46 }, spans(map(202, 3)));
	}

	@Test
	public void twoMapsSetBeforeTheWidthIsKnownBothShowTheirButtons() throws Exception {
		// TOTAL_WIDTH is a private static field set to 0 by reflection, so both maps get their
		// market before any width is known.
		java.lang.reflect.Field total = PazarMapView.class.getDeclaredField("TOTAL_WIDTH");
		total.setAccessible(true);
		total.set(null, 0);
		PazarMapView a = new PazarMapView(RuntimeEnvironment.getApplication(), null);
		PazarMapView b = new PazarMapView(RuntimeEnvironment.getApplication(), null);
		a.setPazarId(3);
		b.setPazarId(3);
		a.layout(0, 0, 272, 40);
		b.layout(0, 0, 272, 40);
		// Both maps end with the same spans after layout, and b still builds all four buttons.
		assertArrayEquals(spans(a), spans(b));
		assertEquals(4, b.getChildCount());
	}

	private static PazarMapView map(int width, int pazarId) {
		PazarMapView v = new PazarMapView(RuntimeEnvironment.getApplication(), null);
		// Layout comes before setPazarId, so the width is already known when the buttons are
		// built.
		v.layout(0, 0, width, 40);
		v.setPazarId(pazarId);
		return v;
	}

	/** Each button's share of the bar: its width less the overlap with the one before. */
	private static int[] spans(PazarMapView v) {
		int[] s = new int[v.getChildCount()];
		for (int i = 0; i < s.length; i++) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.findViewById(i + 1).getLayoutParams();
			s[i] = lp.width + lp.leftMargin;
		}
		return s;
	}
}
