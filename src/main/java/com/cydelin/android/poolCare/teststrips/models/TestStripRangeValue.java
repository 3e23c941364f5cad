/*
 * Holds one reading value and the int color shown for it. Both are set once in the constructor and
 * have no setters.
 */
package com.cydelin.android.poolCare.teststrips.models;

public class TestStripRangeValue {

    private float mValue;
    private int   mColor;

    public TestStripRangeValue(float value, int color) {
        this.mValue = value;
        this.mColor = color;
    }

    public float getValue() {
        return mValue;
    }

    public int getColor() {
        return mColor;
    }
}
