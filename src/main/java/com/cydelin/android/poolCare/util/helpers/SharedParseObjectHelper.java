/*
 * Hands Parse objects from one part of the app to another through the Parse local datastore, using
 * three fixed pin names: a general bundle pin, a timer-alarm pin and a pool-alarm pin. Each setter
 * first calls its matching getter to clear what the pin holds, then pins the new object. Each
 * getter queries its pin and unpins what it finds before returning, so a stored object is read
 * once. Parse errors are logged and swallowed, and a getter then returns null.
 */
package com.cydelin.android.poolCare.util.helpers;

import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.cydelin.android.poolCare.parse.dto.Pool;
import com.cydelin.android.poolCare.parse.dto.Timer;

import java.util.List;

/**
 * Needed for the raw ParseQuery and the unchecked cast to T in the generic getter.
 */
@SuppressWarnings("unchecked")
public class SharedParseObjectHelper {
    private static final String BUNDLE_PIN = "BUNDLE_PIN";
    private static final String TIMER_ALARM_PIN = "TIMER_ALARM_PIN";
    private static final String POOL_ALARM_PIN = "POOL_ALARM_PIN";
    private static final String TAG = SharedParseObjectHelper.class.getSimpleName();

    /**
     * When several objects of this class sit under the bundle pin, the last one iterated is
     * returned and each one is unpinned; with none it returns null. If an unpin throws, the loop
     * stops and whatever was assigned so far is still returned.
     */
    public static <T> T getSharedParseObject(Class<T> clazz) {
        ParseQuery query = new ParseQuery(clazz);
        // Pointer fields are included by simple class name so related objects load with the
        // result; any other class gets no include.
        if (clazz.getSimpleName().equals("Pool")) {
            query.include("ranges");
        } else if (clazz.getSimpleName().equals("Results")) {
            query.include("pool");
        } else if (clazz.getSimpleName().equals("Timer")) {
            query.include("pool");
        }
        query.fromLocalDatastore();
        query.fromPin(BUNDLE_PIN);
        ParseObject parseObject = null;
        try {
            List<ParseObject> results = query.find();
            for (ParseObject item : results) {
                parseObject = item;
                item.unpin(BUNDLE_PIN);
                Log.i(TAG, "Bundled ParseObject(s) unpinned.");
            }
        } catch (ParseException e) {
            Log.e(TAG, "Error unpinning bundled ParseObject: " + e.getMessage());
        }
        return (T) parseObject;
    }

    public static void setSharedParseObject(ParseObject parseObject) {
        try {
            if (parseObject != null) {
                // Clears earlier bundled objects of the same class only, so objects of different
                // classes can share the bundle pin at the same time.
                getSharedParseObject(parseObject.getClass());
                parseObject.pin(BUNDLE_PIN);
                Log.i(TAG, "Bundled ParseObject pinned.");
            }
        } catch (ParseException e) {
            Log.e(TAG, "Error bundling ParseObject: " + e.getMessage());
        }
    }

    /**
     * Returns only the first timer under the pin but unpins all of them, so leftovers cannot pile
     * up; null when the pin is empty or the query fails.
     */
    public static Timer getSharedAlarmTimer() {
        ParseQuery<Timer> query = new ParseQuery<Timer>(Timer.class);
        query.include("pool");
        query.fromLocalDatastore();
        query.fromPin(TIMER_ALARM_PIN);
        Timer timer = null;
        try {
            List<Timer> results = query.find();
            if (results.size() > 0) {
                timer = results.get(0);
            }
            //removing timer so we don't have a duplicate in the db
            Timer.unpinAll(TIMER_ALARM_PIN);
            Log.i(TAG, "Timer alarm unpinned.");
        } catch (ParseException e) {
            Log.e(TAG, "Error loading Timer object for alarm: " + e.getMessage());
        }
        return timer;
    }

    public static void setSharedAlarmTimer(Timer timer) {
        try {
            // Read-and-clear empties the pin first, so the new timer normally ends up alone under
            // it; timer must be non-null, as it is not checked here.
            getSharedAlarmTimer();
            timer.pin(TIMER_ALARM_PIN);
            Log.i(TAG, "Timer alarm pinned.");
        } catch (ParseException e) {
            Log.e(TAG, "Error pinning Timer object for alarm: " + e.getMessage());
        }
    }

    public static Pool getSharedOpenResultsPool() {
        ParseQuery<Pool> query = new ParseQuery<Pool>(Pool.class);
        query.include("ranges");
        query.fromLocalDatastore();
        query.fromPin(POOL_ALARM_PIN);
        Pool pool = null;
        try {
            List<Pool> results = query.find();
            if (results.size() > 0) {
                pool = results.get(0);
            }
            //removing pool so we don't have a duplicate in the db
            Pool.unpinAll(POOL_ALARM_PIN);
            Log.i(TAG, "Pool alarm unpinned.");
        } catch (ParseException e) {
            Log.e(TAG, "Error loading Pool object for alarm: " + e.getMessage());
        }
        return pool;
    }

    public static void setSharedOpenResultsPool(Pool pool) {
        try {
            // Same clear-then-pin order as the timer setter; pool must be non-null.
            getSharedOpenResultsPool();
            pool.pin(POOL_ALARM_PIN);
            Log.i(TAG, "Pool alarm pinned.");
        } catch (ParseException e) {
            Log.e(TAG, "Error pinning Pool object for alarm: " + e.getMessage());
        }
    }
}
