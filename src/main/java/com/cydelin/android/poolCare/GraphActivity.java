/*
 * Shows a full-screen chart of a pool's test results for a picked date range. Vertical swipes
 * cycle which part of the chart is drawn. onCreate sizes the two chart views, starts loading the
 * pool list and wires the swipe listener, and each onResume opens a range picker whose result sets
 * startDate and endDate and redraws through updateGraph. The options menu reopens that picker,
 * opens the results log for a picked day, month or year, shows the pool's ranges, or switches pool
 * using the list getPools loaded. The shared `intent` field is set by menu branches and started at
 * the end of onOptionsItemSelected.
 */
package com.cydelin.android.poolCare;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.parse.ParseException;
import com.cydelin.android.poolCare.parse.dto.Pool;
import com.cydelin.android.poolCare.parse.dto.Results;
import com.cydelin.android.poolCare.util.helpers.AdHelper;
import com.cydelin.android.poolCare.util.helpers.SettingsHelper;
import com.cydelin.android.poolCare.util.helpers.SharedParseObjectHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GraphActivity extends BaseActivity {
    private static final String TAG = "GraphActivity";

	TextView tvSubTitle = null;
	/**
	 * Read only for the date in the subtitle, so it holds the moment the activity object was
	 * created.
	 */
	Calendar currentCal = Calendar.getInstance();// initially current date
	String[] items = { "Show All", "pH", "Free Available Chlorine",
			"Combined Chlorine", "Alkalinity", "Calcium Hardness",
			"Conditioner", "Total Dissolved Solids",
			"Salt", "Phosphates", "Temp", "Flow Rate", 
			"Pressure", "Borates" };
	boolean[] itemsStatus = { true, true, true };
	/**
	 * Shared by the menu branches and the log date listeners. onResume clears it so that a later
	 * menu choice that sets no intent of its own doesn't restart an activity chosen earlier.
	 */
	Intent intent = null;

	RelativeLayout graph = null;
	Pool pool;
	private Calendar startDate;
	private Calendar endDate;
	/**
	 * Both chart views keep the same `part` index; every change below updates them together.
	 */
	GraphView gv;
	GraphColView gvc;

	/**
	 * Y of the last touch-down or of the last counted swipe step; the next step is measured from
	 * here.
	 */
	float startY = 0;
	private AdHelper adHelper;
	/**
	 * Position in poolList and poolNames of the chosen pool, or -1 when none is known; set by
	 * getPools for the current pool and by taps in the change-pool dialog.
	 */
	int selIndex = -1;
	List<Pool> poolList = new ArrayList<Pool>();
	List<String> poolNames = new ArrayList<>();

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.graph);

		adHelper = new AdHelper(this, this);
		adHelper.createAd();

        // Use the toolbar as the action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Graph");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

		// The pool may be null when none was shared, and the subtitle then leaves out the pool
		// part.
		pool = SharedParseObjectHelper.getSharedParseObject(Pool.class);
		tvSubTitle = (TextView) findViewById(R.id.graphsubtitle);
		tvSubTitle.setText("DATE: "
				+ Results.getStringDate(currentCal.getTime(), 0)
				+ (pool != null ? ", POOL: " + pool.getName() : ""));

		gv = (GraphView) findViewById(R.id.graphfullview);
		gvc = (GraphColView) findViewById(R.id.graphviewcol);
		graph = (RelativeLayout) findViewById(R.id.layout);

		ViewGroup.LayoutParams lp = gv.getLayoutParams();
		float scale = getResources().getDisplayMetrics().density;
		// Turns a pixel width into twice its density-independent value: at density 2.0 a width of
		// 600 px stays 600, at density 3.0 a width of 900 px becomes 600.
		lp.width = (int) (2 / scale * lp.width);

		gv.setLayoutParams(lp);
		ViewGroup.LayoutParams lp1 = gvc.getLayoutParams();
		// Divides by density instead, so at density 3.0 a width of 900 px becomes 300.
		lp1.width = (int) (lp1.width / scale);
		gvc.setLayoutParams(lp1);
		// Both views start on the first part so their indexes stay in step.
		gv.part = 0;
		gvc.part = 0;

		getPools();
		// vertical swipes cycle through the graph parts
		gestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startY = event.getY();
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// Moves shorter than 60 px from startY are swallowed without changing the
					// part.
					if (Math.abs(event.getY() - startY) < 60) {
						return true;
					} else if (event.getY() > startY) {
						if (gv.part < GraphColView.PART_MAX - 1) {
							gv.part++;
							gvc.part++;
						} else {
							gv.part = 0;
							gvc.part = 0;
						}
					} else {
						// A drag upward moves to the previous part, wrapping from 0 to PART_MAX -
						// 1.
						if (gv.part > 0) {
							gv.part--;
							gvc.part--;
						} else {
							gv.part = GraphColView.PART_MAX - 1;
							gvc.part = GraphColView.PART_MAX - 1;
						}
					}
					// Resetting the origin makes a long drag step once per 60 px instead of once
					// per move event.
					startY = event.getY();
					updateGraph();
				}
				// Every touch is consumed, so the column view gets no other touch handling.
				return true;
			}
		};
		// Only the column view receives the swipe listener.
		gvc.setOnTouchListener(gestureListener);
		
		SettingsHelper.showHelp(this, "This is the fullscreen graph view. " +
				"Click the MENU button to view the graph by day or by month or to " +
				"view ideal range results you want your water to be in. " +
				"Month graphs show the FIRST test of the day for each day of the month and " +
				"Day graphs show ALL the results for the selected day.\n\n" +
				"Click on MENU &#9658; Settings to change Help Box on and off.\n\n" +
				"Click MENU &#9658; Change Graph Data to view other chemical tests.");
	}

	View.OnTouchListener gestureListener;

	@Override
	public void onDestroy() {
		super.onDestroy();
		adHelper.deleteAd();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		intent = null;//reset intent
		// The range picker opens on every resume, including returns from the log. startDate stays
		// null until a range is first picked.
		showDatePicker();
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		adHelper.refreshAd();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this.getApplication());
		inflater.inflate(R.menu.options, menu);
        // The graph's own entries are made visible for this screen.
        menu.findItem(R.id.changegraphdata).setVisible(true);
        menu.findItem(R.id.changegraphpoolname).setVisible(true);
        menu.findItem(R.id.ranges).setVisible(true);
        menu.findItem(R.id.resultslog).setVisible(true);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Looks up the same view the gv field holds.
        final GraphView gv = (GraphView) findViewById(R.id.graphfullview);
		// One calendar is shared by all three log pickers, so each picked date becomes the
		// starting date of the next dialog.
		final Calendar cal = Calendar.getInstance();

        int itemId = item.getItemId();
		if (itemId == R.id.changegraphdata) {
			// Reopens the range picker so a new period can be graphed.
			showDatePicker();

		} else if (itemId == R.id.resultslog) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("VIEW RESULTS");
				builder.setItems(new String[]{ "By Day", "By Month", "By Year" }, new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						switch (which) {
						case 0:	// by day
							DatePickerDialog datePicker = new DatePickerDialog(GraphActivity.this,
									new DatePickerDialog.OnDateSetListener() {
								
								// Each listener instance acts at most once, even if onDateSet is
								// called more than once for one dialog.
								boolean fired = false;
								
								public void onDateSet(DatePicker useless,
										int year, int monthOfYear, int dayOfMonth) {
									// prevent reentrance
									if (fired)
										return;
									fired = true;
									// Writing into the shared calendar is what makes the next log
									// picker open on this date.
									cal.set(Calendar.YEAR, year);
									cal.set(Calendar.MONTH, monthOfYear);
									cal.set(Calendar.DATE, dayOfMonth);
									intent = new Intent(GraphActivity.this,
											LogActivity.class);
									// The current pool is handed to the shared helper before
									// LogActivity starts; it is still null if none was shared and
									// no pool has been picked.
									SharedParseObjectHelper.setSharedParseObject(pool);
									intent.putExtra("timestamp", cal.getTimeInMillis());
									// Type 0 asks the log for a single day.
									intent.putExtra("dateType", 0);
									// Started here directly; the intent field keeps this value
									// until the next onResume clears it.
									startActivity(intent);
								}
							}, cal.get(Calendar.YEAR), cal
									.get(Calendar.MONTH), cal
									.get(Calendar.DAY_OF_MONTH));
							datePicker.setMessage("Pick a date to view Results Log.");
							datePicker.show();
							
							break;
						case 1:	// by month
							datePicker = new DatePickerDialog(GraphActivity.this,
									new DatePickerDialog.OnDateSetListener() {
								
								boolean fired = false;
								
								public void onDateSet(DatePicker useless,
										int year, int monthOfYear, int dayOfMonth) {
									// prevent reentrance
									if (fired)
										return;
									fired = true;
									cal.set(Calendar.YEAR, year);
									cal.set(Calendar.MONTH, monthOfYear);
									cal.set(Calendar.DATE, dayOfMonth);
									intent = new Intent(GraphActivity.this,
											LogActivity.class);
									SharedParseObjectHelper.setSharedParseObject(pool);
									intent.putExtra("timestamp", cal.getTimeInMillis());
									// Type 1 asks the log for a whole month; only the year and
									// month of the timestamp matter to the user here.
									intent.putExtra("dateType", 1);
									startActivity(intent);
								}
							}, cal.get(Calendar.YEAR), cal
									.get(Calendar.MONTH), cal
									.get(Calendar.DAY_OF_MONTH));
							datePicker.setMessage("Pick a month and year to view Results Log. The day value does nothing.");
							datePicker.show();
							
							break;
						case 2:	// by year
							datePicker = new DatePickerDialog(GraphActivity.this,
									new DatePickerDialog.OnDateSetListener() {
								
								boolean fired = false;
								
								public void onDateSet(DatePicker useless,
										int year, int monthOfYear, int dayOfMonth) {
									// prevent reentrance
									if (fired)
										return;
									fired = true;
									cal.set(Calendar.YEAR, year);
									cal.set(Calendar.MONTH, monthOfYear);
									cal.set(Calendar.DATE, dayOfMonth);
									intent = new Intent(GraphActivity.this,
											LogActivity.class);
									SharedParseObjectHelper.setSharedParseObject(pool);
									intent.putExtra("timestamp", cal.getTimeInMillis());
									// Type 2 asks the log for a whole year.
									intent.putExtra("dateType", 2);
									startActivity(intent);
								}
							}, cal.get(Calendar.YEAR), cal
									.get(Calendar.MONTH), cal
									.get(Calendar.DAY_OF_MONTH));
							datePicker.setMessage("Pick a year to view Results Log. The day and month values do nothing.");
							datePicker.show();
							break;
						}
					}
				});
				builder.show();

        } else if (itemId == R.id.ranges) {
				// Shows the ideal ranges stored on the pool currently being graphed, once there is one.
				if (pool != null) pool.getRanges().showRanges(this);

        } else if (itemId == R.id.changegraphpoolname) {
                AlertDialog.Builder adb = new AlertDialog.Builder(GraphActivity.this)
                        .setTitle("Change Pool");
                // With selIndex at -1 no row starts checked; the list is empty until getPools has
                // finished loading.
                adb.setSingleChoiceItems(poolNames.toArray(new String[poolNames.size()]),
                        selIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int sel) {
                        selIndex = sel;
                    }
                })
                        .setCancelable(false)
                        .setPositiveButton("Change",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // nothing selected
                                        if (selIndex < 0) {
                                            // Pressing Change without having checked a row leaves
                                            // the pool as it was.
                                            return;
                                        }
                                        Toast.makeText(
                                                GraphActivity.this,
                                                "Selected: "
                                                        + poolNames
                                                        .get(selIndex),
                                                Toast.LENGTH_SHORT
                                        ).show();
                                        // poolList and poolNames are filled in the same order, so
                                        // the same index picks the matching pool.
                                        pool = poolList.get(selIndex);
                                        // The month on show: the picked start date once a range
                                        // has been picked, today before that.
                                        gv.ReCreate((Calendar) (startDate != null ? startDate : cal)
                                                .clone(), pool);
                                        gv.invalidate();
                                        // Keeps the text before "POOL:" and appends the new name,
                                        // so "DATE: x, POOL: A" becomes "DATE: x, POOL: B".
                                        tvSubTitle
                                                .setText(tvSubTitle
                                                        .getText()
                                                        .toString()
                                                        .split("POOL:")[0]
                                                        + "POOL: "
                                                        + pool
                                                        .getName());
                                    }
                                }
                        )
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                    }
                                }
                        ).show();

        } else if (itemId == R.id.settings) {
				// Settings and About only set the intent; it is started after the branch chain.
				intent = new Intent(this, SettingsPreferenceActivity.class);

		} else if (itemId == R.id.about) {
				intent = new Intent(this, AboutActivity.class);

		} else if (itemId == android.R.id.home) {
				// This is called when the Home (Up) button is pressed
				// in the action bar.
				finish();
		}

        // Dialog branches set no intent here, so they start nothing at this point unless a value
        // is left from an earlier pick.
        if (intent != null) {
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
	}

    /**
     * Loads the pools asynchronously; the lists are filled only when the listener runs.
     */
    private void getPools() {
        Pool.getPoolList(this, null, null, null, null, null, new Pool.OnPoolLoadListener() {
            @Override
            public void onLoad(List<Pool> poolList) {
                // Clearing and refilling keeps the same list object instead of replacing it.
                GraphActivity.this.poolList.clear();
                GraphActivity.this.poolList.addAll(poolList);
                poolNames = new ArrayList<>();
                for (Pool p : GraphActivity.this.poolList) {
                    poolNames.add(p.getName());

                    // Points selIndex at the current pool so the change-pool dialog opens with it
                    // checked; if no pool matches, selIndex keeps its previous value.
                    if (p.equals(pool)) {
                        selIndex = poolNames.size() - 1;
                    }
                }
            }

            @Override
            public void onError(ParseException e) {
                // On failure the lists stay as they were, possibly empty, and the user is told to
                // retry.
                Log.e(TAG, "Failed to load pools: " + e.getMessage());
                Toast.makeText(GraphActivity.this,
                        "Failed to load pools. Please try again.",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Rebuilds the full view from startDate and the current pool, then redraws both views. Swipes
     * can call this before any range is picked, in which case startDate is still null.
     */
    private void updateGraph() {
        gv.ReCreate(startDate, pool);
        gv.invalidate();
        gvc.invalidate();
    }

    /**
     * Opens a range picker that starts on today for both ends.
     */
    private void showDatePicker() {
        Calendar now = Calendar.getInstance();
        com.borax12.materialdaterangepicker.date.DatePickerDialog dpd =
                com.borax12.materialdaterangepicker.date.DatePickerDialog.newInstance(
                    new com.borax12.materialdaterangepicker.date.DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(com.borax12.materialdaterangepicker.date.DatePickerDialog view,
                                              int year, int monthOfYear, int dayOfMonth,
                                              int yearEnd, int monthOfYearEnd, int dayOfMonthEnd) {
                            // Both ends start from the same current time and only the date fields
                            // are overwritten, so their time of day matches and the comparison
                            // below is by date alone.
                            startDate = Calendar.getInstance();
                            endDate = (Calendar) startDate.clone();
                            startDate.set(Calendar.YEAR, year);
                            startDate.set(Calendar.MONTH, monthOfYear);
                            startDate.set(Calendar.DATE, dayOfMonth);
                            endDate.set(Calendar.YEAR, yearEnd);
                            endDate.set(Calendar.MONTH, monthOfYearEnd);
                            endDate.set(Calendar.DATE, dayOfMonthEnd);

                            // A start on day 10 and an end on day 5 of the same month is rejected
                            // and the picker opens again; equal start and end days pass.
                            if (startDate.getTimeInMillis() > endDate.getTimeInMillis()) {
                                Toast.makeText(GraphActivity.this,
                                        "The end date cannot be before the start date!",
                                        Toast.LENGTH_LONG).show();
                                showDatePicker();
                            } else {
                                updateGraph();
                            }
                        }
                    },
                    now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH),
                    now.get(Calendar.DAY_OF_MONTH) );
        // Cancelling leaves the graph as it was drawn before.
        dpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });
        // Shown through the framework fragment manager under a fixed tag.
        dpd.show(getFragmentManager(), "LogDateRangePicker");
    }
}
