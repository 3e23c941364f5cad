/*
 * Shows one pool's test results for a chosen date range as a list, and lets the user open, edit,
 * delete or email a single entry, or email the whole range as a CSV file. onCreate loads the pools
 * into the spinner asynchronously, and the spinner selection sets pool and email. Once a range
 * exists, either from the intent's timestamp extra or from the range picker opened on the first
 * resume, fillData queries the results. It then rebuilds resultsList, logList and csvLogList,
 * which stay index-aligned with the list rows. Row actions and menu actions read those arrays
 * later, so they reflect the most recent load. Emailing first goes through a storage permission
 * check, and onRequestPermissionsResult resumes the single-log or all-logs flow by request code.
 */
package com.cydelin.android.poolCare;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import au.com.bytecode.opencsv.CSVWriter;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.parse.ParseException;
import com.cydelin.android.poolCare.parse.dto.Pool;
import com.cydelin.android.poolCare.parse.dto.Results;
import com.cydelin.android.poolCare.util.helpers.AdHelper;
import com.cydelin.android.poolCare.util.helpers.ParseHelper;
import com.cydelin.android.poolCare.util.helpers.SettingsHelper;
import com.cydelin.android.poolCare.util.helpers.SharedParseObjectHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class LogActivity extends BaseActivity {
    
    private static final String TAG = "LogActivity";
    
    /**
     * Request code for the edit screen started from a row's "Change Test Results";
     * onActivityResult compares against it to decide whether to reload the list.
     */
    private static int CHANGE;
    ListAdapter list = null;
    /**
     * Address of the selected pool; it is added as the email recipient only when non-null and
     * non-empty, and it is replaced from the pool on every spinner selection.
     */
    String email = "";
    TextView tvTitle = null;
    /**
     * Lists the pool names in poolList order, so a spinner position is also an index into
     * poolList.
     */
    Spinner spPoolName = null;
    ListView lv = null;
    TextView tvEmpty = null;
    
    AdHelper adHelper;
    
    // Temp lists
    String[] logList;
    /**
     * Per row there are 21 cells: 0 log number, 1 date and time, 2 to 11 the chemical readings, 12
     * algae, 13 cloudy, 14 temperature, 15 flow rate, 16 pressure, 17 backwashed, 18 filter
     * cleaned, 19 CSI, 20 notes. Readings that were not recorded stay null. The field stays null
     * until the first load, which emailAllLogs checks for.
     */
    String[][] csvLogList;
    
    // Lists of pools and results
    List<Pool> poolList = new ArrayList<Pool>();
    List<String> poolNames;
    /**
     * Filled by fillData; list row positions index into it, and the same positions index logList
     * and csvLogList.
     */
    List<Results> resultsList = new ArrayList<>();
    
    /**
     * Currently selected pool; it starts as the object handed over through SharedParseObjectHelper
     * and afterwards follows the spinner.
     */
    Pool pool;
    /**
     * startDate is the inclusive lower bound and endDate the exclusive upper bound; both are null
     * until a range is picked or supplied by the intent.
     */
    Calendar startDate;
    Calendar endDate;
    /**
     * Set once the picker has been shown, or when the intent supplies the range, so onResume opens
     * the picker automatically at most once.
     */
    boolean datePickerShown = false;
    
    // Used for emailing results (single) selected in user list
    int curSelectedPosition = -1;

    /**
     * Two distinct codes tell onRequestPermissionsResult whether to resume emailLog or
     * emailAllLogs once the storage request is answered.
     */
    final static int SINGLE_LOGS_REQUEST_WRITE_STORAGE = 100;
    final static int ALL_LOGS_REQUEST_WRITE_STORAGE = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.results);

        adHelper = new AdHelper(this, this);
        adHelper.createAd();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Logs");
        setSupportActionBar(toolbar);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        
        // Set up text views etc
        tvTitle = findViewById(R.id.resultslogtitle);
        tvEmpty = findViewById(android.R.id.empty);
        // The pool chosen elsewhere in the app comes from the shared holder; it picks the initial
        // spinner entry once the pool list arrives.
        pool = SharedParseObjectHelper.getSharedParseObject(Pool.class);
        // Opened from the graph's Results Log: the first load shows the picked day, month
        // (dateType 1) or year (dateType 2), and the range picker does not open by itself.
        if (getIntent().hasExtra("timestamp")) {
            // dateType indexes the three-field array below, so it must be 0, 1 or 2; a missing
            // extra gives 0, a single day.
            int dateType = getIntent().getIntExtra("dateType", 0);
            startDate = Calendar.getInstance();
            // Only the date part matters here; fillData zeroes the time of day before querying.
            startDate.setTimeInMillis(getIntent().getLongExtra("timestamp", 0));
            if (dateType == 1) startDate.set(Calendar.DAY_OF_MONTH, 1);
            if (dateType == 2) startDate.set(Calendar.DAY_OF_YEAR, 1);
            // Worked example: a timestamp on the 15th with dateType 1 moves the start to the 1st
            // and the end to the 1st of the next month. With dateType 0 the start stays on the
            // 15th and the end is the 16th, which fillData treats as exclusive.
            endDate = (Calendar) startDate.clone();
            endDate.add(new int[] { Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.YEAR }[dateType], 1);
            // With the range already set, the spinner selection made in the pool-list callback
            // runs fillData, so no picker is needed for the first load.
            datePickerShown = true;
        }
        spPoolName = findViewById(R.id.spinnerpoolname);
        lv = findViewById(android.R.id.list);
        
        // Get pool list
        Pool.getPoolList(this, null, null, null, new String[] { "name" }, new boolean[] { true }, new Pool.OnPoolLoadListener() {
            @Override
            public void onLoad(List<Pool> poolList) {
                // The field list is refilled in place; the callback parameter shadows the field,
                // hence the explicit LogActivity.this.
                LogActivity.this.poolList.clear();
                LogActivity.this.poolList.addAll(poolList);
                
                // Set pool names list and default selected pool
                poolNames = new ArrayList<>();
                // Stays 0 when no loaded pool equals the shared pool, so the first pool in the
                // list is selected.
                int selectedIndex = 0;
                for (Pool pool : LogActivity.this.poolList) {
                    poolNames.add(pool.getName());
                    if (pool.equals(LogActivity.this.pool)) {
                        email = pool.getEmail();
                        selectedIndex = poolNames.size() - 1;
                    }
                }
                
                // Set spinner items
                ArrayAdapter<String> poolNamesAdapter = new ArrayAdapter<>(LogActivity.this, android.R.layout.simple_spinner_item, poolNames);
                poolNamesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spPoolName.setAdapter(poolNamesAdapter);
                // The listener is attached before setSelection so the selection reaches
                // spSelectedListener, which sets pool and email and reloads the list when a range
                // exists.
                spPoolName.setOnItemSelectedListener(spSelectedListener);
                spPoolName.setSelection(selectedIndex);
            }
            
            @Override
            public void onError(ParseException e) {
                // On failure the spinner stays empty, so no pool change can trigger a reload from
                // it.
                Log.e(TAG, "Failed to load pools: " + e.getMessage());
                Toast.makeText(LogActivity.this, "Faild to load pools. Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
        
        // Show help/tip text
        SettingsHelper.showHelp(LogActivity.this,
                "On this screen you can view previous results that were entered in on a certain month/date." +
                        "You can select a results entry and view the chemical recommendations, change the test results, email the results to yourself or to a customer/client or delete the record entirely.  You can easily change pools to view those results from the same date.\n" +
                        "\n" + "To view results from a different month/date click on MENU &#9658; Results Log and select a different date.");
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
        // delete ad
        adHelper.deleteAd();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // The picker opens automatically only on the first resume. Later resumes leave the
        // current range as it is; a changed record reloads the list from onActivityResult.
        if (!datePickerShown) {
            showDatePicker();
            datePickerShown = true;
        }
    }
    
    private void showDatePicker() {
        // The picker opens on today's date.
        final Calendar cal = Calendar.getInstance();
        
        DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int startYear, int startMonthOfYear, int startDayOfMonth,
                    int endYear, int endMonthOfYear, int endDayOfMonth) {
                // endDate is cloned from startDate, so both begin with the current time of day;
                // only the date fields are replaced, and fillData clears the time later.
                startDate = Calendar.getInstance();
                endDate = (Calendar) startDate.clone();
                startDate.set(Calendar.YEAR, startYear);
                startDate.set(Calendar.MONTH, startMonthOfYear);
                startDate.set(Calendar.DAY_OF_MONTH, startDayOfMonth);
                endDate.set(Calendar.YEAR, endYear);
                endDate.set(Calendar.MONTH, endMonthOfYear);
                endDate.set(Calendar.DAY_OF_MONTH, endDayOfMonth);
                
                // A reversed range shows the toast and reopens the picker, and this repeats until
                // a valid range is chosen or the dialog is cancelled.
                if (startDate.getTimeInMillis() > endDate.getTimeInMillis()) {
                    Toast.makeText(LogActivity.this, "The end date cannot be before the start date!", Toast.LENGTH_LONG).show();
                    showDatePicker();
                } else {
                    // Makes the end bound exclusive: choosing the 3rd to the 3rd queries up to
                    // midnight at the start of the 4th.
                    endDate.add(Calendar.DAY_OF_MONTH, 1);
                    fillData();
                }
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        
        // Cancelling keeps the previous range and list. Before any range exists, the list stays
        // empty until the menu's Results Log item opens the picker again.
        dpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {}
        });
        
        dpd.show(getFragmentManager(), "LogDateRangePicker");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // refresh the ad
            adHelper.refreshAd();
    }
    
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only a RESULT_OK from the edit screen reloads the list for the current range; a
        // cancelled edit leaves it as it is.
        if (requestCode == CHANGE) {
            if (resultCode == RESULT_OK) fillData();
        } else if (requestCode == ParseHelper.REQUEST_LOAD_PARSE_OBJECTS) {
            // Reruns the resume logic, which opens the picker only if it has not been shown yet.
            if (resultCode == RESULT_OK) onResume();
        }
    }
    
    /**
     * Needs startDate and endDate set; callers run it only after the picker, the intent extra or
     * an earlier load has provided a range. It moves both calendars to midnight, queries
     * asynchronously and rebuilds every per-row array in the callback.
     */
    private void fillData() {
        // Get results for a certain time period
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);
        // The end moves to midnight after the chosen end day (the picker adds the day), and the
        // query below uses LESS_THAN on it, so the last chosen day is fully included; choosing the
        // 3rd to the 5th queries from the 3rd 00:00 up to but not including the 6th 00:00.
        endDate.set(Calendar.HOUR_OF_DAY, 0);
        endDate.set(Calendar.MINUTE, 0);
        endDate.set(Calendar.SECOND, 0);
        endDate.set(Calendar.MILLISECOND, 0);
        final Date start = startDate.getTime();
        // end is the exclusive bound, so the title shows the day before it, the chosen end.
        // emailAllLogs takes the title text between its first and second colon as the date range
        // in the email body, so the "Results for:" prefix and the date format shape that message.
        final Date end = endDate.getTime();
        // lastDay is a copy, so endDate keeps the exclusive bound used by the query.
        Calendar lastDay = (Calendar) endDate.clone();
        lastDay.add(Calendar.DAY_OF_MONTH, -1);
        
        // Update the log title
        tvTitle.setText("Results for: " + Results.getStringDate(start, 0) + " - " + Results.getStringDate(lastDay.getTime(), 0));
        
        // Applies three conditions on two fields: pool equal to the selected pool, dateTakenAt at
        // or after start, and dateTakenAt before end. Results are ordered by dateTakenAt.
        Results.getResultsList(new String[] { "pool", "dateTakenAt", "dateTakenAt" }, new Object[] { pool, start, end },
                new ParseHelper.WHERE_TYPE[] { ParseHelper.WHERE_TYPE.EQUAL_TO, ParseHelper.WHERE_TYPE.GREATER_THAN_OR_EQUAL_TO,
                        ParseHelper.WHERE_TYPE.LESS_THAN },
                new String[] { "dateTakenAt" }, new boolean[] { true }, new Results.OnResultsLoadListener() {
            @Override
            public void onLoad(List<Results> loadedResultsList) {
                // Row clicks read this field when tapped, so they see the entries of the latest
                // load.
                resultsList.clear();
                resultsList.addAll(loadedResultsList);

                final int listSize = resultsList.size();
                List<Map<String, String>> logListData = new ArrayList<Map<String, String>>();

                // logList holds the plain-text body for emailing a single row, and csvLogList
                // holds the CSV cells for the same row. Both are rebuilt on every load.
                logList = new String[listSize];
                // The arrays are created even when listSize is 0, so an empty load gives empty
                // arrays, not null, and emailAllLogs then writes a header-only file.
                csvLogList = new String[listSize][21];

                if (listSize > 0) {
                    tvEmpty.setVisibility(View.GONE);

                    for (int i = 0; i < listSize; i++) {
                        Results results = resultsList.get(i);

                        // text lists for low level constants
                        String[] algaeOptions = { "None", "Green", "Yellow", "Black" };
                        String[] booleanOptions = { "No", "Yes" };
                        // Column 0 numbers rows from 1 in query order. Column 1 holds the
                        // formatted date and time, which is reused in the row title, the email
                        // text and the single-log file name.
                        csvLogList[i][0] = Integer.toString(i + 1);
                        csvLogList[i][1] = results.getStringDate(0) + " " + results.getStringTime(false);

                        // strings for list of logs
                        String strPool = pool.getName();
                        String strDate = "Date: " + csvLogList[i][1];
                        String strDetails = "Pool: " + strPool;

                        // string for single log to email to user
                        String strLog = "\t\t\tLog # " + (i + 1) + "\t" + pool.getName() + "\t" +
                                csvLogList[i][1];
                        // Readings are appended as newline-separated lines. Only values of 0 or
                        // more are included, so a negative stored value means not recorded.
                        String strResults = "";

                        // Title of the list entry
                        String strTitle = "Log # " + (i + 1) + " - " + strDate;

                        // Holds only the header line for now; the reading lines are appended at
                        // the end of the loop.
                        logList[i] = strLog;

                        // Do we need to convert to metrics?
                        final boolean metric = SettingsHelper.isMetric(LogActivity.this);

                        // DecimalFormat for rounding
                        DecimalFormat df = new DecimalFormat("0.##");
                        // HALF_EVEN rounds ties toward the even digit, so 0.125 becomes "0.12" and
                        // 2.0 becomes "2".
                        df.setRoundingMode(RoundingMode.HALF_EVEN);

                        // initialize variables for csi calculation
                        double ph = -1.0, temp = -1.0;
                        // pH, temperature, alkalinity and hardness start at -1 so the CSI step can
                        // tell whether all four were recorded. The other four CSI inputs start at
                        // 0, so an unrecorded one counts as zero.
                        int alk = -1, ch = -1, cnd = 0, tds = 0, salt = 0, borates = 0;

                        // Add all measurements to the log entry
                        if (results.getPh() >= 0) {
                            // Chemical readings are written with String.valueOf, unrounded, unlike
                            // the three unit-convertible values further down.
                            csvLogList[i][2] = String.valueOf(results.getPh());
                            strResults = strResults + "\npH: " + csvLogList[i][2];
                            ph = results.getPh();
                        }
                        if (results.getChlorine() >= 0) {
                            csvLogList[i][3] = String.valueOf(results.getChlorine());
                            strResults = strResults + "\nChlorine: " + csvLogList[i][3];
                        }
                        if (results.getCombinedChlorine() >= 0) {
                            csvLogList[i][4] = String.valueOf(results.getCombinedChlorine());
                            strResults = strResults + "\nCombined Chlorine: " + csvLogList[i][4];
                        }
                        if (results.getAlkalinity() >= 0) {
                            csvLogList[i][5] = String.valueOf(results.getAlkalinity());
                            strResults = strResults + "\nAlkalinity: " + csvLogList[i][5];
                            alk = results.getAlkalinity();
                        }
                        if (results.getCalciumHardness() >= 0) {
                            csvLogList[i][6] = String.valueOf(results.getCalciumHardness());
                            strResults = strResults + "\nCalcium Hardness: " + csvLogList[i][6];
                            ch = results.getCalciumHardness();
                        }
                        if (results.getConditioner() >= 0) {
                            csvLogList[i][7] = String.valueOf(results.getConditioner());
                            strResults = strResults + "\nConditioner: " + csvLogList[i][7];
                            cnd = results.getConditioner();
                        }
                        if (results.getTds() >= 0) {
                            csvLogList[i][8] = String.valueOf(results.getTds());
                            strResults = strResults + "\nTDS: " + csvLogList[i][8];
                            tds = results.getTds();
                        }
                        if (results.getSalt() >= 0) {
                            csvLogList[i][9] = String.valueOf(results.getSalt());
                            strResults = strResults + "\nSalt: " + csvLogList[i][9];
                            salt = results.getSalt();
                        }
                        if (results.getPhosphates() >= 0) {
                            csvLogList[i][10] = String.valueOf(results.getPhosphates());
                            strResults = strResults + "\nPhosphates: " + csvLogList[i][10];
                        }
                        if (results.getBorates() >= 0) {
                            csvLogList[i][11] = String.valueOf(results.getBorates());
                            strResults = strResults + "\nBorates: " + csvLogList[i][11];
                            borates = results.getBorates();
                        }
                        // The algae ordinal indexes algaeOptions, so the enum's constants must
                        // stay in the order None, Green, Yellow, Black and number at most four.
                        csvLogList[i][12] = algaeOptions[results.getAlgae().ordinal()];
                        strResults = strResults + "\nAlgae: " + csvLogList[i][12];
                        // Cloudy, backwashed and filter cleaned map false to "No" and true to
                        // "Yes", and they are filled for every row.
                        csvLogList[i][13] = booleanOptions[results.isCloudy() ? 1 : 0];
                        strResults = strResults + "\nCloudy: " + csvLogList[i][13];
                        if (results.getTemp() >= 0) {
                            if (metric) csvLogList[i][14] = df.format(Results.ftoc(results.getTemp()));
                            else csvLogList[i][14] = df.format(results.getTemp());
                            strResults = strResults + "\nTemp: " + csvLogList[i][14];
                            // temp keeps the stored value, not the converted display text, so the
                            // CSI step does its own conversion.
                            temp = results.getTemp();
                        }
                        if (results.getFlowRate() >= 0) {
                            if (metric) csvLogList[i][15] = df.format(Results.gallonsToLitres(results.getFlowRate()));
                            else csvLogList[i][15] = df.format(results.getFlowRate());
                            strResults = strResults + "\nFlow Rate: " + csvLogList[i][15];
                        }
                        if (results.getPressure() >= 0) {
                            if (metric) csvLogList[i][16] = df.format(Results.psiToBar(results.getPressure()));
                            else csvLogList[i][16] = df.format(results.getPressure());
                            strResults = strResults + "\nPressure: " + csvLogList[i][16];
                        }
                        csvLogList[i][17] = booleanOptions[results.isBackwashed() ? 1 : 0];
                        strResults = strResults + "\nBackwashed: " + csvLogList[i][17];
                        csvLogList[i][18] = booleanOptions[results.isFilterCleaned() ? 1 : 0];
                        strResults = strResults + "\nFilter Cleaned: " + csvLogList[i][18];

                        // Calculate and add csi index
                        if (ph >= 0 && temp >= 0 && alk >= 0 && ch >= 0) {
                            // The stored temperature goes through ftoc before getCSI regardless of
                            // the unit setting.
                            temp = Results.ftoc(temp);
                            if (cnd <= -1) cnd = 0;
                            if (salt <= -1) salt = 0;
                            if (tds <= -1) tds = 0;
                            if (borates <= -1) borates = 0;

                            double csi = Results.getCSI(ph, alk, ch, temp, cnd, salt, tds, borates);

                            // DecimalFormat for rounding
                            DecimalFormat csiDF = new DecimalFormat("0.00");
                            // Always prints two decimals; for example, -0.3 prints as "-0.30".
                            csiDF.setRoundingMode(RoundingMode.HALF_EVEN);

                            // A CSI of NaN or infinity leaves column 19 null and adds no CSI line.
                            if (!Double.isInfinite(csi) && !Double.isNaN(csi)) {
                                csvLogList[i][19] = csiDF.format(csi);
                                strResults = strResults + "\nCSI: " + csvLogList[i][19];
                            }
                        }

                        // Add notes
                        if (!results.getNotes().equals("")) {
                            // Only non-empty notes fill column 20; empty notes leave it null.
                            csvLogList[i][20] = results.getNotes();
                            strResults = strResults + "\nNotes: " + csvLogList[i][20];
                        }

                        // add results string to list entry for single log email function
                        logList[i] = logList[i] + strResults;

                        // Add results for current pool and time entry to return-values
                        Map<String, String> map = new HashMap<>(2);
                        map.put("title", strTitle);
                        map.put("results", strDetails);
                        logListData.add(map);
                    }
                } else {
                    // With no results the empty text is shown, and the adapter below gets an empty
                    // list, which clears the previous rows.
                    tvEmpty.setVisibility(View.VISIBLE);
                }

                lv.setAdapter(new SimpleAdapter(LogActivity.this, logListData, R.layout.listviewrow,
                        new String[] { "title", "results" }, new int[] { R.id.text1, R.id.text2 }));

                // Handle user click on a log entry
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        // The order of these labels is the item index switched on below: 0
                        // recommendations, 1 edit, 2 email, 3 delete.
                        final CharSequence[] items = { "Show Results & Chemical Recommendations", "Change Test Results", "Email Results",
                                "Delete Record" };

                        AlertDialog.Builder builder = new AlertDialog.Builder(LogActivity.this);
                        builder.setTitle("Options");
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int item) {
                                // Looked up when an option is tapped, from the list of the latest
                                // load.
                                Results results = resultsList.get(position);

                                switch (item) {
                                    case 0: {
                                        // Show the results and chemical recommendations for selected log
                                        // entry
                                        results.showRecommendations(LogActivity.this);
                                        break;
                                    }
                                    case 1: {
                                        // Show the results entries to change
                                        Intent createNewIntent = new Intent(LogActivity.this,
                                                CreateResultsActivity.class);

                                        // The edit screen takes its record from the shared holder,
                                        // so the record is set before the activity starts. CHANGE
                                        // routes the screen's result back to onActivityResult.
                                        SharedParseObjectHelper.setSharedParseObject(results);
                                        startActivityForResult(createNewIntent, CHANGE);

                                        break;
                                    }
                                    case 2: {
                                        // email results
                                        // check the storage permission first
                                        curSelectedPosition = position;
                                        requestWriteSingleLogPermission();
                                        break;
                                    }
                                    case 3: {
                                        // Delete this results log
                                        new AlertDialog.Builder(LogActivity.this).setTitle("Delete this record?")
                                                .setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        Results results = resultsList.get(position);
                                                        // fillData runs right after deleteResults to redraw
                                                        // the list for the same range and pool.
                                                        results.deleteResults(LogActivity.this);

                                                        // Refresh the result log list
                                                        fillData();
                                                    }
                                                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // nothing
                                            }
                                        }).create().show();
                                    }
                                }
                            }
                        });
                        builder.show();
                    }
                });
            }

            @Override
            public void onError(ParseException e) {
                Log.e(TAG, "Failed to load results list: " + e.getMessage());
                Toast.makeText(LogActivity.this, "Failed to load results list. Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflated with the application context; the two items this screen handles are made
        // visible after inflating.
        MenuInflater inflater = new MenuInflater(getApplication());
        inflater.inflate(R.menu.options, menu);
        menu.findItem(R.id.resultslog).setVisible(true);
        menu.findItem(R.id.emailresults).setVisible(true);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Intent defaultIntent = null;
        
        int itemId = item.getItemId();
        if (itemId == R.id.resultslog) {
            // Show the date picker to choose the log date range
            showDatePicker();
        } else if (itemId == R.id.emailresults) {
            // create email with csv data
            requestWriteAllLogsPermission();
        } else if (itemId == R.id.settings) {
            // Show the preference activity
            defaultIntent = new Intent(this, SettingsPreferenceActivity.class);
        } else if (itemId == R.id.about) {
            // Show the about activity
            defaultIntent = new Intent(this, AboutActivity.class);
        } else if (itemId == android.R.id.home) {
            // Home closes this screen and returns to whatever started it.
            finish();
        }
        
        // Only settings and about set defaultIntent, so only those two items start an activity
        // here.
        if(defaultIntent != null && item.getItemId() != R.id.resultslog && item.getItemId() != R.id.emailresults) {
            startActivity(defaultIntent);
        }
        
        return super.onOptionsItemSelected(item);
    }

    /* Request permission */
    private void requestWriteSingleLogPermission() {
        // Allow file:// URIs to be shared with other apps
        try {
            // Looked up by name through reflection. Any failure, such as the method not being
            // found, is caught and printed, and the permission check still runs.
            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
            m.invoke(null);
        } catch(Exception e) {
            e.printStackTrace();
        }
        // The permission is requested only below TIRAMISU. On that version or later, or when the
        // permission is already granted, the email starts at once. Otherwise emailLog waits for
        // onRequestPermissionsResult with SINGLE_LOGS_REQUEST_WRITE_STORAGE.
        if (
                ContextCompat.checkSelfPermission(LogActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        ) {
            ActivityCompat.requestPermissions(LogActivity.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, SINGLE_LOGS_REQUEST_WRITE_STORAGE);
        }
        else {
            emailLog();
        }
    }

    /* Request permission */
    private void requestWriteAllLogsPermission() {
        try {
            // Same reflective call as in requestWriteSingleLogPermission, run ahead of the
            // all-logs flow.
            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
            m.invoke(null);
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Same rule as the single-log request, but ALL_LOGS_REQUEST_WRITE_STORAGE routes the
        // answer to emailAllLogs.
        if (
                ContextCompat.checkSelfPermission(LogActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        ) {
            ActivityCompat.requestPermissions(LogActivity.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ALL_LOGS_REQUEST_WRITE_STORAGE);
        }
        else {
            emailAllLogs();
        }
    }

    /* Generates csv file for selected log entry */
    private void emailLog() {
        // email this log entry
        final int position = curSelectedPosition;
        // curSelectedPosition was set by the row's Email option; resultsList, logList and
        // csvLogList are all read at this index.
        final Results results = resultsList.get(position);

        // The listener writes into this array. The dialog's OK handler reads it later, so it must
        // have one entry per item in emailOptions.
        final boolean[] selectedOptions = { false, false };
        // Option 0 adds the CSV attachment and option 1 appends the chemical recommendations; both
        // start unchecked.
        final CharSequence[] emailOptions = { "Send CSV file with email", "Add Chemical Recommendations " };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Email Options");
        builder.setMultiChoiceItems(emailOptions, selectedOptions,
                new DialogInterface.OnMultiChoiceClickListener() {
                    // Here position is the option index, which shadows the log position captured
                    // above.
                    @Override
                    public void onClick(DialogInterface dialog, final int position, boolean isChecked) {
                        // whether the item selected was checked or not (isChecked)
                        selectedOptions[position] = isChecked;
                    }
                });

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The intent is built when OK is pressed, so the checked options are settled by
                // then.
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("plain/text");
                email.putExtra(Intent.EXTRA_SUBJECT, "Pool Care Test Results");
                if (!(LogActivity.this.email == null || LogActivity.this.email.isEmpty())) {
                    email.putExtra(Intent.EXTRA_EMAIL, new String[] { LogActivity.this.email });
                }

                // Cread file with logs in CSV format
                String strFolder = getExternalFilesDir(null) + "/PoolCare/";
                // Spaces in the pool name become underscores. In the time text "-" and ":" are
                // removed and spaces become underscores, so pool "Back Yard" with time text "01-02
                // 10:30" gives "Back_Yard_test_results_0102_1030.csv".
                String strFile = pool.getName().replace(" ", "_") + "_test_results_" + csvLogList[position][1].replace("-", "")
                        .replace(" ", "_").replace(":", "") + ".csv";

                if (selectedOptions[0]) {
                    // When the app's external files directory is not writable, the attachment is
                    // skipped and the email is offered with only the text.
                    if (getExternalFilesDir(null).canWrite()) {
                        File file = new File(strFolder);
                        // mkdir creates only the PoolCare folder itself, inside the app's external
                        // files directory.
                        if (!file.exists()) file.mkdir();
                        CSVWriter writer = null;
                        try {
                            writer = new CSVWriter(new FileWriter(strFolder + strFile), ',');
                            writer.writeNext("Pool Care Test Results Entry");
                            writer.writeNext("");
                            writer.writeNext("Results for Log # " + csvLogList[position][0], "", "",
                                    "Time: " + csvLogList[position][1], "", "",
                                    "Pool Name: " + pool.getName());
                            // 19 header names cover columns 2 to 20, since the log number and time
                            // are already on the line above.
                            writer.writeNext("pH", "Chlorine", "Combined Chlorine", "Alkalinity", "Calcium Hardness",
                                    "Conditioner", "TDS", "Salt", "Phosphates", "Borates", "Algae", "Cloudy",
                                    "Temperature", "Flow Rate", "Pressure", "Backwashed", "Filter Cleaned", "CSI",
                                    "Notes");
                            // Drops columns 0 and 1, so 21 cells become 19 and line up with the
                            // header.
                            String[] csvLine = new String[csvLogList[position].length - 2];
                            for (int i = 2; i < csvLogList[position].length; i++)
                                csvLine[i - 2] = csvLogList[position][i];
                            writer.writeNext(csvLine);
                            writer.close();

                            // add file as attachment
                            Uri uri = FileProvider.getUriForFile(
                                    LogActivity.this,
                                    LogActivity.this.getApplicationContext().getPackageName() + ".provider",
                                    new File(strFolder + strFile)
                            );
                            // The URI above uses the authority packageName + ".provider", which
                            // must match a FileProvider declared for the app, and the file must
                            // lie in a path that provider exposes.
                            email.putExtra(Intent.EXTRA_STREAM, uri);
                        } catch (IOException e) {
                            Log.e(TAG, "An error occurred while creating the CSVWriter.");
                            e.printStackTrace();

                            Toast.makeText(LogActivity.this, "An error occurred while creating the CSV file!",
                                    Toast.LENGTH_LONG).show();
                            // Returning here ends the OK handler, so after a write failure no
                            // email chooser opens.
                            return;
                        }
                    }
                }

                // message body
                String strMessage = "RESULTS\n--------------------\n" +
                        logList[position];
                if (selectedOptions[1]) {
                    strMessage += "\n\nCHEMICAL RECOMMENDATIONS\n--------------------\n" +
                            results.getChemDosage(LogActivity.this);
                }
                email.putExtra(Intent.EXTRA_TEXT, strMessage);

                startActivity(Intent.createChooser(email, "Send your email in:"));

                // delete the created csv file
                if (selectedOptions[0]) {
                    File f = new File(strFile, strFolder);
                    if (f.exists()) f.delete();
                }
            }
        });

        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /* Generate single csv file with all logs of selected pool */
    private void emailAllLogs() {
        // Nothing has been loaded while no range has been chosen.
        if (csvLogList == null) {
            Toast.makeText(this, "Please choose a date range first.", Toast.LENGTH_LONG).show();
            return;
        }

        // Built like the single-log email but without an options dialog; the file covers every row
        // of the current load.
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("plain/text");
        email.putExtra(Intent.EXTRA_SUBJECT, "Pool Care Test Results");
        if (!(this.email == null || this.email.isEmpty())) {
            email.putExtra(Intent.EXTRA_EMAIL, new String[] { this.email });
        }

        // Cread file with logs in CSV format
        String strFolder = getExternalFilesDir(null) + "/PoolCare/";
        // The name is fixed per pool, so each export overwrites the previous file for that pool.
        String strFile = pool.getName().replace(" ", "_") + "_test_results_all" + ".csv";

        if (getExternalFilesDir(null).canWrite()) {
            File file = new File(strFolder);
            if (!file.exists()) file.mkdir();
            CSVWriter writer = null;
            try {
                writer = new CSVWriter(new FileWriter(strFolder + strFile), ',');
                writer.writeNext("Pool Care Test Results Entry");
                writer.writeNext("");
                // The title text, "Results for:" followed by the range, heads the file next to the
                // pool name.
                writer.writeNext(tvTitle.getText().toString(), "", "",
                        "Pool Name: " + pool.getName());
                // 21 header names cover all 21 columns, including the log number and time.
                writer.writeNext("Log #", "Time", "pH", "Chlorine", "Combined Chlorine", "Alkalinity", "Calcium Hardness",
                        "Conditioner", "TDS", "Salt", "Phosphates", "Borates", "Algae", "Cloudy",
                        "Temperature", "Flow Rate", "Pressure", "Backwashed", "Filter Cleaned", "CSI", "Notes");
                for (int i = 0; i < csvLogList.length; i++) {
                    // Each row is copied whole, with null cells for unrecorded readings.
                    String[] csvLine = new String[csvLogList[i].length];
                    for (int j = 0; j < csvLine.length; j++)
                        csvLine[j] = csvLogList[i][j];
                    writer.writeNext(csvLine);
                }
                writer.close();

                // add file as attachment
                email.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + strFolder + "/" + strFile));
            } catch (IOException e) {
                Log.e(TAG, "An error occurred while creating the CSVWriter.");
                e.printStackTrace();

                // Unlike emailLog, a failed write only shows this toast; the email below is still
                // offered, without an attachment.
                Toast.makeText(LogActivity.this, "An error occurred while creating the CSV file!",
                        Toast.LENGTH_LONG).show();
            }
        }

        // message body
        email.putExtra(Intent.EXTRA_TEXT, "Attached is your results log file for the following date: " +
                tvTitle.getText().toString().split(":")[1].trim());

        startActivity(Intent.createChooser(email, "Send your email in:"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each case resumes the flow whose request code was sent; a denial only shows a toast, and
        // the user has to pick the email option again.
        switch (requestCode) {

            case SINGLE_LOGS_REQUEST_WRITE_STORAGE: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    emailLog();
                } else {
                    // permission denied
                    Toast.makeText(LogActivity.this, "The app was not allowed to write to your storage. " +
                            "This permission is required to email logs.", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case ALL_LOGS_REQUEST_WRITE_STORAGE: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    emailAllLogs();
                } else {
                    // permission denied
                    Toast.makeText(LogActivity.this, "The app was not allowed to write to your storage. " +
                            "This permission is required to email logs.", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * Handles every pool change: it sets pool and email from the chosen entry and reloads the list
     * for the current range, if one exists.
     */
    private AdapterView.OnItemSelectedListener spSelectedListener = new AdapterView.OnItemSelectedListener() {
        
        @Override
        public void onItemSelected(AdapterView<?> av, View v, int position, long id) {
            // update the pool
            pool = poolList.get(spPoolName.getSelectedItemPosition());
            // Replaced on each selection, so both email flows address the currently selected pool.
            email = pool.getEmail();
            
            // refresh the log list
            if (startDate != null) fillData();
        }
        
        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };
}
