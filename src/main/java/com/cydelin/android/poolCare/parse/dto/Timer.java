package com.cydelin.android.poolCare.parse.dto;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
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
import com.cydelin.android.poolCare.TimerAlarmBroadcastReceiver;
import com.cydelin.android.poolCare.util.helpers.ParseHelper;
import com.cydelin.android.poolCare.util.helpers.SharedParseObjectHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Registers this subclass under the Parse class name "Timer". Queries and saves use that name.
 */
@ParseClassName("Timer")
public class Timer extends ParseObject {
	public static final int REQUEST_TIMER_ALARM = 3030;
	public static final String FIELD_NAME = "name",
			FIELD_OPEN_NEW_RESULTS = "openNewResults", FIELD_DAYS = "days",
			FIELD_START_AT = "startAt", FIELD_INTERVAL = "interval",
			FIELD_POOL = "pool";
	private static final String TAG = Timer.class.getSimpleName();

	/**
	 * Saved timers store the interval as its ordinal (see setInterval), so reordering these
	 * constants changes the meaning of saved data.
	 */
	public enum INTERVAL {
		WEEKLY, BI_WEEKLY, MONTHLY, YEARLY;

		/**
		 * Maps a stored ordinal back to a constant. Any value outside 0..3 gives MONTHLY.
		 */
		public static INTERVAL fromInt(int val) {
			switch (val) {
			case 0:
				return WEEKLY;
			case 1:
				return BI_WEEKLY;
			case 2:
				return MONTHLY;
			case 3:
				return YEARLY;
			default:
				return MONTHLY;
			}
		}

		/**
		 * Matches the constant names in any case, and unknown text gives MONTHLY. val must not be
		 * null.
		 */
		public static INTERVAL fromString(String val) {
			if (val.toLowerCase().equals("weekly")) {
				return WEEKLY;
			} else if (val.toLowerCase().equals("bi_weekly")) {
				return BI_WEEKLY;
			} else if (val.toLowerCase().equals("monthly")) {
				return MONTHLY;
			} else if (val.toLowerCase().equals("yearly")) {
				return YEARLY;
			} else {
				return MONTHLY;
			}
		}
	}

	public interface OnTimerLoadListener {

		void onLoad(List<Timer> timerList);

		void onError(ParseException e);
	}

	public String getName() {
		return getString(FIELD_NAME);
	}

	public void setName(String value) {
		put(FIELD_NAME, value);
	}

	public boolean getOpenNewResults() {
		return getBoolean(FIELD_OPEN_NEW_RESULTS);
	}

	public void setOpenNewResults(boolean value) {
		put(FIELD_OPEN_NEW_RESULTS, value);
	}

	/**
	 * Comma-separated integers, each one less than a Calendar.DAY_OF_WEEK value. For example "0,3"
	 * is Sunday and Wednesday, because setNextTimerAlarm adds 1.
	 */
	public String getDays() {
		return getString(FIELD_DAYS);
	}

	public void setDays(String value) {
		put(FIELD_DAYS, value);
	}

	public Date getStartAt() {
		return getDate(FIELD_START_AT);
	}

	public void setStartAt(Date value) {
		put(FIELD_START_AT, value);
	}

	/**
	 * A missing field reads as 0, which is WEEKLY.
	 */
	public INTERVAL getInterval() {
		return INTERVAL.fromInt(getInt(FIELD_INTERVAL));
	}

	public void setInterval(INTERVAL value) {
		put(FIELD_INTERVAL, value.ordinal());
	}

	public Pool getPool() {
		return (Pool) get(FIELD_POOL);
	}

	public void setPool(Pool value) {
		put(FIELD_POOL, value);
	}

	public static ParseQuery<Timer> getQuery() {
		return ParseQuery.getQuery(Timer.class);
	}

