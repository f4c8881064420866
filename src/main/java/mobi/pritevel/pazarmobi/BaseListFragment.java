/*
 * Base for the tabbed list screens. Each fragment creates a MyAdapter in onCreate and inflates a
 * layout, the default list layout unless changed, that must contain a list view and a message bar.
 * Taps on adapter entries that are ListItem are unwrapped and passed to the subclass's
 * onItemClick. invalidate reloads at once when this fragment is the selected tab of an active
 * MainActivity and otherwise clears the loaded flag; subclasses supply icon, title, init and load.
 */
package mobi.pritevel.pazarmobi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mobi.pritevel.pazarmobi.utils.Log;
import mobi.pritevel.pazarmobi.utils.MyAdapter;
import mobi.pritevel.pazarmobi.utils.PMRequest;

public abstract class BaseListFragment extends Fragment implements AdapterView.OnItemClickListener {
    private ListView mListView;
    private int mLayoutId = R.layout.default_list_view;
    protected TextView mMessageBar;
    /**
     * Null means not computed since invalidateBadge, and isBadgeVisible reports that as false.
     */
    protected Boolean _badgeVisible;
    protected boolean mIsLoaded;

    public boolean isBadgeVisible() {
        return _badgeVisible==null?false:_badgeVisible;
    }

    public void invalidateBadge() {
        _badgeVisible=null;
    }

    protected ListView getListView() {
        return mListView;
    }

    /**
     * Null when the fragment is detached; otherwise the host's request helper, which requires the
     * host to be a BaseActivity.
     */
    protected PMRequest req() {
        return getActivity() != null ? ((BaseActivity) getActivity()).req() : null;
    }

    protected MyAdapter mAdapter;


    /**
     * Before onCreateView there is no list view, so the adapter is only stored and onCreateView
     * attaches it later.
     */
    protected void setListAdapter(MyAdapter adapter) {
        mAdapter = adapter;
        if (getListView() != null) {
            getListView().setAdapter(adapter);
        }
    }

    protected void setMessage(int text) {
        setMessage(getString(text));
    }

    /**
     * Null hides the bar and any other text shows it; before the view exists the call has no
     * effect.
     */
    protected void setMessage(String text) {
        if (mMessageBar != null) {
            if (text == null) {
                mMessageBar.setVisibility(View.GONE);
            } else {
                mMessageBar.setVisibility(View.VISIBLE);
                mMessageBar.setText(text);
            }

        }
    }

    public abstract int getIcon();

    public abstract int getTitle();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new MyAdapter(getActivity());
        setListAdapter(mAdapter);
        // init runs after the adapter is set, so subclasses can fill mAdapter there.
        init();
    }

    protected abstract void init();

    protected abstract void onItemClick(MyAdapter.ListAdapterBindable item);

    /**
     * Takes effect only if called before onCreateView.
     */
    public void setLayoutId(int layoutId) {
        mLayoutId = layoutId;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the layout's root element to be a RelativeLayout.
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(mLayoutId, container, false);
        mListView = (ListView) rootView.findViewById(R.id.list_view);
        mMessageBar = (TextView) rootView.findViewById(R.id.message_bar);
        if (mAdapter != null) {
            mListView.setAdapter(mAdapter);
        }
        mListView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Entries of any other type are ignored.
        Object obj = mAdapter.getItem(position);
        if (obj instanceof MyAdapter.ListItem) {
            onItemClick(((MyAdapter.ListItem) obj).getData());
        }
    }

    public void handleCommand(String cmd) {
        Log.i(PM.TAG, "cmd: " + cmd);
    }

    public abstract void load(boolean force);

    /**
     * Otherwise only mIsLoaded is cleared, leaving the reload to the subclass's load logic.
     */
    public void invalidate() {
        if (MainActivity.getInstance() != null && MainActivity.getInstance().isActive && MainActivity.getInstance().getSelectedTab() == this) {
            load(true);
        } else
            mIsLoaded = false;
    }

}
