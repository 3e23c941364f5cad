/*
 * Lets the user view, create, copy, edit and delete range profiles, each a set of start/end limits
 * for pool readings plus two chlorine percentages, and assign pools to them, syncing both through
 * ParseHelper. On resume it loads pools and then profiles into poolList and rangesList, placing a
 * null at index 0 of rangesList so that one spinner position indexes both rangesList and
 * rangesNames, with position 0 meaning a new profile. Choosing a spinner entry calls
 * getRangesInfo, which fills the form and rebuilds poolCheckedIndices, a list parallel to poolList
 * that marks the pools belonging to the shown profile. All four buttons share one click listener:
 * Set Pools edits poolCheckedIndices in place, Save validates the form, syncs the profile and the
 * checked pools and rebuilds the spinner, and Delete moves the profile's pools to the
 * non-deletable profile before deleting it.
 */
package com.cydelin.android.poolCare;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.parse.ParseException;
import com.cydelin.android.poolCare.parse.ParseFinishedLoadListener;
import com.cydelin.android.poolCare.parse.dto.Pool;
import com.cydelin.android.poolCare.parse.dto.Ranges;
import com.cydelin.android.poolCare.util.helpers.AdHelper;
import com.cydelin.android.poolCare.util.helpers.ParseHelper;
import com.cydelin.android.poolCare.util.helpers.SettingsHelper;

import java.util.ArrayList;
import java.util.List;

/**************************************************************************
 * This activity is used to create user defined Range Profiles and to assign the pools to those profiles.
 */
public class CreateRangesActivity extends BaseActivity {
	
	/**
	 * Log tag for the error callbacks below; getSimpleName gives the bare class name without the
	 * package.
	 */
	private static final String TAG=CreateRangesActivity.class.getSimpleName();
	
	/**
	 * Ad helper
	 */
	AdHelper adHelper;
	
	/**
	 * Buttons
	 */
	
	Button btnCopyProfile = null;
	Button btnSave = null;
	Button btnRangeSetPools = null;
	Button btnDelete=null;
	
	/**
	 * EditText fields
	 */
	
	EditText phStartRange = null;
	EditText phEndRange = null;
	EditText clStartRange = null;
	EditText clEndRange = null;
	EditText alkStartRange = null;
	EditText alkEndRange = null;
	EditText chStartRange = null;
	EditText chEndRange = null;
	EditText cdStartRange = null;
	EditText cdEndRange = null;
	EditText cdSaltStartRange = null;
	EditText cdSaltEndRange = null;
	EditText tdsStartRange = null;
	EditText tdsEndRange = null;
	EditText saltStartRange = null;
	EditText saltEndRange = null;
	EditText phosStartRange = null;
	EditText phosEndRange = null;
	EditText boratesStartRange = null;
	EditText boratesEndRange = null;
	/**
	 * The two chlorine percentage fields are required on Save and are refused when above 100.
	 */
	EditText pwdrClPercent = null;
	EditText lqdClPercent = null;
	
	/**
	 * Spinners
	 */
		
	/**
	 * Spinner for range profiles
	 */
	Spinner spRangeProfile = null;
	
	/**
	 * Layouts
	 */
		
	/**
	 * Row for salt
	 */
	TableRow rowSalt = null;
	
	/**
	 * EditText for the range profile name
	 */
	EditText etRangeName=null;
	
	/**
	 * List of Pools
	 */
	List<Pool> poolList=new ArrayList<Pool>();
	
	/**
	 * List of Range Profiles
	 */
	List<Ranges> rangesList= new ArrayList<Ranges>();
	
	
	/**
	 * List of Range profile names to populate the dropdown
	 */
	List<String> rangesNames = null;
	
	/**
	 * List of pool names to populate the multi-select dialog
	 */
	List<String> poolNames=null;
	
	/**
	 * List of true/false indices to show which pools have been selected when user clicks Set Pools button.
	 */
	List<Boolean> poolCheckedIndices=null;
	
	/**
	 * {@inheritDoc}
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ranges);
        
        // The ad created here is released in onDestroy and refreshed in onConfigurationChanged.
        adHelper = new AdHelper(this, this);
		adHelper.createAd();
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    	toolbar.setTitle("Create Ranges");
    	setSupportActionBar(toolbar);  

    	// Enabling home-as-up shows the toolbar back arrow, whose click reaches
    	// onOptionsItemSelected as android.R.id.home.
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
        
        /**
		 * Reference all the buttons
		 */		
		btnCopyProfile = (Button) findViewById(R.id.btncopyprofile);
		btnSave = (Button) findViewById(R.id.btnsave);
		btnRangeSetPools = (Button) findViewById(R.id.btnrangesetpools);
		btnDelete=(Button) findViewById(R.id.btndelete);
		
