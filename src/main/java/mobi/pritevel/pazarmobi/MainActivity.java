/*
 * Main tabbed screen: five list fragments in a ViewPager kept in step with action-bar tabs, plus
 * per-tab command buttons whose tag string is passed to the selected tab's handleCommand. A static
 * instance lets other code invalidate a tab or trigger a message check. onStart either performs
 * first-launch work (location, message check, forced browse load) or restores the last tab and
 * soft-loads it. Tabs after stands require a signed-in user; choosing one without a user opens
 * login instead. Activity results are forwarded to the active Facebook session.
 */
package mobi.pritevel.pazarmobi;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.util.AQUtility;
import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

import mobi.pritevel.pazarmobi.utils.CommunicationManager;
import mobi.pritevel.pazarmobi.utils.Log;
import mobi.pritevel.pazarmobi.views.chat.ConversationListFragment;
import mobi.pritevel.pazarmobi.views.item.ItemListFragment;
import mobi.pritevel.pazarmobi.views.login.LoginActivity;
import mobi.pritevel.pazarmobi.views.profile.ProfileFragment;
import mobi.pritevel.pazarmobi.views.sell.MyItemsFragment;
import mobi.pritevel.pazarmobi.views.stand.StandsFragment;

public class MainActivity extends BaseActivity implements ActionBar.TabListener {
	
	
	/**
	 * Indices follow the order fragments are added in SectionsPagerAdapter: browse, stands, my
	 * items, conversations, profile.
	 */
	public static final int TAB_BROWSE = 0;
	public static final int TAB_PROFILE = 4;
	public static final int TAB_CONVERSATIONS = 3;
	public static final int TAB_MY_ITEMS = 2;
	public static final int TAB_STANDS = 1;	
	
	
	/**
	 * Set in onCreate and onStart and cleared in onDestroy; the static helpers do nothing while it
	 * is null.
	 */
	private static MainActivity sInstance;
	/**
	 * True between onStart and onStop; BaseListFragment.invalidate reloads immediately only while
	 * this is true.
	 */
	public boolean isActive;

	public static MainActivity getInstance() {
		return sInstance;
	}

	public static void invalidateTab(int tabIndex) {
		if (sInstance != null)
			sInstance.get(tabIndex).invalidate();
	}
	
	public static void checkMessages() {
		if(sInstance != null) {
			sInstance.getComManager().checkMessages();
		}
	}

	private CommunicationManager mComManager;

	public CommunicationManager getComManager() {
		return mComManager;
	}

	/**
	 * The fragments that are used as the sections. Will be initialized in
	 * {@link #onCreate(Bundle)} as we need a reference to the
	 * {@link FragmentManager}.
	 */
	private SectionsPagerAdapter tabs;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	private ViewPager mViewPager;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		sInstance = this;
		// Reset so the following onStart sees zero and takes the first-launch path;
		// BaseActivity.onStart increments it only when super.onStart runs at the end of onStart.
		App.activityCount = 0;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		View.OnClickListener onCommand = 
		new View.OnClickListener() {
			public void onClick(View v) {
				Log.i(PM.TAG, "command");
				getSelectedTab().handleCommand((String)v.getTag());
			}
		};
		
