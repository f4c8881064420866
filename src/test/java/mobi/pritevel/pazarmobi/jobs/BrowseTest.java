/*
 * Checks the start screen twice. First, five tabs show and both the Browse list and the static
 * market list load. Second, a picture uploaded with a new item arrives in that item's Browse tile
 * as real pixels.
 */
package mobi.pritevel.pazarmobi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Pazar;

/** Start and browse. */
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
				// Both the Browse list and the static Pazar.allPazars must be filled before the
				// count check below.
				return list.getAdapter().getCount() > 0 && Pazar.allPazars != null;
			}
		});
		assertTrue(Pazar.allPazars.size() > 3);
	}

	/** The picture posted with an item comes back from the API replacement into its Browse tile. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void postedPictureShowsInItsTile() throws Exception {
		signIn("fb-ayse");
		// A 64x64 solid blue JPEG is written to the cache directory; JPEG at quality 90 shifts
		// colours slightly, which is why the pixel test below uses ranges.
		File blue = new File(RuntimeEnvironment.getApplication().getCacheDir(), "blue.jpg");
		Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(blue);
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// Posts the item through the API before the main screen starts, so the Browse list fetched
		// next already holds it.
		MyItemsTest.call("/items", new HashMap<String, Object>(Map.of("caption", "Mavi vazo", "pazarId", 14, "standId", "", "image0", blue)));

		final ListView list = (ListView) startMain().findViewById(R.id.list_view);
		waitFor(() -> list.getAdapter().getCount() > 0);
		// getView builds a separate view for row 0; its first tile's image is expected to show the
		// new item.
		final ImageView tile = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.item1).findViewById(R.id.image);
		// Each poll also advances the clock 100 ms so the image load can finish; the centre pixel
		// passes only if blue is over 200 and red and green are each under 50.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (!(tile.getDrawable() instanceof BitmapDrawable))
				return false;
			int c = ((BitmapDrawable) tile.getDrawable()).getBitmap().getPixel(32, 32);
			return Color.blue(c) > 200 && Color.red(c) < 50 && Color.green(c) < 50;
		});
	}
}