		/**
		 * Reference all the EditText fields.
		 */
		phStartRange = (EditText) findViewById(R.id.phstartrange);
		phEndRange = (EditText) findViewById(R.id.phendrange);
		clStartRange = (EditText) findViewById(R.id.clstartrange);
		clEndRange = (EditText) findViewById(R.id.clendrange);
		alkStartRange = (EditText) findViewById(R.id.alkstartrange);
		alkEndRange = (EditText) findViewById(R.id.alkendrange);
		chStartRange = (EditText) findViewById(R.id.chstartrange);
		chEndRange = (EditText) findViewById(R.id.chendrange);
		cdStartRange = (EditText) findViewById(R.id.cdstartrange);
		cdEndRange = (EditText) findViewById(R.id.cdendrange);
		cdSaltStartRange = (EditText) findViewById(R.id.cdsaltstartrange);
		cdSaltEndRange = (EditText) findViewById(R.id.cdsaltendrange);
		tdsStartRange = (EditText) findViewById(R.id.tdsstartrange);
		tdsEndRange = (EditText) findViewById(R.id.tdsendrange);
		saltStartRange = (EditText) findViewById(R.id.saltstartrange);
		saltEndRange = (EditText) findViewById(R.id.saltendrange);
		phosStartRange = (EditText) findViewById(R.id.phosstartrange);
		phosEndRange = (EditText) findViewById(R.id.phosendrange);
		boratesStartRange = (EditText) findViewById(R.id.boratesstartrange);
		boratesEndRange = (EditText) findViewById(R.id.boratesendrange);
		pwdrClPercent = (EditText) findViewById(R.id.pwdrclpercent);
		lqdClPercent = (EditText) findViewById(R.id.lqdclpercent);

		/**
		 * Reference the range profile spinner.
		 */		
		spRangeProfile = (Spinner) findViewById(R.id.spinnerrangeprofile);
		
		/**
		 * Reference the salt row.
		 */
		rowSalt = (TableRow) findViewById(R.id.rowsalt);
		
		//Reference the Range name EditText
		etRangeName=(EditText) findViewById(R.id.etrangename);
			
		/**
		 * Set listeners for buttons
		 */
		btnCopyProfile.setOnClickListener(btnListener);
		// One listener serves all four buttons and tells them apart by the clicked view's id.
		btnSave.setOnClickListener(btnListener);
		btnRangeSetPools.setOnClickListener(btnListener);
		btnDelete.setOnClickListener(btnListener);
		
