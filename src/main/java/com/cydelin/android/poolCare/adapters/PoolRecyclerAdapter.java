/*
 * Shows the user's pools as cards and routes each card's buttons to the matching screen or to
 * deletion. The list starts empty and is filled by updateData, which asks Pool.getPoolList for the
 * pools and redraws the rows. onBindViewHolder tags every button with its holder and makes the
 * adapter their single click listener. onClick uses that tag to find the row's Pool. Navigation
 * buttons store the pool in SharedParseObjectHelper before starting an activity. The delete button
 * asks for confirmation first, then deletes the pool and removes its row locally.
 */
package com.cydelin.android.poolCare.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseException;
import com.cydelin.android.poolCare.CreatePoolActivity;
import com.cydelin.android.poolCare.CreateResultsActivity;
import com.cydelin.android.poolCare.GraphActivity;
import com.cydelin.android.poolCare.LogActivity;
import com.cydelin.android.poolCare.R;
import com.cydelin.android.poolCare.TimerListActivity;
import com.cydelin.android.poolCare.parse.ParseFinishedLoadListener;
import com.cydelin.android.poolCare.parse.dto.Pool;
import com.cydelin.android.poolCare.util.helpers.SharedParseObjectHelper;

import java.util.ArrayList;
import java.util.List;

