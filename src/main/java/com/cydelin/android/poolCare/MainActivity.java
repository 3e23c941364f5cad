/*
 * Hosts the main screen: a toolbar with a navigation drawer toggle, a three-page ViewPager (Pools,
 * Ranges, Calculator) shown through a SlidingTabLayout, and an ad managed by AdHelper. With no
 * Parse user at creation, it runs ParseHelper.firstTimeStartup and sets startingUp. Otherwise it
 * calls startUp, which also runs on every ParseLoginLogOutEvent received through EventBus between
 * onCreate and onDestroy. startUp fetches the user and shows the GDPR policy dialog until the
 * user's gdpr flag is set. Once the flag is set, or when no fetch happens, the ad consent form and
 * the new-feature notice follow.
 */
package com.cydelin.android.poolCare;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.ui.GdprDataPolicyDialogFragment;
import com.parse.ui.ParseLoginActivity;
import com.parse.ui.events.ParseLoginLogOutEvent;
import com.cydelin.android.poolCare.fragments.AdConsentDialogFragment;
import com.cydelin.android.poolCare.fragments.NavDrawerFragment;
import com.cydelin.android.poolCare.parse.ParseFinishedLoadListener;
import com.cydelin.android.poolCare.parse.dto.Pool;
import com.cydelin.android.poolCare.parse.dto.Ranges;
import com.cydelin.android.poolCare.util.helpers.AdHelper;
import com.cydelin.android.poolCare.util.helpers.ParseHelper;

