/*
 * Keeps the app's Parse data in step between the device's local datastore and the cloud, and runs
 * login, logout and first-run setup. Every object is pinned under one pin label, so local reads,
 * uploads and clears all query that same group. Uploads re-save each pinned object of a class, and
 * downloads replace a class's pinned objects with what the server returns. Most work runs in Parse
 * background calls or on plain threads, and completion is signalled through listener callbacks
 * rather than return values. Cloud work proceeds only for a non-anonymous current user with an
 * active network; first-run setup instead creates and saves an anonymous user, sets a default ACL
 * and seeds default ranges.
 */
package com.cydelin.android.poolCare.util.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.ui.ParseLoginBuilder;
import com.parse.ui.events.ParseLoginLogOutEvent;
import com.cydelin.android.poolCare.R;
import com.cydelin.android.poolCare.parse.ParseFinishLogOutListener;
import com.cydelin.android.poolCare.parse.ParseFinishedLoadListener;
import com.cydelin.android.poolCare.parse.ParseObjectPinnedListener;
import com.cydelin.android.poolCare.parse.dto.Pool;
import com.cydelin.android.poolCare.parse.dto.Ranges;
import com.cydelin.android.poolCare.parse.dto.Results;
import com.cydelin.android.poolCare.parse.dto.Timer;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class ParseHelper {
    private static final String TAG = "ParseHelper";

    /**
     * Request code passed to startActivityForResult by logIn, so the login result can be matched
     * in the activity's onActivityResult.
     */
    public static final int REQUEST_LOGIN_ACTIVITY_CODE = 3000;
    /**
     * Pin label shared by every pin, unpin and local query here; objects pinned under another
     * label are not seen by the sync and clear methods.
     */
    public static final String PIN_GROUP = "ALL_PARSE_OBJECTS";
    public static final int REQUEST_LOAD_PARSE_OBJECTS = 3001;

    public enum WHERE_TYPE {
        EQUAL_TO,
        GREATER_THAN,
        LESS_THAN,
        GREATER_THAN_OR_EQUAL_TO,
        LESS_THAN_OR_EQUAL_TO;
    }

    /**
     * False both when no user exists and when the current user is an anonymous, automatically
     * created one; only a real account counts.
     */
    public static boolean isLoggedIn() {
        if(ParseUser.getCurrentUser() == null || ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Does nothing unless the device is online with a real user. The four class uploads and the
     * user-settings save are each started asynchronously, so they may finish in any order. Unset
     * preferences fall back to true for help and auto-fill, and to the measurements_default
     * string.
     */
    public static void syncAllToParse(final Context context) {
        if(isConnectedAndLoggedIn(context)) {
            syncClassToParse(context, Ranges.class);
            syncClassToParse(context, Pool.class);
            syncClassToParse(context, Results.class);
            syncClassToParse(context, Timer.class);

            final ParseUser parseUser = ParseUser.getCurrentUser();
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            parseUser.put("settingsShowHelp", sharedPrefs.getBoolean(context.getResources().getString(R.string.show_help), true));
            parseUser.put("settingsMeasurements", sharedPrefs.getString(context.getResources().getString(R.string.measurements), context.getResources().getString(R.string.measurements_default)));
            parseUser.put("settingsAutoFillResults", sharedPrefs.getBoolean(context.getResources().getString(R.string.auto_fill_results), true));
            parseUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) Log.i(TAG, "ParseUser settings saved!");
                    else Log.e(TAG, "Failed to save ParseUser settings: " + e.getMessage());
                }
            });
        }
    }

    /**
     * Uploads by re-saving every object of the given class found under PIN_GROUP locally. Each
     * save runs on its own, so one failure is logged and does not stop the rest. A failed local
     * query only logs a warning. No connectivity or user check is made here, so callers check
     * first.
     */
    public static void syncClassToParse(final Context context, Class parseObjectSubClass) {
        ParseQuery<ParseObject> query = new ParseQuery<>(parseObjectSubClass);
        // fromPin restricts the query to the local datastore under this label, so no network read
        // happens.
        query.fromPin(PIN_GROUP);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    for(final ParseObject parseObject : objects) {
                        parseObject.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    Log.i(TAG, "ParseObject '" + parseObject.getClassName() + "' (Object ID: " + parseObject.getObjectId() + ") successfully saved.");
                                } else {
                                    Log.e(TAG, "Error occurred while saving ParseObject: " + e.getMessage());
                                }
                            }
                        });
                    }
                } else {
                    Log.w(TAG, "Error finding pinned objects: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Pins first, so the object is kept locally even if the upload cannot run; only after the pin
     * succeeds does it get an owner ACL and go to the cloud. For an anonymous or absent user the
     * object stays pinned only. Online, the whole class is re-saved through syncClassToParse;
     * offline, saveEventually queues this object's save for when the network returns.
     */
    public static void syncToParse(final Context context, final ParseObject parseObject) {
        pinObject(parseObject, new ParseObjectPinnedListener() {
            @Override
            public void success() {
                if (ParseUser.getCurrentUser() != null && !ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                    // Grants read and write to the current user only, set before any save so the
                    // uploaded copy is private to that account.
                    parseObject.setACL(new ParseACL(ParseUser.getCurrentUser()));
                    if (isConnected(context)) {
                        // Re-saves every pinned object of this class, not just this one.
                        syncClassToParse(context, parseObject.getClass());
                    } else {
                        Log.i(TAG, "The device appears to be offline. Pinned ParseObject for now.  Will save later...");
                        Toast.makeText(context, "Data saved locally, but was unable to save to cloud.  Will try again later...", Toast.LENGTH_LONG).show();
                        parseObject.saveEventually(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    Log.i(TAG, "ParseObject '" + parseObject.getClassName() + "' (Object ID: " + parseObject.getObjectId() + ") finally saved successfully.");
                                } else {
                                    Log.e(TAG, "Error occurred while saving ParseObject: " + e.getMessage());
                                }
                            }
                        });
                    }
                } else {
                    Log.i(TAG, "No user has been logged in yet.");
                }
            }

            @Override
            public void fail() {
                // A failed pin shows a toast and goes no further, so nothing is uploaded.
                Toast.makeText(context, "Failed to sync data.  Please try again.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same as the three-argument form, with no completion listener.
     */
    public static void loadFromParse(Context context, Class parseObjectSubClass) {
        loadFromParse(context, parseObjectSubClass, null);
    }

    /**
     * Replaces the locally pinned objects of one class with the cloud's copies, on a new thread.
     * When a listener is given, it is called once on each path: anonymous user, offline, failed
     * cloud query, or after the fetched objects are pinned. Old pins are cleared before the new
     * list is pinned, so objects no longer on the server are dropped from the local pin group.
     */
    public static void loadFromParse(final Context context, final Class parseObjectSubClass, final ParseFinishedLoadListener parseFinishedLoadListener) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final String subClassName = parseObjectSubClass.getSimpleName();
                long currentTime = new Date().getTime();

                long lastSyncTime = SettingsHelper.getLastSyncTime(context, parseObjectSubClass);

                if (ParseUser.getCurrentUser() == null || ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                    Log.i(TAG, "Cannot load from parse as ParseUser is anonymous.");
                    if(parseFinishedLoadListener != null) {
                        parseFinishedLoadListener.done();
                    }
                } else {
                    if (isConnectedAndLoggedIn(context)) {
                        // The server is queried by the Java class's simple name; for example,
                        // Pool.class queries the Parse class "Pool".
                        ParseQuery<ParseObject> query = new ParseQuery<>(subClassName);
                        query.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(final List<ParseObject> objects, ParseException e) {
                                if (e == null) {
                                    // false keeps the server objects; only the local pins are
                                    // cleared.
                                    unpinAllObjects(context, parseObjectSubClass, false, new ParseFinishedLoadListener() {
                                        @Override
                                        public void done() {
                                            // Pinned under PIN_GROUP so later syncClassToParse and
                                            // unpinAllObjects calls see them. The listener is
                                            // called whether or not pinning succeeds.
                                            ParseObject.pinAllInBackground(PIN_GROUP, objects, new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    if (e == null) {
                                                        Log.i(TAG, "Finished loading " + subClassName + " objects from Parse. Count: " + objects.size());
                                                    } else {
                                                        Log.e(TAG, "Failed to load " + subClassName + " objects: " + e.getMessage());
                                                    }

                                                    if(parseFinishedLoadListener != null){
                                                        parseFinishedLoadListener.done();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    Log.e(TAG, "Failed to find " + subClassName + " objects: " + e.getMessage());

                                    if(parseFinishedLoadListener != null){
                                        parseFinishedLoadListener.done();
                                    }
                                }
                            }
                        });
                    } else if (parseFinishedLoadListener != null) {
                        // Offline: nothing is loaded, and the caller goes on with what is pinned.
                        parseFinishedLoadListener.done();
                    }
                    // The sync time is written as soon as the query is started, before its results
                    // arrive, and also on the offline path; only the anonymous path leaves it
                    // untouched.
                    SettingsHelper.updateLastSyncTime(context, parseObjectSubClass);
                }
            }
        });
        t.start();
    }

    /**
     * Opens the Parse UI login screen; its result comes back to the activity with
     * REQUEST_LOGIN_ACTIVITY_CODE.
     */
    public static void logIn(Activity activity) {
        ParseLoginBuilder loginBuilder = new ParseLoginBuilder(activity);
        Intent parseLoginIntent = loginBuilder.build();
        activity.startActivityForResult(parseLoginIntent, REQUEST_LOGIN_ACTIVITY_CODE);
    }

    /**
     * Asks for confirmation first; choosing No closes the dialog without any change.
     */
    public static void logOut(final Activity activity, final ParseFinishLogOutListener parseFinishLogOutListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("Log Out");
        alert.setMessage("Are you sure you want to log out?");
        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ParseUser.logOut();
                // First-run setup runs again so that a new anonymous user replaces the old account
                // before the listener and EventBus subscribers are told.
                firstTimeStartup(activity, new ParseFinishedLoadListener() {
                    @Override
                    public void done() {
                        if(parseFinishLogOutListener != null) {
                            parseFinishLogOutListener.onLogOutFinished();
                        }
                        // Posted on the default EventBus after the listener is called, so
                        // subscribers see the new anonymous user already in place.
                        EventBus.getDefault().post(new ParseLoginLogOutEvent());
                    }
                });
            }
        });
        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        alert.create().show();
    }

    /**
     * Sets up an anonymous user and default data while a spinner dialog is shown. Preference
     * defaults and the device ID are written on the calling thread; the network work, which
     * includes a blocking save, runs on a new thread. When offline, the listener is never called:
     * the user is told to connect and the activity is finished. When the save fails, the listener
     * is called from the error dialog's button, just before the activity finishes.
     */
    public static void firstTimeStartup(final Activity activity, final ParseFinishedLoadListener parseFinishedLoadListener)
    {
        final ProgressDialog pd = new ProgressDialog(activity);
        // Created on the calling thread, so that thread needs a Looper; the worker posts its
        // dialogs through it so they are shown on that thread rather than on the worker.
        final Handler handler = new Handler();
        pd.setTitle("Initializing");
        pd.setMessage("Please wait while the app sets up for the first time...");
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        pd.show();

        // With false, the XML defaults are written only if they have never been applied before, so
        // choices the user has already made are kept.
        PreferenceManager.setDefaultValues(activity, R.xml.settings_preferences, false);
        createDeviceId(activity);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Offline setup stops here: the spinner is closed, and the dialog's only button
                // ends the activity.
                if (!isConnected(activity)) {
                    pd.dismiss();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(activity)
                                    .setTitle("No Internet Connection")
                                    .setMessage("This app requires an available Internet connection.  Please make sure WiFi or Cellular data is turned on!")
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            activity.finish();
                                        }
                                    })
                                    .show();
                        }
                    });
                } else { // connected
                    // With automatic users enabled, getCurrentUser returns an anonymous user when
                    // no one is logged in, so parseUser below is not null.
                    ParseUser.enableAutomaticUser();
                    final ParseUser parseUser = ParseUser.getCurrentUser();

                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
                    parseUser.put("deviceId", sharedPrefs.getString(activity.getResources().getString(R.string.device_id), ""));
                    parseUser.put("settingsAutoFillResults", sharedPrefs.getBoolean(activity.getResources().getString(R.string.auto_fill_results), true));
                    parseUser.put("settingsMeasurements", sharedPrefs.getString(activity.getResources().getString(R.string.measurements), activity.getResources().getString(R.string.measurements_default)));
                    // Unlike syncAllToParse, an unset show-help value defaults to false here.
                    parseUser.put("settingsShowHelp", sharedPrefs.getBoolean(activity.getResources().getString(R.string.show_help), false));

                    try
                    {
                        // This save blocks, which is why the work runs off the calling thread; a
                        // failure jumps to the catch below.
                        parseUser.save();
                        Log.i(TAG, "ParseUser saved. Anonymous User ID: " + parseUser.getUsername());

                        ParseACL defaultAcl = new ParseACL(parseUser);
                        // true makes each newly created object also grant access to whichever user
                        // is current at its creation, on top of this user's ACL.
                        ParseACL.setDefaultACL(defaultAcl, true);

                        // The spinner stays up until the default ranges are created; only then is
                        // the listener called.
                        Ranges.createDefaultRanges(activity, new ParseFinishedLoadListener() {
                            @Override
                            public void done() {
                                pd.dismiss();

                                if (parseFinishedLoadListener != null) {
                                    parseFinishedLoadListener.done();
                                }
                            }
                        });
                    }
                    catch (final ParseException e)
                    {
                        Log.e(TAG, "Parse user could not be saved: " + e.getMessage());

                        // Drops the unsaved anonymous user before telling the user that setup
                        // failed.
                        ParseUser.logOut();
                        pd.dismiss();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(activity)
                                        .setTitle("Setup Failed")
                                        .setMessage("Failed to set up Pool Care.  Please close and reopen the app or, if the error persists, try reinstalling.\n\nError: " + e.getMessage())
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (parseFinishedLoadListener != null) {
                                                    parseFinishedLoadListener.done();
                                                }
                                                activity.finish();
                                            }
                                        })
                                        .show();
                            }
                        });
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * True only when an active network exists and reports itself connected; getActiveNetworkInfo
     * returns null when there is no default network.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Checks a stored ad removal code against the AdRemovalCode class and shows or hides ads
     * accordingly. With no stored code the lookup is by this device's ID; otherwise it is by the
     * code. With updateCode, any match is accepted and claimed: the device ID is written onto the
     * record (or cleared from it when no code is stored), the record is saved and the ad is
     * removed. Without updateCode, a match is valid only if its deviceId is unset or equals this
     * device's. Any invalid result removes the stored code and refreshes the ad; a query error
     * changes nothing.
     */
    public static void validateAdRemovalCode(final Context context, final AdHelper adHelper, final boolean updateCode) {
        final String adRemovalCodeKey = context.getResources().getString(R.string.ad_removal_code);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String adRemovalCode = sharedPrefs.getString(adRemovalCodeKey, "");
        final SharedPreferences adRemovalCodeSharedPref = sharedPrefs;

        // Makes sure a device ID exists before it is read, so the lookup and claim below do not
        // use an empty ID.
        createDeviceId(context);
        final String deviceId = sharedPrefs.getString(context.getResources().getString(R.string.device_id), "");

        ParseQuery<ParseObject> query = ParseQuery.getQuery("AdRemovalCode");
        if (adRemovalCode.equals("")) {
            query.whereEqualTo("deviceId", deviceId);
        } else {
            query.whereEqualTo("code", adRemovalCode);
        }
        query.findInBackground (new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if( e == null) {
                    String notValidMessage = "Ad removal code '" + adRemovalCode + "'";
                    // Only the first match is used if several records fit.
                    if (objects.size() > 0) {
                        ParseObject object = objects.get(0);
                        // The code is treated as invalid until a branch below clears the message;
                        // for example, a record whose deviceId belongs to another device stays
                        // invalid when updateCode is false.
                        notValidMessage += " is in use on another device! Showing ads...";

                        if(updateCode) {
                            notValidMessage = null;
                            if (adRemovalCode.equals("")) {
                                object.remove("deviceId");
                            } else {
                                object.put("deviceId", deviceId);
                            }

                            // Online, the record is saved now; offline, saveEventually queues the
                            // save to run when the network returns.
                            if(isConnected(context)) {
                                object.saveInBackground();
                            } else {
                                object.saveEventually();
                            }
                            if(adHelper != null) {
                                adHelper.deleteAd();
                            }
                            Log.i(TAG, "Ad removal code '" + adRemovalCode + "' is valid. Removing ads...");
                            Toast.makeText(context, "The ad removal code has been confirmed. Removing ads...", Toast.LENGTH_LONG).show();
                        } else {
                            if (object.getString("deviceId") == null || object.getString("deviceId").equals(deviceId)) {
                                notValidMessage = null;
                            }
                        }
                    } else {
                        notValidMessage += " does not exist. Showing ads...";
                    }
                    if(notValidMessage != null) {
                        // With no stored code there is nothing the user entered, so the failure
                        // stays silent; ads are still refreshed.
                        if(!adRemovalCode.equals("")) {
                            Toast.makeText(context, notValidMessage, Toast.LENGTH_LONG).show();
                            Log.i(TAG, notValidMessage);
                        }
                        // Removing the key makes the next check fall back to a lookup by device
                        // ID.
                        SharedPreferences.Editor editor = adRemovalCodeSharedPref.edit();
                        editor.remove(adRemovalCodeKey);
                        editor.apply();

                        if(adHelper != null) {
                            adHelper.refreshAd();
                        }
                    }
                }
            }
        });
    }

    /**
     * A random UUID is generated on every call but stored only when no ID is saved yet, so the ID
     * stays fixed once set.
     */
    private static void createDeviceId(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String deviceIdSharedPref = context.getResources().getString(R.string.device_id);
        String deviceId = UUID.randomUUID().toString();

        if(sharedPref.getString(deviceIdSharedPref, "").equals("")) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(deviceIdSharedPref, deviceId);
            editor.apply();
            Log.i(TAG, "Device ID: " + deviceId);
        }
    }

    /**
     * Pins into PIN_GROUP and reports the result through the listener, which may be null.
     */
    private static void pinObject(ParseObject parseObject, final ParseObjectPinnedListener parseObjectPinnedListener) {
        parseObject.pinInBackground(PIN_GROUP, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Log.e(TAG, "Error pinning ParseObject: " + e.getMessage());
                    if(parseObjectPinnedListener != null) {
                        parseObjectPinnedListener.fail();
                    }
                } else {
                    Log.i(TAG, "ParseObject pinned.");
                    if(parseObjectPinnedListener != null) {
                        parseObjectPinnedListener.success();
                    }
                }
            }
        });
    }

    /**
     * Counterpart of pinObject: removes the object from PIN_GROUP and reports through the listener
     * in the same way.
     */
    private static void unpinObject(ParseObject parseObject, final ParseObjectPinnedListener parseObjectPinnedListener) {
        parseObject.unpinInBackground(PIN_GROUP, new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Log.e(TAG, "Error unpinning ParseObject: " + e.getMessage());
                    if(parseObjectPinnedListener != null) {
                        parseObjectPinnedListener.fail();
                    }
                } else {
                    Log.i(TAG, "ParseObject unpinned.");
                    if(parseObjectPinnedListener != null) {
                        parseObjectPinnedListener.success();
                    }
                }
            }
        });
    }

    /**
     * Unpins every locally pinned object of a class. The listener is called once all unpins have
     * reported, or at once when there are none or the local query fails. When deleteFromParse is
     * set and the user is online and logged in, each object is also deleted from the server; those
     * deletes are not awaited.
     */
    private static void unpinAllObjects(Context context, Class parseObjectSubClass, final boolean deleteFromParse, final ParseFinishedLoadListener parseFinishedLoadListener) {
        ParseQuery<ParseObject> query = new ParseQuery<>(parseObjectSubClass);
        query.fromLocalDatastore();
        query.fromPin(PIN_GROUP);
        // Connectivity and login are checked once, when the call is made, not when the query
        // returns.
        final boolean deleteObject = ParseHelper.isConnectedAndLoggedIn(context);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e != null) {
                    Log.e(TAG, e.getMessage());
                } else if (!objects.isEmpty()) {
                    // The listener runs once the last unpin is done, so a load pins after them.
                    final int[] unpinsLeft = { objects.size() };
                    // A one-element array holds the count because the anonymous listener can only
                    // capture final variables; for example, with 3 objects the listener fires on
                    // the third report.
                    ParseObjectPinnedListener unpinned = new ParseObjectPinnedListener() {
                        @Override
                        public void success() {
                            if (--unpinsLeft[0] == 0 && parseFinishedLoadListener != null) {
                                parseFinishedLoadListener.done();
                            }
                        }

                        @Override
                        public void fail() {
                            // A failed unpin is counted like a success, so one failure cannot keep
                            // the listener from ever firing.
                            success();
                        }
                    };
                    for(ParseObject parseObject : objects) {
                        if(deleteFromParse && deleteObject) {
                            parseObject.deleteInBackground();
                        }
                        unpinObject(parseObject, unpinned);
                    }
                    // Returns so that the call below does not fire the listener early, before the
                    // unpins finish.
                    return;
                }
                if(parseFinishedLoadListener != null) {
                    parseFinishedLoadListener.done();
                }
            }
        });
    }

    /**
     * Logs which condition failed. The login check runs first, so an anonymous user who is also
     * offline is reported as not logged in.
     */
    public static boolean isConnectedAndLoggedIn(Context context) {
        if(ParseUser.getCurrentUser() != null && !ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            if(isConnected(context)) {
                return true;
            } else {
                Log.i(TAG, "The device appears to be offline. Cannot load ParseObjects.");
                return false;
            }
        } else {
            Log.i(TAG, "No user has been logged in yet. Cannot load ParseObjects.");
            return false;
        }
    }

    /**
     * Clears and deletes all four classes. Each call runs on its own with no listener, so they may
     * finish in any order.
     */
    private static void deleteAllFromParse(Context context) {
        unpinAllObjects(context, Timer.class, true, null);
        unpinAllObjects(context, Results.class, true, null);
        unpinAllObjects(context, Pool.class, true, null);
        unpinAllObjects(context, Ranges.class, true, null);
    }
}
