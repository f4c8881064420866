/*
 * Drives the whole stand-creation flow under Robolectric. Main is switched to My Items and its
 * create button is tapped. Each activity the app asks to start is built from the recorded intent,
 * and its result is handed back by hand with receiveResult. The form is filled and a position is
 * taken from the map picker. Cover picks are simulated by writing a JPEG to the path the app
 * named. Save is tried against each missing requirement before it succeeds, then Main's reloaded
 * list is checked. pickCover, text and button are static so other job tests can reuse them.
 */
package mobi.pritevel.pazarmobi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapAccess;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Stand;
import mobi.pritevel.pazarmobi.utils.MyAdapter;
import mobi.pritevel.pazarmobi.views.stand.StandEditActivity;
import mobi.pritevel.pazarmobi.widgets.MapLocationPickerActivity;

/** The "create stand" button on My Items: the form, a cover from the gallery, a picked position, save. */
public class CreateStandTest extends AppTestCase {
	@Test
	public void createStandWithCoverAndPosition() throws Exception {
		// no location fix: the map picker opens without a start position
		signIn("fb-ayse");
		final MainActivity main = startMain();
		main.getActionBar().setSelectedNavigationItem(MainActivity.TAB_MY_ITEMS);
		final View create = main.getButtonSet().getButton("newstand");
		// The test waits until the button is visible before tapping it; the last assertion expects
		// the same button to be GONE once the stand exists.
		waitFor(new Condition() {
			public boolean met() {
				return create.getVisibility() == View.VISIBLE;
			}
		});
		create.performClick();
		// This request intent is kept because the same object is later passed to receiveResult on
		// Main, which matches the result to this pending request.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		StandEditActivity edit = Robolectric.buildActivity(StandEditActivity.class, intent).setup().get();
		((EditText) edit.findViewById(R.id.stand_name)).setText("Deneme Dükkanı");
		((EditText) edit.findViewById(R.id.stand_alias)).setText("deneme");
		// The header follows the typed fields: the title mirrors the name, and the subtitle puts a
		// host in front of the alias.
		assertEquals("Deneme Dükkanı", text(edit, R.id.title));
		assertEquals("pritevel.mobi/deneme", text(edit, R.id.subtitle));
		((EditText) edit.findViewById(R.id.stand_about)).setText("Her şey burada.");

		edit.findViewById(R.id.map_button).performClick();
		Intent mapIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
		MapLocationPickerActivity picker = Robolectric.buildActivity(MapLocationPickerActivity.class, mapIntent).setup().get();
		// Simulates a long press at this coordinate; the longitude 29.1 is asserted again on the
		// saved stand at the end.
		MapAccess.longPress(picker, new LatLng(41.0, 29.1));
		// The OK button is looked up by its label inside the action bar's custom view, so a label
		// change in resources would break this lookup.
		button((ViewGroup) picker.getActionBar().getCustomView(), picker.getString(R.string.ok)).performClick();
		assertTrue(picker.isFinishing());
		// Robolectric does not deliver results on its own, so the picker's result code and intent
		// go to the editor together with the intent that started the picker.
		shadowOf(edit).receiveResult(mapIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals(41.0, MapAccess.marker(edit).latitude, 1e-9);
		// what was typed stays
		assertEquals("Her şey burada.", text(edit, R.id.stand_about));

		// a new stand needs its cover: save does nothing yet
		View save = button(edit.getButtonSet(), edit.getString(R.string.save));
		save.performClick();
		assertFalse(edit.isFinishing());

		// a too-small pick after a good one overwrote it: it isn't sent, save waits for a cover
		pickCover(edit, 640, 256);
		// The 400x160 pick is below the accepted size, as the toast shows. It replaces the earlier
		// 640x256 cover rather than falling back to it, so the next save still leaves the form
		// open.
		pickCover(edit, 400, 160);
		assertEquals(edit.getString(R.string.image_too_small), ShadowToast.getTextOfLatestToast());
		save.performClick();
		assertFalse(edit.isFinishing());
		// A valid cover again, so the next failed save can only be due to the empty alias.
		pickCover(edit, 640, 256);
		// name and alias are required
		EditText alias = (EditText) edit.findViewById(R.id.stand_alias);
		alias.setText("");
		save.performClick();
		assertFalse(edit.isFinishing());
		alias.setText("deneme");

		// With name, alias and cover all set, the save finishes asynchronously, so finishing is
		// polled instead of asserted at once.
		save.performClick();
		final StandEditActivity e = edit;
		waitFor(new Condition() {
			public boolean met() {
				return e.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

		// My Items reloads with the new stand as a trial with the picked position; no second stand yet
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
		// The list lives in the My Items tab's fragment view, not in Main's own layout.
		final ListView list = (ListView) main.get(MainActivity.TAB_MY_ITEMS).getView().findViewById(R.id.list_view);
		waitFor(new Condition() {
			public boolean met() {
				return EditStandTest.standRow(list, "Deneme Dükkanı") >= 0;
			}
		});
		// Rows are MyAdapter.ListItem wrappers; standRow finds the index and getData gives the
		// Stand that was sent back from the server.
		Stand stand = (Stand) ((MyAdapter.ListItem) list.getAdapter().getItem(EditStandTest.standRow(list, "Deneme Dükkanı"))).getData();
		assertEquals("Her şey burada.", stand.about);
		assertEquals(Stand.StandStatus.Trial, stand.status);
		assertEquals(29.1, stand.position.longitude, 1e-9);
		// Once the user has a stand the create button is hidden, so a second stand cannot be
		// started from here.
		assertEquals(View.GONE, create.getVisibility());
	}

	/** The gallery's answer: an image of that size written where the app asked for it. */
	static void pickCover(StandEditActivity edit, int width, int height) throws Exception {
		// Tapping the cover image starts an ACTION_PICK request for a result, which the assertion
		// below checks.
		edit.findViewById(R.id.stand_image).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The app names the file it wants in EXTRA_OUTPUT; the test writes the image there,
		// standing in for the gallery.
		Uri cover = pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File file = new File(cover.getPath());
		// The parent directory may not exist yet in the test file system, and FileOutputStream
		// fails without it.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// Only the width and height matter to the app's size check; the JPEG quality of 90 is
		// arbitrary.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The result carries the same Uri as its data, so the app reads back the file just
		// written.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(cover));
	}

	/**
	 * Works for any TextView, EditText included, and fails with a ClassCastException if the id
	 * belongs to another kind of view.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static View button(ViewGroup root, String label) {
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches views whose text contains the label, ignoring case, so a
		// longer label containing it could match too.
		root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		// Takes the first match; with no match it throws IndexOutOfBoundsException, which fails
		// the test.
		return found.get(0);
	}
}
