/*
 * Robolectric tests of the results log screen, plus static helpers that GraphActivityTest also
 * uses. The helpers seed the Parse local datastore with two pools and four March 2024 results,
 * count stored objects, tap a pool row's button and return the started intent, fill the
 * "LogDateRangePicker" dialog, and read the exported CSV files. The first test covers listing,
 * switching pools, a row's four options (recommendations, change, e-mail, delete) and e-mailing
 * all results. The second covers a cancelled first picker, an empty range, and metric values and
 * the CSI in the CSV. Because saves and loads finish later, each step is followed by waitFor or
 * idle.
 */
package com.cydelin.android.poolCare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.com.bytecode.opencsv.CSVReader;

import com.cydelin.android.poolCare.parse.dto.Pool;
import com.cydelin.android.poolCare.parse.dto.Ranges;
import com.cydelin.android.poolCare.parse.dto.Results;
import com.cydelin.android.poolCare.util.helpers.ParseHelper;
import com.cydelin.android.poolCare.util.helpers.SharedParseObjectHelper;
import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogActivityTest extends AppTestBase {

    @Test
    public void logListsSwitchesShowsChangesEmailsAndDeletesResults() throws Exception {
        MainActivity main = firstStart();
        Pool[] pools = twoPoolsWithResults(this);
        // the user opens the log from the pool's row
        main = start(MainActivity.class);
        LogActivity log = start(Robolectric.buildActivity(LogActivity.class, openFromRow(this, main, "Back Yard", R.id.show_log)));

        // The range March 1–15 holds Back Yard's results of the 5th and 12th, and the title prints
        // the range as MM-dd-yyyy.
        pickRange(log, 2024, 2, 1, 2024, 2, 15);
        ListView list = log.findViewById(android.R.id.list);
        waitFor("two results", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        TextView title = log.findViewById(R.id.resultslogtitle);
        assertEquals("Results for: 03-01-2024 - 03-15-2024", title.getText().toString());

        // switching pools reloads the same range
        Spinner spinner = log.findViewById(R.id.spinnerpoolname);
        // Spinner index 1 is Front Yard, with its single result of March 12.
        spinner.setSelection(1);
        waitFor("Front Yard's result", () -> list.getAdapter().getCount() == 1);
        assertEquals("Results for: 03-01-2024 - 03-15-2024", title.getText().toString());
        spinner.setSelection(0);
        waitFor("Back Yard again", () -> list.getAdapter().getCount() == 2);

        // the menu's Results Log opens the range picker again
        shadowOf(log).clickMenuItem(R.id.resultslog);
        idle();
        // Day 31 of month 2 is March 31, so all three of Back Yard's March results are listed.
        pickRange(log, 2024, 2, 1, 2024, 2, 31);
        waitFor("three results", () -> list.getAdapter().getCount() == 3);

        // Row 0 is the March 5 result, the one with pH 6.2, so its recommendations report a
        // severely low pH.
        rowOption(log, list, 0, 0);
        AlertDialog recs = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Chemical Dosages", shadowOf(recs).getTitle().toString());
        assertTrue(shadowOf(recs).getMessage().toString().contains("\n1: pH is SEVERELY low."));

        // change opens the results form with that entry; saving reloads the list
        rowOption(log, list, 0, 1);
        Intent change = shadowOf(log).getNextStartedActivityForResult().intent;
        CreateResultsActivity form = start(Robolectric.buildActivity(CreateResultsActivity.class, change));
        EditText ph = form.findViewById(R.id.ph);
        assertEquals("6.2", ph.getText().toString());
        ph.setText("6.8");
        form.findViewById(R.id.save_button).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The old adapter is kept so that the wait can detect the list being rebuilt after the
        // result comes back.
        Object before = list.getAdapter();
        shadowOf(log).receiveResult(change, Activity.RESULT_OK, null);
        waitFor("the reload", () -> list.getAdapter() != before);

        // e-mail one result with the CSV file and the recommendations
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rowOption(log, list, 0, 2);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // Both options are ticked, so the mail carries the CSV attachment and the recommendations
        // text.
        shadowOf(options).clickOnItem(0);
        shadowOf(options).clickOnItem(1);
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent send = sent(log);
        // The recipient is the e-mail address stored on Back Yard.
        assertEquals("owner@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.contains("\npH: 6.8") && body.contains("\nTDS: 1200") && body.contains("CHEMICAL RECOMMENDATIONS"));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.cydelin.android.poolCare.provider", uri.getAuthority());
        // The attachment's last path segment is the file name under PoolCare/; column 6 of row 2
        // holds the pool name.
        List<String[]> csv = csv(log, uri.getLastPathSegment());
        assertEquals("Pool Name: Back Yard", csv.get(2)[6]);
        Map<String, String> one = row(csv, 4);
        assertEquals("6.8", one.get("pH"));
        assertEquals("1200", one.get("TDS"));
        assertEquals("40", one.get("Borates"));
        assertEquals("Yellow", one.get("Algae"));
        assertEquals("Yes", one.get("Cloudy"));
        // Imperial mode shows the stored °F: ctof(28) = 28 * 9 / 5 + 32 = 82.4.
        assertEquals("82.4", one.get("Temperature"));
        assertEquals("skimmed", one.get("Notes"));

        // the menu e-mails all listed results as one file
        shadowOf(log).clickMenuItem(R.id.emailresults);
        idle();
        sent(log);
        List<String[]> all = csv(log, "Back_Yard_test_results_all.csv");
        // The file has four rows ending with the header, then three data rows, one per listed
        // result.
        assertEquals(7, all.size());
        Map<String, String> first = row(all, 4);
        assertEquals("1", first.get("Log #"));
        assertEquals("6.8", first.get("pH"));
        assertEquals("40", first.get("Borates"));
        assertEquals("Yellow", first.get("Algae"));
        assertEquals("7.5", row(all, 6).get("pH"));

        // delete the last one
        rowOption(log, list, 2, 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("two results left", () -> list.getAdapter().getCount() == 2);
        waitFor("the deletion", () -> count(Results.class) == 3);
    }

    @Test
    public void emailAllWritesTheCsiFromCelsiusAndNoRowsForAnEmptyRange() throws Exception {
        firstStart();
        Context app = RuntimeEnvironment.getApplication();
        // Metric mode is set before the log opens, so the CSV converts the stored °F, gallons and
        // psi back to °C, litres and bar.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.measurements),
                app.getResources().getStringArray(R.array.measurements_array)[1]).commit();
        Pool pool = twoPoolsWithResults(this)[0];
        SharedParseObjectHelper.setSharedParseObject(pool);
        LogActivity log = start(LogActivity.class);
        ListView list = log.findViewById(android.R.id.list);

        // the first range picker cancelled: nothing to e-mail yet
        ((DialogFragment) log.getFragmentManager().findFragmentByTag("LogDateRangePicker")).getDialog().cancel();
        idle();
        shadowOf(log).clickMenuItem(R.id.emailresults);
        assertEquals("Please choose a date range first.", ShadowToast.getTextOfLatestToast());
        shadowOf(log).clickMenuItem(R.id.resultslog);
        idle();

        // no results in the range: nothing listed, and the file has no rows
        pickRange(log, 2024, 3, 1, 2024, 3, 30);
        waitFor("the empty list", () -> log.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
        shadowOf(log).clickMenuItem(R.id.emailresults);
        idle();
        // Even an empty range writes a file: the four leading rows, ending with the header, and no
        // data rows.
        assertEquals(4, csv(log, "Back_Yard_test_results_all.csv").size());
        // Consumes the chooser so that later e-mails are read from the next started activity.
        sent(log);

        shadowOf(log).clickMenuItem(R.id.resultslog);
        idle();
        // Unlike the graph, the log keeps a single-day range, so only the March 12 result is
        // listed.
        pickRange(log, 2024, 2, 12, 2024, 2, 12);
        waitFor("the result", () -> list.getAdapter().getCount() == 1);
        shadowOf(log).clickMenuItem(R.id.emailresults);
        idle();
        Map<String, String> one = row(csv(log, "Back_Yard_test_results_all.csv"), 4);
        assertEquals("28", one.get("Temperature"));
        assertEquals("500", one.get("Flow Rate"));
        assertEquals("1", one.get("Pressure"));
        DecimalFormat csi = new DecimalFormat("0.00");
        // The CSI is computed from the March 12 result's stored values, with the temperature in
        // Celsius, and formatted to two decimals.
        assertEquals(csi.format(Results.getCSI(7.5, 100, 300, 28, 45, 3000, 1200, 40)), one.get("CSI"));
    }

    /** Two pools on "Default Ranges"; Back Yard has results on March 5, 12 and 20, 2024, Front Yard on March 12. */
    static Pool[] twoPoolsWithResults(AppTestBase test) throws Exception {
        test.waitFor("Default Ranges", () -> count(Ranges.class) == 1);
        Ranges ranges = ParseQuery.getQuery(Ranges.class).fromLocalDatastore().getFirst();
        Pool[] pools = { pool("Back Yard", "owner@example.com", ranges), pool("Front Yard", "front@example.com", ranges) };
        result(pools[0], 5, 6.2, 200);
        result(pools[0], 12, 7.5, 100);
        result(pools[0], 20, 7.5, 100);
        result(pools[1], 12, 7.5, 100);
        test.waitFor("the saved results", () -> count(Results.class) == 4 && count(Pool.class) == 2);
        return pools;
    }

    private static Pool pool(String name, String email, Ranges ranges) {
        Pool pool = new Pool();
        pool.setName(name);
        pool.setRanges(ranges);
        pool.setSize(20000);
        pool.setType("Chlorine");
        pool.setStyle("IG");
        pool.setEmail(email);
        ParseHelper.syncToParse(RuntimeEnvironment.getApplication(), pool);
        return pool;
    }

    /** Stored as the results form stores them: °F, gallons, psi; salt not measured. */
    private static void result(Pool pool, int day, double ph, int alkalinity) {
        Results results = new Results();
        results.setPool(pool);
        Calendar cal = Calendar.getInstance();
        cal.set(2024, Calendar.MARCH, day, 10, 0, 0);
        results.setDateTakenAt(cal.getTime());
        results.setPh(ph);
        results.setChlorine(2.5);
        results.setCombinedChlorine(0.5);
        results.setAlkalinity(alkalinity);
        results.setCalciumHardness(300);
        results.setConditioner(45);
        results.setTds(1200);
        results.setSalt(3000);
        results.setPhosphates(150);
        results.setBorates(40);
        results.setTemp(Results.ctof(28));
        results.setFlowRate(Results.litresToGallons(500));
        results.setPressure(Results.barToPSI(1));
        results.setAlgae(Results.ALGAE.YELLOW);
        results.setCloudy(true);
        results.setAsBackwashed(true);
        results.setAsFilterCleaned(false);
        results.setNotes("skimmed");
        ParseHelper.syncToParse(RuntimeEnvironment.getApplication(), results);
    }

    /**
     * Any query failure returns -1, so a waitFor comparing counts simply keeps polling.
     */
    static int count(Class<? extends com.parse.ParseObject> type) {
        try {
            return ParseQuery.getQuery(type).fromLocalDatastore().count();
        } catch (Exception e) {
            return -1;
        }
    }

    /** Waits for the pool list, taps the button of the named pool's row and returns the screen it starts. */
    static Intent openFromRow(AppTestBase test, MainActivity main, String name, int button) {
        RecyclerView pools = main.findViewById(R.id.recycler_pools);
        View[] row = new View[1];
        test.waitFor(name + "'s row", () -> {
            for (int i = 0; i < pools.getChildCount(); i++) {
                TextView title = pools.getChildAt(i).findViewById(R.id.pool_title);
                if (title.getText().toString().equals(name)) row[0] = pools.getChildAt(i);
            }
            return row[0] != null;
        });
        row[0].findViewById(button).performClick();
        // The button's click must start an activity; its intent is returned for the caller to
        // build.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Sets the date-range picker the screen shows (months zero-based) and presses OK. */
    static void pickRange(Activity activity, int year, int month, int day, int yearEnd, int monthEnd, int dayEnd) {
        // The first two DatePickers found in the dialog's view tree are taken as the start date
        // and end date.
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("LogDateRangePicker");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        List<DatePicker> pickers = new ArrayList<>();
        datePickers(dialog.getWindow().getDecorView(), pickers);
        pickers.get(0).updateDate(year, month, day);
        pickers.get(1).updateDate(yearEnd, monthEnd, dayEnd);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the screen act on the chosen range before the caller waits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void datePickers(View view, List<DatePicker> out) {
        // A depth-first walk that adds pickers in layout order and does not look inside a
        // DatePicker.
        if (view instanceof DatePicker) {
            out.add((DatePicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) datePickers(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private void rowOption(LogActivity log, ListView list, int row, int option) {
        // Tapping a row opens its options dialog, in which the chosen option is clicked by index.
        list.performItemClick(null, row, row);
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        idle();
    }

    /** The ACTION_SEND inside the chooser the screen started. */
    private static Intent sent(Activity activity) {
        // The screen must have wrapped an ACTION_SEND in an ACTION_CHOOSER; otherwise the asserts
        // fail.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private static List<String[]> csv(Activity activity, String name) throws Exception {
        // Exports are read from PoolCare/ in the app's external files directory; a missing file
        // fails with its path.
        File file = new File(activity.getExternalFilesDir(null), "PoolCare/" + name);
        assertTrue(file.getPath(), file.exists());
        try (CSVReader reader = new CSVReader(new FileReader(file))) {
            return reader.readAll();
        }
    }

    /** Data row i keyed by the header row's names. */
    private static Map<String, String> row(List<String[]> csv, int i) {
        Map<String, String> row = new HashMap<>();
        // Row 3 is the header, so data start at index 4; each data row must have as many columns
        // as the header.
        assertEquals(csv.get(3).length, csv.get(i).length);
        for (int j = 0; j < csv.get(3).length; j++) row.put(csv.get(3)[j], csv.get(i)[j]);
        return row;
    }
}
