package mobi.pritevel.pazarmobi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import mobi.pritevel.pazarmobi.App;
import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.User;
import mobi.pritevel.pazarmobi.utils.PMRequest;
import mobi.pritevel.pazarmobi.utils.PMRequestListener;
import mobi.pritevel.pazarmobi.views.item.ItemDetailsActivity;
import mobi.pritevel.pazarmobi.views.profile.ProductListActivity;
import mobi.pritevel.pazarmobi.views.sell.MyItemsFragment;

/** My items. */
public class MyItemsTest extends AppTestCase {
	/** Calls the API through the app's request class as the signed-in user (GET when params is null). */
	public static Object call(String path, Map<String, Object> params) throws Exception {
		final Object[] answer = new Object[1];
		PMRequestListener listener = new PMRequestListener() {
			public void onComplete(boolean success, Object data) {
				answer[0] = data;
			}
		};
		if (params == null)
			new PMRequest(RuntimeEnvironment.getApplication(), null).get(path, listener);
		else
			new PMRequest(RuntimeEnvironment.getApplication(), null).post(path, params, listener);
		waitFor(() -> answer[0] != null);
		return answer[0];
	}

	@Test
	public void standsWithTheirItemsThenTheRestAndActivate() throws Exception {
		// Ayşe comments on Mehmet's jacket (i5, trial stand s2); Mehmet has not seen it yet.
		signIn("fb-ayse");
		call("/items/i5/comments", new HashMap<String, Object>(Map.of("body", "Hâlâ satılık mı?")));
		call("/items/i4/comments", new HashMap<String, Object>(Map.of("body", "Pil kaç saat?")));
		JSONObject auth = (JSONObject) call("/auth", new HashMap<String, Object>(Map.of("googleAccessToken", "g-mehmet")));
		App.session.setCurrentUser(new User(auth.getJSONObject("user")));

		MainActivity main = startMain();
		main.getActionBar().getTabAt(MainActivity.TAB_MY_ITEMS).select();
		final ListView list = (ListView) main.get(MainActivity.TAB_MY_ITEMS).getView().findViewById(R.id.list_view);
		waitFor(() -> list.getAdapter().getCount() == 4);
		ListAdapter a = list.getAdapter();

		// s2's row, its items (i5 with the badge, i6), then i4 under "not in stand".
		View stand = a.getView(0, null, list);
		assertEquals("Mehmet Moda", ((TextView) stand.findViewById(R.id.title)).getText().toString());
		View row = a.getView(1, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.item1).findViewById(R.id.badge).getVisibility());
		assertEquals("1", ((TextView) row.findViewById(R.id.item1).findViewById(R.id.num_comments)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.item2).findViewById(R.id.badge).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.item3).getVisibility());
		assertEquals(main.getString(R.string.not_in_stand), a.getItem(2));
		assertTrue(a.getItem(3) != null);

		// The trial stand offers activation: the product list for that stand.
		View activate = stand.findViewById(R.id.activate);
		assertEquals(View.VISIBLE, activate.getVisibility());
		activate.performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ProductListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("s2", next.getStringExtra("standId"));

		// i5's new comments read: back on My Items (onStart recounts) its badge is off; i4 keeps its own.
		row.findViewById(R.id.item1).findViewById(R.id.image).performClick();
		ItemDetailsActivity details = Robolectric.buildActivity(ItemDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		waitFor(() -> ((ViewGroup) details.findViewById(R.id.comments_container)).getChildCount() == 2);
		main.updateBadges();
		assertEquals(View.GONE, a.getView(1, null, list).findViewById(R.id.item1).findViewById(R.id.badge).getVisibility());
		assertEquals(View.VISIBLE, a.getView(3, null, list).findViewById(R.id.item1).findViewById(R.id.badge).getVisibility());

		// an answer without "items" (handed on here, the server being out of reach) shows "no items"
		System.setProperty("pazarmobi.api", "http://127.0.0.1:1/v2");
		MainActivity offline = startMain();
		offline.getActionBar().getTabAt(MainActivity.TAB_MY_ITEMS).select();
		MyItemsFragment mine = (MyItemsFragment) offline.get(MainActivity.TAB_MY_ITEMS);
		waitFor(() -> mine.isAdded());
		mine.handleData(new JSONObject("{\"stands\":[]}"));
		assertEquals(main.getString(R.string.no_items), ((TextView) mine.getView().findViewById(R.id.message_bar)).getText());
	}
}
