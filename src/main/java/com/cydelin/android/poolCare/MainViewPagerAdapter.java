package com.cydelin.android.poolCare;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Builds the three tab fragments once in the constructor. getItem hands back those same instances
 * each time instead of creating new ones.
 */
public class MainViewPagerAdapter extends FragmentStatePagerAdapter  {

    PoolFragment poolFragment;
    RangesFragment rangesFragment;
    PoolCalculatorFragment poolCalculatorFragment;
    Context mContext;
    String Titles[]; // This will Store the Titles of the Tabs which are Going to be passed when ViewPagerAdapter is created
    int NumbOfTabs; // Store the number of tabs, this will also be passed when the ViewPagerAdapter is created

    // Build a Constructor and assign the passed Values to appropriate values in the class
    public MainViewPagerAdapter(FragmentManager fm, String[] mTitles, int mNumbOfTabs, Context context) {
        super(fm);

        this.Titles = mTitles;
        this.NumbOfTabs = mNumbOfTabs;
        this.mContext = context;
        poolFragment = new PoolFragment();
        rangesFragment = new RangesFragment();
        poolCalculatorFragment = PoolCalculatorFragment.newInstance("Back");
    }

    // This method return the fragment for the every position in the View Pager
    @Override
    public Fragment getItem(int position) {
        // Every position above 1 maps to the calculator.
        if(position == 0)
            return poolFragment;
        else if(position == 1)
            return rangesFragment;
        else
            return poolCalculatorFragment;
    }

    // This method return the titles for the Tabs in the Tab Strip

    @Override
    public CharSequence getPageTitle(int position) {
        // position must be less than Titles.length.
        return Titles[position];
    }

    // This method return the Number of tabs for the tabs Strip

    @Override
    public int getCount() {
        // The count comes from the caller, not from Titles.length, so the two must agree.
        return NumbOfTabs;
    }
}
