/*
 * Serves as an action bar custom view: a title, a hidden progress spinner beside it, and
 * right-aligned horizontal button containers keyed by group number. getButtonContainer creates a
 * container the first time its group is referenced, and setActiveGroup swaps which container is
 * visible. attachToActionBar creates the title view, so it must run before setTitle. Buttons can
 * be added before or after it. A SearchView added to a group hides that container's other children
 * while it is expanded.
 */
package mobi.pritevel.pazarmobi.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.androidquery.AQuery;

import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.utils.Log;

public class ButtonSet extends RelativeLayout implements View.OnLayoutChangeListener {

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    private ProgressBar mProgressBar;

    /**
     * Starts at 0, so group 0's container is shown by default and every other group's container
     * starts GONE.
     */
    private int mCurrentActiveGroup;
    /**
     * Every container gets the same ALIGN_PARENT_RIGHT rule, so containers overlap; this is why
     * only one is kept visible.
     */
    private SparseArray<LinearLayout> mButtonContainers;
    private TextView mTitleView;

    public void setTitle(CharSequence title) {
        mTitleView.setText(title);
    }

    public void setTitle(int title) {
        // The log line resolves the id with getString, so an id that is not a string resource
        // throws here before setText runs.
        Log.i(PM.TAG, "setTitle: " + title + " " + getResources().getString(title));
        mTitleView.setText(title);
    }

    public ButtonSet(Context context) {
        super(context);
        mCurrentActiveGroup = 0;
        mButtonContainers = new SparseArray<LinearLayout>();
        mProgressBar = new ProgressBar(context);
    }

    private LinearLayout getButtonContainer(int group) {
        LinearLayout c;
        if(mButtonContainers.get(group) == null) {
            c = new LinearLayout(getContext());
            c.setOrientation(LinearLayout.HORIZONTAL);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            lp.addRule(ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            c.setLayoutParams(lp);
            addView(c);
            mButtonContainers.append(group, c);
            // A container made for an inactive group is hidden at once; for example, addButton(2,
            // ...) while group 0 is active creates group 2 already GONE.
            if(group != mCurrentActiveGroup) {
                c.setVisibility(GONE);
            }
        }
        else {
            c = mButtonContainers.get(group);
        }
        return c;
    }

    /**
     * Both lookups go through getButtonContainer, so switching to a group never used before
     * creates an empty container for it.
     */
    public void setActiveGroup(int group) {
        if(group != mCurrentActiveGroup) {
            getButtonContainer(mCurrentActiveGroup).setVisibility(View.GONE);
            getButtonContainer(group).setVisibility(View.VISIBLE);
            mCurrentActiveGroup = group;
        }
    }

    public void attachToActionBar(android.app.ActionBar actionBar) {
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(this, new android.app.ActionBar.LayoutParams(android.app.ActionBar.LayoutParams.MATCH_PARENT,
                android.app.ActionBar.LayoutParams.MATCH_PARENT));
        mTitleView = new TextView(getContext());
        mTitleView.setTextSize(14f);
        mTitleView.setTextColor(Color.WHITE);
        // The fixed id lets the progress bar below be placed RIGHT_OF the title, and it must be
        // set before getId is read.
        mTitleView.setId(1234);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_VERTICAL);
        mTitleView.setLayoutParams(lp);
        addView(mTitleView);

        int progressSize = getResources().getDimensionPixelSize(R.dimen.progress_indicator_size);
        LayoutParams lp2 = new LayoutParams(progressSize, progressSize);
        lp2.addRule(RelativeLayout.RIGHT_OF, mTitleView.getId());
        lp2.addRule(CENTER_VERTICAL);
        mProgressBar.setLayoutParams(lp2);
        addView(mProgressBar);

        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Adds a text-only button to group 0 with the normal background.
     */
    public View addButton(int text, OnClickListener onClick) {
        return addButton(0, text, 0, 0, onClick);
    }

    /**
     * Searches every group and returns the first child whose tag equals the string, or null. None
     * of the add methods set tags, so callers must tag views themselves.
     */
    public View getButton(String tag) {
        for(int x = 0; x < mButtonContainers.size(); x++) {
            LinearLayout c = mButtonContainers.valueAt(x);
            for(int i = 0; i < c.getChildCount(); i++) {
                View child = c.getChildAt(i);
                if(child.getTag() != null && child.getTag().equals(tag)) {
                    return child;
                }
            }
        }
        return null;
    }

    public SearchView addSearchView(int group) {
        SearchView sv = new SearchView(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        sv.setLayoutParams(lp);
        getButtonContainer(group).addView(sv);
        // onLayoutChange casts its view to SearchView, so only SearchViews may be registered with
        // this listener.
        sv.addOnLayoutChangeListener(this);
        return sv;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // On each layout pass of the search view, an expanded (not iconified) view makes its
        // siblings INVISIBLE, which keeps their space. A collapsed view shows them again.
        SearchView sv = (SearchView)v;
        LinearLayout parent = (LinearLayout)sv.getParent();
        for(int i = 0;i < parent.getChildCount(); i++) {
            if(parent.getChildAt(i) != sv) {
                parent.getChildAt(i).setVisibility(sv.isIconified() ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Builds an ImageButton only when text is 0 and icon is positive; otherwise it builds a
     * Button, which is blank when both are 0. Any positive color picks the important background.
     * For example, (1, 0, someIcon, 1, l) gives an icon button with the important background in
     * group 1.
     */
    public View addButton(int group, int text, int icon, int color, OnClickListener onClick) {
        View bt;
        if(text == 0 && icon > 0) {
            ImageButton b = new ImageButton(getContext());
            b.setScaleType(ImageView.ScaleType.CENTER);
            if(color > 0)
                b.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_button_important));
            else
                b.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_button));
            if (icon > 0) b.setImageResource(icon);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            b.setLayoutParams(lp);
            b.setOnClickListener(onClick);
            bt = b;
            getButtonContainer(group).addView(bt);
        }
        else {
            Button b = new Button(getContext());
            bt = b;
            if (color > 0)
                b.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_button_important));
            else
                b.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_button));
            b.setTextSize(14f);

            b.setTextColor(Color.WHITE);
            if( text > 0 ) b.setText(getResources().getString(text));
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            b.setLayoutParams(lp);
            b.setOnClickListener(onClick);
            getButtonContainer(group).addView(bt);

        }
        return bt;
    }

    /**
     * Builds a borderless, padded icon button whose image AQuery loads from the URL, using its
     * memory and file caches, and places it in group 0.
     */
    public View addButton(String url, OnClickListener onClick) {
        ImageButton b = new ImageButton(getContext());
        b.setScaleType(ImageView.ScaleType.CENTER);
        b.setBackgroundColor(Color.TRANSPARENT);
        int m = getResources().getDimensionPixelSize(R.dimen.default_page_margin);
        b.setPadding(m, m, m, m);

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        AQuery aq = new AQuery(b);
        aq.id(b).image(url, true, true);
        b.setLayoutParams(lp);
        b.setOnClickListener(onClick);
        getButtonContainer(0).addView(b);
        return b;
    }
}
