/*
 * Covers the pool workflows end to end under Robolectric, for an anonymous user and for a
 * signed-up one. Pools are created and edited through CreatePoolActivity. They are listed, opened,
 * edited and deleted from MainActivity's list, and picked, set as default and removed on
 * PoolActivity. Created pools reach the list through saveAndReturn, which hands the form's result
 * back to MainActivity; edits are picked up with a pull-to-refresh. The fabIntent field links
 * openCreatePool to saveAndReturn, so each form must be opened through openCreatePool before
 * saveAndReturn hands its result back. Queries read the local datastore or pin for the anonymous
 * user and the server after signUp. The helpers at the end also cover the hosted
 * CreatePoolFragment and MenuTabFragment.
 */
package com.cydelin.android.poolCare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.ui.events.ParseLoginLogOutEvent;
import com.cydelin.android.poolCare.parse.dto.Pool;
import com.cydelin.android.poolCare.parse.dto.Ranges;
import com.cydelin.android.poolCare.parse.dto.Results;
import com.cydelin.android.poolCare.parse.dto.Timer;
import com.cydelin.android.poolCare.util.helpers.ParseHelper;
import com.cydelin.android.poolCare.util.helpers.SharedParseObjectHelper;

import org.greenrobot.eventbus.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;


public class PoolsTest extends AppTestBase {

    @Test
    public void anonymousUserCreatesListsEditsAndDeletesPools() throws Exception {
        MainActivity main = firstStart();
        // The pool form needs the Default Ranges profile in place, so the test waits for it first.
        waitFor("Default Ranges", () -> count(ParseQuery.getQuery(Ranges.class).fromLocalDatastore()) == 1);
        RecyclerView list = main.findViewById(R.id.recycler_pools);
        TextView empty = main.findViewById(R.id.no_pool_data);
        waitFor("the empty list", () -> empty.getVisibility() == View.VISIBLE);
        // An anonymous user gets a different empty-list text from a logged-in one (compare with
        // the logged-in test).
        assertEquals(main.getString(R.string.no_pool_data_anonymous), empty.getText().toString());

        CreatePoolActivity create = openCreatePool(main);
        fill(create, "Backyard", "15000", "bad@mail", R.id.rbchlorine, R.id.rbig);
        create.findViewById(R.id.btnaddpool).performClick();
        // An invalid e-mail stops the save with a toast and leaves the form open, so the corrected
        // address can be typed into the same form.
        assertEquals("SAVE FAILED. E-mail address entered is invalid.", ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.etemail)).setText("me@example.com");
        saveAndReturn(main, create);
        waitFor("one row", () -> list.getAdapter().getItemCount() == 1 && list.getVisibility() == View.VISIBLE);
        // The new pool is read back from the "ALL_PARSE_OBJECTS" pin with its ranges included, so
        // getRanges().getName() needs no further fetch.
        Pool backyard = ParseQuery.getQuery(Pool.class).fromPin("ALL_PARSE_OBJECTS").include("ranges").getFirst();
        assertEquals(15000, backyard.getDouble("size"), 0);
        assertEquals("me@example.com", backyard.getEmail());
        assertEquals("Default Ranges", backyard.getRanges().getName());

