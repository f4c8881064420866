/*
 * Opens the details of the first tile through ItemDetailsTest.openTile and taps share. It checks
 * that a chooser starts, wrapping a SEND intent whose text is a hashtag, the item's link and, on a
 * second line, its caption.
 */
package mobi.pritevel.pazarmobi.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.views.item.ItemDetailsActivity;

/** Share an item from its details. */
public class ShareTest extends AppTestCase {
	@Test
	public void shareOpensAChooserWithTheLinkAndCaption() throws Exception {
		ItemDetailsActivity details = ItemDetailsTest.openTile(0);
		details.getButtonSet().findViewWithTag("share").performClick();
		Intent chooser = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The actual SEND intent is carried inside the chooser as its EXTRA_INTENT parcelable.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("#Pazarmobi http://shop.example/items/i4\nMacBook Air 13 inç 2012, pil sağlam",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
