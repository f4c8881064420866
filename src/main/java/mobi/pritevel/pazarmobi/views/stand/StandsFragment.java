/*
 * Lists stands in a single adapter group and opens a stand's item list when one is tapped. load
 * fetches either all stands or, when favMode is set, the user's followed stands, and fills the
 * adapter once the JSON parses. mIsLoaded then stops later non-forced loads from fetching again.
 * The "follows" command opens StandListActivity, which hosts another instance of this fragment in
 * favMode.
 */
package mobi.pritevel.pazarmobi.views.stand;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import mobi.pritevel.pazarmobi.BaseListFragment;
import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.BaseModel;
import mobi.pritevel.pazarmobi.data.Stand;
import mobi.pritevel.pazarmobi.utils.Log;
import mobi.pritevel.pazarmobi.utils.MyAdapter;
import mobi.pritevel.pazarmobi.utils.PMRequestListener;
import mobi.pritevel.pazarmobi.views.item.ItemListActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class StandsFragment extends BaseListFragment {

    /**
     * Chooses the endpoint used by load, so it has to be set before the first load.
     */
    public boolean favMode;

    public int getTitle() {
        return R.string.tab_stands;
    }

    public int getIcon() {
        return R.drawable.icon_stand;
    }

    public void init() {
        // The only group; fillAdapter later fills it as group 0.
        mAdapter.addGroup( new MyAdapter.ListItemGroup(null, R.layout.stand_list_row) );
    }

    public void handleCommand(String name) {
        if ( "follows".equals(name) ) {
            startActivity(new Intent(getActivity(), StandListActivity.class));
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if ( getListView()!=null )
            getListView().setDividerHeight(1);
        else {
            Log.e(PM.TAG, "stand list view null");
        }
        return v;
    }

    public void load(boolean forceReload) {
        Log.i(PM.TAG, "isDetached:"+isDetached()+", isAdded:"+isAdded()+", isHidden:"+isHidden()+", isVisible:"+isVisible());

        // Nothing is requested until the fragment is added; the caller must call load again later.
        if ( !isAdded() ) return;

        String path =  favMode ? "/me/follows" : "/stands";

        // mIsLoaded becomes true only after a successful parse, so after a failed or malformed
        // response the next non-forced load tries again.
        if ( forceReload || !mIsLoaded ) {
            req().get(path, new PMRequestListener() {
                public void onComplete(boolean success, Object data) {
                    if (success) {
                        try {
                            List<Stand> stands = BaseModel.parseJson(((JSONObject) data).getJSONObject("stands"), Stand.class);
                            fillAdapter(stands);
                            mIsLoaded = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    protected void onItemClick(MyAdapter.ListAdapterBindable obj) {
        Stand stand = (Stand) obj;
        Intent intent = new Intent(getActivity(), ItemListActivity.class);
        // The stand is passed under the key "stand", the same key StandEditActivity and
        // StandInfoActivity read.
        intent.putExtra("stand", stand);
        startActivity(intent);
    }

    private void fillAdapter(List<Stand> stands) {
        Log.i(PM.TAG, "filling "+stands.size()+" stands.");
        // Hands the parsed stands to group 0, the group init created, then tells the list to
        // redraw.
        mAdapter.getGroup(0).fill(stands, false);
        mAdapter.notifyDataSetChanged();
    }
}