		// The radius button is added only when Google Play services are available.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {			
			getButtonSet().addButton(TAB_BROWSE, 0, R.drawable.bt_radius, 0, onCommand).setTag("radius");			
		}
		getButtonSet().addButton(TAB_BROWSE, 0, R.drawable.bt_like, 0, onCommand).setTag("fav");
		getButtonSet().addButton(TAB_STANDS, 0, R.drawable.bt_like, 0, onCommand).setTag("follows");
		// Created hidden; once visible, its "newstand" tag is routed through onCommand like the
		// other buttons.
		View btCreateStand = getButtonSet().addButton(TAB_MY_ITEMS, R.string.create_stand, 0, 0, onCommand);
		btCreateStand.setTag("newstand");
		btCreateStand.setVisibility(View.GONE);
		getButtonSet().addButton(TAB_MY_ITEMS, R.string.shoot_to_sell, 0, 0, onCommand).setTag("sell");
		getButtonSet().addButton(TAB_PROFILE, R.string.purchase, 0, 0, onCommand).setTag("purchase");

		mComManager = new CommunicationManager(this);
		mComManager.loadPazars();	

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		tabs = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(tabs);
		// Swiping selects the matching action-bar tab, which runs onTabSelected and keeps title,
		// buttons and loading in step.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});

		// The action bar selects the first tab added, so onTabSelected runs for the browse tab
		// during this loop.
		for (int i = 0; i < tabs.getCount(); i++) {
			ActionBar.Tab tab = actionBar.newTab().setCustomView(R.layout.actionbar_custom_view).setContentDescription(tabs.getPageTitle(i)).setTabListener(this);
			
			((ImageView) tab.getCustomView().findViewById(R.id.icon)).setImageResource(tabs.getPageIcon(i));
			((ImageView) tab.getCustomView().findViewById(R.id.badge)).setVisibility(View.GONE);
			actionBar.addTab(tab);
		}
		
		((ItemListFragment)get(TAB_BROWSE)).mSearchView = getButtonSet().addSearchView(TAB_BROWSE);		
	}
	
	public BaseListFragment get(int idx) {
		return tabs.get(idx);
	}

	private int lastSelectedTab = -1;
	
    @Override
    public void onStart() { 
    	sInstance = this;
    	isActive = true;
    	// Read before super.onStart, because BaseActivity.onStart increments the counter.
    	if(App.activityCount == 0) { //if app is just started
    		Log.e(PM.TAG, "FIRST LAUNCH!");
    		App.loc.onStart(); //ask for location
    		mComManager.checkMessages();  
    		get(TAB_BROWSE).load(true);    		
    	} else {
    		// lastSelectedTab stays -1 until some tab has been selected without redirecting to
    		// login.
    		if(lastSelectedTab > -1) {
    			ActionBar ab = getSupportActionBar();
    			ab.setSelectedNavigationItem(lastSelectedTab);
    		}
    		
    		getSelectedTab().load(false);    		
    	}
    	updateBadges();
        super.onStart();
    }

    @Override
    public void onStop() {
    	isActive = false;
    	App.loc.onStop();
        super.onStop();
        
        // Starts an asynchronous AQuery cache cleanup after the screen stops.
        AQUtility.cleanCacheAsync(getApplicationContext(), 4000000, 2000000);
    }
    
    @Override
    protected void onDestroy() {
		sInstance = null;
 		super.onDestroy();
 	}
	
    
    

    public void updateBadges() {
    	Log.i(PM.TAG, "updating badges");
    	ActionBar actionBar = getSupportActionBar();
    	// Assumes exactly five tabs, matching SectionsPagerAdapter.
    	for(int i=0;i<5;i++) {    		
    		actionBar.getTabAt(i).getCustomView().findViewById(R.id.badge).setVisibility(get(i).isBadgeVisible()?View.VISIBLE:View.GONE);
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {    	
        getSupportMenuInflater().inflate(R.menu.reload, menu);
        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {		
		if (item.getItemId() == R.id.action_reload) {			
			getSelectedTab().load(true);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}


	// fragment stuff
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		int idx = tab.getPosition();
		// For example, choosing tab 3 without a user starts LoginActivity and leaves
		// lastSelectedTab, the pager, the title and the button group unchanged.
		if(idx>TAB_STANDS && App.currentUser() == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);					
		} else {
			lastSelectedTab = idx;		
			mViewPager.setCurrentItem(idx);
			setTitle(tabs.getPageTitle(idx));
			getButtonSet().setActiveGroup(idx);
			getSelectedTab().load(false);	
		}
	}

	/**
	 * Creates the five fragments once in its constructor and returns those same instances from
	 * getItem, so the pager and get(i) share them.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		List<BaseListFragment> mFragments = new ArrayList<BaseListFragment>();

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			mFragments.add(new ItemListFragment());
			mFragments.add(new StandsFragment());
			mFragments.add(new MyItemsFragment());
			mFragments.add(new ConversationListFragment());
			mFragments.add(new ProfileFragment());			
		}
		
		public BaseListFragment get(int idx) {
			return (BaseListFragment) getItem(idx);
		}

		@Override
		public Fragment getItem(int i) {
			return mFragments.get(i);
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public CharSequence getPageTitle(int i) {
			int t = get(i).getTitle();
			// A title resource of 0 means the tab has no title.
			return t == 0 ? null : getString(t);
		}
		
		public int getPageIcon(int i) {
			return get(i).getIcon();
		}
	}

	public BaseListFragment getSelectedTab() {
		// The index comes from the action bar's selected tab, not from the pager.
		return get(getSupportActionBar().getSelectedTab().getPosition());
	}	

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(PM.TAG, "MainActivity.onActivityResult req: " + requestCode + ", res:" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);

		// Forwards the result so a Facebook login started from this activity can finish.
		if (Session.getActiveSession() != null)
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);

	}

}
