/*
 * Stores one named profile of target ranges for water readings, plus two chemical strength
 * percentages, as a Parse "Ranges" object; each reading is kept as a start and end pair.
 * getRangesList waits for ParseHelper.loadFromParse and then queries the local datastore with
 * constraints the caller supplies. createDefaultRanges adds a non-deletable built-in profile only
 * when the local datastore holds none. deleteRanges removes a profile from the server or only from
 * the local pin group, depending on connectivity. showRanges renders every value in a dialog.
 */
package com.cydelin.android.poolCare.parse.dto;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.cydelin.android.poolCare.parse.ParseFinishedLoadListener;
import com.cydelin.android.poolCare.util.helpers.ParseHelper;

import java.util.List;

/**
 * Maps this subclass to the Parse class "Ranges"; Pool stores a pointer to it under
 * Pool.FIELD_RANGES.
 */
@ParseClassName("Ranges")
public class Ranges extends ParseObject {

    private static final String TAG = "Ranges";

    /**
     * Column keys: each reading has a _START and an _END key, and FIELD_USER holds a pointer to
     * the ParseUser set by setUser.
     */
    public static final String FIELD_USER = "user";
    /**
     * A false value marks the built-in profile that createDefaultRanges looks for.
     */
    public static final String FIELD_IS_DELETABLE = "isDeletable";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_PH_START = "phStart";
    public static final String FIELD_PH_END = "phEnd";
    public static final String FIELD_CHLORINE_START = "chlorineStart";
    public static final String FIELD_CHLORINE_END = "chlorineEnd";
    public static final String FIELD_ALKALINITY_START = "alkalinityStart";
    public static final String FIELD_ALKALINITY_END = "alkalinityEnd";
    public static final String FIELD_CALCIUM_HARDNESS_START = "calciumHardnessStart";
    public static final String FIELD_CALCIUM_HARDNESS_END = "calciumHardnessEnd";
    public static final String FIELD_CONDITIONER_START = "conditionerStart";
    public static final String FIELD_CONDITIONER_END = "conditionerEnd";
    public static final String FIELD_CONDITIONER_SALT_START = "conditionerSaltStart";
    public static final String FIELD_CONDITIONER_SALT_END = "conditionerSaltEnd";
    public static final String FIELD_TDS_START = "tdsStart";
    public static final String FIELD_TDS_END = "tdsEnd";
    public static final String FIELD_SALT_START = "saltStart";
    public static final String FIELD_SALT_END = "saltEnd";
    public static final String FIELD_PHOSPHATES_START = "phosphatesStart";
    public static final String FIELD_PHOSPHATES_END = "phosphatesEnd";
    public static final String FIELD_BORATES_START = "boratesStart";
    public static final String FIELD_BORATES_END = "boratesEnd";
    /**
     * These two keys hold single chemical strength percentages rather than start and end bounds.
     */
    public static final String FIELD_POWDER_CHLORINE_PERCENTAGE = "powderChlorinePercentage";
    public static final String FIELD_LIQUID_CHLORINE_PERCENTAGE = "liquidChlorinePercentage";

    /**
     * Stores a pointer to whoever is logged in at call time, or leaves it unset (read as null) if
     * nobody is.
     */
    public void setUser() {
        if (ParseUser.getCurrentUser() != null) this.put(FIELD_USER, ParseUser.getCurrentUser());
    }

    public String getName() {
        return this.getString(FIELD_NAME);
    }
    public void setName(String name) {
        this.put(FIELD_NAME, name);
    }

    /**
     * Boxes Parse's getBoolean, which gives false for an unset key, so this never returns null.
     */
    public Boolean isDeletable() {
        return this.getBoolean(FIELD_IS_DELETABLE);
    }
    public void setAsDeletable(Boolean isDeletable) {
        this.put(FIELD_IS_DELETABLE, isDeletable);
    }

    /**
     * pH is the only reading kept as a Double. Parse's getDouble here, and getInt in the other
     * getters, give 0 for an unset key, so an unset bound reads as 0 rather than null.
     */
    public Double getPhStart() {
        return this.getDouble(FIELD_PH_START);
    }
    public void setPhStart(Double phStart) {
        this.put(FIELD_PH_START, phStart);
    }

    public Double getPhEnd() {
        return this.getDouble(FIELD_PH_END);
    }
    public void setPhEnd(Double phEnd) {
        this.put(FIELD_PH_END, phEnd);
    }

    public Integer getChlorineStart() {
        return this.getInt(FIELD_CHLORINE_START);
    }
    public void setChlorineStart(Integer chlorineStart) {
        this.put(FIELD_CHLORINE_START, chlorineStart);
    }

    public Integer getChlorineEnd() {
        return this.getInt(FIELD_CHLORINE_END);
    }
    public void setChlorineEnd(Integer chlorineEnd) {
        this.put(FIELD_CHLORINE_END, chlorineEnd);
    }