		SettingsHelper.showHelp(this, "Here you can set balance ranges and chemical percentages profiles. You can add pools to each profile by clicking on Set Pools.  All pools when they're first created will pull the range and percentage values from the default range profile.  You can either create a new profile or import from another range.");
    }
    
    /**
     * Data is reloaded each time the activity comes to the front, so profiles or pools changed on
     * other screens show up on return.
     */
    public void onResume(){
    	super.onResume();
    	
    	// A Handler made here binds to the thread running onResume, the UI thread, so the refresh
    	// posted from the load callback runs there whatever thread the callback uses.
    	final Handler handler = new Handler();
    	// Ranges are pulled from Parse first; the pool load is started inside its callback, so the
    	// posted refresh waits until both have finished.
    	ParseHelper.loadFromParse(this, Ranges.class, new ParseFinishedLoadListener(){
			@Override
			public void done() {
		    	ParseHelper.loadFromParse(CreateRangesActivity.this, 
		    			Pool.class, new ParseFinishedLoadListener(){
					@Override
					public void done() {
						handler.post(new Runnable(){
							@Override
							public void run() {
								updateRangesList();
							}
						});
					}
		    	});
			}
    	});

    	// This immediate call fills the screen without waiting for the two Parse loads; when they
    	// finish, the posted call rebuilds every list and the spinner a second time.
    	updateRangesList();
    }
  //Override the onDestroy method
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	// Releases the ad made in onCreate.
    	adHelper.deleteAd();
    }
    
  //Override the onConfigurationChanged method
  		@Override
  		public void onConfigurationChanged(Configuration newConfig) {
  			super.onConfigurationChanged(newConfig);
  			// Refreshes the ad when the activity handles a configuration change itself instead of
  			// being recreated.
  			adHelper.refreshAd();
  		}
    
    
    @Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// Finishing on the up arrow returns to whatever screen is below this one in the back
		// stack.
		if(item.getItemId() == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}
    
    /**
     * Rebuilds all list state: pools first, then range profiles in a query nested inside the pool
     * callback, then the spinner. Each run makes new poolNames, poolCheckedIndices and rangesNames
     * lists and clears and refills poolList and rangesList in place.
     */
    private void updateRangesList(){
    	Pool.getPoolList(CreateRangesActivity.this, null, null, null, null, null, 
    			new Pool.OnPoolLoadListener(){
    		
			@Override
			public void onLoad(List<Pool> poolList) {
				CreateRangesActivity.this.poolList.clear();
	    		CreateRangesActivity.this.poolList.addAll(poolList);
	    		
	    		// Every pool starts unchecked here; the flags for the shown profile are set when
	    		// the spinner selection reaches getRangesInfo.
	    		poolNames=new ArrayList<String>();
	    		poolCheckedIndices=new ArrayList<Boolean>();
	    		for(Pool pool:CreateRangesActivity.this.poolList){
	    			poolNames.add(pool.getName());
	    			poolCheckedIndices.add(false);
	    		}
	    		
	    		// Ranges are loaded inside the pool callback so poolList and poolCheckedIndices
	    		// are filled before the spinner is set up. Selecting a profile calls
	    		// getRangesInfo, which clears and rebuilds poolCheckedIndices.
	    		// Oldest first, so "Default Ranges" (made at the first start) is at position 1.
	    		Ranges.getRangesList(CreateRangesActivity.this, null, null, null, 
	    				new String[]{"createdAt"}, new boolean[]{true}, 
				new Ranges.OnRangesLoadListener(){
					@Override
					public void onLoad(List<Ranges> rangesList) {
						// Clearing first keeps the second call from onResume from appending
						// duplicate profiles.
						CreateRangesActivity.this.rangesList.clear();
						CreateRangesActivity.this.rangesList.addAll(rangesList);
						
						rangesNames=new ArrayList<String>();
						//Add the new profile item
						CreateRangesActivity.this.rangesList.add(0, null);
						// The null placeholder at index 0 of rangesList pairs with this label at
						// index 0 of rangesNames. Example: with Default Ranges and Spa loaded,
						// rangesList is [null, Default Ranges, Spa] and rangesNames is [New Range
						// Profile, Default Ranges, Spa].
						rangesNames.add("New Range Profile");
						// The null check skips the placeholder just inserted, so names are added
						// only for stored profiles.
						for(Ranges ranges:CreateRangesActivity.this.rangesList){
							if(ranges!=null){
								rangesNames.add(ranges.getName());
							}
						}
						
						// A fresh adapter is made on every load and the spinner is reset to the
						// new-profile entry at position 0.
						ArrayAdapter<String> spinnerArrayAdapter=new ArrayAdapter<String>(
								CreateRangesActivity.this, 
								android.R.layout.simple_spinner_item, rangesNames);
						
						//Set the spinner style
						spinnerArrayAdapter.setDropDownViewResource(
								android.R.layout.simple_spinner_dropdown_item);
						
						//Set adapter for range profile spinner
						spRangeProfile.setAdapter(spinnerArrayAdapter);
						
						//Set initially selected item
						spRangeProfile.setSelection(0);
						
						//Selected listener
						spRangeProfile.setOnItemSelectedListener(spSelectedListener);		
					}

					@Override
					public void onError(ParseException e) {
						// On failure the spinner keeps its earlier adapter, or has none after a
						// failed first load, in which case the position check in btnListener
						// blocks every button.
						Log.e(CreateRangesActivity.TAG,  
		    					"Failed to load ranges: " + e.getMessage());
		    			Toast.makeText(CreateRangesActivity.this, 
		    					"Failed to load ranges list. Please try again.",
		    					Toast.LENGTH_SHORT).show();	
						
					}
	    		});
			}

			@Override
			public void onError(ParseException e) {
				// When pools fail, the ranges query never starts, since it runs only in the pool
				// success callback.
				Log.e(CreateRangesActivity.TAG,  
    					"Failed to load pools: " + e.getMessage());
    			Toast.makeText(CreateRangesActivity.this, 
    					"Failed to load pools.",
    					Toast.LENGTH_SHORT).show();
			}
    	});
    }

    /**
	 * Initialize the listener for the Profile dropdown selection.
	 * The method getRangesInfo is called which loads the ranges associated
	 * with the selected profile.
	 */
	private AdapterView.OnItemSelectedListener spSelectedListener=new AdapterView.OnItemSelectedListener(){
		// pos is used directly as an index into rangesList, relying on the placeholder to keep it
		// aligned with the spinner; position 0 passes null and shows an empty form.
		public void onItemSelected(AdapterView<?> parent, View v, int pos, long id){
			getRangesInfo(CreateRangesActivity.this.rangesList.get(pos), false);
		}
		
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
    /**
	 * Initialize the button listeners.
	 */
	private View.OnClickListener btnListener=new View.OnClickListener(){

		// The position check below also covers rangesNames, poolNames and poolCheckedIndices,
		// which stay null until the first load, because the spinner adapter is only set after the
		// pools have been loaded. The profile read next is null when the new-profile entry is
		// selected.
		@Override
		public void onClick(View v) {
			// Nothing is selected until the profiles have loaded.
			if(spRangeProfile.getSelectedItemPosition()<0){
				Toast.makeText(CreateRangesActivity.this, "The range profiles have not loaded yet.",
						Toast.LENGTH_SHORT).show();
				return;
			}
			//Get the ranges from the dropdown
			Ranges ranges=rangesList.get(spRangeProfile.getSelectedItemPosition());

			/**
			 * Copy Profile button pressed
			 */
			if(v.getId() == R.id.btncopyprofile){
				
				//If no profiles exist, we need to notify the user there is nothing to copy.
				if(spRangeProfile.getAdapter().getCount()<=1){
					// A count of one means only the New Range Profile entry exists, so there is no
					// stored profile to copy from.
					Toast.makeText(CreateRangesActivity.this, 
							"There are no profiles to select!",
							Toast.LENGTH_LONG).show();
					return;
				}
				
				// The dialog lists every spinner entry except position 0, so dialog item i is
				// spinner position i+1. Example: with spinner entries [New Range Profile, Default
				// Ranges, Spa] the array is [Default Ranges, Spa], and picking Spa gives which =
				// 1, which reads rangesList index 2.
				String[] profileList = new String[spRangeProfile.getAdapter().getCount()-1];
				
				for (int i=1; i < spRangeProfile.getAdapter().getCount(); i++) {
					profileList[i-1]=spRangeProfile.getItemAtPosition(i).toString();
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(
								CreateRangesActivity.this);
				builder.setTitle("Select Profile To Copy:");
				// which+1 undoes the shift made by skipping position 0; passing true also leaves
				// poolCheckedIndices and the spinner selection as they are.
				builder.setItems(profileList, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						//Copy the values but keep the name field.
						getRangesInfo(rangesList.get(which+1), true);
					}
				});
				builder.setNeutralButton("Cancel", null);					
				builder.show();
			}
					
					
					
			/**
			 * Save button pressed
			 */
			else if(v.getId() == R.id.btnsave){				
				//Now we will verify all data has been filled
				if(phStartRange.getText().toString().trim().equals("") || 
				phEndRange.getText().toString().trim().equals("") || 
				clStartRange.getText().toString().trim().equals("") || 
				clEndRange.getText().toString().trim().equals("") || 
				alkStartRange.getText().toString().trim().equals("") || 
				alkEndRange.getText().toString().trim().equals("") || 
				chStartRange.getText().toString().trim().equals("") || 
				chEndRange.getText().toString().trim().equals("") || 
				cdStartRange.getText().toString().trim().equals("") || 
				cdEndRange.getText().toString().trim().equals("") || 
				cdSaltStartRange.getText().toString().trim().equals("") || 
				cdSaltEndRange.getText().toString().trim().equals("") ||
				tdsStartRange.getText().toString().trim().equals("") ||
				tdsEndRange.getText().toString().trim().equals("") ||
				saltStartRange.getText().toString().trim().equals("") ||
				saltEndRange.getText().toString().trim().equals("") ||
				phosStartRange.getText().toString().trim().equals("") ||
				phosEndRange.getText().toString().trim().equals("") ||
				boratesStartRange.getText().toString().trim().equals("") ||
				boratesEndRange.getText().toString().trim().equals("")){
					Toast.makeText(CreateRangesActivity.this, 
							"Cannot save! There are blank fields in the Range Settings section!",
							Toast.LENGTH_LONG).show();
					return;
				}
				// Checks run one group at a time and each failure returns before anything is saved
				// or synced.
				if(pwdrClPercent.getText().toString().trim().equals("") || 
				lqdClPercent.getText().toString().trim().equals("")){
					Toast.makeText(CreateRangesActivity.this, 
							"Cannot save! There are blank fields in the Chemical Percentage Settings section!",
							Toast.LENGTH_LONG).show();
					return;
				}

				
				//Verify that start range is not higher than end range for all parameters
				if(Double.parseDouble(
						phStartRange.getText().toString().trim())>Double.parseDouble(
						phEndRange.getText().toString().trim()) || 
				
				Double.parseDouble(
						phStartRange.getText().toString().trim())>Double.parseDouble(
						phEndRange.getText().toString().trim()) || 
					
				Double.parseDouble(
						clStartRange.getText().toString().trim())>Double.parseDouble(
						clEndRange.getText().toString().trim()) || 
				
				Double.parseDouble(
						alkStartRange.getText().toString().trim())>Double.parseDouble(
						alkEndRange.getText().toString().trim()) || 
				
				Double.parseDouble(
						chStartRange.getText().toString().trim())>Double.parseDouble(
						chEndRange.getText().toString().trim()) || 
				
				Double.parseDouble(
						cdStartRange.getText().toString().trim())>Double.parseDouble(
						cdEndRange.getText().toString().trim()) || 
				
				Double.parseDouble(
						cdSaltStartRange.getText().toString().trim())>Double.parseDouble(
						cdSaltEndRange.getText().toString().trim()) ||
				
				Double.parseDouble(
						tdsStartRange.getText().toString().trim())>Double.parseDouble(
						tdsEndRange.getText().toString().trim()) ||
				
				Double.parseDouble(
						saltStartRange.getText().toString().trim())>Double.parseDouble(
						saltEndRange.getText().toString().trim()) ||
				
				Double.parseDouble(
						phosStartRange.getText().toString().trim())>Double.parseDouble(
						phosEndRange.getText().toString().trim()) ||
				
				Double.parseDouble(
						boratesStartRange.getText().toString().trim())>Double.parseDouble(
						boratesEndRange.getText().toString().trim())){
					// A start equal to its end passes, since only a strictly greater start is
					// refused.
					Toast.makeText(CreateRangesActivity.this, "There is a range pair where the " +
							"starting value is greater than " +
							"the ending value. Please fix first!",
							Toast.LENGTH_LONG).show();
					return;
				}
				
				//Verify that percentages added are not over 100
				if(Double.parseDouble(
						pwdrClPercent.getText().toString().trim())>100 || 
				Double.parseDouble(
						lqdClPercent.getText().toString().trim())>100){
					// Exactly 100 is accepted; only values above it are refused.
					Toast.makeText(CreateRangesActivity.this, 
							"One of the percentage values is over 100! Please fix first!",
							Toast.LENGTH_LONG).show();
					return;
				}
				
				//If new range we need a new ranges item created
				
				//New profile
				if(ranges==null  ){
					//Go through the dropdown to check to see if a profile already has this name.
					for(int i=0; i<spRangeProfile.getAdapter().getCount(); i++) {
					    // The trimmed name is compared in upper case with every spinner entry, so
					    // spa clashes with Spa, and the scan includes position 0, so the name New
					    // Range Profile is refused too. Edits to an existing profile skip this
					    // scan.
					    if(etRangeName.getText().toString().trim().toUpperCase().equals(spRangeProfile.
					    		getItemAtPosition(i).toString().toUpperCase())){
					    	Toast.makeText(CreateRangesActivity.this, "There is already a " +
					    			"range profile with this name! Please use a different name!",
					    			Toast.LENGTH_LONG).show();
	    					return;
					    }
					}
					
					// A new Ranges object is built only after every check has passed, so a refused
					// save creates nothing.
					ranges=new Ranges();
				}
				
				//Set all the parameters
				ranges.setUser();
				// The trimmed name is stored, the same form used by the duplicate check above.
				ranges.setName(etRangeName.getText().toString().trim());
				// New profiles are marked deletable; an edit keeps the flag, so the default profile
				// stays the one the delete handler finds by isDeletable being false.
				ranges.setAsDeletable(!ranges.has(Ranges.FIELD_IS_DELETABLE) || ranges.isDeletable());
				// pH keeps its fraction as a double; every other range value and both percentages
				// are parsed and stored as integers.
				ranges.setPhStart(
						Double.parseDouble(phStartRange.getText().toString().trim()));
				ranges.setPhEnd(
						Double.parseDouble(phEndRange.getText().toString().trim()));
				ranges.setChlorineStart(
						Integer.parseInt(clStartRange.getText().toString().trim()));
				ranges.setChlorineEnd(
						Integer.parseInt(clEndRange.getText().toString().trim()));
				ranges.setAlkalinityStart(
						Integer.parseInt(alkStartRange.getText().toString().trim()));
				ranges.setAlkalinityEnd(
						Integer.parseInt(alkEndRange.getText().toString().trim()));
				ranges.setCalciumHardnessStart(
						Integer.parseInt(chStartRange.getText().toString().trim()));
				ranges.setCalciumHardnessEnd(
						Integer.parseInt(chEndRange.getText().toString().trim()));
				ranges.setConditionerStart(
						Integer.parseInt(cdStartRange.getText().toString().trim()));
				ranges.setConditionerEnd(
						Integer.parseInt(cdEndRange.getText().toString().trim()));
				ranges.setConditionerSaltStart(
						Integer.parseInt(cdSaltStartRange.getText().toString().trim()));
				ranges.setConditionerSaltEnd(
						Integer.parseInt(cdSaltEndRange.getText().toString().trim()));
				ranges.setTdsStart(
						Integer.parseInt(tdsStartRange.getText().toString().trim()));
				ranges.setTdsEnd(
						Integer.parseInt(tdsEndRange.getText().toString().trim()));
				ranges.setSaltStart(
						Integer.parseInt(saltStartRange.getText().toString().trim()));
				ranges.setSaltEnd(
						Integer.parseInt(saltEndRange.getText().toString().trim()));
				ranges.setPhosphatesStart(
						Integer.parseInt(phosStartRange.getText().toString().trim()));
				ranges.setPhosphatesEnd(
						Integer.parseInt(phosEndRange.getText().toString().trim()));
				ranges.setBoratesStart(
						Integer.parseInt(boratesStartRange.getText().toString().trim()));
				ranges.setBoratesEnd(
						Integer.parseInt(boratesEndRange.getText().toString().trim()));
				ranges.setPowderChlorinePercentage(
						Integer.parseInt(pwdrClPercent.getText().toString().trim()));
				ranges.setLiquidChlorinePercentage(
						Integer.parseInt(lqdClPercent.getText().toString().trim()));
				//End set parameters	
				
				//Save into parse
				ParseHelper.syncToParse(CreateRangesActivity.this, ranges);
				// poolCheckedIndices runs parallel to poolList in the same order, so a running
				// index pairs each pool with its flag. The pools are set before the spinner's
				// reselection below, which rebuilds poolCheckedIndices from them.
				int poolIndex=0;
				for(Pool pool:poolList){
					if(poolCheckedIndices.get(poolIndex++)){
						// Only checked pools are changed here; an unchecked pool keeps whatever
						// profile it already had.
						pool.setRanges(ranges);
						ParseHelper.syncToParse(CreateRangesActivity.this, pool);
					}
				}
				
				// A new profile is not found in rangesList, so it is appended to both lists at the
				// same index and they stay aligned; an edited profile keeps its index and only its
				// label changes. Example: saving Hot Tub onto [null, Default Ranges, Spa] puts it
				// at index 3 in both lists.
				if(!rangesList.contains(ranges)){
					rangesList.add(ranges);
					rangesNames.add(ranges.getName());
				}else{
					rangesNames.set(rangesList.indexOf(ranges), ranges.getName());
				}
				
				// The adapter is rebuilt from rangesNames so the spinner shows the added or
				// renamed label.
				ArrayAdapter<String> spinnerArrayAdapter=new ArrayAdapter<String>(
						CreateRangesActivity.this, android.R.layout.simple_spinner_item, rangesNames);				
				
				//Set the spinner style
				spinnerArrayAdapter.setDropDownViewResource(
						android.R.layout.simple_spinner_dropdown_item);
				
				//Set adapter for range profile spinner
				spRangeProfile.setAdapter(spinnerArrayAdapter);
				
				//Select the saved profile (a new one is the last item)
				spRangeProfile.setSelection(rangesList.indexOf(ranges));
				
				Toast.makeText(CreateRangesActivity.this, 
						"Settings saved!",
						Toast.LENGTH_SHORT).show();
				
			}//End Save Button
						
			/**
			 * Set Pools button pressed
			 */
			else if(v.getId() == R.id.btnrangesetpools){
				
				AlertDialog.Builder builder = new AlertDialog.Builder(CreateRangesActivity.this);
				builder.setTitle("Select the pools to assign to this range profile.");
				
				// The flags are copied into a boolean array because setMultiChoiceItems takes one;
				// each toggle writes straight back to poolCheckedIndices at the same index, and
				// nothing reaches Parse until Save. Example: ticking the second pool sets index 1
				// to true.
				int size=poolCheckedIndices.size();
				if(size>0){
					boolean[] poolCheckedValues=new boolean[size];
					for(int i=0; i<size; i++){
						poolCheckedValues[i]=poolCheckedIndices.get(i);
					}
					
					builder.setMultiChoiceItems(
									poolNames.toArray(
											new String[poolNames.size()]), 
											poolCheckedValues, 
											new DialogInterface.OnMultiChoiceClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which, boolean isChecked) {
											poolCheckedIndices.set(which, isChecked);									
										}
									});
					// OK only closes the dialog, since each toggle was already recorded when it
					// was made.
					builder.setNeutralButton("OK", null);
					builder.show();
					
				}else{
					// With no pools the multi-choice dialog would be empty, so a message is shown
					// instead.
					Toast.makeText(CreateRangesActivity.this, 
							"There are no pools set up yet!",
							Toast.LENGTH_SHORT).show();
				}
			}//End set pools button
			
			/**
			 * Delete button pressed
			 */
			else if(v.getId() == R.id.btndelete){
				
				AlertDialog.Builder builder = new AlertDialog.Builder(
						CreateRangesActivity.this);
				builder.setTitle("Delete this Range Setting Profile?");
				builder.setMessage("All pools associated with this profile will be set back to the " +
						"'Default Ranges' profile.");
				// getRangesInfo disables Delete for the new-profile entry, so this is expected to
				// be a stored profile; it is held in a final local for use in the dialog callback.
				final Ranges deleteRanges=ranges;
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {	
						
						// The default profile is found by querying for isDeletable equal to false,
						// and the first match receives the deleted profile's pools.
						Ranges.getRangesList(CreateRangesActivity.this, 
								new String[]{"isDeletable"}, 
								new Boolean[]{false}, 
								new ParseHelper.WHERE_TYPE[]{ParseHelper.WHERE_TYPE.EQUAL_TO}, 
								null, null, new Ranges.OnRangesLoadListener() {
			    		
							@Override
							public void onLoad(List<Ranges> rangesList) {
								// If no non-deletable profile comes back, nothing is moved,
								// removed or deleted, and no message is shown.
								if(rangesList.size()>0){
									Ranges defRanges = rangesList.get(0);
									
									// Each pool whose profile equals the one being deleted is
									// pointed at the default profile and synced.
									for(Pool pool:poolList){
										if(deleteRanges.equals(pool.getRanges())){
											pool.setRanges(defRanges);
											ParseHelper.syncToParse(CreateRangesActivity.this, pool);
										}
									}
									
									// The spinner position is read again at this point, and the
									// same index is removed from rangesNames and rangesList so the
									// two lists stay aligned.
									int selectedPosition=spRangeProfile.getSelectedItemPosition();
									rangesNames.remove(selectedPosition);
									CreateRangesActivity.this.rangesList.remove(selectedPosition);
									// Moving to position 0 takes the spinner off the removed entry
									// and onto the new-profile entry.
									spRangeProfile.setSelection(0);
									// The profile is deleted only after its pools have been moved
									// to the default profile.
									deleteRanges.deleteRanges(CreateRangesActivity.this);
									
								}					
							}

							@Override
							public void onError(ParseException e) {
								// A failed lookup leaves the profile, its pools and both lists
								// unchanged.
								Log.e(CreateRangesActivity.TAG,  
				    					"Failed to load ranges: " + e.getMessage());
				    			Toast.makeText(CreateRangesActivity.this, 
				    					"Failed to load ranges list. Please try again.",
				    					Toast.LENGTH_SHORT).show();								
							}
						});						
					}
				});
				
				builder.setNegativeButton("Cancel", null);					
				builder.show();
				
			}//End delete button
			
		}//End OnClick

	};//End btnListener
	
	
	 /**
	  * Load ranges information.
	  * @param ranges
	  * @param copyButtonPressed
	  */
	private void getRangesInfo(Ranges ranges, boolean copyButtonPressed){
		
		// The name field and Delete start enabled and are disabled below per case, so the state
		// left by the previous selection does not carry over.
		etRangeName.setEnabled(true);
		btnDelete.setEnabled(true);
		btnDelete.setTextColor(Color.WHITE);
		
		if(ranges!=null){			
			// On a copy, the name and the pool flags of the entry being edited stay as they are;
			// only the values below come from the chosen profile.
			if(!copyButtonPressed){
				etRangeName.setText(ranges.getName());
				
				// The flags are rebuilt in poolList order, one per pool, true where that pool's
				// profile equals this one, which keeps the two lists parallel for Set Pools and
				// Save.
				if(poolList!=null){
					poolCheckedIndices.clear();
					for(Pool pool:poolList){
						poolCheckedIndices.add(ranges.equals(pool.getRanges()));
					}
				}
			}
			
			// toString is called on each getter result, so every value is expected to be a
			// non-null boxed number here.
			phStartRange.setText(ranges.getPhStart().toString());
			phEndRange.setText(ranges.getPhEnd().toString());
			clStartRange.setText(ranges.getChlorineStart().toString());
			clEndRange.setText(ranges.getChlorineEnd().toString());
			alkStartRange.setText(ranges.getAlkalinityStart().toString());
			alkEndRange.setText(ranges.getAlkalinityEnd().toString());
			chStartRange.setText(ranges.getCalciumHardnessStart().toString());
			chEndRange.setText(ranges.getCalciumHardnessEnd().toString());
			cdStartRange.setText(ranges.getConditionerStart().toString());
			cdEndRange.setText(ranges.getConditionerEnd().toString());
			cdSaltStartRange.setText(ranges.getConditionerSaltStart().toString());
			cdSaltEndRange.setText(ranges.getConditionerSaltEnd().toString());
			tdsStartRange.setText(ranges.getTdsStart().toString());
			tdsEndRange.setText(ranges.getTdsEnd().toString());
			saltStartRange.setText(ranges.getSaltStart().toString());
			saltEndRange.setText(ranges.getSaltEnd().toString());
			phosStartRange.setText(ranges.getPhosphatesStart().toString());
			phosEndRange.setText(ranges.getPhosphatesEnd().toString());
			boratesStartRange.setText(ranges.getBoratesStart().toString());
			boratesEndRange.setText(ranges.getBoratesEnd().toString());
			pwdrClPercent.setText(ranges.getPowderChlorinePercentage().toString());
			lqdClPercent.setText(ranges.getLiquidChlorinePercentage().toString());
			
			int spinnerPosition = spRangeProfile.getSelectedItemPosition();
			// Delete is disabled at position 0 and for any entry named Default Ranges. Example:
			// copying while the new-profile entry is shown keeps position 0, so Delete stays
			// disabled even though the values are filled.
			if (spinnerPosition == 0 || spRangeProfile.getSelectedItem().toString().equals("Default Ranges")) {
				
				//Disable Delete button for selected Default Ranges
				btnDelete.setEnabled(false);
				btnDelete.setTextColor(Color.GRAY);
				
				//If the first profile is selected (not copy button), disable the Name field
			if(!copyButtonPressed && spinnerPosition == 1){
					// The name locks only when the entry at position 1, the oldest profile under
					// the createdAt ordering in updateRangesList, is also named Default Ranges and
					// was selected rather than copied.
					etRangeName.setEnabled(false);
				}
			}
			
		}else{//New profile
			//If copy button was pressed we want to keep the name field 
			if(!copyButtonPressed){
				// Choosing the new-profile entry clears the name along with every value.
				etRangeName.setText("");
			}
			
			phStartRange.setText("");
			phEndRange.setText("");
			clStartRange.setText("");
			clEndRange.setText("");
			alkStartRange.setText("");
			alkEndRange.setText("");
			chStartRange.setText("");
			chEndRange.setText("");
			cdStartRange.setText("");
			cdEndRange.setText("");
			cdSaltStartRange.setText("");
			cdSaltEndRange.setText("");
			tdsStartRange.setText("");
			tdsEndRange.setText("");
			saltStartRange.setText("");
			saltEndRange.setText("");
			phosStartRange.setText("");
			phosEndRange.setText("");
			boratesStartRange.setText("");
			boratesEndRange.setText("");
			pwdrClPercent.setText("");
			lqdClPercent.setText("");
			
			//Disable Delete button for new Profile
			btnDelete.setEnabled(false);
			// Delete stays disabled because the new profile has not been stored yet.
			btnDelete.setTextColor(Color.GRAY);
		}
	}//End getRanges method

}//End CreateRanges class
