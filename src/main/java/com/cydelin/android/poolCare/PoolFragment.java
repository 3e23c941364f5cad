/*
 * Shows the user's pools in a swipe-to-refresh list and swaps in an empty-state message when the
 * adapter holds none. Every load goes through the adapter's updateData, and its done callback sets
 * visibility and stops the spinner. One refresh listener serves manual swipes, the first load in
 * onCreateView, returns from the create-pool screen and login or logout events from the default
 * EventBus. The bus registration lasts from onCreate to onDestroy, so events can arrive while no
 * view exists.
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
import com.cydelin.android.poolCare.adapters.PoolRecyclerAdapter;
import com.cydelin.android.poolCare.parse.ParseFinishedLoadListener;
import com.cydelin.android.poolCare.util.helpers.ParseHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PoolFragment extends Fragment {
    /**
     * Matched in onActivityResult to pick out results coming back from CreatePoolActivity.
     */
    private static final int REQUEST_CREATE_POOL = 4001;

    PoolRecyclerAdapter mAdapter;

    SwipeRefreshLayout mSwipeRefreshLayout;
    FloatingActionButton mAddPool;
    SwipeRefreshLayout.OnRefreshListener mSwipeRefreshListener;

    RecyclerView mRecyclerView;
    RecyclerView.LayoutManager mLayoutManager;

    TextView noPoolDataText;

    public static PoolFragment newInstance() {
        return new PoolFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pool, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_pools);
        noPoolDataText = (TextView) rootView.findViewById(R.id.no_pool_data);

        mSwipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // done runs once the adapter has reloaded, so updateLayout sees the new item count
                // before the spinner is cleared.
                mAdapter.updateData(new ParseFinishedLoadListener() {

                    @Override
                    public void done() {
                        updateLayout();

                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        };

        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Must exist before refreshData, because refreshData calls the listener, which calls
        // mAdapter.updateData.
        mAdapter = new PoolRecyclerAdapter(getActivity());

        // Runs before setAdapter, so the load starts before the list is attached;
        // mSwipeRefreshListener is already assigned above, as this call needs.
        refreshData();

        mRecyclerView.setAdapter(mAdapter);

        mAddPool = (FloatingActionButton) rootView.findViewById(R.id.add_pool);
        mAddPool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CreatePoolActivity.class);
                startActivityForResult(intent, REQUEST_CREATE_POOL);
            }
        });

        mSwipeRefreshLayout.setColorSchemeResources(R.color.pc_light_blue, R.color.pc_blue, R.color.pc_dark_blue);

        mSwipeRefreshLayout.setOnRefreshListener(mSwipeRefreshListener);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tied to the fragment instance rather than its view, so events can come in before
        // onCreateView or after the view is destroyed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    // Reloads the pools when the user logs in or out
    @Subscribe
    public void onMessageEvent(ParseLoginLogOutEvent event) {
        // Without a view (not made yet, or destroyed) onCreateView loads the list later.
        if (getView() != null) refreshData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("PoolFragment", "requestCode => " + requestCode);

        // resultCode is not checked, so the list reloads whether or not a pool was created.
        if (requestCode == REQUEST_CREATE_POOL) {
            // setRefreshing only shows the spinner and does not fire the listener, so onRefresh is
            // called directly right after it.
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
     * For example, with 0 pools the list is GONE and the message VISIBLE; with 1 or more it is the
     * reverse.
     */
    private void updateLayout() {
        if (mAdapter.getItemCount() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            noPoolDataText.setVisibility(View.GONE);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            noPoolDataText.setVisibility(View.VISIBLE);
        }
    }

    private void refreshData() {
        // Only the spinner display is posted; the load itself starts at once on the next line.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                // Refresh to indicate syncing
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });

        mSwipeRefreshListener.onRefresh();

        // Picks the empty-state wording by login state, so anonymous users get their own message.
        noPoolDataText.setText(ParseHelper.isLoggedIn() ? R.string.no_pool_data : R.string.no_pool_data_anonymous);
    }

}
