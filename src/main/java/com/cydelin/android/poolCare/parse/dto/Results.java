/*
 * Results is a Parse-backed record of one pool water test. Typed getters and setters map chemistry
 * readings, equipment checks, an algae code, notes and a PNG test-strip image onto the string keys
 * below, and link each record to its Pool. Static query helpers all include the linked pool and
 * switch to the local datastore when the current user is anonymous; list queries answer through
 * OnResultsLoadListener, while the last-record and last-maintenance lookups block and return
 * directly. getChemDosage combines one record with its pool's Ranges, size, style and type into a
 * text report of reading status, a CSI verdict from getCSI and numbered dosing steps whose amounts
 * go through getMeasurements. The date and time strings made by the formatting helpers can be
 * parsed back by getTime, which setDateTakenAt(String) relies on.
 */
package com.cydelin.android.poolCare.parse.dto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.cydelin.android.poolCare.util.helpers.ParseHelper;
import com.cydelin.android.poolCare.util.helpers.SettingsHelper;

import java.io.ByteArrayOutputStream;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Registers this subclass under the Parse class name "Results"; each reading lives in the object's
 * key-value store under one of the FIELD_ keys below rather than in Java fields, so changing a key
 * string stops existing records from matching that key.
 */
@ParseClassName("Results")
public class Results extends ParseObject {

	private static final String TAG = "Results";

    /**
     * Pointer to the owning Pool; every query in this class calls include on this key so the
     * pool's data comes back with each result and getPool can cast it directly.
     */
    public static final String FIELD_POOL = "pool";

	public static final String FIELD_PH = "ph";
	public static final String FIELD_CHLORINE = "chlorine";
	public static final String FIELD_COMBINED_CHLORINE = "combinedChlorine";
	public static final String FIELD_ALKALINITY = "alkalinity";
	public static final String FIELD_CALCIUM_HARDNESS = "calciumHardness";
	public static final String FIELD_CONDITIONER = "conditioner";
	public static final String FIELD_TDS = "tds";
	public static final String FIELD_SALT = "salt";
	public static final String FIELD_PHOSPHATES = "phosphates";
	public static final String FIELD_BORATES = "borates";
	/**
	 * Key used for sorting and for the day, month and year range filters built in
	 * getResultsListData.
	 */
	public static final String FIELD_DATE_TAKEN_AT = "dateTakenAt";
	/**
	 * Holds the ALGAE ordinal written by setAlgae, not a name string.
	 */
	public static final String FIELD_ALGAE_CODE = "algaeCode";
	public static final String FIELD_IS_CLOUDY = "isCloudy";
	/**
	 * Holds the PNG-encoded bytes produced by setTestStripImage.
	 */
	public static final String FIELD_TEST_STRIP_IMAGE = "testStripImage";
	public static final String FIELD_NOTES = "notes";

	/**
	 * getChemDosage treats temp as Fahrenheit, flowRate as gallons and pressure as psi, converting
	 * them with ftoc, gallonsToLitres and psiToBar only for display when the metric setting is on.
	 */
	public static final String FIELD_TEMP = "temp";
	public static final String FIELD_FLOW_RATE = "flowRate";
	public static final String FIELD_PRESSURE = "pressure";
	/**
	 * The two maintenance flags are what getLastBackwashDate and getLastFilterCleanDate search
	 * for.
	 */
	public static final String FIELD_IS_BACKWASHED = "isBackwashed";
	public static final String FIELD_IS_FILTER_CLEANED = "isFilterCleaned";

	/**
	 * Display labels indexed by ALGAE ordinal in getChemDosage, so their order must match the
	 * enum's constant order.
	 */
	public static final String[] ALGAE_OPTIONS = { "None", "Green", "Yellow", "Black" };

	/**
	 * Stored by ordinal, so reordering or inserting constants changes the meaning of every saved
	 * algaeCode.
	 */
	public static enum ALGAE {
		NONE, GREEN, YELLOW, BLACK;

		/**
		 * Compares the lower-cased name against each label; any other text maps to NONE, while a
		 * null name throws NullPointerException at the first toLowerCase call.
		 */
		public static ALGAE fromString(String name) {
			if (name.toLowerCase().equals("none"))
				return NONE;
			else if (name.toLowerCase().equals("green"))
				return GREEN;
			else if (name.toLowerCase().equals("yellow"))
				return YELLOW;
			else if (name.toLowerCase().equals("black"))
				return BLACK;

			return NONE;
		}

		/**
		 * Inverse of ordinal for codes 0 to 3; any other integer yields NONE.
		 */
		public static ALGAE fromInt(int val) {
			switch (val) {
			case 0:
				return NONE;
			case 1:
				return GREEN;
			case 2:
				return YELLOW;
			case 3:
				return BLACK;
			default:
				return NONE;
			}
		}
	}

	/**
	 * Chooses in getMeasurements between weight output (pounds and ounces, or kilograms and grams)
	 * and volume output (gallons, quarts, pints and fluid ounces, or litres and millilitres).
	 */
	public static enum MEASUREMENT_TYPE {
		DRY, LIQUID
	}

	/**
	 * Selects the calendar span that getResultsListData turns into a date window.
	 */
	public static enum CAL_SELECTION {
		DAY, MONTH, YEAR
	}

	/**
	 * Callback for getResultsList; one of its two methods runs per query, and neither runs when
	 * the listener passed in is null.
	 */
	public interface OnResultsLoadListener {
		void onError(ParseException e);

		void onLoad(List<Results> data);
	}

	public double getPh() {
		return getDouble(FIELD_PH);
	}

	public void setPh(double ph) {
		put(FIELD_PH, ph);
	}

	public double getChlorine() {
		return getDouble(FIELD_CHLORINE);
	}

	public void setChlorine(double chlorine) {
		put(FIELD_CHLORINE, chlorine);
	}

	public double getCombinedChlorine() {
		return getDouble(FIELD_COMBINED_CHLORINE);
	}

	public void setCombinedChlorine(double combinedChlorine) {
		put(FIELD_COMBINED_CHLORINE, combinedChlorine);
	}

	public int getAlkalinity() {
		return getInt(FIELD_ALKALINITY);
	}

	public void setAlkalinity(int alkalinity) {
		put(FIELD_ALKALINITY, alkalinity);
	}

	public int getCalciumHardness() {
		return getInt(FIELD_CALCIUM_HARDNESS);
	}

	public void setCalciumHardness(int calciumHardness) {
		put(FIELD_CALCIUM_HARDNESS, calciumHardness);
	}

	public int getConditioner() {
		return getInt(FIELD_CONDITIONER);
	}

	public void setConditioner(int conditioner) {
		put(FIELD_CONDITIONER, conditioner);
	}

	public int getTds() {
		return getInt(FIELD_TDS);
	}

	public void setTds(int tds) {
		put(FIELD_TDS, tds);
	}

	public int getSalt() {
		return getInt(FIELD_SALT);
	}

	public void setSalt(int salt) {
		put(FIELD_SALT, salt);
	}

	public int getPhosphates() {
		return getInt(FIELD_PHOSPHATES);
	}

	public void setPhosphates(int phosphates) {
		put(FIELD_PHOSPHATES, phosphates);
	}

	public int getBorates() {
		return getInt(FIELD_BORATES);
	}

	public void setBorates(int borates) {
		put(FIELD_BORATES, borates);
	}

	public String getNotes() {
		return getString(FIELD_NOTES);
	}

	public void setNotes(String notes) {
		put(FIELD_NOTES, notes);
	}

	public Date getDateTakenAt() {
		return getDate(FIELD_DATE_TAKEN_AT);
	}

	public void setDateTakenAt(Date date) {
		put(FIELD_DATE_TAKEN_AT, date);
	}
	
	/**
	 * Parses a string in the "MM-DD-YYYY h:mm AM" form through getTime before storing it; a string
	 * without three space-separated parts throws ArrayIndexOutOfBoundsException there.
	 */
	public void setDateTakenAt(String date) {
		put(FIELD_DATE_TAKEN_AT, getTime(date));
	}

	public ALGAE getAlgae() {
		// Rebuilds the enum from the stored ordinal via fromInt, so unknown codes come back as
		// NONE.
		return ALGAE.fromInt(getInt(FIELD_ALGAE_CODE));
	}

	public void setAlgae(ALGAE algae) {
		// Stores the ordinal; a null argument throws NullPointerException.
		put(FIELD_ALGAE_CODE, algae.ordinal());
	}

	public boolean isCloudy() {
		return getBoolean(FIELD_IS_CLOUDY);
	}

	public void setCloudy(boolean isCloudy) {
		put(FIELD_IS_CLOUDY, isCloudy);
	}