        // the second pool is sized with the calculator: in-ground rectangle 32 x 16, 8 to 4 ft deep
        create = openCreatePool(main);
        create.findViewById(R.id.btnpoolcalc).performClick();
        idle();
        // Opening the calculator hides the create form; Back then restores the form and hides the
        // fragment container without leaving the activity.
        assertEquals(View.GONE, create.findViewById(R.id.create_layout).getVisibility());
        create.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, create.findViewById(R.id.create_layout).getVisibility());
        assertEquals(View.GONE, create.findViewById(R.id.fragment_layout).getVisibility());
        create.findViewById(R.id.btnpoolcalc).performClick();
        idle();
        ((Spinner) create.findViewById(R.id.poolspinner)).setSelection(1);
        ((Spinner) create.findViewById(R.id.poolspinnertype)).setSelection(2);
        idle();
        ((EditText) create.findViewById(R.id.etlength)).setText("32");
        ((EditText) create.findViewById(R.id.etwidth)).setText("16");
        ((EditText) create.findViewById(R.id.etdepthdeep)).setText("8");
        ((EditText) create.findViewById(R.id.etdepthshallow)).setText("4");
        create.findViewById(R.id.btncalculate).performClick();
        assertEquals("Pool Size in Gallons:\n23040", ((TextView) create.findViewById(R.id.tvgallons)).getText().toString());
        // Saving the size closes the calculator and copies 23040 into the form's size field.
        create.findViewById(R.id.btnsavesize).performClick();
        idle();
        assertEquals(View.VISIBLE, create.findViewById(R.id.create_layout).getVisibility());
        assertEquals("23040", ((EditText) create.findViewById(R.id.etpoolsize)).getText().toString());
        // A null size leaves the calculated 23040 in place, and an empty e-mail is accepted.
        fill(create, "Spa", null, "", R.id.rbsalt, R.id.rbag);
        saveAndReturn(main, create);
        waitFor("two rows", () -> list.getAdapter().getItemCount() == 2);
        idle();
        View spaRow = row(list, "Spa");
        assertEquals("Size: 23040", ((TextView) spaRow.findViewById(R.id.pool_size)).getText().toString());
        assertEquals("Type: Salt", ((TextView) spaRow.findViewById(R.id.pool_type)).getText().toString());

        // the row buttons open their screens for that row's pool
        int[] buttons = {R.id.add_test, R.id.show_log, R.id.show_graph, R.id.show_timers};
        Class<?>[] screens = {CreateResultsActivity.class, LogActivity.class, GraphActivity.class, TimerListActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            spaRow.findViewById(buttons[i]).performClick();
            // getNextStartedActivity consumes each started intent, so each pass sees the screen
            // its own button opened. Each button also stores its row's pool as the shared pool
            // those screens read.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertEquals("Spa", SharedParseObjectHelper.getSharedParseObject(Pool.class).getName());
        }

        // edit: the form opens filled in; after saving, a pull refreshes the list
        spaRow.findViewById(R.id.edit_pool).performClick();
        // The edit intent is started without waiting for a result here, so the list does not
        // update by itself; the pull below brings in the new name.
        create = startForm(shadowOf(main).getNextStartedActivity());
        assertEquals("Update Pool", ((TextView) create.findViewById(R.id.btnaddpool)).getText().toString());
        assertEquals("23040", ((EditText) create.findViewById(R.id.etpoolsize)).getText().toString());
        assertEquals(R.id.rbsalt, ((RadioGroup) create.findViewById(R.id.rgpooltype)).getCheckedRadioButtonId());
        assertEquals(R.id.rbag, ((RadioGroup) create.findViewById(R.id.rgpoolstyle)).getCheckedRadioButtonId());
        ((EditText) create.findViewById(R.id.etpoolname)).setText("Hot Tub");
        save(create);
        pull(main.findViewById(R.id.swipe_refresh));
        waitFor("the new name", () -> row(list, "Hot Tub") != null);

        // delete asks first, then removes the pool with its result and its timer (and the timer's alarm)
        addResultAndTimer(main, backyard);
        // Backyard now has a result and a timer, so the delete below must also remove those and
        // clear the pending alarm.
        row(list, "Backyard").findViewById(R.id.delete_pool).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete Pool", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The delete is done only when the row, the local Results and Timer objects, and the
        // scheduled alarm are all gone.
        waitFor("the pool gone", () -> list.getAdapter().getItemCount() == 1
                && count(ParseQuery.getQuery(Results.class).fromLocalDatastore()) == 0
                && count(ParseQuery.getQuery(Timer.class).fromLocalDatastore()) == 0
                && shadowOf(alarmManager(main)).peekNextScheduledAlarm() == null);
        // A pull after the delete still lists only the remaining pool, and one pool is left in the
        // local datastore.
        pull(main.findViewById(R.id.swipe_refresh));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, count(ParseQuery.getQuery(Pool.class).fromLocalDatastore()));
    }

    @Test
    public void loggedInUserKeepsThePoolsOnTheServer() throws Exception {
        MainActivity main = firstStart();
        waitFor("Default Ranges", () -> count(ParseQuery.getQuery(Ranges.class).fromLocalDatastore()) == 1);
        // After the sign-up the user is no longer anonymous. The posted login event makes
        // MainActivity reload, and it then shows the logged-in empty text.
        String user = signUp(main);
        EventBus.getDefault().post(new ParseLoginLogOutEvent());
        TextView empty = main.findViewById(R.id.no_pool_data);
        waitFor("the logged-in empty list", () -> empty.getVisibility() == View.VISIBLE
                && empty.getText().toString().equals(main.getString(R.string.no_pool_data)));

        RecyclerView list = main.findViewById(R.id.recycler_pools);
        // The user name suffix makes the server-side name queries match only this run's pools.
        String[] names = {"Lap " + user, "Kids " + user};
        for (String name : names) {
            CreatePoolActivity create = openCreatePool(main);
            fill(create, name, "9000", "", R.id.rbchlorine, R.id.rbig);
            saveAndReturn(main, create);
            // These queries have no fromLocalDatastore, so they count the pools on the server.
            waitFor(name + " on the server", () -> count(ParseQuery.getQuery(Pool.class).whereEqualTo("name", name)) == 1);
        }
        // Created pools are confirmed on the server, and then a pull brings both into the list.
        pull(main.findViewById(R.id.swipe_refresh));
        waitFor("two rows", () -> list.getAdapter().getItemCount() == 2);

        row(list, names[0]).findViewById(R.id.edit_pool).performClick();
        CreatePoolActivity create = startForm(shadowOf(main).getNextStartedActivity());
        ((EditText) create.findViewById(R.id.etpoolname)).setText("Big " + user);
        save(create);
        // The rename counts as done only when the new name is on the server and the old one is
        // gone.
        waitFor("the new name on the server", () -> count(ParseQuery.getQuery(Pool.class).whereEqualTo("name", "Big " + user)) == 1
                && count(ParseQuery.getQuery(Pool.class).whereEqualTo("name", names[0])) == 0);

        // The pool for the result and timer is read from the local datastore, where the logged-in
        // list also keeps its pools.
        addResultAndTimer(main, ParseQuery.getQuery(Pool.class).fromLocalDatastore().whereEqualTo("name", names[1]).getFirst());
        row(list, names[1]).findViewById(R.id.delete_pool).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // For a logged-in user the pool, its result and its timer must all be gone from the
        // server, and the list must be down to one row.
        waitFor("the pool, its result and timer deleted on the server", () -> count(ParseQuery.getQuery(Pool.class).whereEqualTo("name", names[1])) == 0
                && count(ParseQuery.getQuery(Results.class)) == 0 && count(ParseQuery.getQuery(Timer.class)) == 0
                && list.getAdapter().getItemCount() == 1);
        assertEquals(1, count(ParseQuery.getQuery(Pool.class).fromLocalDatastore()));

        // offline, a pull ends and lists the pool kept on the device
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network, the pull still ends and the list keeps the one pool stored on the
        // device.
        shadowOf(cm).setActiveNetworkInfo(null);
        pull(main.findViewById(R.id.swipe_refresh));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void poolScreenShowsTheDefaultPoolAndCreatesChangesAndDeletesPools() throws Exception {
        MainActivity main = firstStart();
        waitFor("Default Ranges", () -> count(ParseQuery.getQuery(Ranges.class).fromLocalDatastore()) == 1);
        String user = signUp(main);
        // a tap before the pools have loaded (they load on resume)
        Robolectric.buildActivity(PoolActivity.class).create().get().findViewById(R.id.blist).performClick();
        assertEquals("There are no pools to choose from.", ShadowToast.getTextOfLatestToast());
        // The controller is kept so pause().resume() can make the screen reload its pools after
        // each change.
        ActivityController<PoolActivity> controller = Robolectric.buildActivity(PoolActivity.class);
        PoolActivity screen = start(controller);
        TextView shown = screen.findViewById(R.id.pool);
        // With no default pool chosen, the pool line reads "NONE" after a leading tab.
        waitFor("no default pool", () -> shown.getText().toString().equals("\tPool: NONE"));
        String[] names = {"Deck " + user, "Patio " + user};
        for (String name : names) {
            screen.findViewById(R.id.create).performClick();
            CreatePoolActivity create = startForm(shadowOf(screen).getNextStartedActivity());
            fill(create, name, "5000", "", R.id.rbchlorine, R.id.rbag);
            save(create);
            waitFor(name + " on the server", () -> count(ParseQuery.getQuery(Pool.class).whereEqualTo("name", name)) == 1);
            // Each new pool appears on this screen only after a resume reloads the pools.
            controller.pause().resume();
        }
        // poolNames is read straight from the activity to confirm both pools are loaded before the
        // list dialog is opened.
        waitFor("both pools loaded", () -> screen.poolNames.size() == 2);

        screen.findViewById(R.id.blist).performClick();
        pick(names[1]);
        // In the pool choice dialog, the positive button makes the picked pool the default. That
        // shows on screen, sets isDefault on the server, and shows its ranges profile.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the new default shown", () -> shown.getText().toString().equals("\tPool: " + names[1]));
        waitFor("the new default saved", () -> count(ParseQuery.getQuery(Pool.class).whereEqualTo("name", names[1]).whereEqualTo("isDefault", true)) == 1);
        assertEquals("\tRanges: Default Ranges", ((TextView) screen.findViewById(R.id.rangeprofile)).getText().toString());

        // the default pool's info changes and it stays the default
        screen.findViewById(R.id.blist).performClick();
        pick(names[1]);
        // The negative button opens the picked pool's edit form instead of making it the default.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        CreatePoolActivity create = startForm(shadowOf(screen).getNextStartedActivity());
        assertEquals(names[1], ((EditText) create.findViewById(R.id.etpoolname)).getText().toString());
        ((EditText) create.findViewById(R.id.etemail)).setText("patio@example.com");
        save(create);
        // After the edit the server row has the new e-mail and is still marked isDefault.
        waitFor("the change on the server", () -> count(ParseQuery.getQuery(Pool.class)
                .whereEqualTo("email", "patio@example.com").whereEqualTo("isDefault", true)) == 1);
        controller.pause().resume();
        waitFor("the default still shown", () -> shown.getText().toString().equals("\tPool: " + names[1]));

        screen.findViewById(R.id.remove).performClick();
        // The remove dialog takes several picks; both pools are ticked before confirming.
        pick(names[0]);
        pick(names[1]);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Removing asks a second time before deleting, and only the second positive button
        // deletes.
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are You Sure?", shadowOf(sure).getTitle().toString());
        sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With both pools deleted on the server, the screen falls back to showing no default pool.
        waitFor("both deleted", () -> count(ParseQuery.getQuery(Pool.class)) == 0);
        waitFor("no default pool left", () -> shown.getText().toString().equals("\tPool: NONE"));
    }

    /** A host for CreatePoolFragment: its listener and the ad container the fragment's AdHelper needs. */
    public static class Host extends Activity implements CreatePoolFragment.OnFragmentInteractionListener {
        /**
         * The layout gives a root with id layout and an inner container with id main_layout, which
         * the fragment is added to below.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            RelativeLayout layout = new RelativeLayout(this);
            layout.setId(R.id.layout);
            LinearLayout content = new LinearLayout(this);
            content.setId(R.id.main_layout);
            layout.addView(content);
            setContentView(layout);
        }

        @Override
        public void onFragmentInteraction(Uri uri) {
        }
    }

    @Test
    public void createPoolAndMenuTabFragmentsInflateWhenHosted() throws Exception {
        // The shared pool is set before the fragment is created, so the form opens in update mode
        // filled from this pool.
        Pool pool = new Pool();
        pool.setName("Pond");
        pool.setSize(800);
        pool.setType("Salt");
        pool.setStyle("IG");
        SharedParseObjectHelper.setSharedParseObject(pool);
        Host host = start(Host.class);
        // Host is a plain Activity, so the framework fragment manager is used. commitNow adds the
        // fragment at once, so its views can be read right after.
        host.getFragmentManager().beginTransaction().add(R.id.main_layout, CreatePoolFragment.newInstance()).commitNow();
        assertEquals("Update Pool", ((TextView) host.findViewById(R.id.btnaddpool)).getText().toString());
        assertEquals("Pond", ((EditText) host.findViewById(R.id.etpoolname)).getText().toString());
        assertEquals(R.id.rbig, ((RadioGroup) host.findViewById(R.id.rgpoolstyle)).getCheckedRadioButtonId());

        // MenuTabFragment needs a support fragment manager and is added to the content root; its
        // view is a FrameLayout.
        FragmentActivity tabHost = start(FragmentActivity.class);
        MenuTabFragment tab = new MenuTabFragment();
        tabHost.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        assertTrue(tab.getView() instanceof FrameLayout);
    }

    /** Taps the named pool in the list dialog showing now. */
    private void pick(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (dialog.getListView().getItemAtPosition(i).toString().equals(name)) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
    }

    /**
     * Signs the anonymous user up as the login screen does and uploads the local data as MainActivity
     * does after a sign-up, before anything reloads from the server.
     */
    private String signUp(MainActivity main) throws Exception {
        // nanoTime gives a username that differs between runs, so leftover server data from an
        // earlier run does not clash with it.
        String user = "u" + System.nanoTime();
        ParseUser.getCurrentUser().setUsername(user);
        ParseUser.getCurrentUser().setPassword("secret");
        ParseUser.getCurrentUser().signUp();
        // After the upload, exactly one Ranges object is on the server, so later server queries
        // find the Default Ranges.
        ParseHelper.syncAllToParse(main);
        waitFor("the local data uploaded", () -> count(ParseQuery.getQuery(Ranges.class)) == 1);
        return user;
    }

    /** A result and a timer for the pool, saved as the app saves them, and the timer's alarm set. */
    private void addResultAndTimer(MainActivity main, Pool pool) {
        Results results = new Results();
        results.setPool(pool);
        ParseHelper.syncToParse(main, results);
        Timer timer = new Timer();
        timer.setName("Shock");
        timer.setPool(pool);
        timer.setStartAt(new Date());
        // The timer gets a start time of now and a days value of "0" before it is saved.
        timer.setDays("0");
        ParseHelper.syncToParse(main, timer);
        // where the app reads them: pinned for an anonymous user, on the server for a logged-in one
        boolean local = ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser());
        waitFor("both saved", () -> count(local ? ParseQuery.getQuery(Results.class).fromPin(ParseHelper.PIN_GROUP) : ParseQuery.getQuery(Results.class)) == 1
                && count(local ? ParseQuery.getQuery(Timer.class).fromPin(ParseHelper.PIN_GROUP) : ParseQuery.getQuery(Timer.class)) == 1);
        // The alarm is set only after both objects are saved, so the timer it schedules for
        // already exists.
        Timer.setNextTimerAlarm(main);
        waitFor("the timer's alarm", () -> shadowOf(alarmManager(main)).peekNextScheduledAlarm() != null);
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Only rows laid out as children of the RecyclerView are searched; null means no shown row has
     * that title.
     */
    private View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.pool_title)).getText().toString().equals(name)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Holds the intent from the last openCreatePool call; saveAndReturn reuses it to deliver the
     * form's result back to MainActivity.
     */
    private Intent fabIntent;

    private CreatePoolActivity openCreatePool(MainActivity main) {
        main.findViewById(R.id.add_pool).performClick();
        // The add button starts the form for a result, so its intent is taken from the
        // started-for-result record.
        fabIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        return startForm(fabIntent);
    }

    private CreatePoolActivity startForm(Intent intent) {
        CreatePoolActivity create = start(Robolectric.buildActivity(CreatePoolActivity.class, intent));
        Spinner ranges = create.findViewById(R.id.spinnerrangeprofile);
        // The range profiles load after the form starts, so the form is returned only once its
        // spinner has an adapter.
        waitFor("the range profiles", () -> ranges.getAdapter() != null);
        return create;
    }

    /**
     * A null size leaves the size field as it is; type and style are chosen by clicking their
     * radio buttons.
     */
    private void fill(CreatePoolActivity create, String name, String size, String email, int type, int style) {
        ((EditText) create.findViewById(R.id.etpoolname)).setText(name);
        if (size != null) {
            ((EditText) create.findViewById(R.id.etpoolsize)).setText(size);
        }
        ((EditText) create.findViewById(R.id.etemail)).setText(email);
        create.findViewById(type).performClick();
        create.findViewById(style).performClick();
    }

    private void saveAndReturn(MainActivity main, CreatePoolActivity create) {
        save(create);
        // Passes the form's result code and data to MainActivity as a result for the saved
        // fabIntent, which is how the list learns of a new pool.
        shadowOf(main).receiveResult(fabIntent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
    }

    private void save(CreatePoolActivity create) {
        create.findViewById(R.id.btnaddpool).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Every save goes through a confirmation dialog; the form must then be finishing.
        assertEquals("Save pool?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(create.isFinishing());
    }
}
