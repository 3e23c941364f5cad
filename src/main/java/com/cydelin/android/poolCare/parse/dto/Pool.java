/*
 * Represents a pool as a Parse object of class "Pool", reading and writing its name, size, type,
 * style, email, default flag and a pointer to a Ranges profile. When one pool is made default,
 * setAsDefault clears the default flag on the other locally stored default pools. getPoolList
 * waits for ParseHelper.loadFromParse to finish, then filters and sorts pools from the local
 * datastore and hands them to an OnPoolLoadListener. deletePool first loads and deletes the pool's
 * Results and Timer records, then removes the pool from the server or only from the local pin
 * group, reschedules the next timer alarm and calls the caller's listener.
 */
package com.cydelin.android.poolCare.parse.dto;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.cydelin.android.poolCare.parse.ParseFinishedLoadListener;
import com.cydelin.android.poolCare.util.helpers.ParseHelper;
import com.cydelin.android.poolCare.util.helpers.SettingsHelper;

import java.util.List;

/**
 * Maps this subclass to the Parse class "Pool"; the FIELD_ constants below are its column keys.
 */
@ParseClassName("Pool")
public class Pool extends ParseObject {

    private static final String TAG = "Pool";

    // This is defined for 3.7854 liters per 1 gallon.
    public static double LITERS_IN_GALLON = 3.7854;

    /**
     * Column keys: FIELD_RANGES holds a pointer to a Ranges object, and FIELD_SIZE holds a volume
     * in gallons, since getSize converts from gallons.
     */
    public static final String FIELD_IS_DEFAULT = "isDefault";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_SIZE = "size";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_STYLE = "style";
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_RANGES = "ranges";

    /**
     * Parse's getBoolean gives false for an unset key, so a new pool reads as not default.
     */
    public boolean isDefault() {
        return this.getBoolean(FIELD_IS_DEFAULT);
    }

    /**
     * Only a true argument triggers the lookup of locally stored pools flagged default. Each of
     * them that is not this same instance (compared by reference) is set to false and passed to
     * ParseHelper.syncToParse. The lookup runs in the background, so the put at the end runs
     * without waiting for it. This pool is only changed in memory, and the caller must save it.
     * Passing false clears just this pool's flag.
     */
    public void setAsDefault(final Context context, boolean isDefault) {
        if(isDefault) {
            ParseQuery<Pool> query = getQuery();
            query.whereEqualTo(FIELD_IS_DEFAULT, true);
            query.fromLocalDatastore();

            final Pool thisPool = this;
            query.findInBackground(new FindCallback<Pool>() {
                @Override
                public void done(List<Pool> pools, ParseException e) {
                    // A failed lookup is only logged, and the other pools keep their flags.
                    if (e != null) {
                        Log.e(TAG, "Failed to find the other default pools: " + e.getMessage());
                        return;
                    }
                    for (Pool pool : pools) {
                        if (thisPool != pool) {
                            pool.put(FIELD_IS_DEFAULT, false);
                            ParseHelper.syncToParse(context, pool);
                        }
                    }
                }
            });
        }

        this.put(FIELD_IS_DEFAULT, isDefault);
    }

    public String getName() {
        return this.getString(FIELD_NAME);
    }
    public void setName(String name) {
        this.put(FIELD_NAME, name);
    }

    /**
     * The stored value is in gallons and is returned in liters under metric settings: for example,
     * 10000 stored gives 10000 × 3.7854 = 37854.
     */
    public double getSize(Context context) {
        double size = this.getDouble(FIELD_SIZE);
        if(SettingsHelper.isMetric(context)) {
            size *= LITERS_IN_GALLON;
        }
        return size;
    }
    /**
     * Stores the value as given with no unit conversion, so it must be in gallons to match
     * getSize.
     */
    public void setSize(double size) {
        this.put(FIELD_SIZE, size);
    }

    public String getType() {
        return this.getString(FIELD_TYPE);
    }
    public void setType(String type) {
        this.put(FIELD_TYPE, type);
    }

    public String getStyle() {
        return this.getString(FIELD_STYLE);
    }
    public void setStyle(String style) {
        this.put(FIELD_STYLE, style);
    }

    public String getEmail() {
        return this.getString(FIELD_EMAIL);
    }
    public void setEmail(String email) {
        this.put(FIELD_EMAIL, email);
    }

    /**
     * Casts whatever is stored under FIELD_RANGES to Ranges and gives null when the key is unset.
     */
    public Ranges getRanges() {
        return (Ranges) this.get(FIELD_RANGES);
    }
    public void setRanges(Ranges ranges) {
        this.put(FIELD_RANGES, ranges);
    }

    /**
     * Result callback for getPoolList: onLoad receives the matching pools, and onError receives
     * the query failure.
     */
    public interface OnPoolLoadListener {
        void onLoad(List<Pool> list);
        void onError(ParseException e);
    }

