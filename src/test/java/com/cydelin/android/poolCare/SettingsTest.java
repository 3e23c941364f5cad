/*
 * Tests the settings screen against the Parse server. The first test checks that preference
 * changes reach the signed-in user's record through the REST helper, then logs out and signs up
 * again from the account row, with a pool pinned in between. The second checks that ad removal
 * codes are validated on the server, that a valid code hides the banner and binds the device, and
 * that clearing the code releases it. The click helper opens preferences by tapping their rows in
 * the list, so each change goes through the same handlers a user triggers.
 */
package com.cydelin.android.poolCare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.ui.ParseLoginActivity;
import com.cydelin.android.poolCare.parse.dto.Pool;
import com.cydelin.android.poolCare.util.helpers.ParseHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

    @Test
    public void eachSettingIsMirroredOntoTheLoggedInUser() throws Exception {
        MainActivity main = firstStart();
        // The name is unique per run because server accounts persist, and it is reused later to
        // find the pool and the second account.
        String name = "u" + System.nanoTime();
        ParseUser user = ParseObject.create(ParseUser.class);
        user.setUsername(name);
        user.setPassword("secret");
        // signUp makes this new user the current user, so the settings screen opened next shows it
        // as logged in.
        user.signUp();
        SettingsPreferenceActivity settings = openSettings(main);

        // the account row names the user: the Facebook and Twitter utils found no link
        Preference account = settings.findPreference("set_user_account_button");
        assertEquals("Logged in as: " + name, account.getTitle().toString());
        assertEquals("Tap to log out.", account.getSummary().toString());

        click(settings, "measurements");
        // Item 1 of the measurements dialog is the metric choice, as the preference check below
        // confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Each of the two checkbox rows is tapped once, so show_help goes from true to false and
        // auto-fill is switched on.
        click(settings, "show_help");
        click(settings, "auto_fill_results");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        assertEquals("Metric", prefs.getString("measurements", null));
        assertFalse(prefs.getBoolean("show_help", true));
        assertEquals("Measurements are: Metric", settings.findPreference("measurements").getSummary().toString());

        String id = ParseUser.getCurrentUser().getObjectId();
        // Reads the user record over REST until all three settings fields match. Any error counts
        // as not yet matching.
        waitFor("the settings on the user", () -> {
            try {
                JSONObject saved = rest("GET", "users/" + id, null);
                return saved.getString("settingsMeasurements").equals("Metric")
                        && !saved.getBoolean("settingsShowHelp") && saved.getBoolean("settingsAutoFillResults");
            } catch (Exception e) {
                return false;
            }
        });

        // the account button logs out: a new anonymous user, and the row offers the log-in again
        click(settings, "set_user_account_button");
        // Confirming the dialog logs out. The account row then switches to the log-in title, and
        // an anonymous user replaces the signed-up one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the log-out", () -> account.getTitle().toString().equals("Log In / Sign Up"));
        assertTrue(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));

        // a sign-up from the account row: Settings stays open for its result and uploads the pool made before
        Pool pool = new Pool();
        pool.setName(name);
        // The pool is made while the anonymous user is current, so it is only pinned locally under
        // ParseHelper.PIN_GROUP until the sign-up below.
        ParseHelper.syncToParse(settings, pool);
        waitFor("the pool pinned", () -> count(ParseQuery.getQuery(Pool.class).fromPin(ParseHelper.PIN_GROUP)) == 1);
        click(settings, "set_user_account_button");
        Intent loginIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        ActivityController<ParseLoginActivity> loginController = Robolectric.buildActivity(ParseLoginActivity.class, loginIntent);
        ParseLoginActivity login = start(loginController);
        ((EditText) login.findViewById(R.id.login_username_input)).setText(name + "s");
        ((EditText) login.findViewById(R.id.login_password_input)).setText("secret");
        login.findViewById(R.id.parse_signup_button).performClick();
        waitFor("the login screen to finish", login::isFinishing);
        assertFalse(settings.isFinishing());
        // The login screen's result code is forwarded to Settings by hand. This is what makes
        // Settings upload the pinned pool and refresh the account row.
        shadowOf(settings).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
        // The login activity is torn down after it has finished, before waiting on the upload.
        loginController.pause().stop().destroy();
        waitFor("the pool on the server", () -> count(ParseQuery.getQuery(Pool.class).whereEqualTo(Pool.FIELD_NAME, name)) == 1);
        assertEquals("Logged in as: " + name + "s", account.getTitle().toString());
    }

    @Test
    public void adRemovalCodesAreCheckedAgainstTheServer() throws Exception {
        String code = "c" + System.nanoTime();
        // Creates a fresh code on the server through the REST helper, and keeps its objectId for
        // reading the record back later.
        String codeId = rest("POST", "classes/AdRemovalCode", "{\"code\":\"" + code + "\"}").getString("objectId");
        SettingsPreferenceActivity settings = openSettings(firstStart());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        assertNotNull(banner(settings));

        // an unknown code is refused with its message and the ads stay
        ShadowToast.reset();
        enterCode(settings, "x" + code);
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Ad removal code 'x" + code + "' does not exist. Showing ads...", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("ad_removal_code", ""));
        assertNotNull(banner(settings));

        // a valid code removes the banner and binds this device to the code
        ShadowToast.reset();
        enterCode(settings, code);
        waitFor("the confirmation", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The ad removal code has been confirmed. Removing ads...", ShadowToast.getTextOfLatestToast());
        assertNull(banner(settings));
        String deviceId = prefs.getString("device_id", null);
        // The device_id preference must equal the deviceId field now stored on the server's code
        // record.
        waitFor("the device bound", () -> deviceId.equals(codeOnServer(codeId).optString("deviceId")));

        // clearing the code releases it
        enterCode(settings, "");
        // An empty code removes the deviceId field from the record.
        waitFor("the code released", () -> !codeOnServer(codeId).has("deviceId"));
    }

    /**
     * Fetches the code's server record. A REST failure becomes an AssertionError rather than a
     * checked exception.
     */
    private JSONObject codeOnServer(String codeId) {
        try {
            return rest("GET", "classes/AdRemovalCode/" + codeId, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private SettingsPreferenceActivity openSettings(MainActivity main) {
        main.findViewById(R.id.settings).performClick();
        return start(Robolectric.buildActivity(SettingsPreferenceActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent));
    }

    /** Taps the preference's row in the settings list. */
    private void click(SettingsPreferenceActivity settings, String key) {
        // Scans every adapter position and clicks each row whose preference key matches. The view
        // argument is null, and idling afterwards runs the resulting handlers.
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
            }
        }
        idle();
    }

    /**
     * Opens the code's text dialog, types the code and confirms with the positive button, the same
     * path as a user's entry.
     */
    private void enterCode(SettingsPreferenceActivity settings, String code) {
        click(settings, "ad_removal_code");
        EditTextPreference preference = (EditTextPreference) settings.findPreference("ad_removal_code");
        preference.getEditText().setText(code);
        ((AlertDialog) preference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