	/**
	 * Method to get a List of timers given the specified parameters
	 * 
	 * @param fields
	 *            a string array where each index is one of the fields of the
	 *            object to filter by; the string should be one of the FIELD_
	 *            static values above
	 * @param vals
	 *            an array of Objects where each index is one of the values to
	 *            filter the field name at same index in fields
	 * @param types
	 *            a WHERE_TYPE array containing the where types to filter the
	 *            fields by; each index in this array is associated by it's
	 *            order to each aforementioned array (fields and vals)
	 * @param order
	 *            a string array where each index is one of the fields of the
	 *            object to order by; the string should be one of the FIELD_
	 *            static values above
	 * @param asc
	 *            a boolean array where each index tells us whether to order in
	 *            ascending order or not; each index in this array is associated
	 *            by it's order to the order aforementioned array - true for
	 *            ascending, false for descending
	 * @param listener
	 *            Timer.OnTimerLoadListener interface implementation
	 */
	public static void getTimerList(String[] fields, Object[] vals,
			ParseHelper.WHERE_TYPE[] types, String[] order, boolean[] asc,
			final OnTimerLoadListener listener) {
		ParseQuery<Timer> query = getQuery();

		if (fields != null) {
			for (int i = 0; i < fields.length; i++) {
				// vals and types are read at the same index as fields, so both need at least
				// fields.length entries.
				switch (types[i]) {
				case EQUAL_TO:
					query.whereEqualTo(fields[i], vals[i]);
					break;
				case GREATER_THAN:
					query.whereGreaterThan(fields[i], vals[i]);
					break;
				case LESS_THAN:
					query.whereLessThan(fields[i], vals[i]);
					break;
				case GREATER_THAN_OR_EQUAL_TO:
					query.whereGreaterThanOrEqualTo(fields[i], vals[i]);
					break;
				case LESS_THAN_OR_EQUAL_TO:
					query.whereLessThanOrEqualTo(fields[i], vals[i]);
					break;
				}
			}
		}

		// asc is read at the same index as order, so it needs at least order.length entries.
		if (order != null)
			for (int i = 0; i < order.length; i++)
				if (asc[i])
					query.addAscendingOrder(order[i]);
				else
					query.addDescendingOrder(order[i]);

		// Fetches the pool with each timer, so getPool returns a loaded object.
		query.include(FIELD_POOL);

		// Anonymous users read only timers pinned locally, not server data: those of the app's pin
		// group, as a deleted timer can still be pinned for the alarm.
		if (ParseUser.getCurrentUser() != null
				&& ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()))
			query.fromPin(ParseHelper.PIN_GROUP);