    public static ParseQuery<Pool> getQuery() {
        return ParseQuery.getQuery(Pool.class);
    }
    /**
     * Builds the query only after ParseHelper.loadFromParse reports done, then runs it against the
     * local datastore. fields, values and wheres are parallel arrays read at the same index, and
     * so are ascendingOrderColumns and ascendingOrder. A null first array of either pair skips
     * filtering or sorting. For example, fields {"type"}, values {"Salt"} and wheres {EQUAL_TO}
     * keep only pools whose type equals "Salt".
     */
    public static void getPoolList(Context context, final String[] fields, final Object[] values,
                                   final ParseHelper.WHERE_TYPE[] wheres, final String[] ascendingOrderColumns,
                                   final boolean[] ascendingOrder, final OnPoolLoadListener onPoolLoadListener) {
        ParseFinishedLoadListener onParseFinishedLoadListener = new ParseFinishedLoadListener() {
            @Override
            public void done() {
                ParseQuery<Pool> query = Pool.getQuery();
                if (fields != null) {
                    for (int i = 0; i < fields.length; i++) {
                        // The switch has no default branch, so a WHERE_TYPE value not listed here
                        // adds no constraint at that index.
                        switch(wheres[i]) {
                            case EQUAL_TO:
                                query.whereEqualTo(fields[i], values[i]);
                                break;
                            case GREATER_THAN:
                                query.whereGreaterThan(fields[i], values[i]);
                                break;
                            case LESS_THAN:
                                query.whereLessThan(fields[i], values[i]);
                                break;
                            case GREATER_THAN_OR_EQUAL_TO:
                                query.whereGreaterThanOrEqualTo(fields[i], values[i]);
                                break;
                            case LESS_THAN_OR_EQUAL_TO:
                                query.whereLessThanOrEqualTo(fields[i], values[i]);
                                break;
                        }
                    }
                }

                // Sort keys are added in array order, so earlier columns take priority; a true
                // entry sorts ascending and a false entry descending.
                if(ascendingOrderColumns != null) {
                    for(int i = 0; i < ascendingOrderColumns.length; i++) {
                        if(ascendingOrder[i]) {
                            query.addAscendingOrder(ascendingOrderColumns[i]);
                        } else {
                            query.addDescendingOrder(ascendingOrderColumns[i]);
                        }
                    }
                }
                // Fetches the pointed Ranges together with each pool, so getRanges on a result
                // returns a populated profile.
                query.include(Pool.FIELD_RANGES);

                query.fromLocalDatastore();
                query.findInBackground(new FindCallback<Pool>() {
                    @Override
                    public void done(List<Pool> list, ParseException e) {
                        // With a null listener the result is dropped; otherwise exactly one of
                        // onLoad or onError runs.
                        if (onPoolLoadListener != null) {
                            if (e == null) {
                                onPoolLoadListener.onLoad(list);
                            } else {
                                onPoolLoadListener.onError(e);
                            }
                        }
                    }
                });
            }
        };

        ParseHelper.loadFromParse(context, Pool.class, onParseFinishedLoadListener);
    }

    /**
     * Compares the stored type against "Salt" as an exact, case-sensitive match.
     */
    public boolean isSaltPool() {
        return getType().equals("Salt");
    }

    /**
     * Deletes the pool's results and timers first, then the pool, then sets the timer alarm again.
     */
    public void deletePool(final Context context, final ParseFinishedLoadListener parseFinishedLoadListener) {
        final Pool pool = this;
        // The same fields and wheres arrays feed both the Results query and the Timer query, so
        // timers are also matched on the column named by Results.FIELD_POOL against this pool.
        final String[] fields = { Results.FIELD_POOL };
        final ParseHelper.WHERE_TYPE[] wheres = { ParseHelper.WHERE_TYPE.EQUAL_TO };
        Results.getResultsList(fields, new Object[] { pool }, wheres, null, null, new Results.OnResultsLoadListener() {
            @Override
            public void onLoad(List<Results> data) {
                // Each result is handed to deleteResults with no callback, so the timer lookup
                // starts without waiting on those deletions.
                for (Results results : data) {
                    results.deleteResults(context);
                }
                Timer.getTimerList(fields, new Object[] { pool }, wheres, null, null, new Timer.OnTimerLoadListener() {
                    @Override
                    public void onLoad(List<Timer> timerList) {
                        for (Timer timer : timerList) {
                            timer.deleteTimer(context);
                        }
                        deletePoolOnly(context, parseFinishedLoadListener);
                    }

                    // A failed timers or results lookup is only logged and the pool is still
                    // deleted, so the caller's listener fires on every path.
                    @Override
                    public void onError(ParseException e) {
                        Log.e(TAG, "Failed to load the pool's timers: " + e.getMessage());
                        deletePoolOnly(context, parseFinishedLoadListener);
                    }
                });
            }

            @Override
            public void onError(ParseException e) {
                Log.e(TAG, "Failed to load the pool's results: " + e.getMessage());
                deletePoolOnly(context, parseFinishedLoadListener);
            }
        });
    }

    /**
     * When the device is connected and a user is logged in, the pool is deleted from the server;
     * otherwise it is only unpinned from ParseHelper.PIN_GROUP in the local datastore. Both paths
     * share one callback, which shows a toast, reschedules the next timer alarm and notifies the
     * listener whether or not the step failed.
     */
    private void deletePoolOnly(final Context context, final ParseFinishedLoadListener parseFinishedLoadListener) {
        DeleteCallback deleteCallback = new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    String message = "Deleted pool successfully.";
                    Log.d(TAG, message);
                    Toast.makeText(context, "Deleted pool.", Toast.LENGTH_SHORT).show();
                } else {
                    String message = "Failed to delete pool: " + e.getMessage();
                    Log.e(TAG, message);
                    Toast.makeText(context, "Failed to delete pool!", Toast.LENGTH_SHORT).show();
                }
                // Runs on success and failure alike, after this pool's timers were handed to
                // deleteTimer.
                Timer.setNextTimerAlarm(context);
                if (parseFinishedLoadListener != null) {
                    parseFinishedLoadListener.done();
                }
            }
        };

        if(ParseHelper.isConnectedAndLoggedIn(context)) {
            deleteInBackground(deleteCallback);
        } else {
            unpinInBackground(ParseHelper.PIN_GROUP, deleteCallback);
        }
    }
}
