/*
 * Pairs a ColorRangeType with a list of value/color points. The constructor keeps the caller's
 * list and the getter returns that same list, so a change made through either reference is seen by
 * the other.
 */
package com.cydelin.android.poolCare.teststrips.models;

import com.cydelin.android.poolCare.teststrips.ColorRangeType;

import java.util.ArrayList;

public class TestStripRange {

    private ColorRangeType mColorRangeType;
    private ArrayList<TestStripRangeValue> mTestStripRangeValues;

    public TestStripRange(ColorRangeType colorRangeType, ArrayList<TestStripRangeValue> testStripRangeValues) {
        this.mColorRangeType = colorRangeType;
        this.mTestStripRangeValues = testStripRangeValues;
    }

    public ColorRangeType getColorRangeType() {
        return mColorRangeType;
    }

    public ArrayList<TestStripRangeValue> getTestStripRangeValues() {
        return mTestStripRangeValues;
    }
}
