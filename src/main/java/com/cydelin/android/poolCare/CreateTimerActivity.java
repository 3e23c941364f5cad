/*
 * Creates a new pool timer or edits an existing one, then saves it and schedules the next alarm.
 * onCreate takes the shared Timer, if any, for edit mode, and then uses that timer's pool instead
 * of the shared Pool. It fills the form from the timer and loads the pool list in the background
 * into the pool spinner. The save listener checks the input and builds the day strings, then shows
 * a confirmation dialog. On "Yes", the form values are written into the timer, synced through
 * ParseHelper, and the next alarm is set. The date and time text views hold their values as
 * "Label\nvalue", and the save, date and time listeners all parse the part after the newline.
 */
package com.cydelin.android.poolCare;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.parse.ParseException;
import com.cydelin.android.poolCare.parse.dto.Pool;
import com.cydelin.android.poolCare.parse.dto.Results;
import com.cydelin.android.poolCare.parse.dto.Timer;
import com.cydelin.android.poolCare.util.helpers.AdHelper;
import com.cydelin.android.poolCare.util.helpers.ParseHelper;
import com.cydelin.android.poolCare.util.helpers.SettingsHelper;
import com.cydelin.android.poolCare.util.helpers.SharedParseObjectHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Pool timer management class
 */
public class CreateTimerActivity extends BaseActivity {
    private static final String TAG = CreateTimerActivity.class.getSimpleName();
    /**
     * Index 0 is Sunday, matching the day numbers 0 to 6 stored in daysInt and read back by the
     * switch in onCreate.
     */
    public static String[] DAYS_OF_WEEK = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday",
            "Friday", "Saturday"};
    public static String[] SHORT_DAYS_OF_WEEK = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    /**
     * The order must match Timer.INTERVAL, because the spinner position is converted with fromInt
     * on save and restored from ordinal() on edit.
     */
    public static String[] INTERVAL_TIMES = {"Weekly", "Bi-Weekly", "Monthly", "Yearly" };

    AdHelper adHelper;
    Pool pool;
    Timer timer;
    AlarmManager am = null;
    Button btnSave = null;
    Button btnDate = null;
    Button btnTime = null;
    CheckBox cbSunday = null;
    CheckBox cbMonday = null;
    CheckBox cbTuesday = null;
    CheckBox cbWednesday = null;
    CheckBox cbThursday = null;
    CheckBox cbFriday = null;
    CheckBox cbSaturday = null;
    CheckBox cbPoolTest = null;
    EditText etName = null;
    Spinner spinnerInterval = null;
    Spinner spPoolName = null;
    TextView tvDate = null;
    TextView tvTime = null;
    /**
     * Readable day names joined by ", " for the confirmation dialog; daysInt holds the matching
     * indexes joined by "," and is what gets stored on the timer.
     */
    String days = "";
    String daysInt = "";
    /**
     * Spinner positions in spPoolName map one-to-one to indexes in this list, and save depends on
     * that when it picks the selected pool.
     */
    List<Pool> poolList = new ArrayList<>();
    boolean updateTimer = false;
    boolean timerSaved = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.createtimer);
        adHelper = new AdHelper(this, this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Create Timer");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        pool = SharedParseObjectHelper.getSharedParseObject(Pool.class);
        timer = SharedParseObjectHelper.getSharedParseObject(Timer.class);
        // In edit mode the timer's own pool replaces the shared Pool, so the spinner preselects
        // the pool the timer already belongs to.
        if (timer != null) {
            pool = timer.getPool();
            updateTimer = true;
        } else
            timer = new Timer();

        btnSave = (Button) findViewById(R.id.btntimersave);
        btnDate = (Button) findViewById(R.id.btndate);
        btnTime = (Button) findViewById(R.id.btntime);
        cbSunday = (CheckBox) findViewById(R.id.cbsunday);
        cbMonday = (CheckBox) findViewById(R.id.cbmonday);
        cbTuesday = (CheckBox) findViewById(R.id.cbtuesday);
        cbWednesday = (CheckBox) findViewById(R.id.cbwednesday);
        cbThursday = (CheckBox) findViewById(R.id.cbthursday);
        cbFriday = (CheckBox) findViewById(R.id.cbfriday);
        cbSaturday = (CheckBox) findViewById(R.id.cbsaturday);
        cbPoolTest = (CheckBox) findViewById(R.id.cbpooltest);
        etName = (EditText) findViewById(R.id.ettimername);
        spinnerInterval = (Spinner) findViewById(R.id.spinnerinterval);
        tvDate = (TextView) findViewById(R.id.tvDate);
        tvTime = (TextView) findViewById(R.id.tvTime);
        spPoolName = (Spinner) findViewById(R.id.spinnerpoolname);
        am = (AlarmManager)getSystemService(ALARM_SERVICE);

        btnSave.setOnClickListener(btnListener);
        btnDate.setOnClickListener(onDateChange);
        btnTime.setOnClickListener(onTimeChange);

        ArrayAdapter<String> intervalAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, INTERVAL_TIMES);
        intervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerInterval.setAdapter(intervalAdapter);

        // A new timer starts at the current date and time; in edit mode this is replaced by the
        // timer's start time.
        Calendar currentTime = Calendar.getInstance();
        if (updateTimer) {
            etName.setText(timer.getName());
            currentTime.setTime(timer.getStartAt());
            String daysArray = timer.getDays();
            cbPoolTest.setChecked(timer.getOpenNewResults());
            spinnerInterval.setSelection(timer.getInterval().ordinal());
            // The stored days must be a comma-separated list of integers; for example "1,3,5"
            // checks Monday, Wednesday and Friday, and a number outside 0 to 6 matches no case and
            // is ignored.
            for (int i = 0; i < daysArray.split(",").length; i++) {
                switch (Integer.parseInt(daysArray.split(",")[i])) {
                    case 0:
                        cbSunday.setChecked(true);
                        break;
                    case 1:
                        cbMonday.setChecked(true);
                        break;
                    case 2:
                        cbTuesday.setChecked(true);
                        break;
                    case 3:
                        cbWednesday.setChecked(true);
                        break;
                    case 4:
                        cbThursday.setChecked(true);
                        break;
                    case 5:
                        cbFriday.setChecked(true);
                        break;
                    case 6:
                        cbSaturday.setChecked(true);
                        break;
                }
            }
        } else {
            // New timers default to opening the pool test form from the notification.
            cbPoolTest.setChecked(true);
        }

        Pool.getPoolList(this, null, null, null, null, null, new Pool.OnPoolLoadListener() {
            @Override
            public void onLoad(List<Pool> objects) {
                // The list is cleared before refilling, so each load replaces the earlier contents
                // instead of adding duplicates.
                poolList.clear();
                poolList.addAll(objects);
                int selectedPoolPosition = 0;
                String[] poolListNames = new String[poolList.size()];
                int poolPosition = 0;
                for (Pool pool : poolList) {
                    poolListNames[poolPosition] = pool.getName();
                    // The preselected position is the index of the pool equal to the current one,
                    // or 0 if none matches; with pools A, B and C and current pool B, position 1
                    // is selected.
                    if (pool.equals(CreateTimerActivity.this.pool))
                        selectedPoolPosition = poolPosition;
                    poolPosition++;
                }
                ArrayAdapter<String> poolNameAdapter = new ArrayAdapter<>(CreateTimerActivity.this,
                        android.R.layout.simple_spinner_item, poolListNames);
                poolNameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spPoolName.setAdapter(poolNameAdapter);
                spPoolName.setSelection(selectedPoolPosition);
            }

            @Override
            public void onError(ParseException exception) {
                Log.e(TAG, "Failed to load pools: " + exception.getMessage());
                Toast.makeText(CreateTimerActivity.this, "Failed to load pools. Please try again", Toast.LENGTH_SHORT).show();
            }
        });

        // The "Date\n" and "Time\n" prefixes must stay, because every later read splits on the
        // newline and takes index 1.
        tvDate.setText("Date\n" + Results.getStringDate(currentTime.getTime(), 0));
        tvTime.setText("Time\n" + Results.getStringTime(currentTime.getTime(), false));
        SettingsHelper.showHelp(this, "Add a timer for your pool!" +
                "\n\nTo add a timer, enter a for it, specify the pool you want the " +
                "timer associated with, check whether or not you want the pool test entry form " +
                "loaded when you click the notification and set the days to have it run, the " +
                "start date and time and your good to go!");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the ad created in onCreate when the activity is destroyed.
        adHelper.deleteAd();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adHelper.refreshAd();
    }

    private View.OnClickListener btnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Reset on each click so a second save attempt does not append to the strings from the
            // first one.
            days = "";
            daysInt = "";
            if (etName.getText().toString().trim().equals("")) {
                Toast.makeText(CreateTimerActivity.this, "Please enter a valid name for the timer", Toast.LENGTH_LONG).show();
                return;
            } else if (!(cbSunday.isChecked() || cbMonday.isChecked() || cbTuesday.isChecked() ||
                    cbWednesday.isChecked() || cbThursday.isChecked() || cbFriday.isChecked() ||
                    cbSaturday.isChecked())) {
                Toast.makeText(CreateTimerActivity.this, "Please select at least one day.", Toast.LENGTH_LONG).show();
                return;
            } else if (spPoolName.getSelectedItemPosition() < 0) {
                // No pool is selected while the pool list is empty, not loaded yet or failed.
                Toast.makeText(CreateTimerActivity.this, "Please select a pool for the timer.", Toast.LENGTH_LONG).show();
                return;
            }

            // Seven fixed slots indexed by day, where an empty string marks an unchecked day, so
            // the loop below emits days in Sunday-to-Saturday order.
            String[] dayList = new String[]{"", "", "", "", "", "", ""};
            if (cbSunday.isChecked()) {
                dayList[0] = DAYS_OF_WEEK[0];
            }
            if (cbMonday.isChecked()) {
                dayList[1] = DAYS_OF_WEEK[1];
            }
            if (cbTuesday.isChecked()) {
                dayList[2] = DAYS_OF_WEEK[2];
            }
            if (cbWednesday.isChecked()) {
                dayList[3] = DAYS_OF_WEEK[3];
            }
            if (cbThursday.isChecked()) {
                dayList[4] = DAYS_OF_WEEK[4];
            }
            if (cbFriday.isChecked()) {
                dayList[5] = DAYS_OF_WEEK[5];
            }
            if (cbSaturday.isChecked()) {
                dayList[6] = DAYS_OF_WEEK[6];
            }

            // The first checked day starts both strings and later ones are appended; with Monday
            // and Friday checked, days becomes "Monday, Friday" and daysInt becomes "1,5".
            for (int i = 0; i < dayList.length; i++) {
                if (!dayList[i].equals("")) {
                    if (days.equals("")) {
                        days = dayList[i];
                        daysInt = String.valueOf(i);
                    } else {
                        days += ", " + dayList[i];
                        daysInt += "," + String.valueOf(i);
                    }
                }
            }
            // The verb is reused in the dialog and the toasts; for the "No" toast it is lowercased
            // with "d" added, so "Update" becomes "updated".
            final String createOrUpdate = updateTimer ? "Update" : "Create";
            AlertDialog.Builder builder = new AlertDialog.Builder(CreateTimerActivity.this);
            builder.setTitle(createOrUpdate.concat(" Timer"));
            builder.setMessage(createOrUpdate + " the following timer?\n\n" +
                    "Name: " + etName.getText().toString().trim() + "\n" +
                    "Interval: " + INTERVAL_TIMES[spinnerInterval.getSelectedItemPosition()] + "\n" +
                    "Days: " + days + "\n" +
                    "Start Date: " + tvDate.getText().toString().split("\n")[1] + "\n" +
                    "Time: " + tvTime.getText().toString().split("\n")[1] + "\n" +
                    "Pool: " + spPoolName.getItemAtPosition(spPoolName.getSelectedItemPosition()));
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The timer is changed only after the user confirms; choosing "No" leaves it
                    // unchanged and the form stays open.
                    timer.setName(etName.getText().toString().trim());
                    timer.setOpenNewResults(cbPoolTest.isChecked());
                    timer.setDays(daysInt);
                    timer.setInterval(Timer.INTERVAL.fromInt(spinnerInterval.getSelectedItemPosition()));
                    // The start time is rebuilt from the displayed date and time strings, so
                    // whatever the pickers last wrote into the text views is what gets stored.
                    timer.setStartAt(Results.getTime(tvDate.getText().toString().split("\n")[1],
                            tvTime.getText().toString().split("\n")[1]));
                    // Valid because the empty-selection check above returned early when the
                    // position was negative.
                    timer.setPool(poolList.get(spPoolName.getSelectedItemPosition()));
                    ParseHelper.syncToParse(CreateTimerActivity.this, timer);
                    // Runs after the timer's fields are set and it has been passed to
                    // ParseHelper.syncToParse.
                    Timer.setNextTimerAlarm(CreateTimerActivity.this);
                    timerSaved = true;
                    Toast.makeText(CreateTimerActivity.this, "Timer has been " + createOrUpdate.toLowerCase() + " for '" +
                            etName.getText().toString().trim() + "'", Toast.LENGTH_LONG).show();
                    finish();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(CreateTimerActivity.this, "Timer '" + etName.getText().toString().trim() + "' not " + createOrUpdate.toLowerCase() + "d.", Toast.LENGTH_LONG).show();
                }
            });
            builder.show();
        }
    };

    private View.OnClickListener onTimeChange = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Parses text like "7:05 PM": the split on ":" gives "7" and "05 PM", the minute is
            // everything except the last three characters (5), and the last two characters give
            // "PM".
            String timeStr[] = tvTime.getText().toString().split("\n")[1].split(":");
            int hour = Integer.parseInt(timeStr[0]);
            int minute = Integer.parseInt(timeStr[1].substring(0,timeStr[1].length() - 3));
            String amPm = timeStr[1].substring(timeStr[1].length() - 2);
            // Converts to a 24-hour value for the picker: 12 AM becomes 0, 12 PM stays 12, and 7
            // PM becomes 19.
            int hour24 = amPm.equals("AM") ? (hour != 12 ? hour : 0) : (hour != 12 ? hour + 12 : hour);
            // The final false makes the picker use a 12-hour layout.
            TimePickerDialog picker = new TimePickerDialog(CreateTimerActivity.this,
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                            String AM_PM;
                            int newHour;
                            // Converts back to 12-hour form: 0 becomes 12 AM, 12 becomes 12 PM and
                            // 13 becomes 1 PM.
                            if (selectedHour < 12) {
                                AM_PM = "AM";
                                newHour = selectedHour == 0 ? 12 : selectedHour;
                            } else {
                                AM_PM = "PM";
                                newHour = selectedHour == 12 ? selectedHour : selectedHour - 12;
                            }
                            // The minute is zero-padded, so 5 becomes "05", keeping the "h:mm AM"
                            // form that the parser above expects.
                            String selectedMinStr = String.format("%02d", selectedMinute);
                            tvTime.setText("Time\n" + newHour + ":" + selectedMinStr + " " + AM_PM);
                        }
                    }, hour24, minute, false);
            picker.show();
        }
    };

    private View.OnClickListener onDateChange = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Date text is in MM-dd-yyyy form
            String dateStr[] = tvDate.getText().toString().split("\n")[1].split("-");
            // The fields come from the MM-dd-yyyy text, so index 2 is the year, index 1 the day
            // and index 0 the month.
            int year = Integer.parseInt(dateStr[2]);
            int day = Integer.parseInt(dateStr[1]);
            int month  = Integer.parseInt(dateStr[0]);
            DatePickerDialog picker = new DatePickerDialog(CreateTimerActivity.this,
                    new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                            // DatePickerDialog months are zero-based, so 1 is added back here; the
                            // dialog was opened with month - 1.
                            String monthStr = String.format("%02d", selectedMonth + 1);
                            String dayStr = String.format("%02d", selectedDay);
                            tvDate.setText("Date\n" + monthStr + "-" + dayStr + "-" + selectedYear);
                        }
                    }, year, month - 1, day);
            picker.show();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up button closes the activity, and returning true marks the item as
            // handled.
            case android.R.id.home:
                /* Overriding this method allows us to specifically handle the back button in the toolbar/action bar */
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