import it.neokree.materialtabs.MaterialTabHost;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";
    private static final String TAG_AD_CONSENT_DIALOG_FRAGMENT = "ad_consent_dialog_fragment";

    private static final String TAG_GDPR_DIALOG_FRAGMENT = "gdpr_dialog_fragment";
    /**
     * Name of the boolean field on the Parse user object that startUp reads and the GDPR accept
     * path sets to true.
     */
    private static final String USER_OBJECT_GDPR_FIELD = "gdpr";

    /**
     * Checked in onActivityResult alongside ParseHelper.REQUEST_LOGIN_ACTIVITY_CODE. Either code
     * with RESULT_SIGNED_UP triggers a full sync.
     */
    public static final int REQUEST_CODE_SIGNUP = 3050;

    Toolbar toolbar;
    private DrawerLayout mDrawerLayout;
    private NavDrawerFragment mNavDrawerFragment;
    private ActionBarDrawerToggle mDrawerToggle;
    private MaterialTabHost tabHost;
    /**
     * Reused by onOptionsItemSelected, which clears it on each selection so an earlier item's
     * intent is never started again.
     */
    Intent intent = null;
    Pool pool;
    Menu menu = null;

    // Ads
    AdHelper adHelper;

    // New Nav Drawer + Tabs
    ViewPager pager;
    MainViewPagerAdapter adapter;
    SlidingTabLayout tabs;

    /**
     * Set only when there is no current user at creation. While it is true, onResume skips the
     * Ranges reload and the ad refresh.
     */
    boolean startingUp = false;

    /**
     * tabNum is the page count given to the adapter, which looks up titles by page position, so it
     * must stay no larger than titles.length (3).
     */
    int tabNum = 3;
    String titles[] = {"Pools","Ranges","Calculator"};

    private GdprDataPolicyDialogFragment gdprDialogFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Every ParseObject created afterwards gets this ACL. The true flag adds read and write
        // access for the user current at creation time.
        ParseACL defaultACL = new ParseACL();
        ParseACL.setDefaultACL(defaultACL, true);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
        mDrawerLayout, /* DrawerLayout object */
        R.string.drawer_open,
                /* "open drawer" description for accessibility */
                R.string.drawer_closed
                /* "close drawer" description for accessibility */
        ) {
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu(); // creates call to
                // onPrepareOptionsMenu()
            }

            public void onDrawerClosed(View view) {
                invalidateOptionsMenu(); // creates call to
                // onPrepareOptionsMenu()
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        // The toggle is the drawer listener, so opening or closing the drawer rebuilds the options
        // menu through the overrides above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Kept so that onActivityResult can pass every result on to this fragment.
        mNavDrawerFragment = (NavDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.nav_drawer_fragment);

        //setup your toolbar here
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The ad helper must exist before the branch below, because the not-logged-in path of
        // startUp calls attemptToShowAdsConsentForm, which reads adHelper at once.
        adHelper = new AdHelper(this, this);
        adHelper.createAd();

        // A missing current user means first launch, which ParseHelper.firstTimeStartup handles.
        // startUp runs directly only when a user is already stored.
        if (ParseUser.getCurrentUser() == null) {
            startingUp = true;
            ParseHelper.firstTimeStartup(this, null);
        } else
            startUp();

        // Initializing the TabHost
        adapter = new MainViewPagerAdapter(getSupportFragmentManager(),titles, tabNum, this);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position)
            {
                // when user do a swipe the selected tab change
                tabHost.setSelectedNavigationItem(position);
            }
        });

        tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        tabs.setDistributeEvenly(true);
        // The colorizer returns the same tab_scroll color for every position, so all tabs share
        // one indicator color.
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return  getResources().getColor(R.color.tab_scroll);
            }
        });
        // Runs after pager.setAdapter, because the tab strip builds its tabs from the pager's
        // adapter titles.
        tabs.setViewPager(pager);

        // Register for new events
        EventBus.getDefault().register(this);
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // adHelper can still be null if onCreate stopped before creating it.
        if (adHelper != null)
            adHelper.deleteAd();

        // Unregister for events
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only these two request codes with RESULT_SIGNED_UP trigger a full sync. Every result is
        // still forwarded to the nav drawer fragment.
        if (requestCode == REQUEST_CODE_SIGNUP || requestCode == ParseHelper.REQUEST_LOGIN_ACTIVITY_CODE) {
            if (resultCode == ParseLoginActivity.RESULT_SIGNED_UP)
            {
                // Sync all after a successful signup or settings result
                ParseHelper.syncAllToParse(this);
            }
        }

        mNavDrawerFragment.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The reload waits until startingUp is cleared, leaving first-launch setup to
        // ParseHelper.firstTimeStartup.
        if (startingUp) {
            // Do nothing
        }
        else {
            if (ParseUser.getCurrentUser() != null) {
                final Handler handler = new Handler();
                // Loads the Ranges objects from Parse and then calls Ranges.createDefaultRanges.
                // Both steps are skipped when no user is signed in, but the ad refresh below still
                // runs.
                ParseHelper.loadFromParse(this, Ranges.class, new ParseFinishedLoadListener() {
                    @Override
                    public void done() {
                        Ranges.createDefaultRanges(MainActivity.this, null);
                    }
                });
            }

            refreshAd();
        }
    }

    /**
     * Logged In and Out event handler
     */
    @Subscribe
    public void onMessageEvent(ParseLoginLogOutEvent event) {
        // A login or logout reruns the whole startup chain, so the GDPR check applies to the new
        // user.
        startUp();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.options, menu);
        // The inflated menu is kept in this field for later access.
        this.menu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        intent = null;

        switch (item.getItemId()) {
            case R.id.settings:
                intent = new Intent(this, SettingsPreferenceActivity.class);
                break;
            case R.id.about:
                intent = new Intent(this, AboutActivity.class);
                break;
        }

        // Only settings and about assign an intent, so those are the items that start an activity
        // here. Every item still reaches the superclass.
        if (intent != null && item.getItemId() != R.id.update && item.getItemId() != R.id.useraccount)
            startActivity(intent);

        return super.onOptionsItemSelected(item);
    }

    public void refreshAd() {
        if (adHelper != null)
            adHelper.refreshAd();
    }

    public void closeDrawers() {
        mDrawerLayout.closeDrawers();
    }

    /**
     * Closes the drawers and dismisses any earlier GDPR dialog, then decides between the GDPR
     * dialog and the consent and feature prompts. That way a repeated login event does not leave
     * two GDPR dialogs open.
     */
    private void startUp() {
        closeDrawers();

        if (gdprDialogFragment != null)
            gdprDialogFragment.dismiss();

        if (ParseHelper.isLoggedIn()) {
            final ParseUser currentUser = ParseUser.getCurrentUser();
            // Fetching refreshes the user from the server, so the gdpr flag reflects what was last
            // saved rather than the cached copy.
            currentUser.fetchInBackground(new GetCallback<ParseUser>() {
                @Override
                public void done(ParseUser parseObject, ParseException e) {
                    if (parseObject != null) {
                        // Parse's getBoolean returns false for a field that was never set, so a
                        // user without the flag gets the dialog.
                        Boolean hasGdpr = parseObject.getBoolean(USER_OBJECT_GDPR_FIELD);
                        if (!hasGdpr) {
                            showGdprDialogFragment(parseObject);
                        }
                        else {
                            attemptToShowAdsConsentForm();
                            showNewFeatureDialog();
                        }
                    }
                    else {
                        // A null result from the fetch skips the GDPR check and goes straight to
                        // the consent and feature prompts.
                        attemptToShowAdsConsentForm();
                        showNewFeatureDialog();
                    }
                }
            });
        } else {
            attemptToShowAdsConsentForm();
            showNewFeatureDialog();
        }
    }

    private void showGdprDialogFragment(final ParseUser parseUser) {
        // The fragment transaction is posted to the main looper with a 250 ms delay instead of
        // running directly inside the fetch callback.
        Handler mainHandler = new Handler(getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // Stored in the field so that a later startUp can dismiss it.
                gdprDialogFragment = new GdprDataPolicyDialogFragment();
                gdprDialogFragment.setListener(new GdprDataPolicyDialogFragment.GdprDataPolicyResultListener() {
                    @Override
                    public void onResult(GdprDataPolicyDialogFragment.GdprDataPolicyResult gdprDataPolicyResult) {
                        switch (gdprDataPolicyResult) {
                            case ACCEPT:
                                // The flag is saved in the background. The prompts and dismissal
                                // below go ahead without waiting, and a failed save is only
                                // logged.
                                parseUser.put(USER_OBJECT_GDPR_FIELD, true);
                                parseUser.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) Log.i(TAG, "ParseUser GDPR saved!");
                                        else Log.e(TAG, "Failed to save ParseUser GDPR: " + e.getMessage());
                                    }
                                });
                                attemptToShowAdsConsentForm();
                                showNewFeatureDialog();
                                gdprDialogFragment.dismiss();
                                break;
                            case CANCEL:
                                // OK just closes this notice. Log Out calls ParseHelper.logOut
                                // with this activity.
                                new AlertDialog.Builder(MainActivity.this)
                                        .setMessage("Please accept the Data Consent Policy to continue using the app! If you don't want to at this time, you will be logged out.")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setNegativeButton("Log Out", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ParseHelper.logOut(MainActivity.this, null);
                                            }
                                        }).show();
                                break;
                        }
                    }
                });
                // Allowing state loss: once the screen has gone to the background the dialog is
                // still added, and shows when the screen comes back.
                getSupportFragmentManager().beginTransaction()
                        .add(gdprDialogFragment, TAG_GDPR_DIALOG_FRAGMENT).commitAllowingStateLoss();
            }
        };
        mainHandler.postDelayed(myRunnable, 250);
    }

    private void showNewFeatureDialog() {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The key defaults to true, so the notice shows on every startUp until Don't Show Again
        // stores false.
        boolean showMessage = sharedPrefs.getBoolean("show_scan_test_strip_feature", true);

        if (showMessage) {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("New Feature")
                    .setMessage(Html.fromHtml("<h3>Scan Test Strips</h3>"
                        + "Introducing the Scan Test Strip feature for those that use test strips to get their pool water results! "
                            + "This feature allows you to take a snapshot of your test strips and the app will automatically read what the values are from the test strip.  "
                            + "The feature requires a subscription, which can be purchased under <b>MENU</b>. "
                            + "Once a subscription is added, simply add a new result entry like normal, "
                            + "and tap the Scan Test Strip icon at the top-left of the result entry page to begin!"))
                    .setPositiveButton("OK", null)
                    .setNegativeButton("Don't Show Again", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = sharedPrefs.edit();
                            editor.putBoolean("show_scan_test_strip_feature", false);
                            // apply writes the preference asynchronously, and the notice is
                            // skipped from the next startUp on.
                            editor.apply();
                        }
                    }).show();
        }
    }

    private void attemptToShowAdsConsentForm() {
        // The form is shown only when ads are allowed and consent is still UNKNOWN, so a user who
        // has answered is not asked again here.
        if (adHelper.allowAds() && adHelper.getConsentStatus() == AdHelper.ConsentStatus.UNKNOWN) {
            showAdsConsentForm();
        }
    }

    /**
     * Public so other code can open the form. Each call closes the drawers and shows a new dialog
     * fragment under the same tag.
     */
    public void showAdsConsentForm() {
        // Show Ads Consent Form
        closeDrawers();
        AdConsentDialogFragment dialogFragment = new AdConsentDialogFragment();
        dialogFragment.show(getSupportFragmentManager(), TAG_AD_CONSENT_DIALOG_FRAGMENT);
    }
}
