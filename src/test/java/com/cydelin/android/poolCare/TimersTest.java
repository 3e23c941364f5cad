/*
 * Drives the timer screens end to end under Robolectric and checks every step against the shadow
 * AlarmManager. Two pools are stored through Parse. Timers are then created, listed, fired, edited
 * and deleted through the real activities and dialogs, and a boot broadcast is sent. at() fixes
 * the target times, fillAndSave enters one through the date and time pickers and confirms the
 * save, and waitForAlarm waits until the next scheduled alarm matches it exactly. openTimers keeps
 * the list screen's controller in listController so the test can pause and resume that screen
 * later. The steps must run in order, because each relies on the timers and the alarm the previous
 * step left.
 */
package com.cydelin.android.poolCare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseQuery;
import com.cydelin.android.poolCare.parse.dto.Pool;
import com.cydelin.android.poolCare.parse.dto.Ranges;
import com.cydelin.android.poolCare.util.helpers.ParseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

public class TimersTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Controller of the list screen that openTimers opened last; opening another pool's list
     * replaces it.
     */
    private ActivityController<TimerListActivity> listController;
    private final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    @Test
    public void createEditDeleteTimersAndOpenTheirNotification() {
        firstStart();
        // Help is turned off before any activity starts, and commit() writes synchronously, so the
        // screens started next already read false.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.show_help), false).commit();
        // Each pool made below is linked to these ranges, which are found by name in the local
        // datastore.
        Ranges ranges = waitForObject(ParseQuery.getQuery(Ranges.class).whereEqualTo(Ranges.FIELD_NAME, "Default Ranges"));
        // with no pool to pick, a timer is not saved
        CreateTimerActivity none = start(CreateTimerActivity.class);
        ((EditText) none.findViewById(R.id.ettimername)).setText("Skim");
        ((CheckBox) none.findViewById(R.id.cbmonday)).setChecked(true);
        // Name and a day are set, so the missing pool is the only failing check and its toast is
        // the one expected.
        none.findViewById(R.id.btntimersave).performClick();
        assertEquals("Please select a pool for the timer.", ShadowToast.getTextOfLatestToast());
        // Two pools let the test check that a timer keeps its chosen pool and that each pool's
        // list shows only its own timers.
        makePool("Pool A", ranges);
        makePool("Pool B", ranges);

        MainActivity main = start(MainActivity.class);
        RecyclerView pools = main.findViewById(R.id.recycler_pools);
        // Both counts are needed, because openTimers walks the laid-out child rows, which can lag
        // behind the adapter.
        waitFor("the pools", () -> pools.getAdapter().getItemCount() == 2 && pools.getChildCount() == 2);
        TimerListActivity list = openTimers(main, pools, "Pool B");

        // The times are ordered tomorrow7 < tomorrow8 < inTwoDays9, so the expected alarm is
        // always the earliest time among the timers that exist at that step.
        long inTwoDays9 = at(2, 9, 0), tomorrow8 = at(1, 8, 0), tomorrow7 = at(1, 7, 0);

        CreateTimerActivity create = add(list);
        // A create screen started from Pool B's list comes up with Pool B selected.
        assertEquals("Pool B", selectedPool(create));
        create.findViewById(R.id.btntimersave).performClick();
        // With nothing entered, the name is reported first; the day check comes only after a name
        // is given.
        assertEquals("Please enter a valid name for the timer", ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.ettimername)).setText("Skim");
        create.findViewById(R.id.btntimersave).performClick();
        assertEquals("Please select at least one day.", ShadowToast.getTextOfLatestToast());
        // Interval position 0 shows as Weekly on the list row checked below. The ticked box is the
        // weekday of inTwoDays9, so the first run falls on that date.
        fillAndSave(create, inTwoDays9, 0, dayBox(inTwoDays9));
        // Skim is the only timer, so the alarm is set for its start.
        waitForAlarm(inTwoDays9);

        create = add(list);
        Spinner poolNames = create.findViewById(R.id.spinnerpoolname);
        // Pool A is picked by its label; if no entry matched, the spinner would keep its earlier
        // choice.
        for (int i = 0; i < poolNames.getCount(); i++) {
            if (poolNames.getItemAtPosition(i).equals("Pool A")) {
                poolNames.setSelection(i);
            }
        }
        ((EditText) create.findViewById(R.id.ettimername)).setText("Shock");
        fillAndSave(create, tomorrow8, 2, dayBox(tomorrow8));
        // Shock starts a day before Skim, so the alarm moves to tomorrow8.
        waitForAlarm(tomorrow8);

        // the list, back from the create screen, still shows only Pool B's timer
        ListView rows = list.findViewById(R.id.pooltestlist);
        // Pausing and resuming the list does what coming back from the create screen does, so its
        // rows are loaded again.
        listController.pause().resume();
        waitFor("the list", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Name: Skim", text(row, R.id.text1));
        // day() picks the label. If inTwoDays9 is a Wednesday, Calendar gives 4, day() gives 3,
        // and the row shows SHORT_DAYS_OF_WEEK[3].
        assertEquals("Pool: Pool B - Days: " + CreateTimerActivity.SHORT_DAYS_OF_WEEK[day(inTwoDays9)], text(row, R.id.text3));
        assertEquals("Interval: Weekly", text(row, R.id.text4));

        // the alarm fires (and is gone): the notification opens the results form for Pool A, and
        // the next alarm is set
        Intent alarm = shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent();
        // getNextScheduledAlarm above took the alarm off the shadow's list, as firing would; the
        // null peek shows that no other alarm was kept for Skim.
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
        // The receiver is run directly with the fired alarm's intent.
        new TimerAlarmBroadcastReceiver().onReceive(context, alarm);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(1);
        assertEquals("Pool Care Timer - Shock", shadowOf(notification).getContentTitle().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        CreateResultsActivity results = start(Robolectric.buildActivity(CreateResultsActivity.class, open));
        assertEquals("Pool A", ((Toolbar) results.findViewById(R.id.toolbar)).getSubtitle().toString());
        // The clock has not moved, so Shock's tomorrow8 start is still the earliest, and the
        // receiver sets the alarm there again.
        waitForAlarm(tomorrow8);

        // update Skim to start before Shock: the alarm moves to it
        rows.performItemClick(row, 0, 0);
        // Entry 0 of the row's dialog opens the edit screen, as the next started activity shows;
        // entry 1, used later, asks to delete.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        Intent edit = shadowOf(list).getNextStartedActivity();
        create = start(Robolectric.buildActivity(CreateTimerActivity.class, edit));
        assertEquals("Skim", ((EditText) create.findViewById(R.id.ettimername)).getText().toString());
        assertTrue(((CheckBox) create.findViewById(dayBox(inTwoDays9))).isChecked());
        assertEquals("Pool B", selectedPool(create));
        // fillAndSave only ticks boxes, so Skim keeps its first day and adds tomorrow's; at 7:00
        // tomorrow it now comes before Shock.
        fillAndSave(create, tomorrow7, 0, dayBox(tomorrow7));
        waitForAlarm(tomorrow7);

        // delete Skim: the alarm moves back to Shock
        waitFor("the list", () -> rows.getAdapter().getCount() == 1);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete timer Skim?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With Skim gone, Shock's tomorrow8 is the only start left.
        waitForAlarm(tomorrow8);
        waitFor("the empty list", () -> rows.getAdapter().getCount() == 0);

        // a reboot clears alarms and notifications; the receiver only reschedules
        nm.cancelAll();
        // Cancelling with the pending intent of the scheduled alarm clears it, as a reboot would.
        alarmManager.cancel(shadowOf(alarmManager).peekNextScheduledAlarm().operation);
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitForAlarm(tomorrow8);
        assertEquals(0, shadowOf(nm).size());

        // deleting the last timer cancels its alarm
        list = openTimers(main, pools, "Pool A");
        // This list is a new screen for Pool A, so its own view is looked up, and listController
        // now drives it.
        ListView shockRows = list.findViewById(R.id.pooltestlist);
        waitFor("Pool A's list", () -> shockRows.getAdapter() != null && shockRows.getAdapter().getCount() == 1);
        shockRows.performItemClick(shockRows.getAdapter().getView(0, null, shockRows), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Shock was the last timer, so the alarm is gone rather than moved.
        waitFor("no alarm", () -> shadowOf(alarmManager).peekNextScheduledAlarm() == null);
    }

    /** The day of the week (0 = Sunday), as timers store their days. */
    private static int day(long when) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(when);
        // Calendar numbers Sunday 1 to Saturday 7; subtracting 1 gives 0 to 6.
        return c.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * Box ids are listed Sunday first to match day(); for example, a Tuesday gives 2 and so
     * cbtuesday.
     */
    private static int dayBox(long when) {
        return new int[] {R.id.cbsunday, R.id.cbmonday, R.id.cbtuesday, R.id.cbwednesday,
                R.id.cbthursday, R.id.cbfriday, R.id.cbsaturday}[day(when)];
    }

    /**
     * Stores a pool with a fixed size, type and style, not marked as default, and returns only
     * once a pool of that name is in the local datastore.
     */
    private void makePool(String name, Ranges ranges) {
        Pool pool = new Pool();
        pool.setName(name);
        pool.setRanges(ranges);
        pool.setSize(10000);
        pool.setType("Chlorine");
        pool.setStyle("IG");
        pool.setAsDefault(context, false);
        ParseHelper.syncToParse(context, pool);
        waitForObject(ParseQuery.getQuery(Pool.class).whereEqualTo(Pool.FIELD_NAME, name));
    }

    /**
     * getFirst throws when no object matches, so the condition stays false until the query finds
     * one. The result goes through a one-element array because the lambda cannot assign a local.
     * With several matches, the first one found is returned.
     */
    private <T extends com.parse.ParseObject> T waitForObject(ParseQuery<T> query) {
        Object[] found = new Object[1];
        waitFor("a " + query.getClassName(), () -> {
            try {
                found[0] = query.fromLocalDatastore().getFirst();
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        @SuppressWarnings("unchecked") T t = (T) found[0];
        return t;
    }

    /**
     * Clicks the timers button on the visible row whose title matches, then starts the activity
     * that click asked for. If no row matches, no activity was requested and the test fails on the
     * intent.
     */
    private TimerListActivity openTimers(MainActivity main, RecyclerView pools, String poolName) {
        for (int i = 0; i < pools.getChildCount(); i++) {
            View poolRow = pools.getChildAt(i);
            if (text(poolRow, R.id.pool_title).equals(poolName)) {
                poolRow.findViewById(R.id.show_timers).performClick();
            }
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TimerListActivity.class.getName(), intent.getComponent().getClassName());
        listController = Robolectric.buildActivity(TimerListActivity.class, intent);
        return start(listController);
    }

    /**
     * Opens the create screen through the list's add menu item, which is started for a result. It
     * returns once the pool spinner has an adapter, so callers can read or change its selection.
     */
    private CreateTimerActivity add(TimerListActivity list) {
        assertTrue(shadowOf(list).clickMenuItem(R.id.add));
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        CreateTimerActivity create = start(Robolectric.buildActivity(CreateTimerActivity.class, intent));
        Spinner poolNames = create.findViewById(R.id.spinnerpoolname);
        waitFor("the pool names", () -> poolNames.getAdapter() != null);
        return create;
    }

    /**
     * getSelectedItem is null when nothing is selected, so this fails rather than returning an
     * empty name.
     */
    private static String selectedPool(CreateTimerActivity create) {
        return ((Spinner) create.findViewById(R.id.spinnerpoolname)).getSelectedItem().toString();
    }

    /**
     * Days are only ticked, never cleared, and interval is a spinner position. Both pickers are
     * opened from their buttons and filled from when, whose month is zero-based like updateDate's.
     * The save asks for confirmation, and isFinishing after OK shows the timer was accepted.
     */
    private void fillAndSave(CreateTimerActivity create, long when, int interval, int... days) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(when);
        for (int day : days) {
            ((CheckBox) create.findViewById(day)).setChecked(true);
        }
        ((Spinner) create.findViewById(R.id.spinnerinterval)).setSelection(interval);
        create.findViewById(R.id.btndate).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Lets the date picker's result reach the screen before the time button opens the next
        // dialog.
        idle();
        create.findViewById(R.id.btntime).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        timePicker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        create.findViewById(R.id.btntimersave).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(create.isFinishing());
    }

    /**
     * Passes only when the next scheduled alarm triggers at exactly when, to the millisecond. at()
     * zeroes seconds and milliseconds because the pickers carry only date, hour and minute.
     */
    private void waitForAlarm(long when) {
        waitFor("the alarm at " + new java.util.Date(when), () -> {
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
            return alarm != null && alarm.triggerAtTime == when;
        });
    }

    /**
     * Gives local time daysFromNow days ahead at hour:minute:00.000. For example, at(1, 8, 0)
     * taken at 15:42:10 on the 3rd gives 08:00:00.000 on the 4th. DAY_OF_YEAR rolls into the next
     * month or year as needed.
     */
    private static long at(int daysFromNow, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, daysFromNow);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
