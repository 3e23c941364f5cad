/*
 * Tags each TestStripRange with the kind of pad it reads.
 */
package com.cydelin.android.poolCare.teststrips;

public enum ColorRangeType {
	PH, FAC, ALKALINITY, CONDITIONER
}
