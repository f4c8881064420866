/*
 * Checks the profile tab and user editing in one flow. A comment posted on item i1 as fb-zeynep
 * gives fb-ayse a notification, so her profile list holds three rows. The user row opens
 * UserEditActivity, whose picture intent is answered by writing a JPEG to its output URI. The test
 * then renames the user, seeds the image cache under the old picture URL, and saves. It checks the
 * stored name and that the cached picture was dropped. A second edit picks a 600 and then a 300
 * pixel picture and checks that the server still holds the earlier 500 pixel one.
 */
package mobi.pritevel.pazarmobi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import mobi.pritevel.pazarmobi.App;
import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.utils.PMRequest;
import mobi.pritevel.pazarmobi.utils.PMRequestListener;
import mobi.pritevel.pazarmobi.utils.SessionManager;
import mobi.pritevel.pazarmobi.views.profile.UserEditActivity;

/** The profile tab and editing the user. */
public class ProfileTest extends AppTestCase {
	/**
	 * Reads a TextView's text as a String from a row view.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void profileListsUserNotificationsAndNewsAndEditsTheUser() throws Exception {
		// Zeynep comments on Ayşe's item: Ayşe's /me/check at start brings the notification.
		signIn("fb-zeynep");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("body", "Hâlâ satılık mı?");
		// A one-element array lets the listener write the result; only a successful answer ends
		// the wait below.
		final boolean[] sent = new boolean[1];
		new PMRequest(RuntimeEnvironment.getApplication(), null).post("/items/i1/comments", params, new PMRequestListener() {
			public void onComplete(boolean success, Object data) {
				sent[0] = success;
			}
		});
		waitFor(new Condition() {
			public boolean met() {
				return sent[0];
			}
		});
		signIn("fb-ayse");
		MainActivity main = startMain();
		main.getActionBar().setSelectedNavigationItem(MainActivity.TAB_PROFILE);
		final ListView list = (ListView) main.get(MainActivity.TAB_PROFILE).getView().findViewById(R.id.list_view);
		waitFor(new Condition() {
			public boolean met() {
				return list.getAdapter().getCount() == 3; // the user, the notification, the news
			}
		});
		View userRow = list.getAdapter().getView(0, null, list);
		assertEquals("Ayşe Yılmaz", text(userRow, R.id.name));
		assertEquals("ayse", text(userRow, R.id.alias));
		// Credits and frames are formatted with the app's own plural resources, so the check
		// follows their wording.
		assertEquals(main.getString(R.string.n_credits, 10), text(userRow, R.id.credits));
		assertEquals(main.getString(R.string.n_frames, 5), text(userRow, R.id.frames));
		View ntfRow = list.getAdapter().getView(1, null, list);
		ImageView icon = (ImageView) ntfRow.findViewById(R.id.icon);
		// The icon is compared by the resource it was created from, which marks the notification
		// as a comment.
		assertEquals(R.drawable.mini_icon_comment, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals("Haftanın standı: Ayşe'nin Köşesi", text(list.getAdapter().getView(2, null, list), R.id.title));

		// The user's row opens UserEditActivity: a new picture (480+ wide) and name, then save.
		list.performItemClick(userRow, 0, 0);
		UserEditActivity edit = Robolectric.buildActivity(UserEditActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		edit.findViewById(R.id.picture).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivity();
		// The picture intent carries its target file in MediaStore.EXTRA_OUTPUT; the parent
		// directories are made so ImageIO can write there.
		File picked = new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		picked.getParentFile().mkdirs();
		// 500 by 500 clears the 480 pixel floor.
		ImageIO.write(new BufferedImage(500, 500, BufferedImage.TYPE_INT_RGB), "jpg", picked);
		// The result carries no data, so the activity has to read the picture from the output
		// file.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, null);
		((EditText) edit.findViewById(R.id.name)).setText("Ayşe Y.");
		// an old picture in the image cache
		Context app = RuntimeEnvironment.getApplication();
		String imageUrl = App.currentUser().getLargeImageUrl();
		// A one-byte file under the cache path of the current large picture URL makes that URL
		// count as cached until the save clears it.
		AQUtility.store(AQUtility.getCacheFile(AQUtility.getCacheDir(app), imageUrl), new byte[] { 1 });
		assertNotNull(new AQuery(app).getCachedFile(imageUrl));

		ArrayList<View> save = new ArrayList<View>();
		// The save button is found by its text in the action bar's custom view.
		edit.getActionBar().getCustomView().findViewsWithText(save, edit.getString(R.string.save), View.FIND_VIEWS_WITH_TEXT);
		save.get(0).performClick();
		waitFor(new Condition() {
			public boolean met() {
				return edit.isFinishing();
			}
		});
		// The server's answer (multipart, with the picture) is in the session, across a restart.
		assertEquals("Ayşe Y.", new SessionManager(app).getCurrentUser().name);
		assertNull(new AQuery(app).getCachedFile(imageUrl));

		// a too-small pick after a good one is not sent: the picture stays the 500 wide one
		UserEditActivity again = Robolectric.buildActivity(UserEditActivity.class).setup().get();
		// Each pass writes the same picked file again, so after the loop it holds the 300 wide
		// picture, below the floor.
		for (int width : new int[] { 600, 300 }) {
			again.findViewById(R.id.picture).performClick();
			ImageIO.write(new BufferedImage(width, width, BufferedImage.TYPE_INT_RGB), "jpg", picked);
			shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivity(), Activity.RESULT_OK, null);
		}
		// findViewsWithText appends to the list used before, so this activity's button is the last
		// entry.
		again.getActionBar().getCustomView().findViewsWithText(save, again.getString(R.string.save), View.FIND_VIEWS_WITH_TEXT);
		save.get(save.size() - 1).performClick();
		waitFor(() -> again.isFinishing());
		// The picture is fetched from the user's large image URL and measured, showing which
		// upload the server kept.
		assertEquals(500, ImageIO.read(new java.net.URL(App.currentUser().getLargeImageUrl())).getWidth());
	}
}