    public Integer getAlkalinityStart() {
        return this.getInt(FIELD_ALKALINITY_START);
    }
    public void setAlkalinityStart(Integer alkalinityStart) {
        this.put(FIELD_ALKALINITY_START, alkalinityStart);
    }

    public Integer getAlkalinityEnd() {
        return this.getInt(FIELD_ALKALINITY_END);
    }
    public void setAlkalinityEnd(Integer alkalinityEnd) {
        this.put(FIELD_ALKALINITY_END, alkalinityEnd);
    }

    public Integer getCalciumHardnessStart() {
        return this.getInt(FIELD_CALCIUM_HARDNESS_START);
    }
    public void setCalciumHardnessStart(Integer hardness) {
        this.put(FIELD_CALCIUM_HARDNESS_START, hardness);
    }

    public Integer getCalciumHardnessEnd() {
        return this.getInt(FIELD_CALCIUM_HARDNESS_END);
    }
    public void setCalciumHardnessEnd(Integer hardness) {
        this.put(FIELD_CALCIUM_HARDNESS_END, hardness);
    }

    public Integer getConditionerStart() {
        return this.getInt(FIELD_CONDITIONER_START);
    }
    public void setConditionerStart(Integer start) {
        this.put(FIELD_CONDITIONER_START, start);
    }

    public Integer getConditionerEnd() {
        return this.getInt(FIELD_CONDITIONER_END);
    }
    public void setConditionerEnd(Integer end) {
        this.put(FIELD_CONDITIONER_END, end);
    }

    public Integer getConditionerSaltStart() {
        return this.getInt(FIELD_CONDITIONER_SALT_START);
    }
    public void setConditionerSaltStart(Integer start) {
        this.put(FIELD_CONDITIONER_SALT_START, start);
    }

    public Integer getConditionerSaltEnd() {
        return this.getInt(FIELD_CONDITIONER_SALT_END);
    }
    public void setConditionerSaltEnd(Integer end) {
        this.put(FIELD_CONDITIONER_SALT_END, end);
    }

    public Integer getTdsStart() {
        return this.getInt(FIELD_TDS_START);
    }
    public void setTdsStart(Integer start) {
        this.put(FIELD_TDS_START, start);
    }

    public Integer getTdsEnd() {
        return this.getInt(FIELD_TDS_END);
    }
    public void setTdsEnd(Integer end) {
        this.put(FIELD_TDS_END, end);
    }

    public Integer getSaltStart() {
        return this.getInt(FIELD_SALT_START);
    }
    public void setSaltStart(Integer start) {
        this.put(FIELD_SALT_START, start);
    }

    public Integer getSaltEnd() {
        return this.getInt(FIELD_SALT_END);
    }
    public void setSaltEnd(Integer end) {
        this.put(FIELD_SALT_END, end);
    }

    public Integer getPhosphatesStart() {
        return this.getInt(FIELD_PHOSPHATES_START);
    }
    public void setPhosphatesStart(Integer start) {
        this.put(FIELD_PHOSPHATES_START, start);
    }

    public Integer getPhosphatesEnd() {
        return this.getInt(FIELD_PHOSPHATES_END);
    }
    public void setPhosphatesEnd(Integer end) {
        this.put(FIELD_PHOSPHATES_END, end);
    }

    public Integer getBoratesStart() {
        return this.getInt(FIELD_BORATES_START);
    }
    public void setBoratesStart(Integer start) {
        this.put(FIELD_BORATES_START, start);
    }

    public Integer getBoratesEnd() {
        return this.getInt(FIELD_BORATES_END);
    }
    public void setBoratesEnd(Integer end) {
        this.put(FIELD_BORATES_END, end);
    }

    /**
     * Stored as a whole-number percentage: for example, 55 for the built-in powdered chlorine
     * value.
     */
    public Integer getPowderChlorinePercentage() {
        return this.getInt(FIELD_POWDER_CHLORINE_PERCENTAGE);
    }
    public void setPowderChlorinePercentage(Integer percentage) {
        this.put(FIELD_POWDER_CHLORINE_PERCENTAGE, percentage);
    }

    public Integer getLiquidChlorinePercentage() {
        return this.getInt(FIELD_LIQUID_CHLORINE_PERCENTAGE);
    }
    public void setLiquidChlorinePercentage(Integer percentage) {
        this.put(FIELD_LIQUID_CHLORINE_PERCENTAGE, percentage);
    }

    /**
     * Result callback for getRangesList: onLoad receives the matching profiles, and onError
     * receives the query failure.
     */
    public interface OnRangesLoadListener {
        void onLoad(List<Ranges> list);
        void onError(ParseException e);
    }

