/*
 * Checks how Timer.setNextTimerAlarm chooses the next alarm time for each repeat interval, and
 * what the alarm's notification holds. Each case saves the changed timer, asks for the next alarm
 * to be set, then waits until the AlarmManager's next scheduled alarm fires at the expected
 * millisecond. The expected time is computed by stepping a Calendar forward by days or weeks.
 * Finally the saved alarm intent is passed to TimerAlarmBroadcastReceiver to check the
 * notification's text and content intent.
 */
package com.cydelin.android.poolCare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cydelin.android.poolCare.parse.dto.Pool;
import com.cydelin.android.poolCare.parse.dto.Timer;
import com.cydelin.android.poolCare.util.helpers.ParseHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

public class TimerRulesTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    /**
     * A timer that started earlier today rolls forward: weekly to its next listed day; the others
     * to its day in the first later week whose distance in weeks of the year from the start's
     * week fits (even, a multiple of 4, none).
     */
    @Test
    public void nextOccurrenceForEachIntervalAndANotificationWithoutTheForm() {
        firstStart();
        Pool pool = new Pool();
        pool.setName("Rules Pool");
        ParseHelper.syncToParse(context, pool);

        Calendar start = Calendar.getInstance();
        // Midnight today has already passed, so the timer's start counts as earlier today and the
        // next occurrence must come later.
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // Days are numbered from 0 for Sunday. On a Friday, for example, today is 5 and
        // inThreeDays is (5 + 3) % 7 = 1.
        int today = start.get(Calendar.DAY_OF_WEEK) - 1, inThreeDays = (today + 3) % 7;

        Timer timer = new Timer();
        timer.setName("Rules");
        timer.setPool(pool);
        timer.setStartAt(start.getTime());
        timer.setOpenNewResults(false);

        timer.setInterval(Timer.INTERVAL.WEEKLY);
        // The two days are written in ascending order, so Friday gives "1,5". The weekly case must
        // then pick the day three days ahead.
        timer.setDays(Math.min(today, inThreeDays) + "," + Math.max(today, inThreeDays));
        Calendar expected = (Calendar) start.clone();
        expected.add(Calendar.DAY_OF_YEAR, 3);
        scheduleAndExpect(timer, expected.getTimeInMillis());

        timer.setDays(String.valueOf(today));
        // Indexed by the interval's ordinal. A non-zero entry makes the loop stop at the first
        // later week whose week-of-year distance from the start is a multiple of it, for example
        // distance 2 for a step of 2. An entry of 0 stops only at distance 0, which means the same
        // week number in a later year.
        int[] every = {0, 2, 4, 0};
        for (Timer.INTERVAL interval : new Timer.INTERVAL[] {
                Timer.INTERVAL.BI_WEEKLY, Timer.INTERVAL.MONTHLY, Timer.INTERVAL.YEARLY}) {
            timer.setInterval(interval);
            expected = (Calendar) start.clone();
            int distance;
            // Starts one week ahead, so today's own week never counts as the next occurrence.
            do {
                expected.add(Calendar.WEEK_OF_YEAR, 1);
                distance = Math.abs(expected.get(Calendar.WEEK_OF_YEAR) - start.get(Calendar.WEEK_OF_YEAR));
            } while (every[interval.ordinal()] == 0 ? distance != 0 : distance % every[interval.ordinal()] != 0);
            scheduleAndExpect(timer, expected.getTimeInMillis());
        }

        // a start still to come rings first on its own day: Bi-Weekly, Saturday only, from a Friday 6:30 PM
        Calendar friday = (Calendar) start.clone();
        // Always moves at least one day, so this finds the next Friday after today even when today
        // is a Friday.
        do {
            friday.add(Calendar.DAY_OF_YEAR, 1);
        } while (friday.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY);
        friday.set(Calendar.HOUR_OF_DAY, 18);
        friday.set(Calendar.MINUTE, 30);
        timer.setStartAt(friday.getTime());
        timer.setInterval(Timer.INTERVAL.BI_WEEKLY);
        // Day 6 is Saturday, so the first alarm must fall the next day at the same 6:30 PM.
        timer.setDays("6");
        friday.add(Calendar.DAY_OF_YEAR, 1);
        scheduleAndExpect(timer, friday.getTimeInMillis());

        // without "open a new test entry" the notification opens nothing
        Intent alarm = shadowOf(shadowOf(alarmManager).peekNextScheduledAlarm().operation).getSavedIntent();
        new TimerAlarmBroadcastReceiver().onReceive(context, alarm);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(1);
        assertEquals("Timer went off for pool Rules Pool!", shadowOf(notification).getContentText().toString());
        // Because openNewResults is false, the content intent names no component to open.
        assertNull(shadowOf(notification.contentIntent).getSavedIntent().getComponent());
    }

    /**
     * The timer is saved first so that setNextTimerAlarm sees its current fields. The label shows
     * the expected time as a Date if the wait fails.
     */
    private void scheduleAndExpect(Timer timer, long when) {
        ParseHelper.syncToParse(context, timer);
        Timer.setNextTimerAlarm(context);
        waitFor("the alarm at " + new java.util.Date(when), () -> {
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
            return alarm != null && alarm.triggerAtTime == when;
        });
    }
}
