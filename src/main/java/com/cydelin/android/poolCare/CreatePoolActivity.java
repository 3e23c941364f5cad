/*
 * Builds the form for creating a pool or editing the one handed over through
 * SharedParseObjectHelper. It fills the range-profile spinner from an asynchronous Ranges load,
 * then saves through ParseHelper after a confirmation dialog. onCreate decides between create and
 * update by whether a shared Pool exists, and the save listener fills that same pool field, so an
 * edit changes the existing object. Spinner positions line up with rangesList and rangesNames,
 * which the load callback rebuilds together. The calculator button swaps the form for
 * PoolCalculatorFragment; onCalculated or a back press swaps it back, and onCalculated also writes
 * the calculated size into the size field.
 */
package com.cydelin.android.poolCare;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.parse.ParseException;
import com.cydelin.android.poolCare.parse.dto.Pool;
import com.cydelin.android.poolCare.parse.dto.Ranges;
import com.cydelin.android.poolCare.util.helpers.AdHelper;
import com.cydelin.android.poolCare.util.helpers.ParseHelper;
import com.cydelin.android.poolCare.util.helpers.SettingsHelper;
import com.cydelin.android.poolCare.util.helpers.SharedParseObjectHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * CreatePoolActivity handles user inputs to create a new Pool object or update a shared Pool.
 *
 * @see BaseActivity
 * @see Pool
 */
public class CreatePoolActivity extends BaseActivity implements PoolCalculatorFragment.OnCalculatedListener {
    public static final int REQUEST_POOL_CALCULATOR = 1;

    private static String TAG = "CreatePoolActivity";
    // Controls
    AdHelper adHelper;
    EditText name = null;
    EditText size = null;
    EditText email = null;
    RadioGroup type = null;
    RadioGroup style = null;
    Button btnCalc = null;
    Intent intent = null;
    TextView tvMeasurementType = null;
    Pool pool;
    Spinner spRangeProfile = null;
    /**
     * Set in onCreate when a shared pool was found; it only changes the confirmation message,
     * since the save path reuses pool either way.
     */
    boolean updatePool = false;
    /**
     * Filled by the ranges load callback in the same order as the spinner adapter, so a spinner
     * position indexes straight into it; empty until that callback runs.
     */
    List<Ranges> rangesList = new ArrayList<Ranges>();
    /**
     * Null until the ranges load succeeds; the save listener reads it by spinner position to name
     * the profile in the confirmation message.
     */
    List<String> rangesNames;
    LinearLayout mMainLayout;
    LinearLayout mFragmentLayout;

    // Function onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.createpool);

        adHelper = new AdHelper(this, this);
        adHelper.createAd();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Create Pool");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        Button btnCreate = (Button) findViewById(R.id.btnaddpool);
        btnCalc = (Button) findViewById(R.id.btnpoolcalc);
        name = (EditText) findViewById(R.id.etpoolname);
        size = (EditText) findViewById(R.id.etpoolsize);
        email = (EditText) findViewById(R.id.etemail);
        type = (RadioGroup) findViewById(R.id.rgpooltype);
        style = (RadioGroup) findViewById(R.id.rgpoolstyle);
        tvMeasurementType = (TextView) findViewById(R.id.tvmeasurementtype);
        spRangeProfile = (Spinner) findViewById(R.id.spinnerrangeprofile);
        mMainLayout = (LinearLayout) findViewById(R.id.create_layout);
        mFragmentLayout = (LinearLayout) findViewById(R.id.fragment_layout);

        // change pool size label depending on the selected units
        if (SettingsHelper.isMetric(this)) {
            tvMeasurementType.setText("Pool Size (in liters):");
        }

        btnCreate.setOnClickListener(onSave);
        btnCalc.setOnClickListener(calcClick);

        // if update set form item values to their existing values and change button text
        pool = SharedParseObjectHelper.getSharedParseObject(Pool.class);

        if (pool != null) {
            updatePool = true;
            btnCreate.setText("Update Pool");

            name.setText(pool.getName());
            // The size is cast to int for display, so for example 15000.7 shows as 15000.
            size.setText(String.valueOf((int) pool.getSize(this)));
            email.setText(pool.getEmail());

            String tempType = pool.getType();
            String tempStyle = pool.getStyle();

            // Any stored value other than these two leaves the group unchecked, which the save
            // listener then rejects until the user picks one.
            if (tempType.equals("Chlorine")) {
                type.check(R.id.rbchlorine);
            } else if (tempType.equals("Salt")) {
                type.check(R.id.rbsalt);
            }

            if (tempStyle.equals("AG")) {
                style.check(R.id.rbag);
            } else if (tempStyle.equals("IG")) {
                style.check(R.id.rbig);
            }
        }