    public static ParseQuery<Ranges> getQuery() {
        return ParseQuery.getQuery(Ranges.class);
    }
    /**
     * Follows the same flow as Pool.getPoolList: the query is built and run against the local
     * datastore only after ParseHelper.loadFromParse calls done. fields, values and wheres are
     * parallel arrays read at the same index, and so are ascendingOrderColumns and ascendingOrder.
     * A null first array skips filtering or sorting. Unlike the pool query, no pointer is
     * included, so the FIELD_USER pointer on results is not fetched here.
     */
    public static void getRangesList(Context context, final String[] fields, final Object[] values,
                                     final ParseHelper.WHERE_TYPE[] wheres, final String[] ascendingOrderColumns,
                                     final boolean[] ascendingOrder, final OnRangesLoadListener onRangesLoadListener) {
        ParseFinishedLoadListener onParseFinishedLoadListener = new ParseFinishedLoadListener() {
            @Override
            public void done() {
                ParseQuery<Ranges> query = Ranges.getQuery();
                if (fields != null) {
                    for (int i = 0; i < fields.length; i++) {
                        // With no default branch, a WHERE_TYPE not listed here adds no constraint
                        // at that index.
                        switch(wheres[i]) {
                            case EQUAL_TO:
                                query.whereEqualTo(fields[i], values[i]);
                                break;
                            case GREATER_THAN:
                                query.whereGreaterThan(fields[i], values[i]);
                                break;
                            case LESS_THAN:
                                query.whereLessThan(fields[i], values[i]);
                                break;
                            case GREATER_THAN_OR_EQUAL_TO:
                                query.whereGreaterThanOrEqualTo(fields[i], values[i]);
                                break;
                            case LESS_THAN_OR_EQUAL_TO:
                                query.whereLessThanOrEqualTo(fields[i], values[i]);
                                break;
                        }
                    }
                }

                // Sort columns apply in array order, with earlier ones taking priority. For
                // example, columns {"name"} with {true} sorts profiles by name ascending.
                if(ascendingOrderColumns != null) {
                    for(int i = 0; i < ascendingOrderColumns.length; i++) {
                        if(ascendingOrder[i]) {
                            query.addAscendingOrder(ascendingOrderColumns[i]);
                        } else {
                            query.addDescendingOrder(ascendingOrderColumns[i]);
                        }
                    }
                }

                query.fromLocalDatastore();
                query.findInBackground(new FindCallback<Ranges>() {
                    @Override
                    public void done(List<Ranges> list, ParseException e) {
                        // A null listener drops the result; otherwise exactly one of onLoad or
                        // onError runs.
                        if (onRangesLoadListener != null) {
                            if (e == null) {
                                onRangesLoadListener.onLoad(list);
                            } else {
                                onRangesLoadListener.onError(e);
                            }
                        }
                    }
                });
            }
        };

        ParseHelper.loadFromParse(context, Ranges.class, onParseFinishedLoadListener);
    }

    /**
     * Searches the local datastore for any Ranges whose isDeletable is false, with no filter on
     * user. Only when none is found does it build the built-in profile, attach the current user
     * and hand it to ParseHelper.syncToParse. The listener is called in every branch, including a
     * failed lookup, and it does not wait on any completion from syncToParse.
     */
    public static void createDefaultRanges(final Context context, final ParseFinishedLoadListener parseFinishedLoadListener) {
        ParseQuery<Ranges> defaultRangesQuery = Ranges.getQuery();
        defaultRangesQuery.whereEqualTo(FIELD_IS_DELETABLE, false);
        defaultRangesQuery.fromLocalDatastore();
        defaultRangesQuery.findInBackground(new FindCallback<Ranges>() {
            @Override
            public void done(List<Ranges> ranges, ParseException e) {
                if (e == null) {
                    // An empty result is the only case that creates a profile; any existing
                    // non-deletable Ranges counts as the built-in one already being present.
                    if (ranges.size() == 0) {
                        Ranges defaultRanges = new Ranges();
                        defaultRanges.setUser();
                        defaultRanges.setName("Default Ranges");
                        // Marking it non-deletable gives it the property the lookup above matches
                        // on.
                        defaultRanges.setAsDeletable(false);

                        // Built-in start and end bounds for each reading; pH takes doubles, and
                        // every other setter takes whole numbers.
                        defaultRanges.setPhStart(7.2);
                        defaultRanges.setPhEnd(7.8);
                        defaultRanges.setChlorineStart(1);
                        defaultRanges.setChlorineEnd(3);
                        defaultRanges.setAlkalinityStart(80);
                        defaultRanges.setAlkalinityEnd(120);
                        defaultRanges.setCalciumHardnessStart(0);
                        defaultRanges.setCalciumHardnessEnd(400);
                        defaultRanges.setConditionerStart(30);
                        defaultRanges.setConditionerEnd(50);
                        defaultRanges.setConditionerSaltStart(60);
                        defaultRanges.setConditionerSaltEnd(80);
                        defaultRanges.setTdsStart(0);
                        defaultRanges.setTdsEnd(2500);
                        defaultRanges.setBoratesStart(30);
                        defaultRanges.setBoratesEnd(50);
                        defaultRanges.setPhosphatesStart(0);
                        defaultRanges.setPhosphatesEnd(0);
                        defaultRanges.setSaltStart(2700);
                        defaultRanges.setSaltEnd(3400);
                        // Chemical strengths as whole percentages, which showRanges prints with a
                        // % sign.
                        defaultRanges.setPowderChlorinePercentage(55);
                        defaultRanges.setLiquidChlorinePercentage(22);

                        ParseHelper.syncToParse(context, defaultRanges);
                    } else {
                        Log.i(TAG, "Default Ranges object already exists.");
                    }
                } else {
                    // On a lookup failure nothing is created, and the message goes only to the
                    // Crashlytics log, not to Logcat.
                    FirebaseCrashlytics.getInstance().log("Got a ParseException while trying to create default ranges: " + e.getMessage());
                }

                // Runs whether a profile was created, already existed or the lookup failed.
                if(parseFinishedLoadListener != null) {
                    parseFinishedLoadListener.done();
                }
            }
        });
    }

