/*
 * Lets the user pick a pool kind and shape, type its dimensions and get its size in gallons, or in
 * liters when SettingsHelper reports metric units. onCreate sets up two spinners whose selection
 * listeners show or hide the width and shallow-depth fields, and one click listener serves both
 * buttons. That listener checks the visible fields, then Calculate stores the result in gallons
 * and Apply returns it as a "gallons" extra through setResult. The apply button's label comes from
 * the launching intent's "buttonName" extra and sets its mode: "Apply" starts disabled until a
 * calculation, and "Back" just closes the screen. An ad is created in onCreate, refreshed on
 * configuration changes and deleted in onDestroy.
 */
package com.cydelin.android.poolCare;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cydelin.android.poolCare.parse.dto.Pool;
import com.cydelin.android.poolCare.util.helpers.AdHelper;
import com.cydelin.android.poolCare.util.helpers.SettingsHelper;

public class PoolCalculatorActivity extends BaseActivity {
	Spinner spinner = null;
	Spinner spinnerType = null;
	TextView tvGallons = null;
	TextView tvDepthDeep = null;
	TextView tvDepthShallow = null;
	TextView tvLength = null;
	TextView tvWidth = null;
	TextView tvDimensions = null;
	EditText etDepthDeep = null;
	EditText etDepthShallow = null;
	EditText etLength = null;
	EditText etWidth = null;
	Button btnCalc = null;
	Button btnApply = null;
	/**
	 * Last calculated size, cut to a whole number; -1 means Calculate has not run yet and makes
	 * Apply show a toast instead of returning a result.
	 */
	int gallons = -1;
	/**
	 * Shape codes are positions in the shape spinner and must follow the order of pool_shapes in
	 * onCreate (Round, Ellipse, Rectangle, Square, Free Form); OVAL is the Ellipse entry.
	 */
	final static int ROUND = 0;
	final static int OVAL = 1;
	final static int RECTANGLE = 2;
	final static int SQUARE = 3;
	final static int FREE_FORM = 4;
	/**
	 * Kind codes are positions in pool_kinds: 0 is Above-Ground, 1 is In-Ground.
	 */
	final static int AG = 0;
	final static int IG = 1;
	AdHelper adHelper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poolcalc);
		// Set up first, so the later calls in onDestroy and onConfigurationChanged find adHelper
		// assigned.
		adHelper = new AdHelper(this,this);
		adHelper.createAd();
		
		// The order of both arrays fixes the spinner positions that the AG/IG and shape constants
		// compare against; reordering one means updating the other.
		String[] pool_kinds = { "Above-Ground Pool", "In-Ground Pool" };
		String[] pool_shapes = { "Round", "Ellipse", "Rectangle", "Square",
				"Free Form" };
		
		spinner = (Spinner) findViewById(R.id.poolspinner);
		spinnerType = (Spinner) findViewById(R.id.poolspinnertype);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, pool_kinds); 
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		ArrayAdapter<String> adapterType = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, pool_shapes); 
		adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerType.setAdapter(adapterType);

		tvDimensions = (TextView) findViewById(R.id.tvdimensions);
		tvLength = (TextView) findViewById(R.id.tvlength);
		tvWidth = (TextView) findViewById(R.id.tvwidth);
		tvGallons = (TextView) findViewById(R.id.tvgallons);
		tvDepthDeep = (TextView) findViewById(R.id.tvdepthdeep);
		tvDepthShallow = (TextView) findViewById(R.id.tvdepthshallow);
		etDepthDeep = (EditText) findViewById(R.id.etdepthdeep);
		etDepthShallow = (EditText) findViewById(R.id.etdepthshallow);
		etLength = (EditText) findViewById(R.id.etlength);
		etWidth = (EditText) findViewById(R.id.etwidth);
		btnCalc = (Button) findViewById(R.id.btncalculate);
		btnApply = (Button) findViewById(R.id.btnsavesize);
		btnCalc.setOnClickListener(btnListener);
		btnApply.setOnClickListener(btnListener);
		// Start in the Above-Ground layout, the first kind, where only one depth field is shown.
		tvDepthDeep.setText("Depth:");
		tvDepthShallow.setVisibility(View.INVISIBLE);
		etDepthShallow.setVisibility(View.INVISIBLE); 

		// The caller chooses this button's label, and in btnListener the label alone decides what
		// the button does.
		btnApply.setText(getIntent().getStringExtra("buttonName"));
		// Only the labels change here; the fields are still read as plain numbers and converted at
		// the end of the Calculate branch.
		if (SettingsHelper.isMetric(this)) {
			tvDimensions.setText("All dimensions are in meters.");
			tvGallons.setText("Pool Size in Liters:\n");
		}

		// With the "Apply" label there is nothing to return yet, so the button stays greyed out
		// until Calculate succeeds.
		if (btnApply.getText().equals("Apply")) {
			btnApply.setEnabled(false);
			btnApply.setTextColor(Color.GRAY);
		}
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// In-ground pools have a deep and a shallow end, so the second depth field
				// appears; above-ground pools hide it, which also drops it from the checks in
				// btnListener.
				if (position == IG) {
					tvDepthDeep.setText("Deep End:");
					tvDepthShallow.setVisibility(View.VISIBLE);
					etDepthShallow.setVisibility(View.VISIBLE);
				} else {
					tvDepthDeep.setText("Depth:");
					tvDepthShallow.setVisibility(View.INVISIBLE);
					etDepthShallow.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Round and square pools need only the length, so width is hidden; every other
				// shape shows it, and the checks then require it.
				tvWidth.setVisibility(View.INVISIBLE);
				etWidth.setVisibility(View.INVISIBLE);
				if (position != SQUARE && position != ROUND) {
					tvWidth.setVisibility(View.VISIBLE);
					etWidth.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		adHelper.deleteAd();
	}
	
	private View.OnClickListener btnListener = new View.OnClickListener() {
		public void onClick(View vw) {
			// Calculate and Apply run the same checks; Back closes without them. Since && binds
			// tighter than ||, a deep depth that is empty or not a number always stops here, but
			// a shallow depth stops only when that field is shown.
			if (vw.getId() == R.id.btncalculate
					|| vw.getId() == R.id.btnsavesize && !btnApply.getText().equals("Back")) {
				if (notANumber(etLength)) {
					Toast.makeText(PoolCalculatorActivity.this,
							"Please set a length.", Toast.LENGTH_SHORT).show();
					return;
				} else if (notANumber(etWidth)
						&& etWidth.getVisibility() == View.VISIBLE) {
					Toast.makeText(PoolCalculatorActivity.this,
							"Please set a width.", Toast.LENGTH_SHORT).show();
					return;
				} else if (notANumber(etDepthDeep)
						|| notANumber(etDepthShallow)
						&& etDepthShallow.getVisibility() == View.VISIBLE) {
					Toast.makeText(PoolCalculatorActivity.this,
							"Please set a the depth.", Toast.LENGTH_SHORT)
							.show();
					return;
				}
			}
			// Reached only after the checks above pass, so each Double.valueOf below parses a
			// field already known to hold a number.
			if (vw.getId() == R.id.btncalculate) {
				double volume;
				// 5.9 applies to round, ellipse and free-form shapes; square and rectangle switch
				// it to 7.5.
				double mult = 5.9; // constants
				double pool_dim;
				if (spinner.getSelectedItemPosition() == AG) {
					// Round uses the length squared as its base: length 10 and depth 4 give 100 *
					// 4 = 400, then 400 * 5.9 = 2360 gallons.
					if (spinnerType.getSelectedItemPosition() == ROUND) {
						pool_dim = Math.pow(
								Double.valueOf(etLength.getText().toString()
										.trim()), 2);
					} else if (spinnerType.getSelectedItemPosition() == SQUARE) {
						pool_dim = Math.pow(
								Double.valueOf(etLength.getText().toString()
										.trim()), 2);
						mult = 7.5; // different multiplier for squares
					} else if (spinnerType.getSelectedItemPosition() == OVAL
							|| spinnerType.getSelectedItemPosition() == FREE_FORM) {
						pool_dim = Double.valueOf(etLength.getText().toString()
								.trim())
								* Double.valueOf(etWidth.getText().toString()
										.trim());
					} else {
						// The only position left is RECTANGLE: length times width with the 7.5
						// multiplier.
						pool_dim = Double.valueOf(etLength.getText().toString()
								.trim())
								* Double.valueOf(etWidth.getText().toString()
										.trim());
						mult = 7.5; // different multiplier for rectangles
					}
					volume = pool_dim
							* Double.valueOf(etDepthDeep.getText().toString()
									.trim());
				} else {
					if (spinnerType.getSelectedItemPosition() == ROUND) {
						pool_dim = Math.pow(
								Double.valueOf(etLength.getText().toString()
										.trim()), 2);
					} else if (spinnerType.getSelectedItemPosition() == SQUARE) {
						pool_dim = Math.pow(
								Double.valueOf(etLength.getText().toString()
										.trim()), 2);
						mult = 7.5; // different multiplier for squares
					} else if (spinnerType.getSelectedItemPosition() == OVAL
							|| spinnerType.getSelectedItemPosition() == FREE_FORM) {
						pool_dim = Double.valueOf(etLength.getText().toString()
								.trim())
								* Double.valueOf(etWidth.getText().toString()
										.trim());
					} else {
						// Example: a 20 by 10 rectangle gives 200 here; a deep end of 8 and a
						// shallow end of 4 average to 6, so volume is 1200 and the result is 1200
						// * 7.5 = 9000 gallons.
						pool_dim = Double.valueOf(etLength.getText().toString()
								.trim())
								* Double.valueOf(etWidth.getText().toString()
										.trim());
						mult = 7.5; // different multiplier for rectangles
					}
					// in-ground pools use the average of deep and shallow ends
					volume = pool_dim
							* ((Double.valueOf(etDepthDeep.getText().toString()
									.trim()) + Double
									.valueOf(etDepthShallow.getText()
											.toString().trim())) / 2);
				}

				// The metric path divides volume by 0.0283, applies the shape multiplier, then
				// scales by Pool.LITERS_IN_GALLON; both paths cast to int, which drops the
				// fraction.
				if (SettingsHelper.isMetric(PoolCalculatorActivity.this)) {
					gallons = (int) ((volume / 0.0283) * mult * Pool.LITERS_IN_GALLON);
					tvGallons.setText("Pool Size in Liters:\n" + gallons);
				} else {
					gallons = (int) (volume * mult);
					tvGallons.setText("Pool Size in Gallons:\n" + gallons);
				}

				// Apply is enabled again now that gallons holds a result.
				if (btnApply.getText().equals("Apply")) {
					btnApply.setEnabled(true);
					btnApply.setTextColor(Color.WHITE);
				}
			} else {
				// Back closes without a result; it also skipped the checks at the top.
				if (btnApply.getText().equals("Back")) {
					finish();
				} else if (gallons == -1) { 
					Toast.makeText(PoolCalculatorActivity.this,
							"Pool size is not set yet.", Toast.LENGTH_SHORT).show();
				} else {
					// Sends the last calculated value, not one recomputed from the current fields,
					// as a string extra on the launching intent, which goes back to the caller
					// with RESULT_OK.
					getIntent().putExtra("gallons", String.valueOf(gallons));
					setResult(RESULT_OK, getIntent());
					finish();
				}
			}
		}

	};
	
	// True when the field holds no number: empty, or text such as a lone ".".
	static boolean notANumber(EditText field) {
		try {
			Double.valueOf(field.getText().toString().trim());
			return false;
		} catch (NumberFormatException e) {
			return true;
		}
	}

	   @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	        
	        // The ad is refreshed on each configuration change delivered to this activity.
	        adHelper.refreshAd();
	    }
	   
		@Override
	    public boolean onCreateOptionsMenu(Menu menu) { 
	        // Inflates R.menu.options into the given menu, then returns what the superclass
	        // returns.
	        MenuInflater inflater = new MenuInflater(getApplication());
	        inflater.inflate(R.menu.options, menu);
	        return super.onCreateOptionsMenu(menu);
	    }
	  
	    @Override 
	    public boolean onOptionsItemSelected(MenuItem item) {
	                Intent newActivity = null; 
	                // Only the about item starts a new screen; the superclass still receives every
	                // item.
	                if (item.getItemId() == R.id.about)
	                    {
	                                newActivity = new Intent(this, AboutActivity.class); 
	                    } 
	               
	                
	                if (newActivity != null)
	                    startActivity(newActivity);
	               
	                return super.onOptionsItemSelected(item);
	  }
}