		query.findInBackground(new FindCallback<Timer>() {

			@Override
			public void done(List<Timer> list, ParseException e) {
				if (listener != null) {
					if (e == null)
						listener.onLoad(list);
					else
						listener.onError(e);
				}
			}
		});
	}

	/**
	 * Schedules one wakeup alarm for the earliest upcoming occurrence across all timers, replacing
	 * any earlier one.
	 */
	public static void setNextTimerAlarm(final Context context) {
		Log.i(TAG, "Finding next available timer...");

		final AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		new Thread(new Runnable() {
			@Override
			public void run() {
				Timer.getTimerList(null, null, null, null, null,
						new OnTimerLoadListener() {

							@Override
							public void onLoad(List<Timer> timerList) {
								Timer nextTimer = null;

								Calendar now = Calendar.getInstance();
								Date closestMatch = null;

								for (Timer t : timerList) {
									Calendar startDate = (Calendar) now.clone();
									startDate.setTime(t.getStartAt());

									// A start still to come is moved forward from the start, a past
									// one from now.
									Calendar from = startDate.after(now) ? (Calendar) startDate
											.clone() : now;
									// Week distance ignores the year. For example, start week
									// 10 and current week 18 give 8, which fits BI_WEEKLY (8 %
									// 2) and MONTHLY (8 % 4).
									int startWeek = startDate
											.get(Calendar.WEEK_OF_YEAR);
									startDate.set(Calendar.WEEK_OF_YEAR,
											from.get(Calendar.WEEK_OF_YEAR));

									int interval = Math.abs(startDate
											.get(Calendar.WEEK_OF_YEAR)
											- startWeek);

									INTERVAL timerInterval = t
											.getInterval();

									String days = t.getDays();

									// Advance week by week to one matching the
									// interval, then take the first listed day
									// that has not passed yet
									boolean okay = true;
									do {
										if (!okay) {
											startDate.add(
													Calendar.WEEK_OF_YEAR,
													1);
											interval = Math
													.abs(startDate
															.get(Calendar.WEEK_OF_YEAR)
															- startWeek);
										}

										// Stays false when no listed day in this week
										// qualifies, so the outer loop moves one week ahead.
										okay = false;

										// Advances week by week until the distance fits.
										// WEEKLY accepts any week, BI_WEEKLY an even distance,
										// MONTHLY a multiple of 4 weeks, and YEARLY a distance
										// of 0.
										while (timerInterval != INTERVAL.WEEKLY
												&& (timerInterval != INTERVAL.BI_WEEKLY || interval % 2 != 0)
												&& (timerInterval != INTERVAL.MONTHLY || interval % 4 != 0)
												&& (timerInterval != INTERVAL.YEARLY || interval != 0)) {
											startDate.add(
													Calendar.WEEK_OF_YEAR,
													1);
											interval = Math
													.abs(startDate
															.get(Calendar.WEEK_OF_YEAR)
															- startWeek);
										}

										// Days are tried in listed order and the first one not
										// yet passed wins. This is the first listed day, not
										// necessarily the earliest.
										for (int j = 0; j < days.split(",").length; j++) {
											startDate.set(
													Calendar.DAY_OF_WEEK,
													Integer.valueOf(days
															.split(",")[j]) + 1);

											okay = startDate
													.getTimeInMillis() >= from
													.getTimeInMillis()
													&& (startDate
															.get(Calendar.DAY_OF_WEEK) >= from
															.get(Calendar.DAY_OF_WEEK) || startDate
															.get(Calendar.WEEK_OF_YEAR) != from
															.get(Calendar.WEEK_OF_YEAR));

											if (okay)
												break;
										}
									} while (!okay);

									// Keeps the earliest time across timers. On a tie the first
									// timer is kept.
									if (closestMatch == null
											|| startDate.getTimeInMillis() < closestMatch
													.getTime()) {
										closestMatch = startDate.getTime();
										nextTimer = t;
									}
								}

								// With no timers, the pending alarm and its shared timer are
								// dropped.
								if (closestMatch == null) {
									SharedParseObjectHelper.getSharedAlarmTimer();
									am.cancel(PendingIntent.getBroadcast(context, TimerAlarmBroadcastReceiver.REQUEST_TIMER_BROADCAST,
											new Intent(context, TimerAlarmBroadcastReceiver.class), 0));
								} else {
									Intent alarmIntent = new Intent(context,
											TimerAlarmBroadcastReceiver.class);

									// The intent carries no extras, so the receiver gets the timer
									// through SharedParseObjectHelper. Set it before the alarm can
									// fire.
									SharedParseObjectHelper
											.setSharedAlarmTimer(nextTimer);

									// The same request code with FLAG_CANCEL_CURRENT replaces the
									// earlier pending alarm, so only one timer alarm is
									// outstanding.
									PendingIntent pendingIntent = PendingIntent
											.getBroadcast(context, TimerAlarmBroadcastReceiver.REQUEST_TIMER_BROADCAST,
													alarmIntent,
													PendingIntent.FLAG_CANCEL_CURRENT);

									// Wall-clock time that wakes the device.
									am.set(AlarmManager.RTC_WAKEUP,
											closestMatch.getTime(),
											pendingIntent);

									Log.i(TAG,
											"***Next Pool Care Timer***\nTimer  = "
													+ nextTimer.getName()
													+ "\nDate/Time = "
													+ Results.getStringDate(
															closestMatch, 0)
													+ " "
													+ Results
															.getStringTime(
																	closestMatch,
																	false));
								}
							}

							@Override
							public void onError(ParseException e) {
								Log.e(TAG,
										"Failed to load timers: "
												+ e.getMessage());
							}
						});
			}
		}).start();
	}

	public void deleteTimer(final Context context) {
		DeleteCallback deleteCallback = new DeleteCallback() {

			@Override
			public void done(ParseException e) {
				if (e == null) {
					Log.d(TAG, "Deleted timer successfully.");
					Toast.makeText(context, "Deleted timer.",
							Toast.LENGTH_SHORT).show();
				} else {
					Log.e(TAG, "Failed to delete timer: " + e.getMessage());
					Toast.makeText(context, "Failed to delete timer!",
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Online and logged in, the timer is deleted on the server. Otherwise it is only unpinned
		// from "ALL_PARSE_OBJECTS". Both paths show the same toasts.
		if (ParseHelper.isConnectedAndLoggedIn(context))
			deleteInBackground(deleteCallback);
		else
			unpinInBackground(ParseHelper.PIN_GROUP, deleteCallback);
	}
}
