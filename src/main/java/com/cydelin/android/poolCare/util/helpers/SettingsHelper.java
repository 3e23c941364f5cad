/*
 * Reads and writes the app's user preferences in the default SharedPreferences and shows a help
 * dialog that can turn itself off. Also keeps per-class last-sync timestamps, which the Parse
 * loading code reads and updates.
 */
package com.cydelin.android.poolCare.util.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.cydelin.android.poolCare.R;

import java.util.Date;

public class SettingsHelper {

    private static final String TAG = "SettingsHelper";

    /**
     * Five minutes in milliseconds: 5 × 60 × 1000 = 300000.
     */
    public static final int SETTINGS_SYNC_REFRESH = 5 * 60 * 1000;

    /**
     * Before parsing the text as HTML, each newline becomes a line break and each tab becomes two
     * non-breaking spaces. Nothing is shown once help is turned off; an unset value means on.
     * Choosing Don't Show Help turns it off both locally and on the current ParseUser.
     */
    public static void showHelp(final Context context, String helpText) {
        final String showHelpKey = context.getResources().getString(R.string.show_help);
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Spanned helpMsg = Html.fromHtml(
                helpText.replace("\n", "<br />")
                        .replace("\t", "&nbsp;&nbsp;")
        );
        if(sharedPrefs.getBoolean(showHelpKey, true)) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("HELP");
            alert.setMessage(helpMsg);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {}
                    }
            );
            alert.setNegativeButton("Don't Show Help", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putBoolean(showHelpKey, false);
                    editor.apply();

                    ParseUser parseUser = ParseUser.getCurrentUser();
                    parseUser.put("settingsShowHelp", false);
                    parseUser.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) Log.i(TAG, "ParseUser preferences saved.");
                            else Log.e(TAG, "Failed to save ParseUser preferences: " + e.getMessage());
                        }
                    });
                }
            });
            AlertDialog dialog = alert.create();
            dialog.show();
            // The message view exists only after show(), so links can only be made clickable at
            // this point.
            TextView dialogMessage = (TextView)dialog.findViewById(android.R.id.message);
            dialogMessage.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * True unless the preference has been set to false.
     */
    public static boolean askForPurchase(Context context) {
        String askForPurchaseOptionKey = context.getResources().getString(R.string.ask_for_purchase);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean(askForPurchaseOptionKey, true);
    }

    /**
     * True only when the stored value equals the second entry of measurements_array; an unset
     * value falls back to the first entry, so it gives false.
     */
    public static boolean isMetric(Context context) {
        String measurementsKey = context.getResources().getString(R.string.measurements);
        String[] measurementsArray = context.getResources().getStringArray(R.array.measurements_array);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getString(measurementsKey, measurementsArray[0]).equals(measurementsArray[1]);
    }

    /**
     * The key is the class's simple name, then "_", then the last_sync_time string; for example,
     * Pool gives "Pool_" followed by that string. The value stored is the current time in epoch
     * milliseconds.
     */
    public static void updateLastSyncTime(Context context, Class parseObjectSubClass) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = sharedPrefs.edit();
        String lastSyncTimeKey = parseObjectSubClass.getSimpleName() + "_" + context.getResources().getString(R.string.last_sync_time);
        editor.putLong(lastSyncTimeKey, new Date().getTime());
        editor.apply();
    }

    /**
     * Returns 0 for a class that has never been synced.
     */
    public static long getLastSyncTime(Context context, Class parseObjectSubClass) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String lastSyncTimeKey = parseObjectSubClass.getSimpleName() + "_" + context.getResources().getString(R.string.last_sync_time);
        long lastSyncTime = sharedPrefs.getLong(lastSyncTimeKey, 0);
        return lastSyncTime;
    }

    /**
     * Removes only the Pool and Ranges keys; timestamps for other classes are kept.
     */
    public static void clearAllSyncTimes(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = sharedPrefs.edit();
        String poolSyncTimeKey = "Pool" + "_" + context.getResources().getString(R.string.last_sync_time);
        editor.remove(poolSyncTimeKey);
        String rangesTimeKey = "Ranges" + "_" + context.getResources().getString(R.string.last_sync_time);
        editor.remove(rangesTimeKey);

        editor.apply();
    }
}
