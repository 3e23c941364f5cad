/*
 * An end-to-end test of range profiles, meaning the named sets of chemical ranges that pools point
 * to. The first test walks the whole flow: an anonymous first start with one default profile, a
 * sign-up with upload, a new profile assigned to two pools, its deletion, and a restart that
 * reloads everything from the server. The other two cover the save checks of CreateRangesActivity
 * and an offline save. The helpers read the Parse local datastore directly. Each wait ends on a
 * condition: local objects that carry an object id and are not dirty, the number of list rows, or
 * a toast or log entry.
 */
package com.cydelin.android.poolCare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelin.android.poolCare.parse.dto.Pool;
import com.cydelin.android.poolCare.parse.dto.Ranges;
import com.cydelin.android.poolCare.parse.dto.Results;
import com.cydelin.android.poolCare.util.helpers.ParseHelper;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class RangesTest extends AppTestBase {

    private Intent createIntent;

    @Test
    public void newUserMakesAProfileSetsTwoPoolsAndDeletesIt() throws Exception {
        MainActivity main = firstStart();
        // The default profile is written to the local datastore on the first start, so a count of
        // exactly one shows it was made once.
        waitFor("Default Ranges", () -> local(Ranges.class).size() == 1);
        View tab = rangesTab(main);
        // Before any sign-up the empty-list label uses the anonymous wording; after the restart
        // the test expects the other wording for a signed-up user.
        assertEquals(main.getString(R.string.no_ranges_data_anonymous),
                ((TextView) tab.findViewById(R.id.no_ranges_data)).getText().toString());
        // the user signs up as the login screen does (the anonymous user keeps its data) and
        // MainActivity uploads the local data
        ParseUser user = ParseUser.getCurrentUser();
        // The nanoTime suffix gives each run a new username, since accounts from earlier runs stay
        // on the server.
        user.setUsername("u" + System.nanoTime());
        user.setPassword("secret");
        user.signUp();
        ParseHelper.syncAllToParse(main);
        // The Ranges object counts as uploaded only once it has an object id and no unsaved
        // changes.
        waitFor("Default Ranges on the server", () -> saved(local(Ranges.class)));

        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).performClick();
        pull(tab.findViewById(R.id.swipe_refresh));
        assertEquals("[Default Ranges]", rows(tab).toString());
        assertEquals(View.GONE, tab.findViewById(R.id.no_ranges_data).getVisibility());

        // Both pools point at this one default object, so later profile changes show up in
        // profileOfPools through the included pointer.
        Ranges defaults = local(Ranges.class).get(0);
        for (String name : new String[]{"Home", "Cottage"}) {
            Pool pool = new Pool();
            pool.setName(name);
            pool.setSize(10000);
            pool.setType("Chlorine");
            pool.setStyle("IG");
            pool.setRanges(defaults);
            pool.setAsDefault(main, false);
            ParseHelper.syncToParse(main, pool);
        }
        // Waits until both pools exist locally and both are saved on the server.
        waitFor("the pools", () -> local(Pool.class).size() == 2 && saved(local(Pool.class)));

        // new profile "Spa": a copy of the default with pH up to 7.4, for both pools
        CreateRangesActivity create = openFromFab(main, tab);
        Spinner profiles = create.findViewById(R.id.spinnerrangeprofile);
        // Index 0 of the profile spinner is always the "New Range Profile" entry, so the saved
        // profiles start at index 1.
        assertEquals("New Range Profile", profiles.getSelectedItem());
        assertFalse(create.findViewById(R.id.btndelete).isEnabled());
        text(create, R.id.etrangename).setText("Spa");
        create.findViewById(R.id.btncopyprofile).performClick();
        AlertDialog copy = ShadowAlertDialog.getLatestAlertDialog();
        // The copy dialog lists the saved profiles, here only the default at position 0.
        assertEquals("Default Ranges", copy.getListView().getAdapter().getItem(0));
        shadowOf(copy).clickOnItem(0);
        // Copying fills in the default's values but keeps the name already typed.
        assertEquals("Spa", text(create, R.id.etrangename).getText().toString());
        assertEquals("7.2", text(create, R.id.phstartrange).getText().toString());
        assertEquals("55", text(create, R.id.pwdrclpercent).getText().toString());
        // Raises only the pH end to 7.4, so a pH 7.6 reading falls above this profile.
        text(create, R.id.phendrange).setText("7.4");
        create.findViewById(R.id.btnrangesetpools).performClick();
        AlertDialog setPools = ShadowAlertDialog.getLatestAlertDialog();
        // The set-pools dialog offers one row per pool: two here.
        assertEquals(2, setPools.getListView().getAdapter().getCount());
        shadowOf(setPools).clickOnItem(0);
        shadowOf(setPools).clickOnItem(1);
        // Both pools are checked first, and the neutral button then applies the choice.
        setPools.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        create.findViewById(R.id.btnsave).performClick();
        assertEquals("Settings saved!", ShadowToast.getTextOfLatestToast());
        assertEquals("Spa", profiles.getSelectedItem());
        waitFor("the pools saved on Spa", () -> profileOfPools().equals("[Spa, Spa]")
                && saved(local(Pool.class)) && saved(local(Ranges.class)));
        // 7.6 is above the new 7.4 end, so the recommendation must flag it.
        assertTrue(recommendations().contains("pH: 7.6 - Too High"));

        shadowOf(create).clickMenuItem(android.R.id.home);
        assertTrue(create.isFinishing());
        // The result is handed to MainActivity by hand. Even with RESULT_CANCELED the list must
        // reload to two rows.
        shadowOf(main).receiveResult(createIntent, Activity.RESULT_CANCELED, null);
        waitFor("the list after the return", () -> rows(tab).size() == 2);
        assertEquals("[Default Ranges, Spa]", rows(tab).toString());

        // delete "Spa": its pools go back to the default profile, also after the default was saved
        create = openFromFab(main, tab);
        profiles = create.findViewById(R.id.spinnerrangeprofile);
        // Index 1 is the default profile. Saving it first checks that deletion still moves pools
        // onto a default that has just been saved.
        profiles.setSelection(1);
        save(create, "Settings saved!");
        waitFor("the default saved", () -> saved(local(Ranges.class)));
        // Index 2 is Spa, the first user-made profile, which is the only kind the delete button
        // allows.
        profiles.setSelection(2);
        assertEquals("Spa", text(create, R.id.etrangename).getText().toString());
        assertTrue(create.findViewById(R.id.btndelete).isEnabled());
        create.findViewById(R.id.btndelete).performClick();
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this Range Setting Profile?", shadowOf(delete).getTitle().toString());
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the deletion", () -> "Deleted ranges.".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the pools saved on the default", () -> saved(local(Pool.class)));

        // restart: Parse set up afresh, MainActivity loads the user's data from the server
        ParseTestReset.reset();
        RuntimeEnvironment.getApplication().onCreate();
        MainActivity restarted = start(MainActivity.class);
        View restartedTab = rangesTab(restarted);
        waitFor("the list after the restart", () -> rows(restartedTab).size() == 1);
        assertEquals("[Default Ranges]", rows(restartedTab).toString());
        // The user is now signed in, so the empty label uses the non-anonymous wording, although
        // one row is shown.
        assertEquals(main.getString(R.string.no_ranges_data),
                ((TextView) restartedTab.findViewById(R.id.no_ranges_data)).getText().toString());
        waitFor("the pools after the restart", () -> local(Pool.class).size() == 2
                && profileOfPools().equals("[Default Ranges, Default Ranges]"));
        // The same 7.6 reading is Balanced once the pools are back on the default profile, which
        // shows its range accepts it.
        assertTrue(recommendations().contains("pH: 7.6 - Balanced"));
    }

    @Test
    public void saveRefusesBlanksReversedRangesHighPercentagesAndUsedNamesAndTheDefaultStays() {
        firstStart();
        waitFor("Default Ranges", () -> local(Ranges.class).size() == 1);
        // a tap before the profiles have loaded (they load on resume)
        save(Robolectric.buildActivity(CreateRangesActivity.class).create().get(), "The range profiles have not loaded yet.");
        CreateRangesActivity create = start(CreateRangesActivity.class);
        settle(create);
        text(create, R.id.etrangename).setText("Pool 2");
        // Only the name is filled in, so the range fields are still blank.
        save(create, "Cannot save! There are blank fields in the Range Settings section!");

        // Copying the default fills every field, so each following case changes just one value to
        // trigger one check.
        create.findViewById(R.id.btncopyprofile).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // A single space still counts as blank.
        text(create, R.id.lqdclpercent).setText(" ");
        save(create, "Cannot save! There are blank fields in the Chemical Percentage Settings section!");
        // 101 is above the 100 limit; 100 itself passes in the next steps.
        text(create, R.id.lqdclpercent).setText("101");
        save(create, "One of the percentage values is over 100! Please fix first!");
        text(create, R.id.lqdclpercent).setText("100");
        // A borates start of 60 lies past its end, which must trip the start-after-end check.
        text(create, R.id.boratesstartrange).setText("60");
        save(create, "There is a range pair where the starting value is greater than the ending value. Please fix first!");
        text(create, R.id.boratesstartrange).setText("50");
        // The name differs from "Default Ranges" only in case and surrounding spaces, and it is
        // still rejected as taken.
        text(create, R.id.etrangename).setText(" default RANGES ");
        save(create, "There is already a range profile with this name! Please use a different name!");
        // None of the refused saves stored a profile.
        assertEquals(1, local(Ranges.class).size());

        // the default profile: its name is fixed and it cannot be deleted
        Spinner profiles = create.findViewById(R.id.spinnerrangeprofile);
        profiles.setSelection(1);
        assertEquals("Default Ranges", text(create, R.id.etrangename).getText().toString());
        assertFalse(create.findViewById(R.id.etrangename).isEnabled());
        assertFalse(create.findViewById(R.id.btndelete).isEnabled());

        profiles.setSelection(0);
        text(create, R.id.etrangename).setText("Pool 2");
        create.findViewById(R.id.btncopyprofile).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // After a fresh copy, a changed pH start still saves, and the new profile becomes the
        // selected, deletable one.
        text(create, R.id.phstartrange).setText("7.8");
        save(create, "Settings saved!");
        assertEquals("Pool 2", profiles.getSelectedItem());
        assertTrue(create.findViewById(R.id.btndelete).isEnabled());
    }

    @Test
    public void offlineAtTheFirstStartANewProfileIsKeptOnTheDevice() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection at the first start.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = start(MainActivity.class);
        // the user backs out of the no-internet dialog: no user yet
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Cancelling the no-internet dialog leaves the app without any Parse user, not even an
        // anonymous one.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals(null, ParseUser.getCurrentUser());

        CreateRangesActivity create = openFromFab(main, rangesTab(main));
        ViewGroup form = create.findViewById(R.id.main_layout);
        // Every EditText in the form gets "1", so no field is blank, each start equals its end and
        // each percentage is under 100.
        for (View field : form.getFocusables(View.FOCUS_DOWN)) {
            if (field instanceof EditText) ((EditText) field).setText("1");
        }
        text(create, R.id.etrangename).setText("Offline");
        save(create, "Settings saved!");
        assertEquals("Offline", ((Spinner) create.findViewById(R.id.spinnerrangeprofile)).getSelectedItem());
        // pinned on the device only, with no user to save it for
        waitFor("the pin", () -> ShadowLog.getLogsForTag("ParseHelper").stream()
                .anyMatch(log -> log.msg.equals("No user has been logged in yet.")));
    }

    private void save(CreateRangesActivity create, String toast) {
        create.findViewById(R.id.btnsave).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** All saved on the server, nothing changed since. */
    private static boolean saved(List<? extends ParseObject> objects) {
        try {
            for (ParseObject object : objects) {
                if (object.getObjectId() == null || object.isDirty()) {
                    return false;
                }
            }
        } catch (java.util.ConcurrentModificationException e) {
            // The list is rebuilt from the datastore each call, but an object's fields can change
            // during iteration while a background save runs. The wait simply tries again.
            return false; // a save is still changing them
        }
        return true;
    }

    /**
     * Finds the fragment of the Ranges tab among the fragments MainActivity has added. If none is
     * a RangesFragment, the test fails at once.
     */
    private static View rangesTab(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RangesFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no Ranges tab");
    }

    /**
     * Idles the main looper first so pending adapter updates are laid out. A hidden list yields an
     * empty list, and only attached child rows are read.
     */
    private List<String> rows(View tab) {
        idle();
        RecyclerView list = tab.findViewById(R.id.recycler_ranges);
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.ranges_title)).getText().toString());
        }
        return rows;
    }

    /**
     * Taps the add button, checks that it asked to start CreateRangesActivity for a result, then
     * starts that activity from the same intent.
     */
    private CreateRangesActivity openFromFab(MainActivity main, View tab) {
        tab.findViewById(R.id.add_ranges).performClick();
        createIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CreateRangesActivity.class.getName(), createIntent.getComponent().getClassName());
        CreateRangesActivity create = start(Robolectric.buildActivity(CreateRangesActivity.class, createIntent));
        settle(create);
        return create;
    }

    /** Lets onResume's two list loads (one at once, one after the Parse loads) finish. */
    void settle(CreateRangesActivity create) {
        Spinner profiles = create.findViewById(R.id.spinnerrangeprofile);
        waitFor("the profiles", () -> profiles.getAdapter() != null);
        long end = System.currentTimeMillis() + 1500;
        waitFor("the second load", () -> System.currentTimeMillis() > end);
    }

    private static EditText text(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Including the pools' ranges pointer lets getRanges().getName() work offline. A query failure
     * gives an empty list, so wait conditions stay false instead of throwing.
     */
    private static <T extends ParseObject> List<T> local(Class<T> type) {
        try {
            return ParseQuery.getQuery(type).fromLocalDatastore().include(Pool.FIELD_RANGES).find();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Gives the profile names of all local pools in query order, for example "[Spa, Spa]".
     */
    private static String profileOfPools() {
        List<String> names = new ArrayList<>();
        for (Pool pool : local(Pool.class)) {
            names.add(pool.getRanges().getName());
        }
        return names.toString();
    }

    /** The recommendations of a pH 7.6 test of the first pool (nothing else measured). */
    private static String recommendations() {
        // Every reading except pH is set to -1, and the result's dosage text for the first local
        // pool is returned.
        Results results = new Results();
        results.setPool(local(Pool.class).get(0));
        results.setPh(7.6);
        results.setChlorine(-1);
        results.setCombinedChlorine(-1);
        results.setAlkalinity(-1);
        results.setCalciumHardness(-1);
        results.setConditioner(-1);
        results.setTds(-1);
        results.setSalt(-1);
        results.setPhosphates(-1);
        results.setBorates(-1);
        results.setTemp(-1);
        results.setFlowRate(-1);
        results.setPressure(-1);
        results.setAlgae(Results.ALGAE.NONE);
        results.setNotes("");
        return results.getChemDosage(RuntimeEnvironment.getApplication());
    }
}