public class PoolRecyclerAdapter extends RecyclerView
		.Adapter<PoolRecyclerAdapter.PoolViewHolder> implements View.OnClickListener {

	private static final String TAG = PoolRecyclerAdapter.class.getSimpleName();

	/**
	 * Used for getSize, Toasts, the delete AlertDialog and startActivity, so it should be an
	 * Activity context that can show a dialog.
	 */
	Context mContext;
	List<Pool> mPools;

	/**
	 * The list starts empty, so the RecyclerView shows no rows until updateData delivers a result.
	 */
	public PoolRecyclerAdapter(Context context) {
		mContext = context;
		mPools = new ArrayList<>();
	}

	@Override
	public PoolViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Passing the parent with attachToRoot false gives the row the parent's layout params,
		// while leaving the attaching to the RecyclerView.
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.section_pool, parent, false);
		return new PoolViewHolder(view);
	}

	@Override
	public void onBindViewHolder(PoolViewHolder holder, int position) {
		holder.mTitle.setText(mPools.get(position).getName());
		// The size is cast to int, which drops any fraction: a size of 15234.7 is shown as "Size:
		// 15234".
		holder.mSize.setText("Size: " + String.valueOf((int) mPools.get(position).getSize(mContext)));
		holder.mType.setText("Type: " + mPools.get(position).getType());
		// Each button carries its holder as a tag, which is how onClick maps a clicked view back
		// to a row; rebinding a recycled holder rewrites the tags.
		holder.mAddTest.setTag(holder);
		holder.mShowLog.setTag(holder);
		holder.mShowGraph.setTag(holder);
		holder.mShowTimers.setTag(holder);
		holder.mEditPool.setTag(holder);
		holder.mDeletePool.setTag(holder);
		// One listener, the adapter itself, serves all six buttons; onClick tells them apart by
		// view id.
		holder.mAddTest.setOnClickListener(this);
		holder.mShowLog.setOnClickListener(this);
		holder.mShowGraph.setOnClickListener(this);
		holder.mShowTimers.setOnClickListener(this);
		holder.mEditPool.setOnClickListener(this);
		holder.mDeletePool.setOnClickListener(this);
	}

	@Override
	public int getItemCount() {
		return mPools.size();
	}

	/**
	 * Replaces the whole list with a fresh query that passes null for every query argument. The
	 * optional listener is told on success and on failure alike, so a caller can always end its
	 * loading state.
	 */
	public void updateData(final ParseFinishedLoadListener parseFinishedLoadListener) {
		Pool.getPoolList(mContext, null, null, null, null, null,
				new Pool.OnPoolLoadListener() {
					@Override
					public void onLoad(List<Pool> list) {
						mPools.clear();
						// A null result is treated as an empty list rather than an error.
						if (list != null) {
							mPools.addAll(list);
						}
						if (parseFinishedLoadListener != null) {
							parseFinishedLoadListener.done();
						}
						notifyDataSetChanged();
					}

					@Override
					public void onError(ParseException error) {
						// On failure the list is emptied, so stale rows are not left on screen
						// next to the error Toast.
						mPools.clear();
						notifyDataSetChanged();
						Log.e(TAG, "Failed to load pools: " + error.getMessage());
						Toast.makeText(mContext, "Failed to load pools. Please try again.",
								Toast.LENGTH_SHORT).show();
						if (parseFinishedLoadListener != null) {
							parseFinishedLoadListener.done();
						}
					}
				});
	}

	@Override
	public void onClick(View view) {
		PoolViewHolder holder = (PoolViewHolder) view.getTag();
		// The current adapter position is read at click time and kept final, so the delete
		// dialog's callback removes the same index.
		final int position = holder.getAdapterPosition();
		final Pool pool = mPools.get(position);
		Intent intent = null;
		int id = view.getId();
		// Delete is the only branch that shows a dialog, and it leaves intent null so nothing is
		// started below.
		if (id == R.id.delete_pool) {
			AlertDialog.Builder builder =
					new AlertDialog.Builder(mContext)
							.setTitle("Delete Pool")
							.setMessage("Are you sure you want to delete the following pool?\n\n" +
									pool.getName() + "\n\nThis will delete all result entries and timers as well!")
							.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
								// Cancel does nothing; the AlertDialog button dismisses the dialog
								// by itself.
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The delete call gets no listener, and the row is removed
									// right away without waiting for the delete to finish.
									// notifyItemRemoved animates just that row instead of
									// redrawing the whole list.
									pool.deletePool(mContext, null);
									mPools.remove(position);
									notifyItemRemoved(position);
								}
							});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} else if (id == R.id.add_test) {
			// The pool is handed to the next screen through SharedParseObjectHelper rather than as
			// an Intent extra; every navigation branch sets it just before the Intent is built.
			SharedParseObjectHelper.setSharedParseObject(pool);
			intent = new Intent(mContext, CreateResultsActivity.class);
		} else if (id == R.id.show_log) {
			SharedParseObjectHelper.setSharedParseObject(pool);
			intent = new Intent(mContext, LogActivity.class);
		} else if (id == R.id.show_graph) {
			SharedParseObjectHelper.setSharedParseObject(pool);
			intent = new Intent(mContext, GraphActivity.class);
		} else if (id == R.id.show_timers) {
			SharedParseObjectHelper.setSharedParseObject(pool);
			intent = new Intent(mContext, TimerListActivity.class);
		} else if (id == R.id.edit_pool) {
			SharedParseObjectHelper.setSharedParseObject(pool);
			intent = new Intent(mContext, CreatePoolActivity.class);
		}
		// Only the navigation branches reach here with an Intent; delete and unknown ids leave it
		// null.
		if (intent != null) { mContext.startActivity(intent); }
	}

	/**
	 * Looks up the row's views once per inflated layout, so binding only sets text and listeners.
	 */
	public static class PoolViewHolder extends RecyclerView.ViewHolder {

		protected TextView mTitle, mSize, mType;
		protected Button mAddTest, mShowLog, mShowGraph, mShowTimers;
		protected ImageButton mEditPool, mDeletePool;

		public PoolViewHolder(View view) {
			super(view);
			mTitle = (TextView) view.findViewById(R.id.pool_title);
			mSize = (TextView) view.findViewById(R.id.pool_size);
			mType = (TextView) view.findViewById(R.id.pool_type);
			mAddTest = (Button) view.findViewById(R.id.add_test);
			mShowLog = (Button) view.findViewById(R.id.show_log);
			mShowGraph = (Button) view.findViewById(R.id.show_graph);
			mShowTimers = (Button) view.findViewById(R.id.show_timers);
			mEditPool = (ImageButton) view.findViewById(R.id.edit_pool);
			mDeletePool = (ImageButton) view.findViewById(R.id.delete_pool);
		}

	}

}