	/**
	 * Direct cast of the stored pointer; getChemDosage checks the result for null before reading
	 * any pool data.
	 */
	public Pool getPool() {
		return (Pool) get(FIELD_POOL);
	}

	public void setPool(Pool pool) {
		put(FIELD_POOL, pool);
	}

	public double getTemp() {
		return getDouble(FIELD_TEMP);
	}

	public void setTemp(double temp) {
		put(FIELD_TEMP, temp);
	}

	public double getFlowRate() {
		return getDouble(FIELD_FLOW_RATE);
	}

	public void setFlowRate(double flowRate) {
		put(FIELD_FLOW_RATE, flowRate);
	}

	public double getPressure() {
		return getDouble(FIELD_PRESSURE);
	}

	public void setPressure(double pressure) {
		put(FIELD_PRESSURE, pressure);
	}

	public boolean isBackwashed() {
		return getBoolean(FIELD_IS_BACKWASHED);
	}

	public void setAsBackwashed(boolean isBackwashed) {
		put(FIELD_IS_BACKWASHED, isBackwashed);
	}

	public boolean isFilterCleaned() {
		return getBoolean(FIELD_IS_FILTER_CLEANED);
	}

	public void setAsFilterCleaned(boolean isFilterCleaned) {
		put(FIELD_IS_FILTER_CLEANED, isFilterCleaned);
	}

	public Bitmap getTestStripImage() {
		// Reads the raw bytes back; with no stored bytes this returns null, and BitmapFactory also
		// returns null when the bytes cannot be decoded.
		byte[] data = (byte[]) get(FIELD_TEST_STRIP_IMAGE);
		if (data == null)
			return null;

		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public void setTestStripImage(Bitmap bitmap) {
		// A null bitmap leaves any stored image unchanged rather than clearing it. PNG is
		// lossless, so the quality argument of 100 has no effect on the bytes.
		if (bitmap != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			put(FIELD_TEST_STRIP_IMAGE, stream.toByteArray());
		}
	}

	/**
	 * Typed query on the Results class, the starting point for every lookup below.
	 */
	public static ParseQuery<Results> getQuery() {
		return ParseQuery.getQuery(Results.class);
	}

	/**
	 * Builds one query from parallel arrays: the i-th whereField is compared with the i-th
	 * whereValue using the i-th whereType, and the i-th orderField is sorted ascending when the
	 * i-th orderDirection is true. whereTypes, whereValues and orderDirections must be at least as
	 * long as their field arrays or the loops throw ArrayIndexOutOfBoundsException. Results arrive
	 * asynchronously through the listener.
	 */
	public static void getResultsList(String[] whereFields,
			Object[] whereValues, ParseHelper.WHERE_TYPE[] whereTypes, String[] orderFields,
			boolean[] orderDirections, final OnResultsLoadListener onResultsLoadListener) {
		ParseQuery<Results> query = Results.getQuery();

		if (whereFields != null) {
			for (int i = 0; i < whereFields.length; i++) {
				// A null entry in whereTypes throws NullPointerException in this switch; any type
				// not listed adds no constraint.
				switch (whereTypes[i]) {
				case EQUAL_TO:
					query.whereEqualTo(whereFields[i], whereValues[i]);
					break;
				case GREATER_THAN:
					query.whereGreaterThan(whereFields[i], whereValues[i]);
					break;
				case LESS_THAN:
					query.whereLessThan(whereFields[i], whereValues[i]);
					break;
				case GREATER_THAN_OR_EQUAL_TO:
					query.whereGreaterThanOrEqualTo(whereFields[i],
							whereValues[i]);
					break;
				case LESS_THAN_OR_EQUAL_TO:
					query.whereLessThanOrEqualTo(whereFields[i], whereValues[i]);
					break;
				default:
					break;
				}
			}
		}
		
		if (orderFields != null) {			
			for (int i = 0; i < orderFields.length; i++) {
				// Orders are added in array order, so the first field is the primary sort key and
				// later ones only break ties.
				if (orderDirections[i])
					query.addAscendingOrder(orderFields[i]);
				else
					query.addDescendingOrder(orderFields[i]);
			}
		}
		
		// Fetches the pointed-to pool with each result. Anonymous users are then switched to the
		// local datastore, so their readings come from the device rather than the server.
		query.include(FIELD_POOL);
		
		// If user is not logged in, then we are using local datastore
		if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()))
			query.fromLocalDatastore();

