package com.cydelin.android.poolCare;

import android.text.InputFilter;
import android.text.Spanned;

public class MinMaxInputFilter implements InputFilter
{

	private double min, max;

	public MinMaxInputFilter(int min, int max)
	{
		this.min = min;
		this.max = max;
	}

	public MinMaxInputFilter(String min, String max)
	{
		this.min = Double.parseDouble(min);
		this.max = Double.parseDouble(max);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		// Builds the text as it would read after the edit, then parses it; with "12" and "5" typed
		// at the end, that is 125.
		try
		{
			String tmp = dest.toString().substring(0, dstart) + dest.toString().substring(dend, dest.toString().length());
			
			double input = Double.parseDouble(tmp.substring(0, dstart) + source.toString() + tmp.substring(dstart, tmp.length()));
			// A value below the minimum is let through while it is being typed: "1" on the way
			// to "15" with a minimum of 10.
			if (isInRange(min, max, input) || isInRange(0, Math.min(min, max), input))
				return null;
		}
		catch (NumberFormatException nfe)
		{}
		
		// Reached for values above the range, or below both it and zero, and for text that does
		// not parse, including empty text; returning "" drops the edit.
		return "";
	}

	private boolean isInRange(double a, double b, double c)
	{
		// Bounds may be given in either order.
		return b > a ? c >= a && c <= b : c >= b && c <= a;
	}

}
