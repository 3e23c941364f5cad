/*
 * Builds the color scale for a four-pad strip as four ranges, added in the order PH, FAC,
 * ALKALINITY, CONDITIONER, so getCount returns 4. Each range is a list of reading values, each
 * paired with the pad color shown at that reading, with values rising through the list. The ranges
 * live in the inherited mColorRanges, so getColorRanges returns them in this add order.
 */
package com.cydelin.android.poolCare.teststrips;

import android.graphics.Color;

import com.cydelin.android.poolCare.teststrips.models.TestStripRange;
import com.cydelin.android.poolCare.teststrips.models.TestStripRangeValue;

import java.util.ArrayList;

public class AquaChekYellow4In1TestStrip extends AbstractTestStrip {

	public AquaChekYellow4In1TestStrip() {
		mColorRanges = new ArrayList<TestStripRange>();

		// One variable is reused for every range, but it is pointed at a new ArrayList before each
		// range. This keeps a list already handed to a TestStripRange from being appended to
		// later.
		ArrayList<TestStripRangeValue> values = new ArrayList<TestStripRangeValue>();
		values.add(new TestStripRangeValue(6.2f, Color.parseColor("#FBAE00")));
		values.add(new TestStripRangeValue(6.8f, Color.parseColor("#E96A03")));
		values.add(new TestStripRangeValue(7.2f, Color.parseColor("#DF3501")));
		values.add(new TestStripRangeValue(7.8f, Color.parseColor("#DF1B03")));
		values.add(new TestStripRangeValue(8.4f, Color.parseColor("#D90118")));
		// The pH scale has five steps, from 6.2 to 8.4, while every other range here starts at
		// 0.0.
		mColorRanges.add(new TestStripRange(ColorRangeType.PH, values));

		values = new ArrayList<TestStripRangeValue>();
		values.add(new TestStripRangeValue(0.0f, Color.parseColor("#FFFCF9")));
		values.add(new TestStripRangeValue(0.5f, Color.parseColor("#E4DED8")));
		values.add(new TestStripRangeValue(1.0f, Color.parseColor("#EFD5D5")));
		values.add(new TestStripRangeValue(3.0f, Color.parseColor("#AE8DD4")));
		values.add(new TestStripRangeValue(5.0f, Color.parseColor("#A069BC")));
		values.add(new TestStripRangeValue(10.0f, Color.parseColor("#7F1B97")));
		mColorRanges.add(new TestStripRange(ColorRangeType.FAC, values));

		values = new ArrayList<TestStripRangeValue>();
		values.add(new TestStripRangeValue(0.0f, Color.parseColor("#DEC310")));
		values.add(new TestStripRangeValue(40.0f, Color.parseColor("#A7A92E")));
		values.add(new TestStripRangeValue(80.0f, Color.parseColor("#899D3C")));
		values.add(new TestStripRangeValue(120.0f, Color.parseColor("#466E32")));
		values.add(new TestStripRangeValue(180.0f, Color.parseColor("#1E5130")));
		values.add(new TestStripRangeValue(240.0f, Color.parseColor("#175258")));
		// Both ALKALINITY and CONDITIONER use much larger readings than pH, with top values of
		// 240.0 and 300.0.
		mColorRanges.add(new TestStripRange(ColorRangeType.ALKALINITY, values));

		values = new ArrayList<TestStripRangeValue>();
		values.add(new TestStripRangeValue(0.0f, Color.parseColor("#E28601")));
		values.add(new TestStripRangeValue(40.0f, Color.parseColor("#D35A01")));
		values.add(new TestStripRangeValue(100.0f, Color.parseColor("#CF111D")));
		values.add(new TestStripRangeValue(150.0f, Color.parseColor("#B00379")));
		values.add(new TestStripRangeValue(300.0f, Color.parseColor("#6D0179")));
		mColorRanges.add(new TestStripRange(ColorRangeType.CONDITIONER, values));
	}

	@Override
	public float getSpaceFactor() {
		// All three strip classes shown return the same 1.35 factor.
		return 1.35f;
	}
}
