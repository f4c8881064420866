/*
 * Edits and then deletes the signed-in user's own item, starting from a Browse tile with My Items
 * never opened. The editor needs the user's stands, which arrive from the start-up check, so the
 * test waits for them before opening it. Results from the editor and from the market picker are
 * forwarded by hand with receiveResult. The details screen must then show the new caption, the
 * price with a dot, no stand header and the chosen market. Deletion is then checked on an editor
 * rebuilt by recreate(). It is allowed only after a reason is chosen, and the server must then
 * report the item as missing.
 */
package mobi.pritevel.pazarmobi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import mobi.pritevel.pazarmobi.App;
import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.views.item.ItemDetailsActivity;
import mobi.pritevel.pazarmobi.views.item.ItemEditActivity;
import mobi.pritevel.pazarmobi.widgets.PazarMapView;

/** Edit and delete one's own item, reached from Browse (My Items never opened). */
public class EditItemTest extends AppTestCase {
	/**
	 * The editor is started with a plain startActivity, so it is read with getNextStartedActivity;
	 * its result is later forwarded using the editor's own getIntent().
	 */
	static ItemEditActivity openEditor(ItemDetailsActivity details) {
		details.findViewById(R.id.edit_button).performClick();
		return Robolectric.buildActivity(ItemEditActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
	}

	@Test
	public void editThenDelete() throws Exception {
		signIn("fb-ayse");
		MainActivity main = startMain();
		final ListView list = (ListView) main.findViewById(R.id.list_view);
		// Browse rows appear only after the list has loaded from the server, so the test waits for
		// at least one row.
		waitFor(() -> list.getAdapter().getCount() > 0);
		// first row: i4, i1, i7
		list.getAdapter().getView(0, null, list).findViewById(R.id.item2).findViewById(R.id.image).performClick();
		final ItemDetailsActivity details = Robolectric.buildActivity(ItemDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Three children in the container show the details have loaded: the caption entry plus the
		// item's comments.
		waitFor(() -> ((LinearLayout) details.findViewById(R.id.comments_container)).getChildCount() == 3);
		// /me/check at start brought the user's stands (My Items was never shown).
		waitFor(() -> App.currentUser().stands != null);
		// The editor shows the item's current stand, which is why the stands were awaited first.
		final ItemEditActivity edit = openEditor(details);
		EditText caption = (EditText) edit.findViewById(R.id.description);
		EditText price = (EditText) edit.findViewById(R.id.price);
		assertEquals("iPhone 5 16GB beyaz, kutusu ve şarj aleti ile", caption.getText().toString());
		assertEquals("650", price.getText().toString());
		assertEquals("Ayşe'nin Köşesi", ((TextView) edit.findViewById(R.id.stand)).getText().toString());

		caption.setText("iPhone 5 16GB, kutusuyla");
		// a comma separator, as a Turkish keyboard or locale gives it
		price.setText("600,50");
		// out of the stand, into another market
		edit.findViewById(R.id.stand_select).performClick();
		// The first choice of the stand dialog takes the item out of its stand, as the GONE stand
		// header on details confirms later.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		PazarMapView market = (PazarMapView) edit.findViewById(R.id.pazar_map);
		// Tapping the market map starts a picker; its answer is faked with pazarId 4, which
		// details must then show.
		market.getChildAt(0).performClick();
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("pazarId", 4));
		edit.getButtonSet().getButton("save").performClick();
		waitFor(() -> edit.isFinishing());
		// The editor's result goes back to details with the intent the editor was started with.
		shadowOf(details).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		View entry = ((ViewGroup) details.findViewById(R.id.comments_container)).getChildAt(0);
		assertEquals("iPhone 5 16GB, kutusuyla", ((TextView) entry.findViewById(R.id.body)).getText().toString());
		// The price was typed as "600,50" and is shown as "600.50": the comma was taken as the
		// decimal separator.
		assertEquals("600.50", ((TextView) entry.findViewById(R.id.price)).getText().toString());
		assertEquals(View.GONE, details.findViewById(R.id.stand_header).getVisibility());
		assertEquals(4, ((PazarMapView) details.findViewById(R.id.pazar_map)).getPazarId());

		// Delete: only once a reason is picked.
		// (the editor restarted by Android, as on a rotation, shows the item again)
		details.findViewById(R.id.edit_button).performClick();
		// recreate() destroys and rebuilds the editor; the check below shows the item is loaded
		// again into the new instance.
		final ItemEditActivity again = Robolectric.buildActivity(ItemEditActivity.class,
				shadowOf(details).getNextStartedActivity()).setup().recreate().get();
		assertEquals("iPhone 5 16GB, kutusuyla", ((EditText) again.findViewById(R.id.description)).getText().toString());
		again.getButtonSet().getButton("del").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The delete button is disabled until a reason is chosen in the list.
		assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
		shadowOf(dialog).clickOnItem(0);
		// In this dialog the negative button is the one that carries out the delete.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Running the main looper lets work posted by the dialog click start before finishing is
		// polled.
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> again.isFinishing());
		assertEquals(again.getString(R.string.item_deleted), ShadowToast.getTextOfLatestToast());
		// After the delete the server answers NOT_FOUND for the item's path.
		assertEquals("NOT_FOUND", MyItemsTest.call("/items/i1", null));
	}
}
