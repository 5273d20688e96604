package net.zalderen.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.List;
import java.util.Vector;

import net.zalderen.auxiliary.MainMenuMaker;
import net.zalderen.escholot.R;
import net.zalderen.fragments.TabsCampaignsFragment;
import net.zalderen.fragments.TabsMapFragment;
import net.zalderen.fragments.TabsMyCardsFragment;
import net.zalderen.fragments.TabsViewPager;
import net.zalderen.main.App;

/**
 * Hosts three sections: campaigns, map and my cards. Each is both an action-bar tab and a page of
 * the ViewPager. Tabs and pages are built in onResume, and only once Google Play services reports
 * SUCCESS.
 */
public class TabsActivity extends SherlockFragmentActivity implements
        ActionBar.TabListener {

    private static final String TAG = "TabsActivity";
    /**
     * Stays null until onResume builds the pages. List order must match the KEY_ constants. The
     * receivers and button handlers check for null, so they do nothing before that point.
     */
    List<Fragment> fragments;

    public int getFocusPosition() {
        return focusPosition;
    }

    /**
     * Written only by onTabSelected. It is 0 until a tab has been selected.
     */
    private int focusPosition;

    /**
     * These values serve at once as indexes into fragments, tab positions, pager pages and
     * getPageTitle cases. They must stay 0, 1, 2, in the order createTabFragments adds them.
     */
    private static final int KEY_CAMPAIGNS = 0;
    private static final int KEY_MAP = 1;
    private static final int KEY_MY_CARDS = 2;

    BroadcastReceiver repaintCampaignsBroadcastReceiver;
    BroadcastReceiver repaintLocationsBroadcastReceiver;
    BroadcastReceiver repaintMyCardsBroadcastReceiver;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a {@link FragmentPagerAdapter}
     * derivative, which will keep every loaded fragment in memory. If this
     * becomes too memory intensive, it may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);

        // Set up the action bar.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

    }

    @Override
    protected void onResume() {
        super.onResume();

        int result = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        Log.d(TAG, "isGooglePlayServicesAvailable: " + result);
        // On failure the error dialog is shown and nothing is built, so fragments stays null and
        // the next onResume checks again.
        if (result != ConnectionResult.SUCCESS) {
            Dialog localDialog = GooglePlayServicesUtil.getErrorDialog(result,
                    this, 0);
            localDialog.show();
        } else if (fragments == null) {
            // Reached at most once per activity instance. Without the null check, every resume
            // would add three more tabs.
            final ActionBar actionBar = getSupportActionBar();

            // Create the adapter that will return a fragment for each of the
            // three primary sections
            // of the app.
            fragments = createTabFragments();
            mSectionsPagerAdapter = new SectionsPagerAdapter(
                    getSupportFragmentManager(), fragments);

            // Set up the ViewPager with the sections adapter.
            mViewPager = (TabsViewPager) findViewById(R.id.pager);
            // mViewPager must be assigned before the tabs are added. Adding the first tab selects
            // it, which calls onTabSelected, and that dereferences mViewPager.
            mViewPager.setAdapter(mSectionsPagerAdapter);
            // Swiping a page selects the matching tab. Selecting a tab calls setCurrentItem with
            // the page already shown, so the two stay in step.
            mViewPager
                    .setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                        @Override
                        public void onPageSelected(int position) {
                            actionBar.setSelectedNavigationItem(position);
                        }
                    });

            // For each of the sections in the app, add a tab to the action bar.
            actionBar
                    .addTab(actionBar
                            .newTab()
                            .setText(mSectionsPagerAdapter.getPageTitle(KEY_CAMPAIGNS))
                            .setTabListener(this));
            // Tabs are added in key order so that a tab's position equals its page index.
            // onTabSelected depends on this.
            actionBar
                    .addTab(actionBar
                            .newTab()
                            .setText(mSectionsPagerAdapter.getPageTitle(KEY_MAP))
                            .setTabListener(this));
            actionBar
                    .addTab(actionBar
                            .newTab()
                            .setText(mSectionsPagerAdapter.getPageTitle(KEY_MY_CARDS))
                            .setTabListener(this));
        }

    }

    /**
     * Builds the pages in key order. Each page gets "section_number" set to its own key, e.g. the
     * map page gets 1.
     */
    private List<Fragment> createTabFragments() {

        List<Fragment> fragments = new Vector<Fragment>();

        Fragment fragment0;
        fragment0 = new TabsCampaignsFragment();
        Bundle args0 = new Bundle();
        args0.putInt("section_number", KEY_CAMPAIGNS);
        fragment0.setArguments(args0);

        Fragment fragment1;
        fragment1 = new TabsMapFragment();
        Bundle args1 = new Bundle();
        args1.putInt("section_number", KEY_MAP);
        fragment1.setArguments(args1);

        Fragment fragment2;
        fragment2 = new TabsMyCardsFragment();
        Bundle args2 = new Bundle();
        args2.putInt("section_number", KEY_MY_CARDS);
        fragment2.setArguments(args2);

        fragments.add(fragment0);
        fragments.add(fragment1);
        fragments.add(fragment2);

        return fragments;
    }

    /**
     * Receivers are new objects on every start and are unregistered in onStop. Repaint broadcasts
     * are sticky, so on every start the receivers get the latest one of each kind.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Campaigns
        repaintCampaignsBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG,
                        "Received intent net.zalderen.escholot.intent.actions.REPAINT_CAMPAIGNS");
                // onStart runs before onResume, and the pages may never be built if Play services
                // is unavailable. A broadcast can arrive in either window.
                if (fragments != null) {
                    // The cast holds only while list order matches KEY_CAMPAIGNS.
                    TabsCampaignsFragment fragment = (TabsCampaignsFragment) fragments
                            .get(KEY_CAMPAIGNS);
                    fragment.repaint();
                }
            }
        };

        // Locations
        repaintLocationsBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG,
                        "Received intent net.zalderen.escholot.intent.actions.REPAINT_LOCATIONS");
                if (fragments != null) {
                    TabsMapFragment fragment = (TabsMapFragment) fragments
                            .get(KEY_MAP);
                    fragment.repaint();
                }
            }
        };

        // My cards
        repaintMyCardsBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG,
                        "Received intent net.zalderen.escholot.intent.actions.REPAINT_MY_CARDS");
                if (fragments != null) {
                    TabsMyCardsFragment fragment = (TabsMyCardsFragment) fragments
                            .get(KEY_MY_CARDS);
                    fragment.repaint();
                }
            }
        };

        // Campaigns
        IntentFilter intentFilterCampaignsDefault = new IntentFilter(
                "net.zalderen.escholot.intent.actions.REPAINT_CAMPAIGNS");
        // A broadcast matches only if every category it carries is in this filter. A broadcast
        // with no categories also matches.
        intentFilterCampaignsDefault.addCategory("net.zalderen.escholot.intent.category.DEFAULT");
        registerReceiver(repaintCampaignsBroadcastReceiver,
                intentFilterCampaignsDefault);

        // Locations
        IntentFilter intentFilterLocationsDefault = new IntentFilter(
                "net.zalderen.escholot.intent.actions.REPAINT_LOCATIONS");
        intentFilterLocationsDefault.addCategory("net.zalderen.escholot.intent.category.DEFAULT");
        registerReceiver(repaintLocationsBroadcastReceiver,
                intentFilterLocationsDefault);

        // My cards
        IntentFilter intentFilterMyCardsDefault = new IntentFilter(
                "net.zalderen.escholot.intent.actions.REPAINT_MY_CARDS");
        intentFilterMyCardsDefault.addCategory("net.zalderen.escholot.intent.category.DEFAULT");
        registerReceiver(repaintMyCardsBroadcastReceiver,
                intentFilterMyCardsDefault);

    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException. That is
     * ignored so the remaining receivers are still unregistered and super.onStop still runs.
     */
    @Override
    protected void onStop() {

        // Campaigns broadcast receiver
        try {
            unregisterReceiver(repaintCampaignsBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            // Do nothing.
        }

        // Locations broadcast receiver
        try {
            unregisterReceiver(repaintLocationsBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            // Do nothing.
        }

        // My cards broadcast receiver
        try {
            unregisterReceiver(repaintMyCardsBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            // Do nothing.
        }

        super.onStop();
    }

    /**
     * support-v4 r7 cannot save a fragment whose user-visible hint is off while its saved state is
     * empty (NullPointerException in FragmentManager.saveFragmentBasicState), and the pager turns
     * that hint off for every page but the shown one. The pages turn it on again before saving.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                fragment.setUserVisibleHint(true);
            }
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Layout click handlers must be public void methods taking a single View.
     */
    public void onRegisterOrLoginButtonClicked(View v) {
        Log.d(TAG, "Call onRegisterOrLoginButtonClicked");

        Intent intent = new Intent(this, RegisterOrLoginActivity.class);
        startActivity(intent);

    }

    /**
     * Also runs when the first tab is added, which sets position 0.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab,
            FragmentTransaction fragmentTransaction) {

        int position = tab.getPosition();

        focusPosition = position;

        mViewPager.setCurrentItem(position);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab,
            FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab,
            FragmentTransaction fragmentTransaction) {
    }

    /**
     * Forwards a layout click to the map page. It does nothing until the pages exist.
     */
    public void onFilterButtonClicked(View view) {
        if (fragments != null) {
            ((TabsMapFragment) fragments.get(KEY_MAP))
                    .onFilterButtonClicked(view);
        }
    }

    public void onButtonShowCardDetailsClicked(View view) {
        if (fragments != null) {
            ((TabsMyCardsFragment) fragments.get(KEY_MY_CARDS))
                    .onButtonShowCardDetailsClicked(view);
        }
    }

    /**
     * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a
     * fragment corresponding to one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;

        public SectionsPagerAdapter(FragmentManager fm,
                List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        /**
         * FragmentPagerAdapter calls this only when its FragmentManager holds no fragment for the
         * position yet.
         */
        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, "Get tab number " + position);
            return this.fragments.get(position);
        }

        /**
         * After a re-creation the FragmentManager hands back its restored page instead of calling
         * getItem, so the list is pointed at the page the pager really shows.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * Returns null for any position other than the three keys. Titles are upper-cased with
         * App.LOCALE_DEFAULT.
         */
        @Override
        public CharSequence getPageTitle(int position) {

            String string = null;

            switch (position) {
            case KEY_CAMPAIGNS:
                string = getString(R.string.title_tab_offers).toUpperCase(
                        App.LOCALE_DEFAULT);
                break;
            case KEY_MAP:
                string = getString(R.string.title_tab_map).toUpperCase(
                        App.LOCALE_DEFAULT);
                break;
            case KEY_MY_CARDS:
                string = getString(R.string.title_tab_my_cards).toUpperCase(
                        App.LOCALE_DEFAULT);
                break;
            }

            return string;
        }
    }

    public void goToRegistration(View v) {
        Log.d(TAG, "Registration button clicked.");

        Intent intent = new Intent(this, RegistrationActivity.class);
        startActivity(intent);
    }

    public void goToLogin(View v) {
        Log.d(TAG, "Login button clicked.");

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return MainMenuMaker.onCreateOptionsMenu(menu, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MainMenuMaker.onOptionsItemSelected(item, this);
    }

}
