/*
 * Drives the pool test form. onCreate takes the pool and any existing results from shared objects
 * and fills the fields. A background thread then adds the last backwash and filter-clean dates
 * and, for a new entry with auto fill on, the previous readings. Save first checks that every
 * numeric field parses, then writes each value into the Results, creating one bound to the pool if
 * needed, and hands it to ParseHelper.syncToParse. The scan icon checks a subscription preference
 * and the camera permission before starting ScanTestStripActivity. Its result overwrites pH,
 * chlorine, alkalinity and conditioner and loads the strip image from the app's private files.
 */
package com.cydelin.android.poolCare;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cydelin.android.poolCare.parse.dto.Pool;
import com.cydelin.android.poolCare.parse.dto.Results;
import com.cydelin.android.poolCare.teststrips.ColorRangeType;
import com.cydelin.android.poolCare.util.helpers.AdHelper;
import com.cydelin.android.poolCare.util.helpers.ParseHelper;
import com.cydelin.android.poolCare.util.helpers.SettingsHelper;
import com.cydelin.android.poolCare.util.helpers.SharedParseObjectHelper;

import java.io.FileInputStream;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Map;

/**
 * Test results entry form. A shared Results is edited; otherwise a new Results is made for the
 * shared Pool, or, when opened from a timer notification, for the pool the alarm shared. A blank
 * reading is stored as -1 (not measured). Temperature, flow rate and pressure are stored in °F,
 * gallons and psi, and are converted to and from °C, litres and bar in metric mode.
 */
public class CreateResultsActivity extends BaseActivity {
    private static final String TAG = CreateResultsActivity.class.getSimpleName();
    /**
     * Boolean intent extra; when true the pool comes from getSharedOpenResultsPool and results
     * stays null, so the form is a new entry.
     */
    private static final String EXTRA_OPEN_FROM_NOTIFICATION = "openFromNotification";
    /**
     * Separate request codes keep the scan screen's answer in onActivityResult apart from the
     * camera permission answer in onRequestPermissionsResult.
     */
    private static final int REQUEST_SCAN_TEST_STRIP = 1;
    private static final int REQUEST_CAMERA_PERMISSION = 2;

    /**
     * Created in onCreate before the pool check and released in onDestroy, so the ad is removed
     * even when the screen finishes early.
     */
    AdHelper adHelper;
    Pool pool;
    // null until saved when this is a new entry
    Results results;
    /**
     * When editing, this keeps the stored time so a re-save does not move the test to the moment
     * of editing; for a new entry it is the time the form opened.
     */
    Date dateTaken;
    /**
     * Set only after a scan returns an image that decodes; a plain edit leaves it null.
     */
    Bitmap testStripBitmap;
    /**
     * Read once in onCreate; it decides both the unit labels and whether fillForm and onSave
     * convert temperature, flow rate and pressure.
     */
    boolean metric;
    /**
     * "0.##" prints at most two decimals and drops trailing zeros; with the half-even rounding set
     * in onCreate, 7.125 shows as 7.12 and 7.0 shows as 7.
     */
    DecimalFormat df = new DecimalFormat("0.##");

