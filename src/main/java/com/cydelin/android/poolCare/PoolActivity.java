/*
 * Lists the user's pools from the Parse local datastore, shows the details of the one marked
 * default, and lets the user pick a new default, open a pool for editing, create one, or delete
 * several. findDefaultPool reloads poolList and poolNames in the background and refills the text
 * views; it runs on every resume and after each default change or delete. The dialogs index
 * poolList and poolNames in parallel, relying on both coming from the same load. The fields
 * selIndex, deletePools and poolsSelected carry a choice from a dialog's item clicks to its
 * buttons.
 */
package com.cydelin.android.poolCare;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.cydelin.android.poolCare.parse.ParseFinishedLoadListener;
import com.cydelin.android.poolCare.parse.dto.Pool;
import com.cydelin.android.poolCare.parse.dto.Ranges;
import com.cydelin.android.poolCare.util.helpers.AdHelper;
import com.cydelin.android.poolCare.util.helpers.ParseHelper;
import com.cydelin.android.poolCare.util.helpers.SettingsHelper;
import com.cydelin.android.poolCare.util.helpers.SharedParseObjectHelper;

import java.util.ArrayList;
import java.util.List;

public class PoolActivity extends BaseActivity
{

	List<Pool> poolList = new ArrayList<>();
	List<String> poolNames;
	Pool pool;

	List<Ranges> rangesList;
	List<String> rangesNames;

	TextView tvPool = null;
	TextView tvSize = null;
	TextView tvType = null;
	TextView tvStyle = null;
	TextView tvEmail = null;
	TextView tvRanges = null;

	/**
	 * Index of the pool picked in the single-choice list; -1 means nothing is picked, and it is
	 * reset each time the list dialog opens so the buttons can refuse to act.
	 */
	int selIndex = -1;

	/**
	 * Set by any checkbox click in the delete dialog, even one that unchecks a box, and reset when
	 * that dialog opens; it only decides whether the confirmation step is shown.
	 */
	boolean poolsSelected = false;

	/**
	 * One listener serves all three buttons, told apart by view id: create opens
	 * CreatePoolActivity, blist opens the single-choice dialog, and any other id opens the
	 * multi-choice delete dialog.
	 */
	private View.OnClickListener btnListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if (view.getId() == R.id.create)
			{
				Intent i = new Intent(PoolActivity.this, CreatePoolActivity.class);
				startActivity(i);
			} else
			{
				String dialogTitle = "Available Pool(s):";
				if (view.getId() == R.id.remove)
				{
					dialogTitle = "Delete Pool(s):";
				}

				// Checked before any dialog is built, so while poolList is still the initial empty
				// list or holds no pools, a toast shows instead.
				int size = poolList.size();
				if (size == 0)
				{
					Toast.makeText(PoolActivity.this, "There are no pools to choose from.", Toast.LENGTH_SHORT).show();
					return;
				}

				// One flag per pool, in the same order as poolList and poolNames; a new array on
				// each click so earlier choices don't carry over.
				final boolean[] deletePools = new boolean[size];
				selIndex = -1;

				if (view.getId() == R.id.blist)
				{

					AlertDialog.Builder builder = new AlertDialog.Builder(PoolActivity.this);
					builder.setTitle(dialogTitle);
					// -1 opens the list with no item checked; an item click only records its
					// index, and the buttons below act on it.
					builder.setSingleChoiceItems(poolNames.toArray(new String[poolNames.size()]), -1, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							selIndex = whichButton;
						}
					});