    /**
     * When the device is connected and a user is logged in, the profile is deleted from the
     * server; otherwise it is only unpinned from ParseHelper.PIN_GROUP locally. Either way, the
     * shared callback logs and shows a toast. Nothing here consults isDeletable, so callers decide
     * whether a profile may be removed, and no caller is told when the step finishes.
     */
    public void deleteRanges(final Context context) {
        DeleteCallback deleteCallback = new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    String message = "Deleted ranges successfully.";
                    Log.d(TAG, message);
                    Toast.makeText(context, "Deleted ranges.", Toast.LENGTH_SHORT).show();
                } else {
                    String message = "Failed to delete ranges: " + e.getMessage();
                    Log.e(TAG, message);
                    Toast.makeText(context, "Failed to delete ranges!", Toast.LENGTH_SHORT).show();
                }
            }
        };

        if(ParseHelper.isConnectedAndLoggedIn(context)) {
            deleteInBackground(deleteCallback);
        } else {
            unpinInBackground(ParseHelper.PIN_GROUP, deleteCallback);
        }
    }

    /**
     * Builds one text block from every start and end pair, the two percentages and fixed
     * filtration hours, then shows it in a dialog. The OK button has no listener, so pressing it
     * only closes the dialog. A null name prints as "null" through string concatenation.
     */
    public void showRanges(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        String rangesName = "Range Profile: " + this.getName();
        builder.setTitle(rangesName);

        String rangesString = "RANGES";
        // Doubles print in Java's default form, so the built-in profile shows "pH: 7.2 - 7.8",
        // while integer readings print without decimals, as in "Alkalinity: 80 - 120".
        rangesString += "\n\tpH: " + this.getPhStart() + " - " + this.getPhEnd();
        rangesString += "\n\tChlorine: " + this.getChlorineStart() + " - " + this.getChlorineEnd();
        rangesString += "\n\tAlkalinity: " + this.getAlkalinityStart() + " - " + this.getAlkalinityEnd();
        rangesString += "\n\tCalcium Hardness: " + this.getCalciumHardnessStart() + " - " + this.getCalciumHardnessEnd();
        rangesString += "\n\tConditioner: " + this.getConditionerStart() + " - " + this.getConditionerEnd();
        rangesString += "\n\tConditioner (Salt): " + this.getConditionerSaltStart() + " - " + this.getConditionerSaltEnd();
        rangesString += "\n\tTDS: " + this.getTdsStart() + " - " + this.getTdsEnd();
        rangesString += "\n\tSalt: " + this.getSaltStart() + " - " + this.getSaltEnd();
        rangesString += "\n\tPhosphates: " + this.getPhosphatesStart() + " - " + this.getPhosphatesEnd();
        rangesString += "\n\tBorates: " + this.getBoratesStart() + " - " + this.getBoratesEnd();

        rangesString += "\n\nCHEMICAL PERCENTAGES";
        rangesString += "\n\tPowdered Chlorine: " + this.getPowderChlorinePercentage() + "%";
        rangesString += "\n\tLiquid Chlorine: " + this.getLiquidChlorinePercentage() + "%";

        // The filtration hours are fixed text and are not read from any stored field.
        rangesString += "\n\nFILTRATION HOURS";
        rangesString += "\n\tSummer: 6 - 8 hours daily.";
        rangesString += "\n\tWinter: 3 - 4 hours daily.";

        rangesString += "\n\n";

        builder.setMessage(rangesString);
        builder.setPositiveButton("OK", null);
        builder.show();

    }
}