    EditText etPh, etChlorine, etCombinedChlorine, etAlkalinity, etCalciumHardness, etConditioner,
            etTds, etSalt, etPhosphates, etBorates, etTemp, etFlowRate, etPressure, etNotes;
    /**
     * onSave validates these fields in this order and stops at the first bad one; notes are left
     * out because they are free text.
     */
    EditText[] numberFields;
    Spinner spAlgae;
    CheckBox cbCloudy, cbBackwashed, cbFilterCleaned;
    TextView tvLastBackwashed, tvLastFilterCleaned, tvScanText;
    ImageView ivScan;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pooltester);

        adHelper = new AdHelper(this, this);
        adHelper.createAd();

        // The three sources are exclusive: a notification entry never edits existing results, and
        // otherwise a shared Results takes priority over a shared Pool.
        if (getIntent().getBooleanExtra(EXTRA_OPEN_FROM_NOTIFICATION, false)) {
            pool = SharedParseObjectHelper.getSharedOpenResultsPool();
        } else {
            // An existing Results comes with its pool; otherwise a pool was shared for a new entry.
            results = SharedParseObjectHelper.getSharedParseObject(Results.class);
            pool = results != null ? results.getPool()
                    : SharedParseObjectHelper.getSharedParseObject(Pool.class);
        }

        // Without a pool nothing can be titled or saved; the return keeps the rest of onCreate
        // from using the null pool after finish.
        if (pool == null) {
            Toast.makeText(this, "Failed to retrieve pool data.  Please try again.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(results != null ? "Change Test Results" : "Pool Test");
        toolbar.setSubtitle(pool.getName());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        dateTaken = results != null ? results.getDateTakenAt() : new Date();

        etPh = (EditText) findViewById(R.id.ph);
        etChlorine = (EditText) findViewById(R.id.chlorine);
        etCombinedChlorine = (EditText) findViewById(R.id.combinedchlorine);
        etAlkalinity = (EditText) findViewById(R.id.alkalinity);
        etCalciumHardness = (EditText) findViewById(R.id.ch);
        etConditioner = (EditText) findViewById(R.id.conditioner);
        etTds = (EditText) findViewById(R.id.tds);
        etSalt = (EditText) findViewById(R.id.salt);
        etPhosphates = (EditText) findViewById(R.id.phosphates);
        etBorates = (EditText) findViewById(R.id.borates);
        etTemp = (EditText) findViewById(R.id.temp);
        etFlowRate = (EditText) findViewById(R.id.flowrate);
        etPressure = (EditText) findViewById(R.id.pressure);
        etNotes = (EditText) findViewById(R.id.notes);
        spAlgae = (Spinner) findViewById(R.id.algae);
        cbCloudy = (CheckBox) findViewById(R.id.cloudy);
        cbBackwashed = (CheckBox) findViewById(R.id.backwashed);
        cbFilterCleaned = (CheckBox) findViewById(R.id.filtercleaned);
        tvLastBackwashed = (TextView) findViewById(R.id.textbackwashed);
        tvLastFilterCleaned = (TextView) findViewById(R.id.textfiltercleaned);
        tvScanText = (TextView) findViewById(R.id.scan_test_strip_text);
        ivScan = (ImageView) findViewById(R.id.scan_test_strip_image);
        Button btnSave = (Button) findViewById(R.id.save_button);
        // Must be built after every findViewById above, or the array would hold nulls.
        numberFields = new EditText[] { etPh, etChlorine, etCombinedChlorine, etAlkalinity,
                etCalciumHardness, etConditioner, etTds, etSalt, etPhosphates, etBorates, etTemp,
                etFlowRate, etPressure };

        df.setRoundingMode(RoundingMode.HALF_EVEN);
        metric = SettingsHelper.isMetric(this);
        // Only the labels change here; the stored units stay °F, gallons and psi.
        if (metric) {
            ((TextView) findViewById(R.id.tvtemp)).setText("Temperature (°C):");
            ((TextView) findViewById(R.id.tvflowrate)).setText("Flow Rate (LPM):");
            ((TextView) findViewById(R.id.tvpressure)).setText("Pressure (BAR):");
        }

        // fillForm selects the spinner by the ALGAE ordinal and onSave maps the position back
        // through ALGAE.fromInt, so positions are read as ALGAE ordinals.
        ArrayAdapter<String> algaeAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, Results.ALGAE_OPTIONS);
        algaeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spAlgae.setAdapter(algaeAdapter);

        ((TextView) findViewById(R.id.datetime)).setText(Results.getStringDateTime(dateTaken, 0, false));

        // Editing fills everything, notes and checkboxes included. The stored image is shown but
        // not copied into testStripBitmap.
        if (results != null) {
            fillForm(results, true);
            Bitmap image = results.getTestStripImage();
            if (image != null) {
                showTestStripImage(image);
            }
        }

        ivScan.setOnClickListener(onScanClick);
        tvScanText.setOnClickListener(onScanClick);
        btnSave.setOnClickListener(onSave);

        // These queries block, so they run off the UI thread and post their text back.
        final boolean autoFill = results == null
                && PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.auto_fill_results), false);
        // fillForm only fills blank fields, so numbers typed before this thread finishes are kept.
        // autoFill is false whenever existing results are being edited.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Results lastResults = autoFill ? Results.getLastResults() : null;
                final String lastBackwashed = Results.getLastBackwashDate(pool);
                final String lastFilterCleaned = Results.getLastFilterCleanDate(pool);
                // The queries run on this thread, but the views may only be touched on the UI
                // thread, hence the post back.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvLastBackwashed.setText("Last backwashed: " + lastBackwashed);
                        tvLastFilterCleaned.setText("Last filter cleaning: " + lastFilterCleaned);
                        if (lastResults != null) {
                            fillForm(lastResults, false);
                        }
                    }
                });
            }
        }).start();

        SettingsHelper.showHelp(this, "Enter the results of your pool water test. Leave a field " +
                "blank if you did not test for it. Temperature, flow rate and pressure are in " +
                "°F, GPM and PSI, or in °C, LPM and BAR if Metric Measurements are selected." +
                "\n\nTap the Scan Test Strip icon at the top-left to read the pH, chlorine, " +
                "alkalinity and conditioner from a test strip with the camera (requires the " +
                "Scan Test Strip subscription, found under MENU).\n\n" +
                "Click on MENU &#9658; Settings to change Help Box on and off.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs even on the early finish when no pool was found, because adHelper is created before
        // that check.
        adHelper.deleteAd();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The ad is refreshed each time a configuration change reaches this activity.
        adHelper.refreshAd();
    }

    /**
     * Shows r's readings in the fields that are still blank. With all, also the notes and the
     * backwash and filter checkboxes (an auto-filled entry takes only the readings).
     */
    private void fillForm(Results r, boolean all) {
        // Plain fields pass the stored value twice: the first copy decides whether anything is
        // shown, the second is what gets formatted.
        showValue(etPh, r.getPh(), r.getPh());
        showValue(etChlorine, r.getChlorine(), r.getChlorine());
        showValue(etCombinedChlorine, r.getCombinedChlorine(), r.getCombinedChlorine());
        showValue(etAlkalinity, r.getAlkalinity(), r.getAlkalinity());
        showValue(etCalciumHardness, r.getCalciumHardness(), r.getCalciumHardness());
        showValue(etConditioner, r.getConditioner(), r.getConditioner());
        showValue(etTds, r.getTds(), r.getTds());
        showValue(etSalt, r.getSalt(), r.getSalt());
        showValue(etPhosphates, r.getPhosphates(), r.getPhosphates());
        showValue(etBorates, r.getBorates(), r.getBorates());
        // Only the shown value is converted; the blank test still uses the stored number, so a -1
        // marker is checked before any conversion could change it.
        showValue(etTemp, r.getTemp(), metric ? Results.ftoc(r.getTemp()) : r.getTemp());
        showValue(etFlowRate, r.getFlowRate(), metric ? Results.gallonsToLitres(r.getFlowRate()) : r.getFlowRate());
        showValue(etPressure, r.getPressure(), metric ? Results.psiToBar(r.getPressure()) : r.getPressure());
        // Unlike the number fields, the spinner and the cloudy box are set whatever is already
        // chosen.
        spAlgae.setSelection(r.getAlgae().ordinal());
        cbCloudy.setChecked(r.isCloudy());
        if (all) {
            cbBackwashed.setChecked(r.isBackwashed());
            cbFilterCleaned.setChecked(r.isFilterCleaned());
            etNotes.setText(r.getNotes());
        }
    }

    // A negative stored value means "not measured" and leaves the field blank.
    private void showValue(EditText field, double stored, double shown) {
        // Text that is only whitespace counts as blank, so it is filled like an empty field.
        if (stored >= 0 && field.getText().toString().trim().equals("")) {
            field.setText(df.format(shown));
        }
    }

    // Blank gives -1 (not measured).
    private double readValue(EditText field) {
        String text = field.getText().toString().trim();
        // parseDouble throws NumberFormatException on text such as "abc" or "7,2"; onSave catches
        // that in its first pass. A typed negative number is stored as it is and, like -1, later
        // shows as blank.
        return text.equals("") ? -1 : Double.parseDouble(text);
    }

    private int readInt(EditText field) {
        // Math.round rounds halves up: 7.5 becomes 8, 7.4 becomes 7, and the blank marker -1.0
        // stays -1.
        return (int) Math.round(readValue(field));
    }

    private void showTestStripImage(Bitmap bitmap) {
        ivScan.setImageBitmap(bitmap);
        tvScanText.setText("Tap the image to scan again");
    }

    private View.OnClickListener onSave = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every field is checked before any setter runs, so a bad entry leaves the existing or
            // shared Results untouched.
            for (EditText field : numberFields) {
                try {
                    readValue(field);
                } catch (NumberFormatException e) {
                    Toast.makeText(CreateResultsActivity.this, "SAVE FAILED. '" + field.getText().toString().trim()
                            + "' is not a valid number.", Toast.LENGTH_SHORT).show();
                    field.requestFocus();
                    return;
                }
            }

            // A new Results is made only on the first successful save and then kept in the field.
            if (results == null) {
                results = new Results();
                results.setPool(pool);
            }
            results.setDateTakenAt(dateTaken);
            results.setPh(readValue(etPh));
            results.setChlorine(readValue(etChlorine));
            results.setCombinedChlorine(readValue(etCombinedChlorine));
            // Integer readings are rounded: an alkalinity of 120.6 is saved as 121.
            results.setAlkalinity(readInt(etAlkalinity));
            results.setCalciumHardness(readInt(etCalciumHardness));
            results.setConditioner(readInt(etConditioner));
            results.setTds(readInt(etTds));
            results.setSalt(readInt(etSalt));
            results.setPhosphates(readInt(etPhosphates));
            results.setBorates(readInt(etBorates));

            // Stored in °F, gallons and psi; metric input is converted.
            double temp = readValue(etTemp);
            double flowRate = readValue(etFlowRate);
            double pressure = readValue(etPressure);
            if (metric) {
                // Only non-negative readings are converted, so the -1 "not measured" marker
                // survives in metric mode.
                if (temp >= 0) temp = Results.ctof(temp);
                if (flowRate >= 0) flowRate = Results.litresToGallons(flowRate);
                if (pressure >= 0) pressure = Results.barToPSI(pressure);
            }
            results.setTemp(temp);
            results.setFlowRate(flowRate);
            results.setPressure(pressure);

            results.setAlgae(Results.ALGAE.fromInt(spAlgae.getSelectedItemPosition()));
            results.setCloudy(cbCloudy.isChecked());
            results.setAsBackwashed(cbBackwashed.isChecked());
            results.setAsFilterCleaned(cbFilterCleaned.isChecked());
            results.setNotes(etNotes.getText().toString().trim());
            // A null bitmap leaves any stored image as it is.
            results.setTestStripImage(testStripBitmap);

            // RESULT_OK is set only on this path; leaving by back or up finishes without a result.
            ParseHelper.syncToParse(CreateResultsActivity.this, results);
            Toast.makeText(CreateResultsActivity.this, "Test results saved.", Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        }
    };

    private View.OnClickListener onScanClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The subscription is read from a local preference flag only.
            boolean subscribed = PreferenceManager.getDefaultSharedPreferences(CreateResultsActivity.this)
                    .getBoolean(getString(R.string.scan_test_strip_basic), false);
            // Without the flag the user only gets a dialog; no permission request or scan follows.
            if (!subscribed) {
                new AlertDialog.Builder(CreateResultsActivity.this)
                        .setTitle("Scan Test Strip")
                        .setMessage("Scanning a test strip requires the Scan Test Strip subscription, " +
                                "which can be purchased under MENU.")
                        .setPositiveButton("OK", null)
                        .show();
            } else if (ContextCompat.checkSelfPermission(CreateResultsActivity.this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                startScan();
            } else {
                // The camera opens as soon as the scan screen shows, so the permission is asked here.
                ActivityCompat.requestPermissions(CreateResultsActivity.this,
                        new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
            }
        }
    };

    /**
     * The reply arrives in onActivityResult under REQUEST_SCAN_TEST_STRIP.
     */
    private void startScan() {
        startActivityForResult(new Intent(this, ScanTestStripActivity.class), REQUEST_SCAN_TEST_STRIP);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // The grant array can be empty when the request is interrupted, so an empty array
            // counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScan();
            } else {
                Toast.makeText(this, "Access to the camera is required to scan a test strip.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed scan, or one with no data, leaves the form exactly as it was.
        if (requestCode != REQUEST_SCAN_TEST_STRIP
                || resultCode != ScanTestStripActivity.RESULT_TEST_STRIP_SUCCESS || data == null) {
            return;
        }

        // The extra is a map keyed by ColorRangeType and read untyped, so each value is
        // type-checked in showScanValue.
        Map<?, ?> values = (Map<?, ?>) data.getSerializableExtra(ScanTestStripActivity.EXTRA_RESULT);
        if (values != null) {
            // Scanned values overwrite whatever is in these four fields, unlike fillForm, which
            // fills only blanks. The FAC reading goes into the chlorine field.
            showScanValue(etPh, values.get(ColorRangeType.PH));
            showScanValue(etChlorine, values.get(ColorRangeType.FAC));
            showScanValue(etAlkalinity, values.get(ColorRangeType.ALKALINITY));
            showScanValue(etConditioner, values.get(ColorRangeType.CONDITIONER));
        }

        // The scan screen wrote the image with openFileOutput under this name.
        String imageName = data.getStringExtra(ScanTestStripActivity.EXTRA_BITMAP);
        if (imageName != null) {
            try {
                // Reads from the app's private files directory. If the image will not decode, the
                // bitmap is null and the old image stays; any exception is logged and the readings
                // already filled remain.
                FileInputStream inputStream = openFileInput(imageName);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                if (bitmap != null) {
                    testStripBitmap = bitmap;
                    showTestStripImage(bitmap);
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to read test strip bitmap: " + e.getMessage());
            }
        }
    }

    private void showScanValue(EditText field, Object value) {
        // A missing key gives null, which fails this test, so a colour the scan did not read
        // leaves its field unchanged.
        if (value instanceof Number) {
            field.setText(df.format(((Number) value).doubleValue()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Reached only for home; reports the item as handled.
        return true;
    }
}
