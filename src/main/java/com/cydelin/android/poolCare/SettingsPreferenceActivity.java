/*
 * Settings screen built from a preferences XML, with an ad banner, a toolbar and an account entry
 * that logs in or out through ParseHelper. While the activity is resumed, it listens for changes
 * to the default shared preferences, copies chosen settings into fields of the current ParseUser
 * and saves that user in the background. After a login, the user's stored settings are copied into
 * local preferences; after a sign-up, everything is synced to Parse instead. Login results and
 * EventBus login/logout events both refresh the account entry, and each refresh also clears all
 * stored sync times.
 */
package com.cydelin.android.poolCare;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.ui.ParseLoginActivity;
import com.parse.ui.events.ParseLoginLogOutEvent;
import com.cydelin.android.poolCare.util.helpers.AdHelper;
import com.cydelin.android.poolCare.util.helpers.ParseHelper;
import com.cydelin.android.poolCare.util.helpers.SettingsHelper;

import java.text.DateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SettingsPreferenceActivity extends AppCompatPreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "SettingsPrefActivity";

    /**
     * Created in onCreate and released in onDestroy. onSharedPreferenceChanged also passes it to
     * the ad-code check, and onConfigurationChanged refreshes it.
     */
    AdHelper adHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The orientation is locked to portrait only on configurations where this boolean resource
        // is true.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.settings);
        // This must come before the findPreference calls below, which return entries from this
        // XML.
        addPreferencesFromResource(R.xml.settings_preferences);
                // Initialize Ads Helper
        adHelper = new AdHelper(this, this);
        adHelper.createAd();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Settings");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Preference measurements = findPreference(getResources().getString(R.string.measurements));
        Preference removeAds = findPreference(getResources().getString(R.string.ad_removal_code));
        Preference userAccount = findPreference(
                getResources().getString(R.string.set_user_account_button));
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        long lastSync = sharedPref.getLong(
                getResources().getString(R.string.last_sync_time), 0);
        Date lastSyncDate = new Date(lastSync);
        DateFormat lastSyncFormatter = DateFormat.getDateTimeInstance();
        measurements.setSummary("Measurements are in: " +
                prefs.getString(getResources().getString(R.string.measurements), ""));
        removeAds.setSummary("Code used: " +
                prefs.getString(getResources().getString(R.string.ad_removal_code), ""));

        updateUserAccountStatus();

        // The click only starts the login or logout; the entry's text changes later, through
        // onActivityResult or an EventBus event.
        userAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (ParseHelper.isLoggedIn()) {
                    // Log the current user out
                    ParseHelper.logOut(SettingsPreferenceActivity.this, null);
                }
                else {
                    // Show the login screen
                    ParseHelper.logIn(SettingsPreferenceActivity.this);
                }
                // Returning true marks the click as handled.
                return true;
            }
        });

        // The subscription lasts until onDestroy, so account events update the entry even while
        // the activity is paused.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adHelper != null) {
            adHelper.deleteAd();
        }

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adHelper.refreshAd();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key picks which ParseUser field is set. The show-help value defaults to true and
        // auto-fill to false when unset.
        Preference pref = findPreference(key);
        ParseUser currentUser = ParseUser.getCurrentUser();

        if (key.equals(getResources().getString(R.string.show_help))) {
            currentUser.put("settingsShowHelp", sharedPreferences.getBoolean(key, true));
        } else if (key.equals(getResources().getString(R.string.auto_fill_results))) {
            currentUser.put("settingsAutoFillResults", sharedPreferences.getBoolean(key, false));
        } else if (key.equals(getResources().getString(R.string.measurements))) {
            String measurement = sharedPreferences.getString(key, "");
            pref.setSummary("Measurements are: " + measurement);
            currentUser.put("settingsMeasurements", measurement);
        } else if (key.equals(getResources().getString(R.string.ad_removal_code))) {
            pref.setSummary("Code used: " + sharedPreferences.getString(key, ""));
            // The ad-removal code is checked against Parse through ParseHelper, which is given the
            // ad helper so it can act on the banner.
            ParseHelper.validateAdRemovalCode(this, adHelper, true);
        } else if (key.equals(getResources().getString(R.string.last_sync_time))) {
            long last_sync = sharedPreferences.getLong(key, 0);
            Date lastSync = new Date(last_sync);
            DateFormat lastSyncFormatter = DateFormat.getDateTimeInstance();
        }

        // The user is saved after every change, even for keys that set no field. The outcome is
        // only logged.
        currentUser.saveInBackground(new SaveCallback() {
            public void done(ParseException e) {
                if (e == null) Log.i(TAG, "ParseUser preferences saved.");
                else Log.e(TAG, "Failed to save ParseUser preferences: " + e.getMessage());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is active only between onResume and onPause, so preference changes made
        // while paused are not copied to Parse.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_SIGNED_UP from the login request asks for a sync
        if (requestCode == ParseHelper.REQUEST_LOGIN_ACTIVITY_CODE) {
            // RESULT_OK copies the user's stored settings into local preferences, while
            // RESULT_SIGNED_UP syncs everything to Parse instead. Both then refresh the account button.
            if (resultCode == Activity.RESULT_OK || resultCode == ParseLoginActivity.RESULT_SIGNED_UP) {
                // After a sign-up, local data is pushed to Parse. After a normal login, the user's
                // stored settings overwrite the local preferences.
                if (resultCode == ParseLoginActivity.RESULT_SIGNED_UP) {
                    ParseHelper.syncAllToParse(this);
                }
                else {
                    // set the preferences for this user
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    ParseUser currentUser = ParseUser.getCurrentUser();

                    editor.putBoolean(getResources().getString(R.string.show_help),
                            currentUser.getBoolean("settingsShowHelp"));
                    editor.putString(getResources().getString(R.string.measurements),
                            currentUser.getString("settingsMeasurements"));
                    editor.putBoolean(getResources().getString(R.string.auto_fill_results),
                            currentUser.getBoolean("settingsAutoFillResults"));

                    editor.apply();
                }

                updateUserAccountStatus();
            }
        }
    }

    // Called when a login/logout event is posted
    @Subscribe
    public void onMessageEvent(ParseLoginLogOutEvent event){
        updateUserAccountStatus();
    }

    /**
     * Sets the account entry's title and summary from the login state, and also clears every
     * stored sync time. It runs from onCreate, after login results and on each login/logout event.
     */
    private void updateUserAccountStatus() {
        // Update the Title and Summary on the Account Button based on if the
        // current user is logged in or not
        Preference userAccount = findPreference(
                getResources().getString(R.string.set_user_account_button));
        if (ParseHelper.isLoggedIn()) {
            String loggedInAs = "Logged in as: " + ParseUser.getCurrentUser().getUsername();
            // Facebook is checked before Twitter; a user linked to neither keeps the username
            // label.
            if (ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) {
                // also check for facebook
                loggedInAs = "Logged in with Facebook";
            } else if (ParseTwitterUtils.isLinked(ParseUser.getCurrentUser())) {
                // also check for twitter
                loggedInAs = "Logged in with Twitter";
            }
            userAccount.setTitle(loggedInAs);
            userAccount.setSummary("Tap to log out.");
        }
        else {
            userAccount.setTitle(
                    getResources().getString(R.string.set_user_account_button_title)
            );
            userAccount.setSummary(
                    getResources().getString(R.string.set_user_account_button_summary)
            );
        }

        // Runs on every status refresh, whether the user is logged in or not.
        SettingsHelper.clearAllSyncTimes(this);
    }
}
