package com.cydelin.android.poolCare.teststrips;

import com.cydelin.android.poolCare.teststrips.models.TestStripRange;

import java.util.ArrayList;

/**
 * Subclasses must fill mColorRanges in their constructor. getCount and getColorRanges depend on
 * it.
 */
public abstract class AbstractTestStrip {

	protected ArrayList<TestStripRange> mColorRanges;

	/**
	 * @return the number of color ranges on this test strip
	 */
	public int getCount() {
		return mColorRanges.size();
	}

	public abstract float getSpaceFactor();

	/**
	 * Returns the live list, so changes by callers affect this strip.
	 */
	public ArrayList<TestStripRange> getColorRanges() {
		return mColorRanges;
	}
}
