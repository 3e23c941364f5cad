/*
 * Shows the names of the saved range sets as a simple divided list. updateData loads them through
 * Ranges.getRangesList sorted by createdAt ascending, replaces the held list and redraws.
 * onBindViewHolder hides the divider on the first row only, so dividers appear between rows and
 * never above the top one.
 */
package com.cydelin.android.poolCare.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseException;
import com.cydelin.android.poolCare.R;
import com.cydelin.android.poolCare.parse.ParseFinishedLoadListener;
import com.cydelin.android.poolCare.parse.dto.Ranges;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that displays a list of ranges options.
 *
 */
public class RangesRecyclerAdapter extends RecyclerView
		.Adapter<RangesRecyclerAdapter.RangesViewHolder> {

	private static final String TAG = PoolRecyclerAdapter.class.getSimpleName();

	Context mContext;
	List<Ranges> mRangesList;

	public RangesRecyclerAdapter(Context context) {
		mContext = context;
		mRangesList = new ArrayList<>();
	}

	/**
	 * On failure the list is emptied and a Toast is shown. The optional listener is notified
	 * whether the load succeeds or fails.
	 */
	public void updateData(final ParseFinishedLoadListener parseFinishedLoadListener) {
		// Oldest first, so "Default Ranges" (made at the first start) leads the list.
		Ranges.getRangesList(mContext, null, null, null, new String[]{"createdAt"}, new boolean[]{true},
				new Ranges.OnRangesLoadListener() {
					@Override
					public void onLoad(List<Ranges> list) {
						mRangesList.clear();
						mRangesList.addAll(list);
						if (parseFinishedLoadListener != null) {
							parseFinishedLoadListener.done();
						}
						notifyDataSetChanged();
					}

					@Override
					public void onError(ParseException error) {
						mRangesList.clear();
						notifyDataSetChanged();
						Log.e(TAG, "Failed to load ranges list: " + error.getMessage());
						Toast.makeText(mContext, "Failed to load ranges list. Please try again",
								Toast.LENGTH_SHORT).show();
						if (parseFinishedLoadListener != null) {
							parseFinishedLoadListener.done();
						}
					}
				});
	}

	@Override
	public RangesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflates with the adapter's context rather than the parent's; passing the parent with
		// attachToRoot false still applies the parent's layout params.
		View view = LayoutInflater.from(mContext)
				.inflate(R.layout.section_ranges, parent, false);
		return new RangesViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RangesViewHolder holder, int position) {
		holder.mTitle.setText(mRangesList.get(position).getName());
		// The divider is set on both branches because a recycled holder may still carry GONE from
		// an earlier bind at position 0.
		if (position == 0) {
			holder.mDivider.setVisibility(View.GONE);
		} else {
			holder.mDivider.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public int getItemCount() {
		return mRangesList.size();
	}

	/**
	 * A non-static inner class, so each holder keeps a reference to its adapter.
	 */
	public class RangesViewHolder extends RecyclerView.ViewHolder {

		protected TextView mTitle;
		protected View mDivider;

		public RangesViewHolder(View view) {
			super(view);
			mTitle = (TextView) view.findViewById(R.id.ranges_title);
			mDivider = view.findViewById(R.id.recycler_divider);
		}
	}
}
