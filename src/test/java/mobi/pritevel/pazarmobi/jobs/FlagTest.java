package mobi.pritevel.pazarmobi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Item;
import mobi.pritevel.pazarmobi.views.flag.FlagActivity;
import mobi.pritevel.pazarmobi.views.item.ItemDetailsActivity;

/** Report an item, and the reasons list from the post form. */
public class FlagTest extends AppTestCase {
	@Test
	public void pickingAReasonFlagsTheItem() throws Exception {
		signIn("fb-zeynep");
		ItemDetailsActivity details = ItemDetailsTest.openTile(1);
		details.getButtonSet().findViewWithTag("flag").performClick();
		FlagActivity flag = pickReason(shadowOf(details).getNextStartedActivity(), 1);
		assertEquals(flag.getString(R.string.thanks_for_reporting), ShadowToast.getTextOfLatestToast());

		// the owner of i1 is told which reason was picked
		JSONArray notes = ItemDetailsTest.get("/me/check", signIn("fb-ayse").token)
				.getJSONObject("notifications").getJSONArray("data");
		assertEquals(1, notes.length());
		assertTrue(notes.getJSONArray(0).getString(1).contains("Dolandırıcılık"));
		assertEquals("flag", notes.getJSONArray(0).getString(5));

		// the rules link on the post form opens the list without an item: a pick just closes it
		int toasts = ShadowToast.shownToastCount();
		pickReason(new Intent(RuntimeEnvironment.getApplication(), FlagActivity.class), 0);
		assertEquals(toasts, ShadowToast.shownToastCount());

		// with the server out of reach a pick is not thanked and a reasons list stays empty
		FlagActivity again = Robolectric.buildActivity(FlagActivity.class,
				new Intent(details, FlagActivity.class).putExtra("item", new Item("i1"))).setup().get();
		ListView reasons = (ListView) again.findViewById(R.id.list_view);
		waitFor(() -> reasons.getAdapter().getCount() == 4);
		System.setProperty("pazarmobi.api", "http://127.0.0.1:1/v2");
		shadowOf(reasons).performItemClick(1);
		waitFor(() -> again.getButtonSet().getProgressBar().getVisibility() == View.GONE);
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertFalse(again.isFinishing());
		FlagActivity offline = Robolectric.buildActivity(FlagActivity.class, new Intent(again, FlagActivity.class)).setup().get();
		waitFor(() -> offline.getButtonSet().getProgressBar().getVisibility() == View.GONE);
		assertEquals(0, ((ListView) offline.findViewById(R.id.list_view)).getAdapter().getCount());
	}

	/** Starts FlagActivity with that intent, waits for the four reasons, picks one and waits for it to close. */
	private static FlagActivity pickReason(Intent intent, int position) throws Exception {
		final FlagActivity flag = Robolectric.buildActivity(FlagActivity.class, intent).setup().get();
		final ListView list = (ListView) flag.findViewById(R.id.list_view);
		waitFor(new Condition() {
			public boolean met() {
				return list.getAdapter().getCount() == 4;
			}
		});
		shadowOf(list).performItemClick(position);
		waitFor(new Condition() {
			public boolean met() {
				return flag.isFinishing();
			}
		});
		return flag;
	}
}
