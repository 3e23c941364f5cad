/*
 * Drives MainActivity under Robolectric through three kinds of start: a first start, a later
 * start, and a start with no active network. Each test gets its activity from the base class's
 * firstStart or start. It uses waitFor for state that settles later: the signed-up anonymous user,
 * the pinned Default Ranges, the store rows and the dialogs. It uses idle after clicks and page
 * changes before reading the tab strip, the pager or the saved consent.
 */
package com.cydelin.android.poolCare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.cydelin.android.poolCare.fragments.AdConsentDialogFragment;
import com.cydelin.android.poolCare.parse.dto.Ranges;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestBase {

    @Test
    public void firstStartSetsUpTheAnonymousUserAndShowsTheTabs() throws Exception {
        MainActivity activity = firstStart();

        ParseUser user = ParseUser.getCurrentUser();
        // The first start leaves the current user as an anonymous one, with no username or
        // password set by the test.
        assertTrue(ParseAnonymousUtils.isLinked(user));
        // the anonymous user was signed up on the server
        assertEquals(user.getObjectId(), ParseUser.getQuery().get(user.getObjectId()).getObjectId());

        // The first start writes a non-empty device id and the "US" measurement system into the
        // default shared preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertFalse(prefs.getString(activity.getString(R.string.device_id), "").isEmpty());
        assertEquals("US", prefs.getString(activity.getString(R.string.measurements), null));
        // The Ranges count runs against the local datastore only; a thrown query is turned into
        // false, so a failure counts as "not yet" rather than ending the test.
        waitFor("Default Ranges", () -> {
            try {
                return ParseQuery.getQuery(Ranges.class).fromLocalDatastore()
                        .whereEqualTo(Ranges.FIELD_NAME, "Default Ranges").count() == 1;
            } catch (Exception e) {
                return false;
            }
        });

        // The tab titles sit one level down, in the first child of the tabs view; children 0, 1
        // and 2 are expected in the order Pools, Ranges, Calculator.
        ViewGroup tabStrip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals("Pools", ((TextView) tabStrip.getChildAt(0)).getText().toString());
        assertEquals("Ranges", ((TextView) tabStrip.getChildAt(1)).getText().toString());
        assertEquals("Calculator", ((TextView) tabStrip.getChildAt(2)).getText().toString());

        ViewPager pager = activity.findViewById(R.id.pager);
        // Both directions are checked: a tab click moves the pager to page 1, and moving the pager
        // to page 2 marks tab 2 as selected.
        tabStrip.getChildAt(1).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tabStrip.getChildAt(1).isSelected());
        pager.setCurrentItem(2);
        idle();
        assertTrue(tabStrip.getChildAt(2).isSelected());
        // The Calculate button is found only once the calculator page has been created by the
        // pager.
        assertNotNull(activity.findViewById(R.id.btncalculate));

        // the drawer's store rows show the billing stand-in's answer: no products, nothing bought
        Button removeAds = activity.findViewById(R.id.remove_ads).findViewById(R.id.purchase_item_button);
        // The button's text is read only after it turns visible, so the assertion sees the store's
        // answer.
        waitFor("the store answer", () -> removeAds.getVisibility() == View.VISIBLE);
        assertEquals("Unavailable", removeAds.getText().toString());
        // The current user is still anonymous here, so the drawer's login row offers to log in.
        assertEquals("Log In", ((TextView) activity.findViewById(R.id.log_in)).getText().toString());
    }

    @Test
    public void laterStartShowsTheNewFeatureAndAdConsentDialogs() {
        // A first start runs before, so the activity started next is not a first start.
        firstStart();
        // Any dialog from the first start must be closed or gone before this continues, so the
        // dialogs checked below come from the second start.
        waitFor("the first start", () -> ShadowAlertDialog.getLatestAlertDialog() == null
                || !ShadowAlertDialog.getLatestAlertDialog().isShowing());

        MainActivity activity = start(MainActivity.class);
        // The consent dialog is looked up by its fragment tag in the support fragment manager, not
        // as the latest alert dialog.
        waitFor("the ad-consent dialog", () -> activity.getSupportFragmentManager()
                .findFragmentByTag("ad_consent_dialog_fragment") instanceof AdConsentDialogFragment);
        boolean featureShown = false;
        // Every shown dialog is scanned because the consent dialog and the New Feature dialog can
        // both be open, and either may be the latest.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            // The title is read through the AppCompat alertTitle id; dialogs without that view
            // give null and are skipped.
            featureShown |= dialog.isShowing() && title != null && title.getText().toString().equals("New Feature");
        }
        assertTrue(featureShown);

        AdConsentDialogFragment consent = (AdConsentDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ad_consent_dialog_fragment");
        // Choosing non-personalised ads stores "NON_PERSONALIZED" in the current user's ad_consent
        // field.
        consent.getDialog().findViewById(R.id.non_personalized_ads_button).performClick();
        idle();
        assertEquals("NON_PERSONALIZED", ParseUser.getCurrentUser().getString("ad_consent"));
    }

    @Test
    public void withoutNetworkTheNoInternetDialogShows() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the connectivity manager reports no connection when the
        // activity starts.
        shadowOf(cm).setActiveNetworkInfo(null);

        MainActivity activity = start(MainActivity.class);
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet Connection", shadowOf(dialog).getTitle().toString());
        // The positive button closes the app: the activity finishes and no current user is left,
        // so no anonymous user was set up offline.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(null, ParseUser.getCurrentUser());
    }
}
