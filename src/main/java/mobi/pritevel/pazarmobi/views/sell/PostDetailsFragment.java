/*
 * Holds the editable details of an item being posted (description, price, stand, pazar and the
 * comments flag) for a host that reads them back through the getters. Setters may run before the
 * view exists: each stores its value in a field, and onCreateView applies the stored values to the
 * freshly inflated widgets. Every getter except getStandId reads the widgets, so they need the
 * view. The callback must be set before the view is created or setCaption is called, since both
 * call it to report whether a description is present.
 */
package mobi.pritevel.pazarmobi.views.sell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

import mobi.pritevel.pazarmobi.App;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Stand;
import mobi.pritevel.pazarmobi.utils.ViewUtil;
import mobi.pritevel.pazarmobi.views.flag.FlagActivity;
import mobi.pritevel.pazarmobi.views.pazar.PazarSelectionActivity;
import mobi.pritevel.pazarmobi.widgets.PazarMapView;

public class PostDetailsFragment extends Fragment {

    /**
     * Read only in onCreateView, so it must be set before the view is created; true hides the flag
     * button.
     */
    public boolean hideFlagWarning;
    private CheckBox mAllowComments;
    /**
     * Checkbox state stored for onCreateView when setAllowComments runs before the view exists.
     */
    boolean mAllowCommentsValue;
    private EditText mDescription;
	/**
	 * Null means no stand; getStandId turns that into an empty string.
	 */
	private String mSelectedStandId;
	private TextView mStand;
	private View mStandSelect;
	private EditText mPrice;
	/**
	 * Price kept for onCreateView, which applies it only when it is above 0.
	 */
	private double mPriceValue;
	private String mCaption;
    private PazarMapView mPazar;
	/**
	 * Pazar handed to the map widget when onCreateView builds it.
	 */
	private int mPazarId;
	
	/**
	 * onSetReady reports whether the description is non-empty, onPazarIdChanged reports a pazar
	 * picked inside this form, and onFragmentReady fires once onCreateView has wired every widget.
	 */
	public interface ItemEditorCallback {
		public void onSetReady(boolean ready);
        public void onPazarIdChanged(int pazarId);
        public void onFragmentReady();
	}
	public ItemEditorCallback callback;
	
	/**
	 * Stores the caption for onCreateView and reports readiness at once, so an empty caption
	 * reports not ready; callback must already be set.
	 */
	public void setCaption(String caption) {
		mCaption = caption;
		if ( mDescription != null )
			mDescription.setText(caption);
		callback.onSetReady(caption.length() > 0);
	}
	public String getCaption() {
		return mDescription.getText().toString();
	}
	/**
	 * The id is stored even when there is no view or no stand matches. With a view but no user
	 * stands, or an id not in the list, the label is left unchanged.
	 */
	public void setStandId(String standId) {
		mSelectedStandId = standId;
		if ( mStand != null ){
			if ( standId == null )
				mStand.setText(R.string.not_in_stand);
			else {
		
				if ( App.currentUser().stands == null || App.currentUser().stands.size() <= 0 )
					return;
				
				for ( Stand st : App.currentUser().stands ){
					if ( st._id.equals(standId) ){
						mSelectedStandId = st._id;
						mStand.setText(st.name);
						break;
					}
				}
			}
		}
	}
	public String getStandId(){
        if ( mSelectedStandId == null )
            return "";
		return mSelectedStandId;
	}
	/**
	 * Formats with two decimals and drops a zero fraction: 12.5 shows as 12.50 and 12.0 as 12.
	 * DecimalFormat follows the default locale, hence the check for ',00' as well as '.00'. A
	 * price of 0 or less clears the field.
	 */
	public void setPrice(Double price) {
		mPriceValue = price;
		if ( mPrice != null ){
            if ( price > 0 ) {
                DecimalFormat df = new DecimalFormat("0.00");
                String priceText = df.format(price);
                if (priceText.endsWith(".00") || priceText.endsWith(",00"))
                    priceText = priceText.substring(0, priceText.length()-3);
                mPrice.setText(priceText);
            } else {
                mPrice.setText("");
            }
		}
	}
	public void setPazarId(int pazarId) {
		mPazarId = pazarId;
		if ( mPazar != null )
			mPazar.setPazarId(pazarId);
	}

	/**
	 * Without a view only the stored value changes; onCreateView applies it later.
	 */
	public void setAllowComments(boolean allowComments) {
		if ( mAllowComments != null )
			mAllowComments.setChecked(allowComments);
		mAllowCommentsValue = allowComments;
	}
	public boolean getAllowComments() {
		return mAllowComments.isChecked();
	}

	/**
	 * Unparseable or empty text gives 0, which the caller treats as "no price". A ',' separator,
	 * as setPrice formats under some locales, reads as '.'.
	 */
	public double getPrice() {
		String text = mPrice.getText().toString().replace(',', '.');
		double price = 0;
		try {
			price = Double.valueOf(text);
		} catch ( Exception e ){} 
		
		return price;
	}

