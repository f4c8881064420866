/*
 * Checks the reload menu entry on Browse and on the followed stands list. Each time, a direct
 * request changes server data behind the shown list, action_reload is sent, and the test waits for
 * the list to show the change. send() posts or deletes as the signed-in user and blocks until a
 * successful answer.
 */
package mobi.pritevel.pazarmobi.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.utils.PMRequest;
import mobi.pritevel.pazarmobi.utils.PMRequestListener;
import mobi.pritevel.pazarmobi.views.stand.StandListActivity;

/** The reload menu loads the shown list again. */
public class ReloadTest extends AppTestCase {
	@Test
	public void reloadShowsChangesOnBrowseAndFollowedStands() throws Exception {
		signIn("fb-ayse");
		MainActivity main = startMain();
		ListView list = (ListView) main.findViewById(R.id.list_view);
		waitFor(() -> ItemTiles.ids(list).contains("i2"));
		// Deleting removes i2 from the shown items, so nine tiles should become eight.
		send(false, "/items/i2/1");
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_reload));
		// Both conditions must hold, so a partly built list does not end the wait.
		waitFor(() -> !ItemTiles.ids(list).contains("i2") && ItemTiles.ids(list).size() == 8);

		main.getActionBar().setSelectedNavigationItem(MainActivity.TAB_STANDS);
		main.getButtonSet().getButton("follows").performClick();
		StandListActivity follows = Robolectric.buildActivity(StandListActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView stands = (ListView) follows.findViewById(R.id.list_view);
		// The progress bar going away marks the end of the first load; only then does an empty
		// list mean no follows.
		waitFor(() -> follows.getButtonSet().getProgressBar().getVisibility() == View.GONE);
		assertEquals(0, stands.getAdapter().getCount());
		// Liking stand s2 makes it a followed stand, which only a reload can show.
		send(true, "/stands/s2/like");
		follows.onOptionsItemSelected(new RoboMenuItem(R.id.action_reload));
		waitFor(() -> stands.getAdapter().getCount() == 1);
	}

	/** POST (true) or DELETE (false) as the signed-in user, waiting for the answer. */
	private void send(boolean post, String path) throws Exception {
		// One-element array so the listener can set it; a failed answer leaves it false and the
		// wait goes on.
		boolean[] done = new boolean[1];
		PMRequestListener l = new PMRequestListener() {
			public void onComplete(boolean success, Object data) {
				done[0] = success;
			}
		};
		PMRequest r = new PMRequest(RuntimeEnvironment.getApplication(), null);
		if (post)
			r.post(path, l);
		else
			r.del(path, l);
		waitFor(() -> done[0]);
	}
}
