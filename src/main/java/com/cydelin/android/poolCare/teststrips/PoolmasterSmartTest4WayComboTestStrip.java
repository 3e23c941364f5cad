/*
 * Builds three ranges, added in the order FAC, ALKALINITY, PH, with the same values and colors as
 * the other three-range strip class, so getCount returns 3. Every list pairs rising readings with
 * the pad color shown at each one. A change to one of these tables does not carry over to the
 * other class, because each constructor builds its own lists.
 */
package com.cydelin.android.poolCare.teststrips;

import android.graphics.Color;

import com.cydelin.android.poolCare.teststrips.models.TestStripRange;
import com.cydelin.android.poolCare.teststrips.models.TestStripRangeValue;

import java.util.ArrayList;

public class PoolmasterSmartTest4WayComboTestStrip extends AbstractTestStrip {

	public PoolmasterSmartTest4WayComboTestStrip() {
		mColorRanges = new ArrayList<TestStripRange>();

		// A new list is created before each range, so each TestStripRange keeps a separate value
		// list.
		ArrayList<TestStripRangeValue> values = new ArrayList<TestStripRangeValue>();
		values.add(new TestStripRangeValue(0.0f, Color.parseColor("#FFFCF9")));
		values.add(new TestStripRangeValue(0.5f, Color.parseColor("#E0EDE1")));
		values.add(new TestStripRangeValue(1.0f, Color.parseColor("#DBD7DE")));
		values.add(new TestStripRangeValue(3.0f, Color.parseColor("#BB9FC8")));
		values.add(new TestStripRangeValue(5.0f, Color.parseColor("#A982B6")));
		values.add(new TestStripRangeValue(10.0f, Color.parseColor("#9564AA")));
		mColorRanges.add(new TestStripRange(ColorRangeType.FAC, values));

		values = new ArrayList<TestStripRangeValue>();
		values.add(new TestStripRangeValue(0.0f, Color.parseColor("#DDD170")));
		values.add(new TestStripRangeValue(40.0f, Color.parseColor("#CDCD70")));
		values.add(new TestStripRangeValue(80.0f, Color.parseColor("#A5BD98")));
		values.add(new TestStripRangeValue(120.0f, Color.parseColor("#84ADA6")));
		values.add(new TestStripRangeValue(180.0f, Color.parseColor("#70A8B7")));
		values.add(new TestStripRangeValue(240.0f, Color.parseColor("#649BD7")));
		mColorRanges.add(new TestStripRange(ColorRangeType.ALKALINITY, values));

		// The pH scale runs from 6.2 to 9.0 in six steps. It is added last, so it sits at index 2
		// of getColorRanges.
		values = new ArrayList<TestStripRangeValue>();
		values.add(new TestStripRangeValue(6.2f, Color.parseColor("#C9984B")));
		values.add(new TestStripRangeValue(6.8f, Color.parseColor("#C58960")));
		values.add(new TestStripRangeValue(7.2f, Color.parseColor("#C77F71")));
		values.add(new TestStripRangeValue(7.8f, Color.parseColor("#C9716C")));
		values.add(new TestStripRangeValue(8.4f, Color.parseColor("#CC5F64")));
		values.add(new TestStripRangeValue(9.0f, Color.parseColor("#C74364")));
		mColorRanges.add(new TestStripRange(ColorRangeType.PH, values));
	}

	@Override
	public float getSpaceFactor() {
		// Returns 1.35, the same factor as the other strip classes shown.
		return 1.35f;
	}
}