        // The load is asynchronous, so until it succeeds the spinner has no adapter and the save
        // listener's INVALID_POSITION check stops a save.
        Ranges.getRangesList(this, null, null, null, null, null, new Ranges.OnRangesLoadListener() {
            @Override
            public void onLoad(List<Ranges> rangesList) {
                // The field is cleared and refilled rather than replaced, so it stays the same
                // list object; the parameter shadows the field, hence the qualified name.
                CreatePoolActivity.this.rangesList.clear();
                CreatePoolActivity.this.rangesList.addAll(rangesList);

                rangesNames = new ArrayList<String>();
                for (Ranges r : CreatePoolActivity.this.rangesList) {
                    rangesNames.add(r.getName());
                }

                ArrayAdapter<String> rangesAdapter = new ArrayAdapter<String>(CreatePoolActivity.this,
                        android.R.layout.simple_spinner_item, rangesNames);
                rangesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                spRangeProfile.setAdapter(rangesAdapter);
                spRangeProfile.setSelection(0);

                // Matching uses reference equality, so the pool's profile is selected only if
                // getRanges returns the very object held in the loaded list; otherwise position 0
                // set above stays.
                if (pool != null) {
                    Ranges poolRanges = pool.getRanges();
                    if (poolRanges != null) {
                        int position = 0;
                        for (Ranges r : CreatePoolActivity.this.rangesList) {
                            if (poolRanges == r) {
                                spRangeProfile.setSelection(position);
                                break;
                            }
                            position++;
                        }
                    }
                }
            }

            @Override
            public void onError(ParseException e) {
                // After a failed load the spinner stays empty, so saving keeps failing with the
                // range-profile message.
                Log.e(TAG, "Failed to load range profiles: " + e.getMessage());
                Toast.makeText(CreatePoolActivity.this, "Failed to load range profiles. Please try again.",
                        Toast.LENGTH_LONG).show();
            }
        });

        SettingsHelper.showHelp(this, "Enter the name, size (in gallons if US Measurements are selected or " +
                "liters if Metric Measurements are selected), type, and style of pool you have. Click " +
                "the 'Calculator' button easily get the size of your pool. When your finished " +
                "scroll down and click the Add Pool button to save.\n\nYou can now enter a default email " +
                "address for the pool too. If you own a pool business this will benefit you greatly as " +
                "you can email pool results to your customers.\n\n" +
                "Click on MENU &#9658; Settings to change Help Box on and off.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the ad created in onCreate.
        adHelper.deleteAd();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adHelper.refreshAd();
    }

    // Function onCreateOptionsMenu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(getApplication());
        inflater.inflate(R.menu.options, menu);
        menu.findItem(R.id.about).setVisible(true);

