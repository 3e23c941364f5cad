/*
 * Lists timers, filtered to one pool when a pool was shared in, and lets the user add, update or
 * delete them. The pool is taken from SharedParseObjectHelper once in onCreate. Each onResume then
 * reloads through Timer.getTimerList sorted on startAt, and the load callback rebuilds the
 * SimpleAdapter and the row click handler from the returned list. Adding or updating hands a Pool
 * or Timer to CreateTimerActivity through the same shared helper. Several paths call onResume
 * directly to reload: a RESULT_OK return from the add screen, confirming a delete, and picking any
 * row option. An AdHelper banner is created in onCreate, refreshed on configuration changes and
 * deleted on destroy.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimerListActivity extends BaseActivity {
	private static final String TAG = "TimerListActivity";

	/**
	 * Request code for CreateTimerActivity started from the add menu; only this code together with
	 * RESULT_OK triggers a reload in onActivityResult.
	 */
	private static final int UPDATE	= 2050;
	public static final int GET_BROADCAST = 2051;

	Pool pool;
	
	AdHelper adHelper;

    @SuppressWarnings("unchecked")
	@Override
    public void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        setContentView(R.layout.timerlist);
        
        //create an ad for the list
        adHelper = new AdHelper(this, this);
        adHelper.createAd();
        
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Timers");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        
        // Read once, as the helper hands a shared object out only once; kept so every reload lists
        // the same pool and the add menu can hand that pool, or null, to the create screen.
        pool = SharedParseObjectHelper.getSharedParseObject(Pool.class);
        
        SettingsHelper.showHelp(this, "Timer List:\n\nClick on a timer schedule to modify or delete it. Or click the '+' icon at the top to add a new timer!");
    };
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	// Releases the banner created in onCreate.
    	adHelper.deleteAd();
    }
    
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    	adHelper.refreshAd();
    	
    	return;
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == UPDATE && resultCode == RESULT_OK){
            // Calls onResume directly to rerun updateTimerList.
            onResume();
        }
    }
    
    @Override
    public void onResume() {
    	super.onResume();

        updateTimerList();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = new MenuInflater(getApplication());
        inflater.inflate(R.menu.options, menu);

        //inflate the correct objects
        menu.findItem(R.id.add).setVisible(true);

        return super.onCreateOptionsMenu(menu);
    }
    
    @SuppressWarnings("unchecked")
	@Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.add) {
                // Add to schedule
                SharedParseObjectHelper.setSharedParseObject(pool);
                
                Intent intent = new Intent(this, CreateTimerActivity.class);
                // Started for result with UPDATE so that a RESULT_OK return reloads the list.
                startActivityForResult(intent, UPDATE);

                return true;
        }
        if (itemId == android.R.id.home) {
                //this is the back button being pressed
                finish();

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateTimerList() {

        final Pool allPool = pool;
        
        String[] whereFields = null;
        Object[] whereValues = null;
        ParseHelper.WHERE_TYPE[] whereTypes = null;
        
        // With no pool every timer is loaded; otherwise one EQUAL_TO condition on the pool field
        // limits the query, and the three arrays are parallel with one entry per condition.
        if (allPool != null) {
        	whereFields = new String[] { "pool" };
        	whereValues = new Object[] { allPool };
        	whereTypes = new ParseHelper.WHERE_TYPE[] { ParseHelper.WHERE_TYPE.EQUAL_TO };
        }
        
        // Sorts on startAt with a true flag for that field; the listener receives either the
        // matching timers or a ParseException.
        Timer.getTimerList(whereFields, whereValues, whereTypes,
        		new String[] { "startAt" }, new boolean[] { true }, new Timer.OnTimerLoadListener() {
        			@Override
		        	public void onLoad(final List<Timer> timers) {
		        		// The arrays are one larger than the list; only indexes 0 to size-1 are
		        		// filled, and the adapter reads only data.
		        		int numberOfTimers = timers.size() + 1;
		        		
		        		String title[] = new String[numberOfTimers], startDateTime[] = new String[numberOfTimers];
		        		String days[] = new String[numberOfTimers], interval[] = new String[numberOfTimers];
		        		
		        		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		        		
		        		int index = 0;
		        		
		        		for (Timer t : timers) {
		        			Date startAt = t.getStartAt();
		        			String poolName = t.getPool().getName();
		        			
		        			title[index] = "Name: " + t.getName();
		        			startDateTime[index] = "Start Date: " + Results.getStringDate(startAt, 0) + " " + Results.getStringTime(startAt, false);
		        			days[index] = "Pool: " + poolName + " - Days: ";
		        			// The interval enum's ordinal indexes INTERVAL_TIMES, so that array
		        			// must stay in the same order as the enum constants.
		        			interval[index] = "Interval: " + CreateTimerActivity.INTERVAL_TIMES[t.getInterval().ordinal()];
		        			
		        			String daysOfWeek = t.getDays();
		        			
		        			// Days are stored as comma-separated indexes into SHORT_DAYS_OF_WEEK;
		        			// for example "1,3" yields "Days: " followed by SHORT_DAYS_OF_WEEK[1],
		        			// ", " and SHORT_DAYS_OF_WEEK[3], while a part that is not an integer
		        			// makes parseInt throw NumberFormatException.
		        			for (int i = 0; i < daysOfWeek.split(",").length; i++) {
		        				if (i > 0) {
		        					days[index] += ", ";
		        				}
		        				
		        				days[index] += CreateTimerActivity.SHORT_DAYS_OF_WEEK[Integer.parseInt(daysOfWeek.split(",")[i])];
		        			}
		        			
		        			// The keys must match the from array given to SimpleAdapter below,
		        			// which maps them in order onto text1 to text4.
		        			Map<String, String> item = new HashMap<String, String>(4);
		    				item.put("title", title[index]);
		    				item.put("startDateTime", startDateTime[index]);
		    				item.put("days", days[index]);
		    				item.put("interval", interval[index]);
		    				
		    				data.add(item);
		        			
		        			index++;
		        		}
		        		
		        		ListView lv = (ListView) findViewById(R.id.pooltestlist);

		        		SimpleAdapter timerItemAdapter = new SimpleAdapter(TimerListActivity.this, data, R.layout.listviewrow3,
		        				new String[] {"title", "startDateTime", "days", "interval"}, 
		        				new int[] {R.id.text1, R.id.text2, R.id.text3, R.id.text4});
		        		
		        		lv.setAdapter(timerItemAdapter);
		        		
		        		// Rows are built in list order, so a clicked position indexes straight
		        		// into timers.
		        		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        		    @Override
		        		    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		        		        // The dialog's which value follows this array: 0 updates and 1
		        		        // deletes.
		        		        final String[] items = new String[]{"Update Timer","Delete Timer"};
		        		        
		                        AlertDialog.Builder builder = new AlertDialog.Builder(TimerListActivity.this);
		                        
		                        builder.setTitle("Options");
		                        
		                        builder.setItems(items, new DialogInterface.OnClickListener() {
		        		            @Override
		        		            public void onClick(final DialogInterface dialog, final int which) {
		        		                //get selected timer object - used for all options
		        		                final Timer timer = timers.get(position);
		        		                
		        		                if(which==0){
		        		                    //Update Timer
		        		                    
		        		                	Intent intent = new Intent(TimerListActivity.this, CreateTimerActivity.class);
		        		                	
		        		                	// The timer goes through the shared helper, and the
		        		                	// screen is started without a request code, so the
		        		                	// reload on return comes from onResume alone.
		        		                	SharedParseObjectHelper.setSharedParseObject(timer);
		        		                	
		        		                    startActivity(intent);
		        		                }else if(which==1){
		        		                    //delete timer
		        		                    
		        		                    // Create the alert box
		        		                    AlertDialog.Builder alertbox = new AlertDialog.Builder(TimerListActivity.this);
		        		 
		        		                    // Set the message to display
		        		                    alertbox.setTitle("Confirm Timer Delete");
		        		                    
		        		                    final String timerName = timer.getName();
		        		                    
		        		                    alertbox.setMessage("Are you sure you want to delete timer " + timerName + "?");

		        		                    // Add the "Yes" button to the alert box and add listener
		        		                    alertbox.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

		        		                        // Do something when Yes button pressed.
		        		                        @Override
		        		                        public void onClick(DialogInterface dialog, int which) {
		        		                        	
		        		                        	// Deletes the timer, calls Timer.setNextTimerAlarm,
		        		                        	// then reloads the list through onResume.
		        		                        	timer.deleteTimer(TimerListActivity.this);
		        		                        	Timer.setNextTimerAlarm(TimerListActivity.this);
		        		                        	
		        		                        	Toast.makeText(TimerListActivity.this, "Deleted timer " + timerName + ".", Toast.LENGTH_SHORT).show();
		        		                        	
		        		                        	onResume();
		        		                        }

		        		                    });
		        		 
		        		                    // Add the "No" button to the alert box and add listener
		        		                    alertbox.setNegativeButton("No", new DialogInterface.OnClickListener() {

		        		                        @Override
		        		                        public void onClick(DialogInterface dialog, int which) {
		        		                            // Do nothing
		        		                        }

		        		                    });
		        		 
		        		                    // show it
		        		                    alertbox.show();
		        		                }
		        		                
		        		                // Runs as soon as either option is picked, so for delete
		        		                // the list reloads before the user answers the
		        		                // confirmation, and the Yes handler reloads again after
		        		                // deleting.
		        		                onResume();
		        		            }
		        		        });
		        		        
		        		        builder.show();
		        		    }
		        		});
		        	}
					
					@Override
					public void onError(final ParseException error) {
						// On failure, whatever adapter was already set stays in place.
						Log.e(TAG, "Failed to load timers: " + error.getMessage());
						
						Toast.makeText(TimerListActivity.this, "Failed to load timers. Please try again.", Toast.LENGTH_SHORT).show();
					}
				});
	}
}
