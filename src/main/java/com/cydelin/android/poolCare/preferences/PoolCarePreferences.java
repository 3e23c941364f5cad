/*
 * A process-wide singleton holds three app settings in the default SharedPreferences, with each
 * key read from a string resource. initialize must run with a Context before any getter or setter,
 * because every one of them dereferences mContext to resolve its key. Each getter passes a Type
 * tag and a default to getPreference and casts the boxed result back. Each setter goes through
 * setPreference, which saves with apply.
 */
package com.cydelin.android.poolCare.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cydelin.android.poolCare.R;

public enum PoolCarePreferences {
	INSTANCE;

	private Context mContext;

	public void initialize(Context context) {
		mContext = context;
	}

	public boolean getShowHelp() {
		return (Boolean) getPreference(R.string.show_help, Type.BOOLEAN, false);
	}

	public void setShowHelp(boolean value) {
		setPreference(R.string.show_help, value, Type.BOOLEAN);
	}

	public String getMeasurements() {
		// The default is also read from resources, so it needs mContext set as well.
		return (String) getPreference(R.string.measurements, Type.STRING,
				mContext.getResources().getString(R.string.measurements_default));
	}

	public void setMeasurements(String value) {
		setPreference(R.string.measurements, value, Type.STRING);
	}

	public boolean getAutoFillResults() {
		return (Boolean) getPreference(R.string.auto_fill_results,
				Type.BOOLEAN, false);
	}

	public void setAutoFillResults(boolean value) {
		setPreference(R.string.auto_fill_results, value, Type.BOOLEAN);
	}

	/**
	 * The Type tag picks the matching typed SharedPreferences getter. defValue must be boxed as
	 * that same type: for BOOLEAN, false boxes to Boolean, while a null would throw on unboxing.
	 */
	private Object getPreference(int resId, Type type, Object defValue) {
		SharedPreferences preferences = getSharedPrefs();
		String key = mContext.getResources().getString(resId);
		switch (type) {
		case BOOLEAN:
			return preferences.getBoolean(key, (Boolean) defValue);
		case STRING:
			return preferences.getString(key, (String) defValue);
		case INT:
			return preferences.getInt(key, (Integer) defValue);
		case FLOAT:
			return preferences.getFloat(key, (Float) defValue);
		}
		return null;
	}

	private void setPreference(int resId, Object val, Type type) {
		SharedPreferences.Editor editor = getSharedPrefs().edit();
		String key = mContext.getResources().getString(resId);
		switch (type) {
		case BOOLEAN:
			editor.putBoolean(key, (Boolean) val);
			break;
		case STRING:
			editor.putString(key, (String) val);
			break;
		case INT:
			editor.putInt(key, (Integer) val);
			break;
		case FLOAT:
			editor.putFloat(key, (Float) val);
			break;
		}
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// getter called next already sees the new value.
		editor.apply();
	}

	private SharedPreferences getSharedPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	enum Type {
		BOOLEAN, STRING, INT, FLOAT
	}
}