        // Calls super after loading the menu
        return super.onCreateOptionsMenu(menu);
    }

    // Function onOptionsItemSelected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Default intent is null
        Intent intent = null;

        int itemId = item.getItemId();
        if (itemId == R.id.about) {
            // Loading about screen
            intent = new Intent(this, AboutActivity.class);
        } else if (itemId == android.R.id.home) {
            // The Up arrow closes the form without saving; the call still falls through to super.
            finish();
        }

        // If intent is not null then start activity
        if (intent != null) {
            startActivity(intent);
        }

        // Return result from super
        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates the form and saves the pool after the user confirms.
     *
     * @see #isValidEmail(String)
     */
    private View.OnClickListener onSave = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Setters run between the checks below, so a rejected save can leave earlier fields,
            // such as email or name, already written to pool.
            if (pool == null) {
                pool = new Pool();
            }

            if (name.getText().toString().trim().equals("")) {
                Toast.makeText(CreatePoolActivity.this, "SAVE FAILED. Please enter a name.", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // Only checks that the text parses as an int; the value is parsed again below. For
                // example "12.5" fails here even in metric mode, where it would otherwise be read
                // as a double.
                Integer.parseInt(size.getText().toString().trim());
            } catch (NumberFormatException nfe) {
                Toast.makeText(CreatePoolActivity.this, "SAVE FAILED. Please enter a valid size.", Toast.LENGTH_SHORT).show();
                return;
            }
            // A blank email skips validation and leaves any email already on the pool unchanged.
            if (!email.getText().toString().trim().equals("")) {
                if (!isValidEmail(email.getText().toString().trim())) {
                    Toast.makeText(CreatePoolActivity.this, "SAVE FAILED. E-mail address entered is invalid.", Toast.LENGTH_SHORT).show();
                    return;
                }
                pool.setEmail(email.getText().toString().trim());
            }

            pool.setName(name.getText().toString().trim());

            if (spRangeProfile.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
                Toast.makeText(CreatePoolActivity.this, "SAVE FAILED. Please select a valid range profile, or create one first.", Toast.LENGTH_SHORT).show();
                return;
            }

            // The position was checked above, and it indexes rangesList because the adapter was
            // built from that list in the same order.
            pool.setRanges(rangesList.get(spRangeProfile.getSelectedItemPosition()));

            // if Metric Use selected, convert liters into gallons
            if (SettingsHelper.isMetric(CreatePoolActivity.this)) {
                // Metric input is liters divided by Pool.LITERS_IN_GALLON, so both branches store
                // gallons.
                pool.setSize(Double.valueOf(size.getText().toString().trim()) / Pool.LITERS_IN_GALLON);
            } else {
                pool.setSize(Integer.parseInt(size.getText().toString().trim()));
            }

            if (R.id.rbchlorine == type.getCheckedRadioButtonId()) {
                pool.setType("Chlorine");
            } else if (R.id.rbsalt == type.getCheckedRadioButtonId()) {
                pool.setType("Salt");
            } else {
                Toast.makeText(CreatePoolActivity.this, "SAVE FAILED. Please select a type.", Toast.LENGTH_SHORT).show();
                return;
            }

            if (R.id.rbag == style.getCheckedRadioButtonId()) {
                pool.setStyle("AG");
            } else if (R.id.rbig == style.getCheckedRadioButtonId()) {
                pool.setStyle("IG");
            } else {
                Toast.makeText(CreatePoolActivity.this, "SAVE FAILED. Please select a style.", Toast.LENGTH_SHORT).show();
                return;
            }

            // A new pool is saved as not the default; an edit keeps its flag.
            if (!pool.has(Pool.FIELD_IS_DEFAULT)) {
                pool.setAsDefault(CreatePoolActivity.this, false);
            }

            // rangesNames shares indexes with rangesList, so this names the profile just assigned.
            String message = "Name: " + pool.getName() + "\nSize: " + (int) pool.getSize(CreatePoolActivity.this) + "\nType: " + pool.getType() + "\nStyle: " + pool.getStyle() + "\nRanges Profile: " + rangesNames.get(spRangeProfile.getSelectedItemPosition());

            if (pool.getEmail() != null) {
                message += "\nEmail: " + pool.getEmail();
            }

            if (updatePool) {
                message = "Your test results for this pool will not be erased.\n" + message;
            }

            // Nothing is persisted until Yes; setCancelable(false) forces a choice, and No only
            // closes the dialog, leaving the in-memory pool edited.
            new AlertDialog.Builder(CreatePoolActivity.this).setTitle("Save pool?")
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Syncs the filled pool, then finish returns to the previous screen.
                            ParseHelper.syncToParse(CreatePoolActivity.this, pool);
                            finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
        }
    };

    /**
     * Shows the pool calculator fragment in place of the form.
     */
    private View.OnClickListener calcClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // The fragment goes into fragment_layout and onto the back stack, so a back press pops
            // it; the two layouts are toggled by hand to hide the form meanwhile.
            PoolCalculatorFragment poolCalculatorFragment = PoolCalculatorFragment.newInstance("Apply");
            poolCalculatorFragment.setOnCalculatedListener(CreatePoolActivity.this);
            fragmentTransaction.add(R.id.fragment_layout, poolCalculatorFragment, "Calculator");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

            mMainLayout.setVisibility(View.GONE);
            mFragmentLayout.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Code for form validation
     *
     * @param email the e-mail address to check
     * @return true if the address has one '@' and a dotted domain
     */
    private boolean isValidEmail(String email) {
        // Test e-mail address syntax
        if (email.split("[@]").length == 2) {
            if (email.split("[@]")[1].split("[.]").length >= 2) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCalculated(String poolSize) {
        // Reverses the layout swap made in calcClick and puts the calculator's result, as given,
        // into the size field.
        mFragmentLayout.setVisibility(View.GONE);
        mMainLayout.setVisibility(View.VISIBLE);
        size.setText(poolSize);
    }

    @Override
    public void onBackPressed() {
        // super pops the calculator fragment when one is on the back stack and otherwise finishes;
        // the layouts are reset in either case.
        super.onBackPressed();
        mMainLayout.setVisibility(View.VISIBLE);
        mFragmentLayout.setVisibility(View.GONE);
    }

}
