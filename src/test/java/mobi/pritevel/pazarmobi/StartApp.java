/*
 * Boots the launcher screen against the API replacement and waits for tiles and their pictures. It
 * then dumps what a user would see and renders the decor view into a bitmap. NATIVE graphics mode
 * makes drawing produce real pixels. The fixed 360 by 640 dp qualifiers keep layout and image
 * sizes the same on every run.
 */
package mobi.pritevel.pazarmobi;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import mobi.pritevel.pazarmobi.data.Item;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: App and the launcher MainActivity against the API replacement;
 * prints what the main screen shows and writes a PNG of it (-Dscreenshot=path).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends AppTestCase {
	@Test
	public void start() throws Exception {
		MainActivity main = startMain();
		final ListView list = (ListView) main.findViewById(R.id.list_view);
		waitFor(new Condition() {
			public boolean met() {
				return list.getAdapter().getCount() > 0;
			}
		});
		// The tiles' pictures come from the API replacement; Picasso hands them on as the clock moves.
		for (int i = 0; i < 20; i++) {
			// Each step advances the virtual clock 100 ms and then sleeps 50 ms of real time so
			// loader threads can deliver; twenty steps give about 2 s of clock and 1 s of wall
			// time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		ActionBar bar = main.getActionBar();
		System.out.println("Title: " + bar.getTitle());
		for (int i = 0; i < bar.getTabCount(); i++)
			System.out.println("Tab " + i + ": " + bar.getTabAt(i).getContentDescription());
		View root = main.getWindow().getDecorView();
		// Measures and lays out at the window's own size before rows are read or drawn, so list
		// children exist and have bounds.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println("Row " + i + ": " + texts(list.getChildAt(i)));
		// With no -Dscreenshot the file goes to target/main-screen.png; its directory must already
		// exist or FileOutputStream throws.
		String path = System.getProperty("screenshot", "target/main-screen.png");
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(path);
		// PNG is lossless, so the quality argument of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + path);
	}

	/**
	 * Collects text depth-first: a TextView adds its text and a space, any view tagged with an
	 * Item adds its caption in brackets, and a group appends its children in order; e.g. a tagged
	 * image followed by a label reading Y gives "[caption] Y ".
	 */
	private static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + " ";
		String s = v.getTag() instanceof Item ? "[" + ((Item) v.getTag()).caption + "] " : "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}
}
