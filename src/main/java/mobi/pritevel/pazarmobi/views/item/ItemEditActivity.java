/*
 * Lets the user edit or delete one of their items, which arrives as the "item" extra. The item's
 * values are copied into a PostDetailsFragment form, and the fragment reports back through the
 * editor callback to show or hide Save. Save posts the form fields to the server, returns the new
 * values as the activity result and closes the screen. Delete asks for a reason in a dialog and
 * then sends a delete request. Both paths mark the My Items tab as stale before finishing.
 */
package mobi.pritevel.pazarmobi.views.item;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

import mobi.pritevel.pazarmobi.App;
import mobi.pritevel.pazarmobi.BaseActivity;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Item;
import mobi.pritevel.pazarmobi.data.Stand;
import mobi.pritevel.pazarmobi.utils.Log;
import mobi.pritevel.pazarmobi.utils.PMRequestListener;
import mobi.pritevel.pazarmobi.utils.ViewUtil;
import mobi.pritevel.pazarmobi.views.sell.PostDetailsFragment;

public class ItemEditActivity extends BaseActivity implements View.OnClickListener, PostDetailsFragment.ItemEditorCallback {
	public static final int REQUEST_CODE = 125;
	private Item mItem;
	PostDetailsFragment mPostDetailsFragment;
	/**
	 * The root frame gets this id so that the fragment transaction has a container to add the form
	 * into.
	 */
	static final int VIEW_ID = 1234567;
	private View mSaveButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The form fragment is made anew below from the item, so none is brought back.
		super.onCreate(null);
		mItem = getIntent().getParcelableExtra("item");

		// The tags set here are what onClick compares to decide between saving and deleting.
		getButtonSet().addButton(R.string.delete, this).setTag("del");
		mSaveButton = getButtonSet().addButton(R.string.save, this);
		mSaveButton.setTag("save");


		RelativeLayout frame = new RelativeLayout(this);
		frame.setId(VIEW_ID);
		setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// The form is a fresh fragment that points back to this activity for readiness callbacks.
		mPostDetailsFragment = new PostDetailsFragment();
		mPostDetailsFragment.callback = this;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(VIEW_ID, mPostDetailsFragment);
		ft.commit();

		// commit only schedules the add, so these values are stored on the fragment object before
		// its view exists.
		mPostDetailsFragment.setPazarId(mItem.pazarId);
		mPostDetailsFragment.setCaption(mItem.caption);
		mPostDetailsFragment.setPrice(mItem.price);
		mPostDetailsFragment.setAllowComments(mItem.allowComments);
		// An item with no stand gives the form a null stand id.
		mPostDetailsFragment.setStandId(mItem.stand != null ? mItem.stand._id : null);
		mPostDetailsFragment.hideFlagWarning = true;


	}

	@Override
	public void onSetReady(boolean isReady) {
		// Save is shown only while the form reports its fields as ready.
		mSaveButton.setVisibility(isReady ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onFragmentReady() {

	}

	@Override
	public void onPazarIdChanged(int newPazarId) {

	}

	@Override
	public void onClick(View v) {
		if (v.getTag().equals("save")) {
			saveItem();
		} else if (v.getTag().equals("del")) {
			deleteItem();
		}
	}

	/**
	 * The dialog is kept in a field so the reason list's listener can reach its Delete button; a
	 * deleteReason of -1 means no reason has been picked yet.
	 */
	AlertDialog alertDialog;
	int deleteReason = -1;

	void deleteItem() {

		Context wrapper = new ContextThemeWrapper(ItemEditActivity.this, R.style.AlertDialogTheme);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(wrapper);
		// set title
		alertDialogBuilder.setTitle(R.string.confirm_delete_item);


		// Cancel sits on the positive button and Delete on the negative one, so the button that
		// gets enabled and disabled below is Delete.
		alertDialogBuilder.setPositiveButton(R.string.cancel, null);
		alertDialogBuilder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (deleteReason >= 0) {

					// The reason is sent one-based: picking the second reason (which = 1) sends
					// "/items/<id>/2".
					req().del("/items/" + mItem.getId() + "/" + (deleteReason + 1), new PMRequestListener() {
						@Override
						public void onComplete(boolean success, Object data) {
							if (success) {
								ViewUtil.showToast(ItemEditActivity.this, R.string.item_deleted);
								// My Items is invalidated on both delete and save so it
								// reloads.
								MainActivity.invalidateTab(MainActivity.TAB_MY_ITEMS);
								finish();
							}
						}
					});
				}
			}
		});
		alertDialogBuilder.setSingleChoiceItems(new String[]{getString(R.string.delete_reason_0),
						getString(R.string.delete_reason_1),
						getString(R.string.delete_reason_2),
						getString(R.string.delete_reason_3),
		}, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Delete becomes usable only once a reason has been chosen.
				alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
				deleteReason = which;
			}
		});

		// create alert dialog
		alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
		// A dialog's buttons exist only after show(), so Delete can be disabled only at this
		// point.
		alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);


	}

	private void saveItem() {
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("caption", mPostDetailsFragment.getCaption());
		// A price of 0 or less is sent as an empty string, so a price of 0 goes out as "".
		params.put("price", mPostDetailsFragment.getPrice() > 0 ? mPostDetailsFragment.getPrice() : "");

		params.put("pazarId", mPostDetailsFragment.getPazarId());
		params.put("standId", mPostDetailsFragment.getStandId());
		params.put("allowComments", mPostDetailsFragment.getAllowComments() ? "1" : "0");

		// The form stays locked while the request runs and is unlocked again only if the request
		// fails.
		mPostDetailsFragment.enabled(false);

		req().post("/items/" + mItem.getId(), params, new PMRequestListener() {

			@Override
			public void onComplete(boolean success, Object data) {
				if (success) {
					Log.i(PM.TAG, "data=" + data);

					// The caller receives the edited values; the stand is passed only if one of
					// the current user's stands matches the chosen stand id.
					Intent resultData = new Intent();
					resultData.putExtra("caption", mPostDetailsFragment.getCaption());
					resultData.putExtra("price", mPostDetailsFragment.getPrice());
					resultData.putExtra("pazarId", mPostDetailsFragment.getPazarId());

					if (App.currentUser().stands != null)
					for (Stand stand : App.currentUser().stands) {
						if (stand._id.equals(mPostDetailsFragment.getStandId())) {
							resultData.putExtra("stand", stand);
							break;
						}
					}

					setResult(RESULT_OK, resultData);
					MainActivity.invalidateTab(MainActivity.TAB_MY_ITEMS);
					finish();

				} else {
					mPostDetailsFragment.enabled(true);
				}
			}
		});


	}
}