	/**
	 * Reads the map widget, so it reflects picks made in this form as well as setPazarId.
	 */
	public int getPazarId() {
		return mPazar.getPazarId();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.post_details, container, false);
		mPazar = (PazarMapView) rootView.findViewById(R.id.pazar_map);
		mPazar.setPazarId(mPazarId);
		mPazar.setOnPazarClickListener(new PazarMapView.PazarClickListener() {
			
			@Override
			public void onPazarClick(int pazarId) {
				Intent intent = new Intent(getActivity(), PazarSelectionActivity.class);
				// Passes the current pazar so the picker can preselect it. The request code is
				// matched in onActivityResult.
				intent.putExtra("pazarId", mPazar.getPazarId());
				startActivityForResult(intent, PazarSelectionActivity.REQUEST_CODE);
			}
		});
        mAllowComments = (CheckBox) rootView.findViewById(R.id.allowComments);
		mAllowComments.setChecked(mAllowCommentsValue);
		mDescription  =  (EditText) rootView.findViewById(R.id.description);
		mPrice  =  (EditText) rootView.findViewById(R.id.price);
		mStand = (TextView) rootView.findViewById(R.id.stand);
		mStandSelect = rootView.findViewById(R.id.stand_select);
		final DialogInterface.OnClickListener onStandSelected = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Entry 0 is the 'not in stand' item that the list prepends, so entry n maps to
				// stand n-1: picking 2 selects stands.get(1).
				if ( which == 0 ){
					mStand.setText(R.string.not_in_stand);
					mSelectedStandId = null;
				}
				else {
					Stand stand = App.currentUser().stands.get(which-1);
					mStand.setText(stand.name);
					mSelectedStandId = stand._id;
				}
				
				
				dialog.dismiss();
				
			}
		};
		mStandSelect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				List<Stand> userStands = App.currentUser().stands;
				// With no stands the tap does nothing; the selector is hidden below in that case
				// anyway.
				if ( userStands != null && userStands.size() > 0 ){
					String[] standNames = new String[userStands.size()+1];
					// Stays 0, the 'not in stand' entry, when no stand is selected or the selected
					// id is not in the list.
					int selectedIndex = 0;
					standNames[0] = getString(R.string.not_in_stand);
					for ( int i =0; i < userStands.size(); i++ ){
						standNames[i+1] = userStands.get(i).name;
						if ( mSelectedStandId != null && userStands.get(i)._id.equals(mSelectedStandId) )
							selectedIndex = i+1;
					}
					
					ViewUtil.showAlert(getActivity(), getString(R.string.stand), standNames, onStandSelected, selectedIndex);
				}
				
			}
		});
		// Hides the selector for users without stands; otherwise puts the stored stand's name on
		// the label.
		if ( App.currentUser().stands == null || App.currentUser().stands.size() <= 0 ){
			mStandSelect.setVisibility(View.GONE);
		} else {
			setStandId(mSelectedStandId);
		}
		// Skipped at 0 or below, leaving the field empty.
		if ( mPriceValue > 0 )
			setPrice(mPriceValue);

        // Attached after setChecked restores the stored state, so restoring a checked box shows no
        // warning; each later check shows it.
        mAllowComments.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean is_checked) {
                if ( is_checked == true ){
                    AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
                    bld.setTitle(R.string.warning);
                    bld.setMessage(R.string.allow_comments_warning);
                    bld.setNeutralButton(R.string.ok, null);
                    bld.create().show();
                }
            }
        });

		// Every edit reports whether the description is non-empty, which the host uses to show or
		// hide its button.
		mDescription.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable stext) {
				if ( mDescription.getText().length() > 0) {
					callback.onSetReady(true);
				} else {
					callback.onSetReady(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence text, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence text, int start, int before,
					int count) {}
		});	

		// setText fires the watcher above, which reports readiness; without a stored caption the
		// form starts as not ready.
		if ( mCaption != null ){
			mDescription.setText(mCaption);
		} else {
			callback.onSetReady(false);
		}

	    // Forces the soft keyboard open; onPause hides it again.
	    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		RelativeLayout flagButton = (RelativeLayout) rootView.findViewById(R.id.flag_button);
        if (hideFlagWarning == false) {
            flagButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), FlagActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            flagButton.setVisibility(View.GONE);
        }
		// Called last, after every stored value is on screen.
		callback.onFragmentReady();

		
		return rootView;

	}

	@Override
	public void onPause(){
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Needs the view's window token, so this runs before super.onPause while the view still
		// exists.
		imm.hideSoftInputFromWindow(getView().getApplicationWindowToken(), 0);
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if ( requestCode == PazarSelectionActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK ){ // pazar select
			// A missing extra gives 0.
			int pazarId = intent.getIntExtra("pazarId", 0);
			mPazarId = pazarId; // kept for a view built again
			mPazar.setPazarId(pazarId);
			// Keeps the host's pazar in step, since the host sends its own copy when posting.
			callback.onPazarIdChanged(pazarId);
		}
	}

	/**
	 * Only the description, price and map are toggled; the stand selector and comments box stay as
	 * they are.
	 */
	public void enabled(boolean b) {
		mDescription.setEnabled(b);
		mPrice.setEnabled(b);
		mPazar.setEnabled(b);
	}
}
