/*
 * A horizontal scroll view holding one TabStrip row. setViewPager fills the row with a bold,
 * upper-case TextView per adapter page and registers a PageListener on the pager. While the pager
 * scrolls, the listener hands the page position and fractional offset to the strip, which redraws
 * its indicator between two tabs, and scrolls this view so the current tab's left edge follows.
 * Tabs are built only in setViewPager, so a change to the adapter's pages needs another call.
 */
package com.cydelin.android.poolCare;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip for a ViewPager: one tab per page titled by the adapter's getPageTitle. A tap on a
 * tab selects its page, and the indicator under the tabs follows the pager while it is swiped.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the indicator colour for the tab at a position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * Sizes are in dp and become pixels through the display density: at density 2.0 the padding is
     * 32 px and the indicator 6 px.
     */
    private static final int TAB_PADDING_DIPS = 16;
    private static final int INDICATOR_THICKNESS_DIPS = 3;

    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    /**
     * Read only while tabs are built, so it must be set before setViewPager to take effect.
     */
    private boolean mDistributeEvenly;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to this view's width when the tabs are narrower, which lets evenly
        // weighted tabs fill the whole row.
        setFillViewport(true);

        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        // Redraws the strip so the new colours show without waiting for a scroll.
        mTabStrip.mColorizer = tabColorizer;
        mTabStrip.invalidate();
    }

    /**
     * Builds the tabs from the pager's adapter. The strip's listener replaces any page change
     * listener set on the pager before.
     */
    public void setViewPager(ViewPager viewPager) {
        // Clearing first keeps repeated calls from adding a second set of tabs.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(new PageListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = mViewPager.getAdapter();
        final int padding = (int) (TAB_PADDING_DIPS * getResources().getDisplayMetrics().density);

        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = new TextView(getContext());
            tabView.setText(adapter.getPageTitle(i));
            tabView.setGravity(Gravity.CENTER);
            tabView.setTypeface(Typeface.DEFAULT_BOLD);
            tabView.setAllCaps(true);
            tabView.setTextColor(Color.WHITE);
            tabView.setPadding(padding, padding, padding, padding);
            if (mDistributeEvenly) {
                // Width 0 with weight 1 gives every tab an equal share of the row; otherwise each
                // tab wraps its text.
                tabView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }

            // The loop variable changes, so each click listener captures its own final copy.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // Marks the starting tab, since onPageSelected has not fired yet for the current page.
            tabView.setSelected(i == mViewPager.getCurrentItem());
            mTabStrip.addView(tabView);
        }
    }

    /**
     * Aligns the tab's left edge with this view's left, moved by the swipe fraction: a tab at left
     * 200 px, 120 px wide, at offset 0.5 scrolls to x 260.
     */
    private void scrollToTab(int position, float positionOffset) {
        View selectedTab = mTabStrip.getChildAt(position);
        // Null when the position has no tab, for example before any tabs exist.
        if (selectedTab != null) {
            scrollTo(selectedTab.getLeft() + (int) (positionOffset * selectedTab.getWidth()), 0);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Both run on every scroll frame, so the indicator and the scroll position move
            // together.
            mTabStrip.moveIndicator(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                mTabStrip.getChildAt(i).setSelected(i == position);
            }
            // An offset of 0 snaps the indicator fully under the selected tab.
            mTabStrip.moveIndicator(position, 0);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * The row of tabs; draws the indicator under the selected tab, sliding towards the next one
     * by the pager's scroll offset.
     */
    private static class TabStrip extends LinearLayout {

        private final Paint mIndicatorPaint = new Paint();
        private final int mIndicatorThickness;
        private TabColorizer mColorizer;
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout does not call onDraw by default; this turns drawing on so the
            // indicator appears.
            setWillNotDraw(false);
            mIndicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);
        }

        void moveIndicator(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Nothing is drawn while the strip has no tab at the selected position.
            View selectedTab = getChildAt(mSelectedPosition);
            if (selectedTab == null) {
                return;
            }
            int left = selectedTab.getLeft();
            int right = selectedTab.getRight();
            View nextTab = getChildAt(mSelectedPosition + 1);
            // Each edge moves toward the next tab by the offset: tab 0 at 0–100 px, tab 1 at
            // 100–260 px, offset 0.25 gives left 25 and right 140.
            if (mSelectionOffset > 0 && nextTab != null) {
                left = (int) (left + mSelectionOffset * (nextTab.getLeft() - left));
                right = (int) (right + mSelectionOffset * (nextTab.getRight() - right));
            }
            // The colorizer is asked for the selected position, so mid-swipe the indicator keeps
            // the left tab's colour; white is used when none is set.
            mIndicatorPaint.setColor(mColorizer != null ? mColorizer.getIndicatorColor(mSelectedPosition) : Color.WHITE);
            // A full-width band of the indicator thickness along the strip's bottom edge, between
            // the interpolated left and right.
            canvas.drawRect(left, getHeight() - mIndicatorThickness, right, getHeight(), mIndicatorPaint);
        }
    }
}