					builder.setPositiveButton("Change to Default", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							if (selIndex == -1)
							{
								Toast.makeText(PoolActivity.this, "Please select a pool first.", Toast.LENGTH_SHORT).show();
							} else
							{
								Toast.makeText(PoolActivity.this, "Selected: " + poolNames.get(selIndex), Toast.LENGTH_SHORT).show();
								pool = poolList.get(selIndex);
								// The chosen pool is marked default and pushed to Parse, then the
								// reload refreshes the detail views to show it.
								pool.setAsDefault(PoolActivity.this, true);
								ParseHelper.syncToParse(PoolActivity.this, pool);
								findDefaultPool();
							}
						}
					});

					builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{}
					});

					builder.setNegativeButton("Change Pool Info", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							if (selIndex == -1)
							{
								Toast.makeText(PoolActivity.this, "Please select a pool to modify.", Toast.LENGTH_SHORT).show();
							} else
							{
								pool = poolList.get(selIndex);
								Intent i = new Intent(PoolActivity.this, CreatePoolActivity.class);
								// The pool reaches CreatePoolActivity through
								// SharedParseObjectHelper rather than as an intent extra.
								SharedParseObjectHelper.setSharedParseObject(pool);
								startActivity(i);
							}
						}
					});
					builder.show();
				} else
				{
					poolsSelected = false;
					AlertDialog.Builder builder = new AlertDialog.Builder(PoolActivity.this);
					builder.setTitle("Delete Pool(s):");
					// null leaves every box unchecked, matching the all-false deletePools array.
					builder.setMultiChoiceItems(poolNames.toArray(new String[poolNames.size()]), null, new DialogInterface.OnMultiChoiceClickListener()
					{
						public void onClick(DialogInterface dialog, int which, boolean isChecked)
						{
							deletePools[which] = isChecked;
							poolsSelected = true;
						}
					});

					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							if (poolsSelected)
							{
								String pMsg = "";
								// Builds the confirmation text from the checked names, one per
								// line: checking the first and third of A, B, C gives "A\nC\n".
								for (int i = 0; i < poolNames.size(); i++)
								{
									if (deletePools[i])
									{
										pMsg = pMsg + poolNames.get(i) + "\n";
									}
								}

								AlertDialog.Builder builder = new AlertDialog.Builder(PoolActivity.this);
								builder.setTitle("Are You Sure?");
								builder.setMessage("ALL selected pools and their data will be deleted for good:\n\n" + pMsg);
								builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										// Each checked pool is deleted and the list reloaded once
										// each delete is done, so the labels reflect the remaining pools.
										for (int i = 0; i < poolNames.size(); i++)
										{
											if (deletePools[i])
											{
												Toast.makeText(PoolActivity.this, "Deleted: " + poolNames.get(i), Toast.LENGTH_SHORT).show();
												// Deletes run without waiting for one another, and
												// findDefaultPool is called from each done callback,
												// so with three pools checked the list reloads three
												// times.
												poolList.get(i).deletePool(PoolActivity.this, new ParseFinishedLoadListener()
												{
													public void done()
													{
														findDefaultPool();
													}
												});
											}
										}
									}
								});

								builder.setNegativeButton("No", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{}
								});

								builder.show();
							} else
							{
								Toast.makeText(PoolActivity.this, "No pools were selected to delete.", Toast.LENGTH_SHORT).show();
							}
						}
					});

					builder.setNegativeButton("No", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{}

					});

					builder.show();
				}

			}

		}

	};

	AdHelper adHelper;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pool);
		adHelper = new AdHelper(this, this);// create banner ad
		adHelper.createAd();

		Button btnList = (Button) findViewById(R.id.blist);
		Button btnCreate = (Button) findViewById(R.id.create);
		Button btnRemove = (Button) findViewById(R.id.remove);

		tvPool = (TextView) findViewById(R.id.pool);
		tvSize = (TextView) findViewById(R.id.size);
		tvType = (TextView) findViewById(R.id.type);
		tvStyle = (TextView) findViewById(R.id.style);
		tvEmail = (TextView) findViewById(R.id.email);
		tvRanges = (TextView) findViewById(R.id.rangeprofile);

		btnList.setOnClickListener(btnListener);
		btnCreate.setOnClickListener(btnListener);
		btnRemove.setOnClickListener(btnListener);

		// Range profiles load once per creation, unlike pools, which reload on every resume.
		getRanges();

		SettingsHelper.showHelp(this, "Here you can view a list of pools that you've setup, change the default pool, and create new or delete old pools. More than one pool can be created, but whatever the DEFAULT pool is, will be the one that will get test results saved to it. " +
				"GraphActivity data and result logs also only show data from the default pool.\n\n" +
				"Click on MENU &#9658; Settings to change Help Box on and off.");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		adHelper.deleteAd();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Reloading on each resume picks up pools created or edited in CreatePoolActivity once the
		// user returns here.
		findDefaultPool();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		adHelper.refreshAd();
	}

	private void getRanges()
	{
		// Reads range profiles from the local datastore only; the results arrive later on the
		// callback, not when this method returns.
		ParseQuery<Ranges> query = Ranges.getQuery();
		query.fromLocalDatastore();
		query.findInBackground(new FindCallback<Ranges>() {
			public void done(List<Ranges> rangesL, ParseException e)
			{
				rangesList = rangesL;
				rangesNames = new ArrayList<String>();
				for (Ranges range : rangesList)
				{
					// Names are added in the same order as rangesList, so an index into one
					// matches the other.
					rangesNames.add(range.getName());
				}
			}
		});
	}

	private void findDefaultPool()
	{
		ParseQuery<Pool> query = Pool.getQuery();
		query.fromLocalDatastore();
		query.findInBackground(new FindCallback<Pool>() {
			public void done(List<Pool> pools, ParseException e)
			{
				// Both lists are rebuilt from this single result, which keeps poolNames
				// index-aligned with poolList for the dialogs.
				poolList = pools;
				poolNames = new ArrayList<String>();
				boolean found = false;

				// The unit label follows the metric setting.
				String measure = "gallons";
				if (SettingsHelper.isMetric(PoolActivity.this))
				{
					measure = "liters";
				}

				for (Pool p : poolList)
				{
					poolNames.add(p.getName());
					// If several pools were marked default, each would overwrite the views in turn
					// and the last one in the list would be shown.
					if (p.isDefault())
					{
						tvPool.setText("\tPool: " + p.getName());
						// The int cast truncates the size to whole units, so 15000.7 shows as
						// 15000.
						tvSize.setText("\tSize (in " + measure + "): " + (int) p.getSize(PoolActivity.this));
						tvType.setText("\tType: " + p.getType());
						tvStyle.setText("\tStyle: " + p.getStyle());
						if (p.getEmail() != null)
						{
							tvEmail.setText("\tEmail: " + p.getEmail());
						} else
						{
							tvEmail.setText("\tEmail: NONE");
						}
						tvRanges.setText("\tRanges: " + p.getRanges().getName());

						found = true;
					}
				}
				// When no loaded pool is default, including an empty list, every view is reset to
				// NONE so details from an earlier load don't linger.
				if (!found)
				{
					tvPool.setText("\tPool: NONE");
					tvSize.setText("\tSize (in " + measure + "): NONE");
					tvType.setText("\tType: NONE");
					tvStyle.setText("\tStyle: NONE");
					tvEmail.setText("\tEmail: NONE");
					tvRanges.setText("\tRange Profile: NONE");
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = new MenuInflater(getApplication());
		inflater.inflate(R.menu.options, menu);
		return (super.onCreateOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent i = null;

		// Only the settings and about items start an activity; any other item just goes on to the
		// superclass handler.
		if (item.getItemId() == R.id.settings)
			i = new Intent(this, SettingsPreferenceActivity.class);
		else if (item.getItemId() == R.id.about)
			i = new Intent(this, AboutActivity.class);

		if (i != null)
			startActivity(i);

		return (super.onOptionsItemSelected(item));
	}
}