		// Runs the query off the calling thread; the callback maps a null exception to onLoad and
		// any failure to onError.
		query.findInBackground(new FindCallback<Results>() {

			@Override
			public void done(List<Results> data, ParseException e) {
				if (onResultsLoadListener != null) {
					if (e == null)
						onResultsLoadListener.onLoad(data);
					else
						onResultsLoadListener.onError(e);
				}
			}
		});

	}

    /**
     * Fetches one pool's results for the calendar day held in cal, ascending by dateTakenAt;
     * getResultsListData zeroes the time fields of the passed calendar and moves it forward a day.
     */
    public static void getDayData(Pool pool, Calendar cal, final OnResultsLoadListener onResultsLoadListener) {
    	getResultsListData(pool, cal, CAL_SELECTION.DAY, onResultsLoadListener);
    }

    /**
     * Covers the whole month containing cal; cal is moved to its first day and then one month
     * forward as a side effect.
     */
    public static void getMonthData(Pool pool, Calendar cal, final OnResultsLoadListener onResultsLoadListener) {
    	getResultsListData(pool, cal, CAL_SELECTION.MONTH, onResultsLoadListener);
    }

    /**
     * Covers the whole year containing cal; cal ends up on the first of January of the following
     * year.
     */
    public static void getYearData(Pool pool, Calendar cal, final OnResultsLoadListener onResultsLoadListener) {
    	getResultsListData(pool, cal, CAL_SELECTION.YEAR, onResultsLoadListener);
    }

    /**
     * Returns the newest record by dateTakenAt across all pools, since no pool constraint is
     * added. getFirst blocks the calling thread until the query finishes, and any ParseException
     * is logged and turned into a null return, so callers must handle null.
     */
    public static Results getLastResults() {			 
		ParseQuery<Results> query = Results.getQuery();		
		query.orderByDescending(Results.FIELD_DATE_TAKEN_AT);
		query.include(FIELD_POOL);
		
		// If user is not logged in, then we are using local datastore
		if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()))
			query.fromLocalDatastore();

		Results results = null;
		try {
			results = query.getFirst();
		} catch (ParseException e) {
			Log.e(TAG, "Failed to retrieve last Results entry: " + e.getMessage());
		}
		
		return results;
    }

	/**
	 * Finds the newest record for this pool with isBackwashed true and formats its date with
	 * format 0 (MM-DD-YYYY). It runs synchronously, and a null result or any exception, including
	 * one thrown by getFirst, produces the literal "NEVER".
	 */
	public static String getLastBackwashDate(Pool pool) {
		ParseQuery<Results> query = Results.getQuery();
		query.whereEqualTo(Results.FIELD_IS_BACKWASHED, true);
		query.whereEqualTo(Results.FIELD_POOL, pool);
		query.orderByDescending(Results.FIELD_DATE_TAKEN_AT);
		query.include(FIELD_POOL);
		
		// If user is not logged in, then we are using local datastore
		if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()))
			query.fromLocalDatastore();

		try {
			Results results = query.getFirst();
			if (results == null)
				return "NEVER";

			return Results.getStringDate(results.getDateTakenAt(), 0);
		} catch (Exception e) {
			Log.e(TAG, "Failed to get most recent backwashed Results: "
					+ e.getMessage());
		}

		return "NEVER";
	}

	/**
	 * Same lookup as getLastBackwashDate but on the isFilterCleaned flag, with the same blocking
	 * call and the same "NEVER" fallback.
	 */
	public static String getLastFilterCleanDate(Pool pool) {
		ParseQuery<Results> query = Results.getQuery();
		query.whereEqualTo(Results.FIELD_IS_FILTER_CLEANED, true);
		query.whereEqualTo(Results.FIELD_POOL, pool);
		query.orderByDescending(Results.FIELD_DATE_TAKEN_AT);
		query.include(FIELD_POOL);
		
		// If user is not logged in, then we are using local datastore
		if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()))
			query.fromLocalDatastore();

		try {
			Results results = query.getFirst();
			if (results == null)
				return "NEVER";

			return Results.getStringDate(results.getDateTakenAt(), 0);
		} catch (Exception e) {
			Log.e(TAG, "Failed to get most recent filter cleaned Results: "
					+ e.getMessage());
		}

		return "NEVER";
	}

	/**
	 * Returns 0 without computing anything when pH, alkalinity, calcium hardness or temp is
	 * negative. temp must be in Celsius, since the Kelvin term below adds 273.15. A zero hardness
	 * or a non-positive adjusted alkalinity makes a log10 term infinite or NaN, and the result
	 * carries that back to the caller.
	 */
	public static double getCSI(double pH, int alkalinity,
			int calciumHardness, double temp, int conditioner,
			int salt, int tds, int borates) {
		double CSI = 0;
		double PPM = 50045.0;

		if (pH >= 0 && alkalinity >= 0 && calciumHardness >= 0 && temp >= 0) {
			// Cyanuric acid (stabilized chlorine) estimate
			double cyanuricAcid = conditioner > 0 ? conditioner : 0;
			// Alkalinity less the cyanurate and borate contributions
			double boronAdjAlkalinity = alkalinity - 0.38772 * cyanuricAcid
					/ (Math.pow(10, 6.83 - pH) + 1.0)
					- borates * 4.63 / (Math.pow(10, 9.11 - pH) + 1.0);

			// With a non-negative salt reading, the sodium chloride estimate is salt less scaled
			// hardness; only a negative salt reading falls back to the TDS estimate. getChemDosage
			// passes salt as at least 0, so its calls always take the salt branch.
			double sodiumChloride;
			if (salt >= 0) {
				// sodium chloride estimate based on salt ppm and hardness ppm
				sodiumChloride = salt - calciumHardness * 1.168;
			} else {
				// sodium chloride estimate based on TDS, hardness, alkalinity,
				// and conditioner levels
				sodiumChloride = tds - (calciumHardness * 1.109 + 1.679
						* boronAdjAlkalinity + cyanuricAcid);
			}

			// 58440 as PPM for sodium chloride, 50045 as PPM for hardness
			double ionicStrength = (1.5 * calciumHardness + alkalinity)
					/ PPM + (sodiumChloride < 0 ? 0 : sodiumChloride) / 58440.0;

			// Example: pH 7.5, alkalinity 100, hardness 300, 25 C and every other input 0 give
			// adjusted alkalinity 100, a negative sodium chloride clamped to 0, ionic strength 550
			// / 50045 ≈ 0.01099, and CSI ≈ 7.5 − 6.9395 + 2.4771 + 2 − 0.2288 − 4.7376 ≈ 0.07.
			CSI = pH
					- 6.9395
					+ Math.log10(calciumHardness)
					+ Math.log10(boronAdjAlkalinity)
					- Math.sqrt(ionicStrength) * 2.56
					/ (Math.sqrt(ionicStrength) * 1.65 + 1.0)
					- 1412.5
					/ (temp + 273.15);
		}

		return CSI;
	}

	/**
	 * Joins getStringDate and getStringTime with one space; with format 0 and 12-hour time the
	 * result is the form getTime(String) parses back.
	 */
	public static String getStringDateTime(Date date, int dateFormat,
			boolean use24Hour) {
		return getStringDate(date, dateFormat) + " "
				+ getStringTime(date, use24Hour);
	}

	/**
	 * Builds h:mm with a two-digit minute in the default time zone. In 12-hour mode Calendar.HOUR
	 * 0 is shown as 12 and AM or PM is appended, so 13:05 gives "1:05 PM" and 00:30 gives "12:30
	 * AM"; in 24-hour mode the unpadded HOUR_OF_DAY is used, giving "13:05" or "0:30".
	 */
	public static String getStringTime(Date date, boolean use24Hour) {
		String morningOrEve = "";
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		// Get AM or PM
		morningOrEve = (cal.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");

		int hour = (cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR));
		String minutesString = String
				.format("%02d", cal.get(Calendar.MINUTE));
		if (!use24Hour) {
			minutesString += " " + morningOrEve;
		} else {
			hour = cal.get(Calendar.HOUR_OF_DAY);
		}

		return  hour + ":" + minutesString;
	}

	/**
	 * Formats in the default time zone: 0 gives MM-DD-YYYY, 1 gives MM-YYYY and 2 gives the year
	 * alone, with month and day zero-padded; any other code returns an empty string.
	 * Calendar.MONTH is zero-based, hence the +1.
	 */
	public static String getStringDate(Date date, int dateFormat) {
		String tmpDate = "";

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		// Format the date
		switch (dateFormat) {
		case 0:
			tmpDate = String.format("%02d", cal.get(Calendar.MONTH) + 1)
					+ "-" + String.format("%02d", cal.get(Calendar.DAY_OF_MONTH)) + "-"
					+ cal.get(Calendar.YEAR);
			break;
		case 1:
			tmpDate = String.format("%02d", cal.get(Calendar.MONTH) + 1)
					+ "-" + cal.get(Calendar.YEAR);
			break;
		case 2:
			tmpDate = String.valueOf(cal.get(Calendar.YEAR));
			break;
		}

		return tmpDate;
	}

    /**
     * Splits on single spaces and expects exactly a date, a time and a meridian, as in "MM-DD-YYYY
     * h:mm PM"; the time and meridian are joined again with a space for the two-argument overload.
     */
    public static Date getTime(String dateTime) {
    	String[] splitDateTime = dateTime.split(" ");
    	return getTime(splitDateTime[0], splitDateTime[1] + " " + splitDateTime[2]);
    }
    
    /**
     * Parses a MM-DD-YYYY date and an h:mm AM/PM time in the default time zone, with seconds and
     * milliseconds zeroed. The time must end in a space and a two-letter meridian, and non-numeric
     * parts throw NumberFormatException. Example: "1:05 PM" splits into "1" and "05 PM", the
     * meridian is " PM", the hour becomes 13 and the minute text is "05".
     */
    public static Date getTime(String date, String time) {
		String dateSeparator = "-";
		String timeSeparator = ":";
		String[] dtParts = date.split(dateSeparator);
		String[] timeParts = time.split(timeSeparator);

		// timeSeparator is reused here as the space that precedes the meridian, so the comparison
		// below is against " AM".
		timeSeparator = " ";
		String meridian = timeSeparator + timeParts[1].substring(timeParts[1].length() - 2);

		// Initialize and set the date
		Calendar cal = Calendar.getInstance();
		// Calendar months are zero-based, so the parsed month is reduced by one.
		int month = Integer.parseInt(dtParts[0]) - 1;
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dtParts[1]));
		cal.set(Calendar.YEAR, Integer.parseInt(dtParts[2]));

		// Set the time
		if (meridian.equals(timeSeparator + "AM")) {
			// 12 AM becomes hour 0; every non-AM hour except 12 gets 12 added, so 12 PM stays 12
			// and 1 PM becomes 13.
			if (timeParts[0].equals("12"))
				timeParts[0] = "0";
		} else {
			if (!timeParts[0].equals("12")) {
				int hour = Integer.parseInt(timeParts[0]);
				hour += 12;
				timeParts[0] = String.valueOf(hour);
			}
		}
		cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(timeParts[0]));
		// Drops the trailing space and two-letter meridian to leave only the minute digits.
		cal.set(Calendar.MINUTE, Integer.valueOf(timeParts[1].substring(0, timeParts[1].length() - 3)));
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		return cal.getTime();
    }
    
    
	/**
	 * Instance forms that format this record's dateTakenAt through the static helpers, so the
	 * record must have that date set.
	 */
	public String getStringDateTime(int dateFormat, boolean use24Hour) {
		return getStringDate(dateFormat) + " "
				+ getStringTime(use24Hour);
	}

	public String getStringTime(boolean use24Hour) {		
		return getStringTime(getDateTakenAt(), use24Hour);
	}

	public String getStringDate(int dateFormat) {		
		return getStringDate(getDateTakenAt(), dateFormat);
	}

	/**
	 * Builds the text shown by showRecommendations: a status line per measured reading compared
	 * with the pool's Ranges, the CSI verdict and notes, then numbered dosing steps and a closing
	 * disclaimer. Step 1 is reserved for borates, alkalinity or pH; later steps cover an algae or
	 * cloudiness shock, or else chlorine, conditioner and TDS, and then salt, phosphates and
	 * hardness. With no linked pool it shows a toast and returns an empty string.
	 */
	public String getChemDosage(Context context) {
		Pool pool = getPool();
		if (pool == null) {
			Toast.makeText(context, "Failed to retrieve pool data.  Please try again.", Toast.LENGTH_LONG).show();
			return "";
		}
		double size = pool.getSize(context);
		String style = pool.getStyle();
		String type = pool.getType();

		Ranges ranges = pool.getRanges();

		boolean isMetric = SettingsHelper.isMetric(context);

		// Divides a metric pool size by Pool.LITERS_IN_GALLON before any dose is computed, so
		// every formula below works from the converted figure; output units are chosen later by
		// getMeasurements.
		if (isMetric)
			size /= Pool.LITERS_IN_GALLON;

		double phLow = ranges.getPhStart();
		double phHigh = ranges.getPhEnd();
		int chlorineLow = ranges.getChlorineStart();
		int chlorineHigh = ranges.getChlorineEnd();
		int alkalinityLow = ranges.getAlkalinityStart();
		int alkalinityHigh = ranges.getAlkalinityEnd();
		int calcHardLow = ranges.getCalciumHardnessStart();
		int calcHardHigh = ranges.getCalciumHardnessEnd();
		int chlorineCondNeededLow = ranges.getConditionerStart();
		int chlorineCondNeededHigh = ranges.getConditionerEnd();
		int saltCondNeededLow = ranges.getConditionerSaltStart();
		int saltCondNeededHigh = ranges.getConditionerSaltEnd();
		int tdsLow = ranges.getTdsStart();
		int tdsHigh = ranges.getTdsEnd();
		int saltLow = ranges.getSaltStart();
		int saltHigh = ranges.getSaltEnd();
		int phosLow = ranges.getPhosphatesStart();
		int phosHigh = ranges.getPhosphatesEnd();
		int boratesLow = ranges.getBoratesStart();
		int boratesHigh = ranges.getBoratesEnd();
		// Percentages from Ranges are divided by 100, so 10 becomes 0.1, the divisor used in the
		// chlorine doses later.
		double powderedChlorinePercent = Double
				.valueOf(ranges.getPowderChlorinePercentage()) / 100;
		double liquidChlorinePercent = Double.valueOf(ranges
				.getLiquidChlorinePercentage()) / 100;

		double pH = getPh();
		double temperature = getTemp();
		double flowRate = getFlowRate();
		double pressure = getPressure();
		double chlorine = getChlorine();
		double combinedChlorine = getCombinedChlorine();
		int alkalinity = getAlkalinity();
		int calciumHardness = getCalciumHardness();
		int chlorineCond = getConditioner();
		int tds = getTds();
		int salt = getSalt();
		int phos = getPhosphates();
		int borates = getBorates();
		Results.ALGAE algae = getAlgae();
		boolean isCloudy = isCloudy();
		boolean isBackwashed = isBackwashed(); 
		boolean isFilterCleaned = isFilterCleaned(); 
		String notes = getNotes();

		// Status summary; a negative reading leaves its line out.
		String recs = "";

		// Each ranged reading is labelled Too Low below the range start, Too High above the range
		// end, and Balanced within both bounds inclusive.
		if (pH >= 0)
			recs += "pH: "
					+ pH
					+ (pH < phLow ? " - Too Low" : (pH > phHigh ? " - Too High"
							: " - Balanced"));
		if (chlorine >= 0)
			recs += "\nChlorine: "
					+ chlorine
					+ (chlorine < chlorineLow ? " - Too Low" : (chlorine > chlorineHigh ? " - Too High"
							: " - Balanced"));
		if (combinedChlorine >= 0)
			recs += "\nCombined Chlorine: " + combinedChlorine;
		if (alkalinity >= 0)
			recs += "\nAlkalinity: "
					+ alkalinity
					+ (alkalinity < alkalinityLow ? " - Too Low" : (alkalinity > alkalinityHigh ? " - Too High"
							: " - Balanced"));
		if (calciumHardness >= 0)
			recs += "\nCalcium Hardness: "
					+ calciumHardness
					+ (calciumHardness < calcHardLow ? " - Too Low" : (calciumHardness > calcHardHigh ? " - Too High"
							: " - Balanced"));
		// Conditioner uses the salt or the chlorine range depending on pool type; for any other
		// type string both comparisons fail and the label is Balanced.
		if (chlorineCond >= 0)
			recs += "\nConditioner: "
					+ chlorineCond
					+ ((type.equals("Salt") && chlorineCond < saltCondNeededLow) || (type
							.equals("Chlorine") && chlorineCond < chlorineCondNeededLow) ? " - Too Low"
							: ((type.equals("Salt") && chlorineCond > saltCondNeededHigh) || (type
									.equals("Chlorine") && chlorineCond > chlorineCondNeededHigh)) ? " - Too High"
									: " - Balanced");
		if (tds >= 0)
			recs += "\nTDS: "
					+ tds
					+ (tds < tdsLow ? " - Too Low" : (tds > tdsHigh ? " - Too High"
							: " - Balanced"));
		// Salt is listed only for pools whose type is "Salt".
		if (type.equals("Salt") && salt >= 0)
			recs += "\nSalt: "
					+ salt
					+ (salt < saltLow ? " - Too Low" : (salt > saltHigh ? " - Too High"
							: " - Balanced"));
		if (phos >= 0)
			recs += "\nPhosphates: "
					+ phos
					+ (phos < phosLow ? " - Too Low" : (phos > phosHigh ? " - Too High"
							: " - Balanced"));
		if (borates >= 0)
			recs += "\nBorates: "
					+ borates
					+ (borates < boratesLow ? " - Too Low" : (borates > boratesHigh ? " - Too High"
							: " - Balanced"));
		// Algae and cloudiness are always listed, the algae by the ALGAE_OPTIONS label for the
		// stored code.
		recs += "\nAlgae: " + Results.ALGAE_OPTIONS[ algae.ordinal() ];
		recs += "\nCloudy: " + ((isCloudy) ? "Yes" : "No");

		// Up to two decimals without trailing zeros, so 25.0 prints as 25 and 1.034 as 1.03.
		final DecimalFormat df = new DecimalFormat("0.##");
		df.setRoundingMode(RoundingMode.HALF_EVEN);

		if (temperature >= 0)
			recs += "\nTemp: "
					+ df.format(isMetric ? ftoc(temperature) : temperature);
		if (flowRate >= 0)
			recs += "\nFlow Rate: "
					+ df.format(isMetric ? gallonsToLitres(flowRate) : flowRate);
		if (pressure >= 0)
			recs += "\nPressure: " + df.format(isMetric ? psiToBar(pressure) : pressure);

		recs += "\nBackwashed: " + (isBackwashed ? "Yes" : "No");
		recs += "\nFilter Cleaned: " + (isFilterCleaned ? "Yes" : "No");

		// Unmeasured conditioner, salt, TDS and borates are passed as 0 so they drop out of the
		// CSI terms, while a negative pH, alkalinity or hardness, or a temperature below 32 F,
		// makes getCSI return 0.
		double CSI = Results.getCSI(pH, alkalinity, calciumHardness,
				ftoc(temperature), (chlorineCond > -1 ? chlorineCond : 0),
				(salt > -1 ? salt : 0), (tds > -1 ? tds : 0),
				(borates > -1 ? borates : 0));

		final DecimalFormat dfCSI = new DecimalFormat("0.00");
		dfCSI.setRoundingMode(RoundingMode.HALF_EVEN);

		// Infinite or NaN values, such as from zero hardness, print no CSI line. Beyond ±0.6 the
		// line reads Scale or Corrosion; otherwise Balanced is printed unless CSI is exactly 0
		// with an input missing, which is the value getCSI returns when it skips the formula.
		if (!(Double.isInfinite(CSI) || Double.isNaN(CSI))) {
			if (CSI > 0.6)
				recs += "\nCSI: " + dfCSI.format(CSI) + " - Scale";
			else if (CSI < -0.6)
				recs += "\nCSI: " + dfCSI.format(CSI) + " - Corrosion";
			else if (CSI != 0
					|| (pH >= 0 && alkalinity >= 0 && calciumHardness >= 0 && temperature >= 0))
				recs += "\nCSI: " + dfCSI.format(CSI) + " - Balanced";
		}
		
		// Empty notes add nothing to the report.
		if (!notes.equals(""))
			recs += "\nNotes - " + notes;

		recs += "\n\nRECOMMENDATIONS\n";

		// The first recommendation block always writes a literal 1, so later steps start at 2;
		// that block decrements step again when it has nothing to say.
		int step = 1;
		step++;

		String line = "";

		// Borates are checked before alkalinity and pH, and a low or high borate reading replaces
		// that whole block. Example: with a borate range of 30 to 50 and a reading of 20 on a size
		// of 20000, the average is 40, the deficiency 20, and the dose 2 × 20 × 12 = 480 oz, shown
		// as 30 LBs.
		if (borates < 30 && borates >= 0) {
			// The range ends are summed and halved as integers before widening to double, so a
			// range of 30 to 51 averages to 40.
			double avg = (boratesLow + boratesHigh) / 2;
			int deficiency = (int) (avg - borates);
			int target = (int) ((deficiency / 10.0) * (size / 1000.0) * 12.0);

			line += "\n" + 1 + ": ADD "
					+ getMeasurements(MEASUREMENT_TYPE.DRY, target, context)
					+ " Borax or Sodium Tetraborate Decahydrate. "
					+ "POUR DIRECTLY TO POOL UNLESS OTHERWISE STATED ON PRODUCT."
					+ " Disperse around pool perimeter. Retest in 4 hours. Especially the pH as borax will raise pH levels.\n\nWAIT 30 MINUTES BEFORE ADDING OTHER CHEMICALS\n";
		} else if (borates > 50) {
			// Borates above 50 only get a dilution note; readings from 30 to 50, and negative
			// ones, go on to the alkalinity and pH checks.
			line += "\n" + 1
					+ ":To lower borates in the water, add more water to the pool.";
		} else {
			boolean useAlkalinity = true;

			// Alkalinity is checked before pH
			if (alkalinity < alkalinityLow && alkalinity >= 0) {
				// Low alkalinity is handled before pH. Bicarbonate is dosed when pH is not high,
				// or when alkalinity is at most half its range start; when pH is high and
				// alkalinity only moderately low, no chemical is added.
				if (alkalinity <= alkalinityLow / 2 && pH > phHigh) {
					line += "\n" + 1
							+ ": Alkalinity is SEVERELY low. Even though the pH is high, it is not enough to balance the Alkalinity.";
					useAlkalinity = true;
				} else if (pH > phHigh) {
					line += "\n"
							+ 1
							+ ": Although your Alkalinity is low, your pH is high enough to where these two results should balance themselves out. ";
					useAlkalinity = false;
				} else {
					line += "\n" + 1 + ":";
					useAlkalinity = true;
				}

				if (useAlkalinity) {
					// The dose in ounces is the gap to the range midpoint times 2.4 per 10000 of
					// size. Example: range 80 to 120, reading 60, size 20000 gives 40 × 2 × 2.4 =
					// 192 oz, shown as 12 LBs.
					double avg = (alkalinityLow + alkalinityHigh) / 2;
					double deficiency = avg - alkalinity;
					int ozs = (int) (deficiency * ((size / 10000.0) * 2.4));
					line += " ADD " + getMeasurements(MEASUREMENT_TYPE.DRY, ozs, context)
							+ " Sodium Bicarbonate (Alkalinity Up). "
							+ "POUR DIRECTLY TO POOL UNLESS OTHERWISE STATED ON PRODUCT."
							+ " Disperse around pool perimeter.";
				}

				line += " Retest in 4 hours.\n\nWAIT 30 MINUTES BEFORE ADDING OTHER CHEMICALS\n";
			} else if (pH < phLow && pH >= 0) {
				// Soda ash is dosed unless alkalinity is above its range and pH is at least 90% of
				// its range start, 6.48 for a start of 7.2.
				if (pH < (phLow * .90) && alkalinity > alkalinityHigh) {
					line += "\n" + 1 + ": pH is SEVERELY low. Even though the Alkalinity is high, it is not enough to balance the pH.";
					useAlkalinity = true;
				} else if (alkalinity > alkalinityHigh) {
					line += "\n"
							+ 1
							+ ": Although your pH is low, your Alkalinity is high enough to where these two results should balance themselves out. ";
					useAlkalinity = false;
				} else {
					line += "\n" + 1 + ":";
					useAlkalinity = true;
				}

				if (useAlkalinity) {
					int ouncesPer10kGallons = 12;
					// Within 0.2 below the range start the rate drops from 12 to 8 oz per 10000,
					// so a size of 20000 gets 16 oz instead of 24.
					if (pH >= phLow - .2 && pH < phLow) {
						ouncesPer10kGallons = 8;
					}

					int ounces = (int) ((size / 10000.0) * ouncesPer10kGallons);

					line += " ADD "
							+ getMeasurements(MEASUREMENT_TYPE.DRY, ounces, context)
							+ " Sodium Carbonate (Soda Ash or powdered pH+). "
							+ "POUR DIRECTLY TO POOL UNLESS OTHERWISE STATED ON PRODUCT."
							+ " Disperse around pool perimeter.";
				}
				line += " Retest in 4 hours.\n\nWAIT 30 MINUTES BEFORE ADDING OTHER CHEMICALS\n";
			} else {
				// both alkalinity and pH are fine
				if (alkalinity <= alkalinityHigh && !(pH > phHigh)) {
					// Neither alkalinity nor pH needs work, so step returns to 1 and the next
					// block numbers itself from there.
					step--;
				} else {
					// Reached when alkalinity or pH is above its range; the first branch writes
					// only an explanatory note, and otherwise an acid dose follows.
					if (alkalinity <= alkalinityLow
							&& !(pH > phHigh)
							&& !(alkalinity == alkalinityLow && pH > phHigh + .4)
							&& !(pH == phLow && alkalinity > alkalinityHigh + 100)) {
						if (alkalinity == alkalinityLow) {
							line += "\n"
									+ 1
									+ ": Since the Alkalinity is at the low end of the OK range, it should slowly bring down the pH.";
						} else if (pH == phLow) {
							line += "\n"
									+ 1
									+ ": Since the pH is at the low end of the OK range, it should slowly bring down the Alkalinity.";
						} else {
							line += (pH > phHigh ? ("\n"
									+ 1 + ": Since the pH is high")
									: ("\n" + 1 + ": Since the pH is low"))
									+ " and the Alkalinity is "
									+ (alkalinity > alkalinityHigh ? "high" : "low")
									+ " these two results should balance themselves out.";
						}
					} else {
						// bring down pH

						if (style.equals("IG")) {
							// Style "IG" gets liquid acid at 12, 16 or 24 oz per 10000 as pH sits
							// within range, up to 0.2 above the range end, or further above; a pH
							// below the range start leaves the rate at 0, which the formatter
							// shows as its one-unit minimum.
							int ouncesPer10kGallons = 0;
							if (pH >= phLow && pH < phHigh)
								ouncesPer10kGallons = 12;

							if (pH >= phHigh && pH < phHigh + .2)
								ouncesPer10kGallons = 16;

							if (pH >= phHigh + .2)
								ouncesPer10kGallons = 24;

							int ounces = (int) ((size / 10000.0) * ouncesPer10kGallons);

							line += "\n"
									+ 1
									+ ": ADD "
									+ getMeasurements(MEASUREMENT_TYPE.LIQUID, ounces, context)
									+ " Hydrochloric Acid (Muriatic Acid or liquid pH-). "
									+ "POUR DIRECTLY TO POOL UNLESS OTHERWISE STATED ON PRODUCT."
									+ " Disperse around pool perimeter.";
						} else {
							// Other styles get dry acid at 15, 20 or 30 oz per 10000 under the
							// same three pH bands.
							int ouncesPer10kGallons = 0;
							if (pH >= phLow && pH < phHigh)
								ouncesPer10kGallons = 15;

							if (pH >= phHigh && pH < phHigh + .2)
								ouncesPer10kGallons = 20;

							if (pH >= phHigh + .2)
								ouncesPer10kGallons = 30;

							int ounces = (int) ((size / 10000.0) * ouncesPer10kGallons);

							line += "\n"
									+ 1
									+ ": ADD "
									+ getMeasurements(MEASUREMENT_TYPE.DRY, ounces, context)
									+ " Dry Acid (Sodium Bisulfate or powdered pH-). "
									+ "POUR DIRECTLY TO POOL UNLESS OTHERWISE STATED ON PRODUCT."
									+ " Disperse around pool perimeter.";
						}
					}

					line += " Retest in 4 hours.\n\nWAIT 30 MINUTES BEFORE ADDING OTHER CHEMICALS";
				}
			}
		}

		// Algae takes precedence over cloudiness, and either one replaces the chlorine,
		// conditioner and TDS steps; the salt, phosphate and hardness steps further down still
		// follow.
		if (algae != ALGAE.NONE) {
			switch (algae) {
			case GREEN:
				line += "\n\n" + step + ":";
				step++;
				// The shock dose below raises chlorine to 15. Example: chlorine 1, size 20000 and
				// a 50% powder give 14 / (1000000 / 166800) / 0.5 × 16 ≈ 74.7, truncated to 74 oz,
				// shown as 4 LBs and 10 OZs. A reading above 15 makes the figure negative, which
				// the dry formatter shows as its one-unit minimum.
				line += " For green algae, after balancing the pH, shock the pool with powdered chlorine.";
				// Powdered chlorine needed to shock the pool to 15 ppm
				int chlorineNeeded = (int) ((15.0 - chlorine)
						/ (1000000.0 / (8.34 * size)) / powderedChlorinePercent * 16.0);
				line += "\n\nPOWDERED CHLORINE SHOCK:\n";
				line += "\tADD "
						+ getMeasurements(MEASUREMENT_TYPE.DRY, chlorineNeeded, context)
						+ " powdered (di-chlor compound) chlorine.";
				// Salt pools additionally get super-chlorination instructions that can stand in
				// for the powder or add to it.
				if (type.equals("Salt")) {
					line += "\n\nSALT USERS:\n";
					line += "\tTURN the salt system to SHOCK or SUPER-CHLORINATE (or 100% chlorine generation). This will effectively do the same as the the powdered chlorine shock treatment. If you want to add powdered chlorine "
							+ "as well, this will help.  RETEST CHLORINE GENERATION in an hour or so though, to make sure the chlorine level is well above 10ppm.  Consult with your salt system's user manual for more information on super-chlorination.";
					line += "\n\n*MAKE SURE SALT LEVEL IS GOOD. IF IT IS NOT THERE WILL BE DIRECTIONS BELOW TO FIX YOUR SALT LEVEL.*";
				}

				// Each step prints step and then increments it, keeping the numbering consecutive
				// for the blocks that follow.
				line += "\n\n" + step + ":";
				step++;
				line += " ADD Liquid Algaecide to the pool along with the shock treatment to kill the green algae. Please read the algaecide bottle for recommended dosage for your pool.";

				line += "\n\n" + step + ":";
				step++;
				line += " SCRUB pool in the areas where the algae is if necessary and run the pool filtration system for 24 hours.  Make sure there is no algae coming back in the return water coming back into the pool. "
						+ "If there is, you will need to clean and check your filter for damages/holes.";

				line += "\n\n" + step + ":";
				step++;
				line += " RETEST water after the 24 hour period.  Most if not all the algae should be gone by this time.";
				break;
			case YELLOW:
				// chlorineNeeded is declared in the GREEN case but is in scope for the whole
				// switch block, so it is assigned afresh here.
				line += "\n\n" + step + ":";
				step++;
				line += " For yellow algae, after balancing the pH, shock the pool with powdered chlorine.";
				// Powdered chlorine needed to shock the pool to 15 ppm
				chlorineNeeded = (int) ((15.0 - chlorine)
						/ (1000000.0 / (8.34 * size)) / powderedChlorinePercent * 16.0);
				line += "\n\nPOWDERED CHLORINE SHOCK:\n";
				line += "\tADD "
						+ getMeasurements(MEASUREMENT_TYPE.DRY, chlorineNeeded, context)
						+ " powdered (di-chlor compound) chlorine.";
				if (type.equals("Salt")) {
					line += "\n\nSALT USERS:\n";
					line += "\tTURN the salt system to SHOCK or SUPER-CHLORINATE (or 100% chlorine generation). This will effectively do the same as the the powdered chlorine shock treatment. If you want to add powdered chlorine as well, this will help.  RETEST CHLORINE GENERATION in an hour or so though, to make sure the chlorine level is well above 10ppm.  Consult with your salt system's user manual for more information on super-chlorination.";
					line += "\n\n*MAKE SURE SALT LEVEL IS GOOD. IF IT IS NOT THERE WILL BE DIRECTIONS BELOW TO FIX YOUR SALT LEVEL.*";
				}

				line += "\n\n" + step + ":";
				step++;
				line += " ADD COPPER Algaecide to the pool along with the shock treatment to kill the yellow algae. Please read the COPPER algaecide bottle for recommended dosage for your pool.";

				line += "\nNOTE: Copper algaecide is stronger than regular algaecide in that the copper metal traces have a stronger affect on yellow algae.";

				line += "\n\n" + step + ":";
				step++;
				line += " SCRUB pool in the areas where the algae is if necessary and run the pool filtration system for 24 hours.  Make sure there is no algae coming back in the return water coming back into the pool. "
						+ "If there is, you will need to clean and check your filter for damages/holes.";

				line += "\n\n" + step + ":";
				step++;
				line += " RETEST water after the 24 hour period.  Most if not all the algae should be gone by this time.";
				break;
			// Black algae puts scrubbing before the shock and waits 24 hours before the specialty
			// algaecide.
			case BLACK:

				line += "\n\n" + step + ":";
				step++;

				line += " SCRUB pool first in the areas where the algae is. You will want to scrub the black algae as often as you can to remove the"
						+ " strong caps that protect the roots of the algae plant.";

				line += "\n\n" + step + ":";
				step++;
				line += " For black algae, after balancing the pH, shock the pool with powdered chlorine.";
				// Powdered chlorine needed to shock the pool to 15 ppm
				chlorineNeeded = (int) ((15.0 - chlorine)
						/ (1000000.0 / (8.34 * size)) / powderedChlorinePercent * 16.0);
				line += "\n\nPOWDERED CHLORINE SHOCK:\n";
				line += "\tADD "
						+ getMeasurements(MEASUREMENT_TYPE.DRY, chlorineNeeded, context)
						+ " powdered (di-chlor compound) chlorine.";
				if (type.equals("Salt")) {
					line += "\n\nSALT USERS:\n";
					line += "\tTURN the salt system to SHOCK or SUPER-CHLORINATE (or 100% chlorine generation). This will effectively do the same as the the powdered chlorine shock treatment. If you want to add powdered chlorine as well, this will help.  RETEST CHLORINE GENERATION in an hour or so though, to make sure the chlorine level is well above 10ppm.  Consult with your salt system's user manual for more information on super-chlorination.";
					line += "\n\n*MAKE SURE SALT LEVEL IS GOOD. IF IT IS NOT THERE WILL BE DIRECTIONS BELOW TO FIX YOUR SALT LEVEL.*";
				}

				line += "\n\n" + step + ":";
				step++;
				line += " RUN filtration system for 24 hours from this point.  During this time, continue to scrub the black aglae spots in order to expose the roots so the shock treats will kill it.";

				line += "\n\n" + step + ":";
				step++;
				line += " ADD Black Algaecide (Black Algae Killer) after the 24 hours and continue to run the filtration system. Please read the black algaecide bottle for recommended dosage for your pool.";

				line += "\n\n" + step + ":";
				step++;
				line += " RETEST water after the 24 hour period.  Most if not all the algae should be gone by this time.";
				break;
			default:
				break;
			}
		} else if (isCloudy) {
			// Cloudiness without algae gets the same shock dose plus a clarifier step.
			line += "\n\n" + step + ":";
			step++;

			line += " After the pH has been balanced in the pool, shock the pool with chlorine in order to help clear the cloudiness. Cloudiness will occur "
					+ "when the pH is unbalanced or when a shock treatment is needed.";

			// Powdered chlorine needed to shock the pool to 15 ppm
			int chlorineNeeded = (int) ((15.0 - chlorine)
					/ (1000000.0 / (8.34 * size)) / powderedChlorinePercent * 16.0);
			line += "\n\nPOWDERED CHLORINE SHOCK:\n";
			line += "\tADD "
					+ getMeasurements(MEASUREMENT_TYPE.DRY, chlorineNeeded, context)
					+ " powdered (di-chlor compound) chlorine.";
			if (type.equals("Salt")) {
				line += "\n\nSALT USERS:\n";
				line += "\tTURN the salt system to SHOCK or SUPER-CHLORINATE (or 100% chlorine generation). This will effectively do the same as the the powdered chlorine shock treatment. If you want to add powdered chlorine as well, this will help.  RETEST CHLORINE GENERATION in an hour or so though, to make sure the chlorine level is well above 10ppm.  Consult with your salt system's user manual for more information on super-chlorination.";
				line += "\n\n*MAKE SURE SALT LEVEL IS GOOD. IF IT IS NOT THERE WILL BE DIRECTIONS BELOW TO FIX YOUR SALT LEVEL.*";
			}

			line += "\n\n" + step + ":";
			step++;

			line += " ADD liquid Water Clarifier to the pool. Pour all around the pool. Consult the instructions on the clarifier bottle for the exact dosage amounts.";
		} else {

			// Chlorine out of range
			if (chlorine >= 0
					&& (chlorine > chlorineHigh || chlorine < chlorineLow)) {
				// Only a measured chlorine outside the range produces a step; low chlorine gives
				// liquid, powder and tablet options, high chlorine only a swimming caution.
				line += "\n\n" + step + ":";
				if (chlorine < chlorineLow) {
					line += " ADD chlorine.\n";
					// Midpoint target from an integer average of the range ends; a range of 1 to 3
					// gives 2.
					double avg = (chlorineLow + chlorineHigh) / 2;
					double deficiency = avg - chlorine;
					// Liquid dose in fluid ounces. Example: reading 0.5 against a midpoint of 2,
					// size 20000 and a 10% liquid give 1.5 / 50 / 0.1 × 128 = 38.4, truncated to
					// 38, shown as 1 QT and 6 FL OZs.
					int liquidTarget = (int) ((deficiency / (1000000.0 / size))
							/ liquidChlorinePercent * 128.0);
					line += "\nLIQUID CHLORINE USERS:\n";
					line += "\tADD "
							+ getMeasurements(MEASUREMENT_TYPE.LIQUID, liquidTarget, context)
							+ " liquid chlorine.";
					// The powder dose uses the same 8.34-scaled divisor as the shock formula,
					// converted to ounces by × 16.
					int powderedTarget = (int) ((deficiency / (1000000.0 / (size * 8.34)))
							/ powderedChlorinePercent * 16.0);
					line += "\n\nPOWDERED CHLORINE USERS:\n";
					line += "\tADD "
							+ getMeasurements(MEASUREMENT_TYPE.DRY, powderedTarget, context)
							+ " powdered (di-chlor compound) chlorine.";
					line += "\nTABLET USERS:\n";
					line += "\tFill up your floater/dispenser with tablets!\n\n";

					line += "IF USING LIQUID OR POWDERED CHLORINE, "
							+ "POUR DIRECTLY TO POOL UNLESS OTHERWISE STATED ON PRODUCT."
							+ " Disperse around pool perimeter.";
					line += "\n\nWAIT 30 MINUTES BEFORE ADDING OTHER CHEMICALS";
				} else if (chlorine > chlorineHigh) {
					line += " Caution with swimming! It's usually best to wait 4 hours before swimming since the chlorine level is fairly high. Retest in 4 hours.";
				}

				step++;
			}

			// Conditioner range depends on the pool type
			if ((type.equals("Salt")
					&& (chlorineCond > saltCondNeededHigh || (chlorineCond < saltCondNeededLow && chlorineCond >= 0)) || (type
					.equals("Chlorine") && (chlorineCond > chlorineCondNeededHigh || (chlorineCond < chlorineCondNeededLow && chlorineCond >= 0))))) {
				// Entered only for a high reading or a measured low one; the salt or chlorine
				// range is picked by pool type, and any other type skips this step.
				line += "\n\n" + step + ":";
				if (type.equals("Salt")) {
					if (chlorineCond > saltCondNeededHigh) {

						line += " The stabilizer (conditioner) is too high in the pool. It is recommended to drain ";

						// The drain share is 1 − rangeEnd / reading, truncated and then rounded to
						// the nearest 10 with 5 rounding up. Example: range end 50 and reading 80
						// give 37.5, truncated to 37, then rounded to 40%.
						int percentHigh = (int) ((1 - (saltCondNeededHigh / (double) chlorineCond)) * 100);
						int mod = percentHigh % 10;
						percentHigh = (mod >= 5 ? (percentHigh + (10 - mod))
								: (percentHigh - mod));

						line += percentHigh
								+ "% of the pool water to bring the level "
								+ "back down to an acceptable range. "
								+ "Many pool users wait until this level reaches "
								+ "100-120 before draining however since this level "
								+ "rises quickly and stabilizer is in many forms of chlorine.";
					} else {
						// Low conditioner is topped up toward the range end, not the midpoint, at
						// 1.3 oz per unit per 10000. Example: end 50, reading 30, size 20000 gives
						// 20 × 2 × 1.3 = 52 oz, shown as 3 LBs and 4 OZs.
						double ounces = (saltCondNeededHigh - chlorineCond);
						ounces *= (size / 10000.0) * 1.3;
						line += " Mix "
								+ getMeasurements(MEASUREMENT_TYPE.DRY, (int) ounces, context)
								+ " of powdered conditioner in a bucket (it will not dissolve) "
								+ "and add it to the skimmer.  The conditioner will catch in the "
								+ "filter and dissolve through over the next 3-5 days. "
								+ "DO NOT CLEAN FILTER FOR ABOUT 3-5 DAYS.";
					}
				} else {
					if (chlorineCond > chlorineCondNeededHigh) {

						line += " The stabilizer (conditioner) is too high in the pool. It is recommended to drain ";

						// Same drain rounding as the salt-pool case, using the chlorine-pool range
						// end.
						int percentHigh = (int) ((1 - (chlorineCondNeededHigh / (double) chlorineCond)) * 100);
						int mod = percentHigh % 10;
						percentHigh = (mod >= 5 ? (percentHigh + (10 - mod))
								: (percentHigh - mod));

						line += percentHigh
								+ "% of the pool water to bring the level "
								+ "back down to an acceptable range. "
								+ "Many pool users wait until this level reaches "
								+ "100-120 before draining however since this level "
								+ "rises quickly and stabilizer is in many forms of chlorine.";
					} else {
						double ounces = (size / 10000.0) * 1.3
								* (chlorineCondNeededHigh - chlorineCond);
						line += " Mix "
								+ getMeasurements(MEASUREMENT_TYPE.DRY, (int) ounces, context)
								+ " of powdered conditioner in a bucket (it will not dissolve) "
								+ "and add it to the skimmer.  The conditioner will catch in the "
								+ "filter and dissolve through over the next 3-5 days. "
								+ "DO NOT CLEAN FILTER FOR ABOUT 3-5 DAYS.";
					}
				}

				step++;
			}

			// High TDS only gets advice to drain; a low TDS reading adds no step.
			if (tds > tdsHigh) {
				line += "\n\n"
						+ step
						+ ": Total Dissolved Solids are high in the pool.  The only way to remove them is to drain the pool water. "
						+ "However, if the balancing the pH, chlorine, and alkalinity is still fairly easy to do "
						+ "without having to use a lot of chemicals and the conditioner level is fine do not worry about "
						+ "this level. Typically the water is drained once every 3-5 years which at that point is when TDS is usually high.";
				step++;
			}
		}

		// Make sure to adjust if salt is too high or low
		if (type.equals("Salt") && salt >= 0) {
			// Runs for salt pools whatever branch came before it, and only for a measured reading
			// outside the range.
			if (salt > saltHigh || salt < saltLow) {
				line += "\n\n" + step + ":";
				// A reading above saltHigh is too high; one below saltLow gets the "Add" branch.
				if (salt > saltHigh) {
					// Excess share, truncated. Example: range end 3400 and reading 3600 give 5.5,
					// truncated to 5, below the 10% threshold, so only a watch note is written; a
					// reading of 4000 gives 15 and a 15% drain.
					int remHigh = (int) (((1 - (saltHigh / (double) salt)) * 100));

					if (remHigh < 10) {
						line += " The salt level is starting to get high in the water.  Keep an eye on this reading, but for now there is no action "
								+ "to take. If the salt level increases, a recommendation to drain some of the water may be given.";
					} else {
						line += " The salt level is too high in the water. With this high level, the salt generator will not generate chlorine "
								+ "for the pool. Remove about "
								+ remHigh
								+ "% of the pool water to bring the salt level down to the appropriate range.";
					}
				} else {
					// Salt to add in ounces, targeting the range end. Example: size 20000, range
					// end 3400 and reading 2800 give 2 × 600 × 0.08343 × 16 ≈ 1601.9, truncated to
					// 1601 oz, shown as 100 LBs and 1 OZ.
					int ounces = (int) (((size / 10000.0) * (saltHigh - salt) * 0.08343) * 16.0);
					line += " Add "
							+ getMeasurements(MEASUREMENT_TYPE.DRY, ounces, context)
							+ " of salt to your pool. Mix around pool and let circulate "
							+ "retest next day to see if salt level is in ideal range.";
				}
				step++;
			}
		}

		// Make sure to adjust if Phosphates are too high
		if (phos > phosHigh) {
			// Phosphates get no low-side advice; any reading above the range end adds a step.
			line += "\n\n"
					+ step
					+ ": The phosphate level is too high in the water. "
					+ "Use a Phosphate Killer to remove all the phosphates in the water. Read "
					+ "the directions on the product for correct dosage.";
			step++;
		}

		// Calcium hardness above the ideal range
		if (calciumHardness > calcHardHigh) {
			// Last possible step, so step is not incremented after it.
			line += "\n\n"
					+ step
					+ ": The calcium hardness in the water is high. "
					+ "Consider adding water to your pool to lower the hardness level.";
		}

		String disclaimer = "\nDisclaimer: These are JUST recommendations based off of generic products! "
				+ "The developer is not responsible or liable for any outcome, good or bad, due to the use of this "
				+ "program and it's recommendations. Always check with your pool specialist before adding any chemicals!\n";

		// line still holds its initial empty literal only when no block appended to it, and then
		// the report says that no recommendations are needed.
		disclaimer += (line == "" ? "\nNo recommendations required!" : line);
		recs += disclaimer;

		return recs;
	}


    /**
     * Removes this record and reports the outcome with a toast and a log line from one shared
     * callback. When ParseHelper reports a connected, logged-in user the object is deleted on the
     * server; otherwise it is only unpinned from ParseHelper.PIN_GROUP in the local datastore.
     */
    public void deleteResults(final Context context) {
    	DeleteCallback deleteCallback = new DeleteCallback() {
			
			@Override
			public void done(ParseException e) {
				if (e == null) {
    		        Log.d(TAG, "Deleted results successfully.");
					Toast.makeText(context, "Deleted results.", Toast.LENGTH_SHORT).show();
    		    } else {
    		    	Log.e(TAG, "Failed to delete results: " + e.getMessage());
					Toast.makeText(context, "Failed to delete results!", Toast.LENGTH_SHORT).show();
    		    }
	    	}
		};
		
		// Check if online
    	if (ParseHelper.isConnectedAndLoggedIn(context))
    		deleteInBackground(deleteCallback);
    	else
    		unpinInBackground(ParseHelper.PIN_GROUP, deleteCallback);
    }
    
    /**
     * Shows the getChemDosage text in a dialog whose single OK button only dismisses it; the
     * report is built on the calling thread before the dialog appears, and a missing pool leaves
     * the message empty after a toast.
     */
    public void showRecommendations(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Chemical Dosages");
		builder.setMessage(getChemDosage(context));
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Nothing to do, just close the dialog
			}
		});

		builder.show();
    }

    /**
     * Turns cal into a half-open window from a start to the next start for one pool: DAY keeps the
     * date, MONTH moves to day 1, YEAR moves to 1 January, and all time fields are zeroed. The
     * window end comes from adding one to the chosen field, so the caller's Calendar is changed
     * and left at the end of the window. Results are sorted by dateTakenAt ascending.
     */
    private static void getResultsListData(Pool pool, Calendar cal, CAL_SELECTION calSelection, 
    		final OnResultsLoadListener onResultsLoadListener) {
    	// Select first day of month or first day of year, if that case
    	int calField = Calendar.DAY_OF_MONTH;
    	switch (calSelection) {
    	case MONTH:		    				
    		cal.set(Calendar.DAY_OF_MONTH, 1);
    		calField = Calendar.MONTH;
    		break;
    	case YEAR:
    		cal.set(Calendar.MONTH, Calendar.JANUARY);
    		cal.set(Calendar.DAY_OF_MONTH, 1);
    		calField = Calendar.YEAR;
    		break;
    	default:
    		break;
    	} 

    	cal.set(Calendar.HOUR_OF_DAY, 0);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	Date fromDate = cal.getTime();
    	// Calendar is lenient by default, so adding one to December rolls over to January of the
    	// next year, and the last day of a month plus one rolls into the next month.
    	cal.set(calField, cal.get(calField) + 1);
    	Date toDate = cal.getTime();
    	Object[] whereVals = { pool, fromDate, toDate };
    	getResultsList(new String[] { FIELD_POOL, FIELD_DATE_TAKEN_AT, FIELD_DATE_TAKEN_AT },
    			whereVals, new ParseHelper.WHERE_TYPE[] { ParseHelper.WHERE_TYPE.EQUAL_TO,
    					ParseHelper.WHERE_TYPE.GREATER_THAN_OR_EQUAL_TO, ParseHelper.WHERE_TYPE.LESS_THAN },
    			new String[] { FIELD_DATE_TAKEN_AT },
    			new boolean[] { true }, onResultsLoadListener);    	
    }

	/**
	 * Splits an ounce count into pounds and leftover ounces, with singular or plural units.
	 * Examples: 37 gives "2 LBs and 5 OZs", 32 gives "2 LBs", and any count below 1, including 0
	 * or negatives, is shown as "1 OZ".
	 */
	private String ouncesToDry(int ounces) {
		String value = "";
		boolean made = false;
		if (ounces >= 16) {
			int lb = ounces / 16;
			ounces = ounces % 16;

			if (lb == 1) {
				value += lb + " LB";
			} else {
				value += lb + " LBs";
			}
			made = true;
		}
		if (!made) {
			if (ounces < 1)
				ounces = 1;

			if (ounces == 1) {
				value += ounces + " OZ";
			} else {
				value += ounces + " OZs";
			}
		} else {
			if (ounces >= 1) {
				value += " and ";

				if (ounces == 1) {
					value += ounces + " OZ";
				} else {
					value += ounces + " OZs";
				}
			}
		}
		return value;
	}

	/**
	 * Breaks fluid ounces into gallons (128), quarts (32) and pints (16), comma-separated, with
	 * any leftover after "and". Example: 200 gives "1 GA, 2 QTs and 8 FL OZs"; counts below 1
	 * become "1 FL OZ".
	 */
	private String ouncesToLiquid(int ounces) {
		String value = "";
		boolean made = false;
		if (ounces >= 128) {
			int gallons = ounces / 128;
			ounces = ounces % 128;

			if (gallons == 1) {
				value += gallons + " GA";
			} else {
				value += gallons + " GAs";
			}
			made = true;
		}
		if (ounces >= 32) {
			int qt = ounces / 32;
			ounces = ounces % 32;

			if (made)
				value += ", ";

			if (qt == 1) {
				value += qt + " QT";
			} else {
				value += qt + " QTs";
			}
			made = true;
		}
		if (ounces >= 16) {
			int pt = ounces / 16;
			ounces = ounces % 16;

			if (made)
				value += ", ";

			if (pt == 1) {
				value += pt + " PT";
			} else {
				value += pt + " PTs";
			}
			made = true;
		}

		if (!made) {
			if (ounces < 1)
				ounces = 1;

			if (ounces == 1) {
				value += ounces + " FL OZ";
			} else {
				value += ounces + " FL OZs";
			}
		} else {
			if (ounces >= 1) {
				value += " and ";

				if (ounces == 1) {
					value += ounces + " FL OZ";
				} else {
					value += ounces + " FL OZs";
				}
			}
		}

		return value;
	}

	/**
	 * Converts at 30 mL per ounce and splits the result into litres and millilitres. Example: 40
	 * oz is 1200 mL, shown as "1 L and 200 mLs"; results below 1 mL become "1 mL".
	 */
	private String ouncesToMetricLiquid(int ounces) {
		// 30 Ml to a fluid ounce
		String value = "";
		ounces *= 30;
		boolean made = false;

		if (ounces >= 1000) {
			int litres = ounces / 1000;
			ounces = ounces % 1000;

			if (litres == 1) {
				value += litres + " L";
			} else {
				value += litres + " Ls";
			}
			made = true;
		}

		if (!made) {
			if (ounces < 1)
				ounces = 1;

			if (ounces == 1) {
				value += ounces + " mL";
			} else {
				value += ounces + " mLs";
			}
		} else {
			if (ounces >= 1) {
				value += " and ";

				if (ounces == 1) {
					value += ounces + " mL";
				} else {
					value += ounces + " mLs";
				}
			}
		}

		return value;
	}

	/**
	 * Converts at 29 g per ounce and splits the result into kilograms and grams. Example: 74 oz is
	 * 2146 g, shown as "2 KGs and 146 Gs"; results below 1 g become "1 G".
	 */
	private String ouncesToMetricDry(int ounces) {
		// 29 Grams per ounce
		String value = "";
		ounces *= 29;
		boolean made = false;

		if (ounces >= 1000) {
			int kg = ounces / 1000;
			ounces = ounces % 1000;

			if (kg == 1) {
				value += kg + " KG";
			} else {
				value += kg + " KGs";
			}
			made = true;
		}

		if (!made) {
			if (ounces < 1)
				ounces = 1;

			if (ounces == 1) {
				value += ounces + " G";
			} else {
				value += ounces + " Gs";
			}
		} else {
			if (ounces >= 1) {
				value += " and ";

				if (ounces == 1) {
					value += ounces + " G";
				} else {
					value += ounces + " Gs";
				}
			}
		}

		return value;
	}

	/**
	 * Every dose passes through here; the metric setting is read on each call and picks the metric
	 * or imperial formatter for the dry or liquid type.
	 */
	private String getMeasurements(MEASUREMENT_TYPE type, int ounces, Context context) {
		String measures = "";

		if (type == MEASUREMENT_TYPE.DRY) {
			measures = (SettingsHelper.isMetric(context) ? ouncesToMetricDry(ounces) : ouncesToDry(ounces));
		} else {
			measures = (SettingsHelper.isMetric(context) ? ouncesToMetricLiquid(ounces) : ouncesToLiquid(ounces));
		}

		return measures;
	}

	/**
	 * Uses 0.264172 gallons per litre; gallonsToLitres and litresToGallons are inverses, as are
	 * psiToBar and barToPSI.
	 */
	public static double gallonsToLitres(double gallons) {
		return gallons / .264172;
	}

	public static double litresToGallons(double litres) {
		return litres * .264172;
	}

	public static double psiToBar(double psi) {
		return psi / 14.5037738;
	}

	public static double barToPSI(double bar) {
		return bar * 14.5037738;
	}

	/**
	 * Fahrenheit to Celsius, so 77 gives 25; the float literals 5 and 9 widen exactly to double.
	 */
	public static double ftoc(double f) {
		return ((f - 32) * 5.0f) / 9.0f;
	}

	public static double ctof(double c) {
		return ((c * 9.0f) / 5.0f) + 32;
	}
	
}
