/*
 * Hosts a StandsFragment in favourites mode, which lists the stands the user follows. A reload
 * menu action forces a refetch.
 */
package mobi.pritevel.pazarmobi.views.stand;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import mobi.pritevel.pazarmobi.BaseActivity;
import mobi.pritevel.pazarmobi.R;

public class StandListActivity extends BaseActivity {
    StandsFragment mStandsFragment;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStandsFragment = new StandsFragment();
        mStandsFragment.favMode = true;
        RelativeLayout rl = new RelativeLayout(this);
        rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A fixed id lets the fragment transaction attach to this container, which is built in
        // code.
        rl.setId(123456);
        setContentView(rl);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(rl.getId(), mStandsFragment, "itemlist" );
        ft.commit();

        setTitle(R.string.likes);
    }

    @Override
    public void onAttachedToWindow() {
        // Loads once the window is attached. load(false) fetches only if the fragment has not
        // loaded yet, and it returns early if the fragment is not added.
        mStandsFragment.load(false);
        super.onAttachedToWindow();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.reload, menu);
        return true;
    }


    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Reload forces a fetch even after a successful load.
        if (item.getItemId() == R.id.action_reload )
            mStandsFragment.load(true);
        else
            handled = super.onOptionsItemSelected(item);

        return handled;
    }
}
