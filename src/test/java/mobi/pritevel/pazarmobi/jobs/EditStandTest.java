/*
 * Opens an existing stand from the My Items tab, renames it and saves, then opens it again and
 * deletes it. The form must show the stored name, phone and map position. Each editor is built
 * from the intent Main started for a result. Its result is forwarded to Main, which reloads, and
 * the list is polled for the new name and then for its absence. standRow is static and shared with
 * CreateStandTest.
 */
package mobi.pritevel.pazarmobi.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.MapAccess;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Stand;
import mobi.pritevel.pazarmobi.utils.MyAdapter;
import mobi.pritevel.pazarmobi.views.stand.StandEditActivity;

/** A stand row on My Items opens its form; save updates it, delete removes it. */
public class EditStandTest extends AppTestCase {
	@Test
	public void editThenDeleteStand() throws Exception {
		signIn("fb-ayse");
		final MainActivity main = startMain();
		main.getActionBar().setSelectedNavigationItem(MainActivity.TAB_MY_ITEMS);
		// The list is taken from the My Items fragment's view; standRow reads it again after each
		// reload.
		final ListView list = (ListView) main.get(MainActivity.TAB_MY_ITEMS).getView().findViewById(R.id.list_view);
		waitFor(new Condition() {
			public boolean met() {
				return standRow(list, "Ayşe'nin Köşesi") >= 0;
			}
		});

		StandEditActivity edit = open(main, list, standRow(list, "Ayşe'nin Köşesi"));
		EditText name = (EditText) edit.findViewById(R.id.stand_name);
		assertEquals("Ayşe'nin Köşesi", name.getText().toString());
		assertEquals("0532 111 22 33", ((EditText) edit.findViewById(R.id.stand_gsm_phone)).getText().toString());
		// The marker shows the stand's stored position before anything is changed.
		assertEquals(29.0275, MapAccess.marker(edit).longitude, 1e-9);
		name.setText("Ayşe'nin Dükkanı");
		CreateStandTest.button(edit.getButtonSet(), edit.getString(R.string.save)).performClick();
		final StandEditActivity e = edit;
		waitFor(new Condition() {
			public boolean met() {
				return e.isFinishing();
			}
		});
		// the result goes back to My Items, which reloads
		shadowOf(main).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
		waitFor(new Condition() {
			public boolean met() {
				return standRow(list, "Ayşe'nin Dükkanı") >= 0;
			}
		});

		edit = open(main, list, standRow(list, "Ayşe'nin Dükkanı"));
		edit.findViewById(R.id.delete).performClick();
		// getLatestDialog is used and cast, since the confirm dialog is looked up as a plain
		// dialog.
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final StandEditActivity d = edit;
		waitFor(new Condition() {
			public boolean met() {
				// Both conditions are needed: the editor must close and the reload must have
				// dropped the renamed stand.
				return d.isFinishing() && standRow(list, "Ayşe'nin Dükkanı") < 0;
			}
		});
		assertEquals(edit.getString(R.string.stand_deleted), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * performItemClick with a null view, the row position and id 0 is enough for the list's click
	 * handler, which starts the editor for a result.
	 */
	StandEditActivity open(MainActivity main, ListView list, int row) throws Exception {
		list.performItemClick(null, row, 0);
		return Robolectric.buildActivity(StandEditActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
	}

	/**
	 * Scans every row and skips any that is not a ListItem or whose data is not a Stand. Names are
	 * compared exactly. It returns the first match's index, or -1 if there is none; callers also
	 * use -1 to wait for a removal.
	 */
	static int standRow(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof MyAdapter.ListItem && ((MyAdapter.ListItem) row).getData() instanceof Stand
					&& name.equals(((Stand) ((MyAdapter.ListItem) row).getData()).name))
				return i;
		}
		return -1;
	}
}
