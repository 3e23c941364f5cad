/*
 * Shows the user's saved ranges in a swipe-to-refresh list, with a placeholder message when the
 * list is empty and a button that opens CreateRangesActivity. Every reload goes through
 * mSwipeRefreshListener, which asks the adapter for fresh data and then, in the completion
 * callback, switches between list and placeholder and stops the spinner. A reload starts when the
 * view is first built, on a swipe, on return from the create screen, and on login or logout events
 * from the EventBus.
 */
package com.cydelin.android.poolCare;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.parse.ui.events.ParseLoginLogOutEvent;
import com.cydelin.android.poolCare.adapters.RangesRecyclerAdapter;
import com.cydelin.android.poolCare.parse.ParseFinishedLoadListener;
import com.cydelin.android.poolCare.util.helpers.ParseHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RangesFragment extends Fragment {

    /**
     * Request code for the create-ranges screen; onActivityResult reloads only when this code
     * comes back and ignores every other one.
     */
    private static final int REQUEST_CREATE_RANGES = 5001;

    FloatingActionButton mAddRanges;
    SwipeRefreshLayout mSwipeRefreshLayout;
    SwipeRefreshLayout.OnRefreshListener mSwipeRefreshListener;
    RecyclerView mRecyclerView;
    RecyclerView.LayoutManager mLayoutManager;
    RangesRecyclerAdapter mAdapter;
    TextView noRangesDataText;

    public static RangesFragment newInstance() {
        RangesFragment fragment = new RangesFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rangesLayout = inflater.inflate(R.layout.fragment_ranges, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rangesLayout.findViewById(R.id.swipe_refresh);
        mRecyclerView = (RecyclerView) rangesLayout.findViewById(R.id.recycler_ranges);
        noRangesDataText = (TextView)rangesLayout.findViewById(R.id.no_ranges_data);

        // This is the shared reload path. refreshData and onActivityResult call it directly as
        // well as the swipe gesture, so those callers switch the spinner on themselves.
        mSwipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mAdapter.updateData(new ParseFinishedLoadListener() {
                    @Override
                    public void done() {
                        // Visibility is decided only after the load finishes, so the item count
                        // reflects the new data rather than the previous list.
                        updateLayout();
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        };

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // create our adapter and populate with data
        mAdapter = new RangesRecyclerAdapter(getActivity());
        // refreshData uses mSwipeRefreshListener, mSwipeRefreshLayout and noRangesDataText, so
        // this call must stay after they are assigned.
        refreshData();

        // set adapter
        mRecyclerView.setAdapter(mAdapter);

        mAddRanges = (FloatingActionButton)rangesLayout.findViewById(R.id.add_ranges);
        mAddRanges.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent createRangesIntent = new Intent(getActivity(), CreateRangesActivity.class);
                startActivityForResult(createRangesIntent, REQUEST_CREATE_RANGES);
            }

        });

        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.pc_light_blue,
                R.color.pc_blue,
                R.color.pc_dark_blue);
        mSwipeRefreshLayout.setOnRefreshListener(mSwipeRefreshListener);

        return rangesLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from onCreate to onDestroy, longer than the view, so events can
        // arrive while no view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    // Called when a login/logout event is posted
    @Subscribe
    public void onMessageEvent(ParseLoginLogOutEvent event){
        // Without a view (not made yet, or destroyed) onCreateView loads the list later.
        if (getView() != null) refreshData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("RangesFragment", "requestCode => " + requestCode);
        if (requestCode == REQUEST_CREATE_RANGES) {
            // Force a refresh of the list
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (mSwipeRefreshListener != null) {
                        mSwipeRefreshLayout.setRefreshing(true);
                        mSwipeRefreshListener.onRefresh();
                    }
                }
            });
        }
    }

    /**
     * Runs from the load-completion callback. With zero items the list is hidden and the message
     * is shown, so exactly one of the two is visible.
     */
    private void updateLayout() {
        if (mAdapter.getItemCount() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            noRangesDataText.setVisibility(View.GONE);
        }
        else {
            mRecyclerView.setVisibility(View.GONE);
            noRangesDataText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the spinner, starts a reload and picks the empty-list text by login state:
     * no_ranges_data when signed in, no_ranges_data_anonymous otherwise. The spinner change is
     * posted to run later on the UI thread, not immediately.
     */
    private void refreshData() {
        // Post the refresh indicator update to the view's message queue
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });
        mSwipeRefreshListener.onRefresh();
        noRangesDataText.setText(ParseHelper.isLoggedIn()
            ? R.string.no_ranges_data
            : R.string.no_ranges_data_anonymous);
    }
}
