/*
 * Draws a dot-and-line chart of pool water test results over one day, month or year on a custom
 * Android View. A ReCreate call resets the view, asks Results for the records of the chosen period
 * and pool, and hands them to a shared listener. The listener builds the x-axis labels from the
 * requested date, marks the data as loaded and requests a redraw. onDraw lays out eight horizontal
 * grid lines and one vertical line per label. It then plots either the single measurement chosen
 * by data or the group of up to three chosen by part. Nothing is drawn until a load succeeds, so
 * each ReCreate leaves the view blank until its listener fires.
 */
package com.cydelin.android.poolCare;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.parse.ParseException;
import com.cydelin.android.poolCare.parse.dto.Pool;
import com.cydelin.android.poolCare.parse.dto.Results;
import com.cydelin.android.poolCare.util.helpers.SettingsHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * All layout values are fixed pixel amounts: the paddings, the dot radius of 7 and the line width
 * of 5 do not scale with screen density.
 */
public class GraphView extends View {

    private static final String TAG = "GraphView";

    /**
     * Holds one label per vertical grid line, so its length sets the number of columns on the x
     * axis. Each ReCreate sets it to null and onLoad rebuilds it.
     */
    private String[] horlabels;

    /**
     * Copy of the requested date that onLoad uses to size the labels. Year mode moves its day and
     * month while building them, so afterwards it no longer equals the request.
     */
    private Calendar calResults;

    /**
     * Count of horizontal grid lines. onDraw uses this value minus one, 7 intervals, as the number
     * of value steps the plot height is split into.
     */
    private int numOfVerLabels = 8;
    /**
     * One Paint shared by every draw call. It is recreated on each ReCreate that has a non-null
     * date and left null otherwise.
     */
    private Paint paint;

    /**
     * Records for the current period. onLoad replaces this with the list it receives, and that
     * list object is what the next ReCreate clears.
     */
    List<Results> results = new ArrayList<>();

    /**
     * Default stroke width of a fresh Paint. It is restored before the grid lines because onDraw
     * widens the stroke to 5 for data lines.
     */
    private float stroke = 0;

    // 0 - day, 1 - month, 2 - year
    private int dateType = 1;
    /**
     * Guards onDraw. It is false from each ReCreate until onLoad has stored both results and
     * labels, and it stays false after a load error.
     */
    private boolean dataLoaded = false;

    /**
     * Short month names, indexed by Calendar.MONTH with 0 as January, that prefix the first day of
     * each month in year-mode labels.
     */
    String[] months = {
            "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    };

    // Values to graph 0 - All, 1 - pH, 2 - Chlorine, 3 - Combined Chlorine, 4 - Alkalinity, 5 - Calcium Hardness,
    // 6 - Conditioner, 7 - TDS, 8 - Salt
    // 9 - Phosphates, 10 - Temp, 11 - Flow Rate,  12 - Pressure, 13 - Borates
    public int data = 0;

    // 0 - Ph & Chlorine & Combined Chlorine,
    // 1 - Alkalinity & Calcium Hardness & Conditioner, 2 - TDS & Salt & Phosphates
    // 3 - Temp & FlowRate & Pressure, 4 - Borates
    public int part = 0;

    /**
     * Starts in the default month mode for today's date with no pool, so a view inflated from a
     * layout requests data at once.
     */
    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Calendar cal = (Calendar) Calendar.getInstance().clone();
        ReCreate(cal, null);
    }

    /**
     * Switches the period granularity before reloading. The calendar must be non-null here because
     * it is cloned before the delegate's null check; the clone leaves the caller's calendar
     * unmoved.
     */
    public void ReCreate(int dateType, Calendar calendar, Pool pool) {

        this.dateType = dateType;

        ReCreate((Calendar)calendar.clone(), pool);
    }

    /**
     * Resets all drawing state, then issues one load request for the period containing calendar,
     * picked by dateType, and the request's listener finishes the setup. With a null calendar, or
     * a dateType outside 0 to 2, no request is made and the view stays blank.
     */
    public void ReCreate(Calendar calendar, Pool pool) {

        // These are cleared first so that any draw happening before the new results arrive returns
        // early instead of painting stale data.
        dataLoaded = false;
        results.clear();
        horlabels = null;
        paint = null;

        // Without a date nothing can be requested, so paint stays null and dataLoaded stays false.
        if(calendar != null) {
            // Kept apart from the copies passed to the loaders, so whatever they do with their
            // dates cannot change what onLoad reads.
            calResults = (Calendar) calendar.clone();
            // The same listener receives every mode's data, and only this switch decides which
            // period is fetched.
            switch (dateType) {
                case 2:
                    Results.getYearData(pool, (Calendar) calendar.clone(), onResultsLoadListener);
                    break;
                case 1:
                    Results.getMonthData(pool, (Calendar) calendar.clone(), onResultsLoadListener);
                    break;
                case 0:
                    Results.getDayData(pool, (Calendar) calendar.clone(), onResultsLoadListener);
                    break;
            }

            // A fresh Paint per reload. Its default stroke width is saved so onDraw can return to
            // it after drawing thick data lines.
            paint = new Paint();
            stroke = paint.getStrokeWidth();
        }
    }

    /**
     * One callback is shared by the day, month and year loaders. It reads dateType and calResults
     * when it runs, so it builds labels for whatever period is current at that moment.
     */
    Results.OnResultsLoadListener onResultsLoadListener = new Results.OnResultsLoadListener() {

        // Stores the records and builds one x label per column: every day of the year, every day
        // of the month, or 25 hour marks. The label count fixes the x scale, so onDraw places
        // records by date index rather than by their position in the list.
        @Override
        public void onLoad(List<Results> resultList) {
            results = resultList;

            Log.d(TAG, "OnResultsLoadListener: dateType => " + dateType);
            // dateType is read here at callback time, not at request time. ReCreate is the only
            // place that sets it together with calResults.
            switch (dateType) {
                case 2:
                    // Days in calResults' year, 365 or 366. This equals the sum of the month
                    // lengths walked below, so k ends exactly at the array's end.
                    int maxDayOfYear = calResults.getActualMaximum(Calendar.DAY_OF_YEAR);
                    horlabels = new String[maxDayOfYear];
                    // Day 1 is set first so that switching to a shorter month cannot roll the date
                    // over. From January 31, setting February would resolve into March, and
                    // March's length would be read.
                    calResults.set(Calendar.DAY_OF_MONTH, 1);
                    for(int i = 0, k = 0;i < 12; i++) {
                        calResults.set(Calendar.MONTH, i);
                        for(int j = 0;j < calResults.getActualMaximum(Calendar.DATE);j++, k++) {
                            // Each month's first day carries the month name. For example, k = 31
                            // gives "Feb 1" and k = 32 gives "2".
                            horlabels[k] = j == 0 ?
                                    months[i] + " " + String.valueOf(j + 1) : String.valueOf(j + 1);
                        }
                    }
                    break;
                case 1:
                    // Days in the requested month, for example 29 for a leap-year February, giving
                    // labels "1" to "29".
                    int maxDayOfMonth = calResults.getActualMaximum(Calendar.DATE);
                    horlabels = new String[maxDayOfMonth];
                    for (int i = 0; i < maxDayOfMonth; i++) {
                        horlabels[i] = String.valueOf(i + 1);
                    }
                    break;
                case 0:
                    // Uses 25 labels so the last vertical line closes the day: 0 is "12AM", 12 is
                    // "12PM", 13 becomes "1PM", and 24 is midnight again.
                    horlabels = new String[25];
                    for (int i = 0; i <= 24; i++) {
                        if (i < 13) {
                            if (i == 0) {
                                horlabels[i] = "12AM";
                            } else if (i == 12) {
                                horlabels[i] = "12PM";
                            } else {
                                horlabels[i] = i + "AM";
                            }
                        } else {
                            if (i == 24) {
                                horlabels[i] = "12AM";
                            } else {
                                horlabels[i] = "" + (i - 12) + "PM";
                            }
                        }
                    }
                    break;
            }

            // Set only after the labels exist, since onDraw indexes horlabels as soon as this is
            // true. invalidate then schedules the redraw that uses them.
            dataLoaded = true;
            Log.d(TAG, "horlabels size => " + horlabels.length);
            invalidate();
        }

        // On failure the results stay empty and dataLoaded stays false, so the view remains blank
        // while the user sees a short toast.
        @Override
        public void onError(ParseException exception) {
            Log.e(TAG, "Failed to load results list: " + exception.getMessage());
            Toast.makeText(getContext(), "Failed to load results list. Please try again.", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Draws the grid, then the x labels, then the data. Y values are measured in grid steps of
     * diff / max pixels upward from the bottom grid line. Each measurement's formula maps its
     * useful range onto 0 to 7 steps, and values outside that range are drawn beyond the grid.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        // Until a load completes, horlabels and paint may be null, so nothing is drawn.
        if (!dataLoaded) {return;}

        // The bottom padding of 35 holds the x labels. Combined with the -5 in the grid loop, it
        // puts the lowest horizontal line at yPadding + diff, the data baseline.
        final float yPadding = 30;
        final float xPadding = 35;
        final float topPadding = 30;
        final float bottomPadding = xPadding;
        final float leftPadding = 2f;

        // w stops one pixel short of the view width, so the rightmost vertical line at x = w falls
        // on the last pixel column inside the view.
        float h = getHeight();
        float w = getWidth()-1;
        // max is 7 value steps. maxW is the number of column gaps, for example 24 in day mode or
        // 29 for a 30-day month.
        float max = numOfVerLabels - 1;
        float maxW = horlabels.length - 1;
        // diff is the plotting height between the top and bottom grid lines. For example, h = 400
        // gives 335 px, so one value step is about 47.9 px.
        float diff = h - bottomPadding - yPadding;
        float wdiff = w - leftPadding;

        // One list per measurement records the column positions (datX + 1) already plotted, which
        // keeps month and year modes to at most one dot per day per series.
        List<Float> phDatValues = new ArrayList<>();
        List<Float> chlorineDatValues = new ArrayList<>();
        List<Float> combChlorineDatValues = new ArrayList<>();
        List<Float> alkalinityDatValues = new ArrayList<>();
        List<Float> calciumDatValues = new ArrayList<>();
        List<Float> conditionerDatValues = new ArrayList<>();
        List<Float> tdsDatValues = new ArrayList<>();
        List<Float> saltDatValues = new ArrayList<>();
        List<Float> phosphatesDatValues = new ArrayList<>();
        List<Float> tempDatValues = new ArrayList<>();
        List<Float> flowRateDatValues = new ArrayList<>();
        List<Float> pressureDatValues = new ArrayList<>();
        List<Float> boratesDatValues = new ArrayList<>();

        // Read once per draw. It selects the converted scales for temperature, flow rate and
        // pressure.
        boolean metric = SettingsHelper.isMetric(getContext());

        paint.setTextAlign(Align.RIGHT);
        paint.setStrokeWidth(stroke);
        paint.setDither(true);
        paint.setAntiAlias(true);

        // Draws eight horizontal lines, from i = 0 at the top down to i = 7 on the value-zero
        // baseline.
        for (int i = 0; i <= max; i++) {

            paint.setColor(Color.GRAY);

            float y = ((diff) / max * i) + bottomPadding - 5;

            canvas.drawLine(leftPadding, y, w, y, paint);
        }

        // Labels use a text size 10 larger than the paint's own. The size is restored after the
        // loop so later drawing is unaffected.
        float textSize = paint.getTextSize();
        paint.setTextAlign(Align.LEFT);
        paint.setTextSize(textSize + 10);
        // Draws one vertical line and one label per entry in horlabels. In year mode that means
        // 365 or 366 lines and labels.
        for (int i = 0; i <= maxW; i++) {

            paint.setColor(Color.GRAY);

            // Columns are spaced evenly, wdiff / maxW apart, starting at leftPadding. A 483 px
            // wide view in day mode gives 480 / 24 = 20 px per hour.
            float x = ((wdiff) / maxW * i) + leftPadding;

            // Each vertical line runs from 5 px below the baseline up to the top grid line at
            // topPadding.
            canvas.drawLine(x, h - bottomPadding + 5, x, topPadding, paint);

            // Labels are centred on their line, except that the first is left-aligned and the last
            // right-aligned so neither runs past the view edges.
            paint.setTextAlign(Align.CENTER);
            if (i == horlabels.length - 1)
                paint.setTextAlign(Align.RIGHT);
            if(i == 0) {
                paint.setTextAlign(Align.LEFT);
            }

            paint.setColor(Color.GRAY);
            float posX = ((wdiff) / maxW * i) + leftPadding;
            // Labels sit 18 px below the baseline, inside the bottom padding.
            float posY = (h - bottomPadding) + 18;

            canvas.drawText(horlabels[i], posX, posY, paint);
        }
        paint.setTextSize(textSize);

        float datX = 1f;
        float datY = 0;

        // Uses the same spacing as the grid columns, so datX = 3 lands on the fourth vertical
        // line.
        float xIncrement = wdiff / (horlabels.length - 1);

        // Reused for each record to read the date fields that pick its column.
        Calendar calDate = Calendar.getInstance();
        float diffFrom;

        phDatValues.clear();

        // Dots and data lines are drawn with a 5 px stroke, while the grid loops above used the
        // default stroke.
        paint.setStrokeWidth(5);
        
        // Each series keeps its previous point. The HasOld flag says whether a joining line can be
        // drawn, OldY holds the previous height in pixels, and DatX holds its column. This lets
        // every series be joined in list order independently of the others.
        boolean phHasOld = false;
        boolean chlorineHasOld = false;
        boolean combinedChlorineHasOld = false;
        boolean alkalinityHasOld = false;
        boolean calciumHasOld = false;
        boolean conditionerHasOld = false;
        boolean tdsHasOld = false;
        boolean saltHasOld = false;
        boolean phosphatesHasOld = false;
        boolean tempHasOld = false;
        boolean flowHasOld = false;
        boolean pressureHasOld = false;
        boolean boratesHasOld = false;

        float phOldY = 0;
        float chlorineOldY = 0;
        float combChlorineOldY = 0;
        float alkalinityOldY = 0;
        float calciumOldY = 0;
        float conditionerOldY = 0;
        float tdsOldY = 0;
        float saltOldY = 0;
        float phosphatesOldY = 0;
        float tempOldY = 0;
        float flowOldY = 0;
        float pressureOldY = 0;
        float boratesOldY = 0;

        float phDatX = 1f;
        float chlorineDatX = 1f;
        float combinedChlorineDatX = 1f;
        float alkalinityDatX = 1f;
        float calciumDatX = 1f;
        float conditionerDatX = 1f;
        float tdsDatX = 1f;
        float saltDatX = 1f;
        float phosphatesDatX = 1f;
        float tempDatX = 1f;
        float flowDatX = 1f;
        float pressureDatX = 1f;
        float boratesDatX = 1f;

        // Each record yields at most one dot per selected series, and the selection decides which
        // of its measurements are read.
        for (int i = 0; i < results.size(); i++) {

            calDate.setTime(results.get(i).getDateTakenAt());
            // Year mode uses the zero-based day of the year and month mode the zero-based day of
            // the month, so each day is one column. Day mode uses fractional hours: 14:30 gives
            // 14.5, halfway between the 2PM and 3PM lines.
            switch (dateType) {
                case 2:
                    diffFrom = calDate.get(Calendar.DAY_OF_YEAR);
                    datX = diffFrom - 1;
                    break;
                case 1:
                    diffFrom = calDate.get(Calendar.DAY_OF_MONTH);
                    datX = diffFrom - 1;
                    break;
                case 0:
                    diffFrom = calDate.get(Calendar.HOUR_OF_DAY);
                    diffFrom += calDate.get(Calendar.MINUTE) / 60d;
                    datX = diffFrom;
                    break;
            }

            // A positive data value selects a single measurement and overrides part. All single
            // measurements share the pH bookkeeping variables, since only one series is drawn.
            if(data > 0) {
                boolean found = false;
                // Skips a record whose column already holds a dot. The list is only filled in
                // month and year modes, so in day mode every record is plotted.
                for (int j = 0; j < phDatValues.size(); j++) {
                    if (phDatValues.toArray()[j].equals(datX + 1)) {
                        found = true;
                    }
                }
                if (!found) {
                    paint.setColor(getResources().getColor(R.color.pc_blue));
                    // Each case first drops a record with a negative reading, then converts the
                    // reading into grid steps times the step height. The continue statements
                    // continue the outer record loop, so a dropped record adds no column and
                    // leaves the previous point unchanged. For example, pH 7.4 gives (7.4 - 6.8) *
                    // 5 = 3 steps above the baseline.
                    switch (data) {
                        case 1:
                            if (results.get(i).getPh() < 0) continue;
                            datY = (float) (((results.get(i).getPh() - 6.8) * 5) * (diff) / max);
                            break;
                        case 2:
                            if (results.get(i).getChlorine() < 0) continue;
                            // Chlorine uses 2 per step, so the grid spans 0 to 14 and a reading of
                            // 4 sits 2 steps up.
                            datY = (float) ((results.get(i).getChlorine() / 2) * (diff) / max);
                            break;
                        case 3:
                            if (results.get(i).getCombinedChlorine() < 0) continue;
                            datY = (float) ((results.get(i).getCombinedChlorine() / 2) * (diff) / max);
                            break;
                        case 4:
                            if (results.get(i).getAlkalinity() < 0) continue;
                            // Alkalinity starts at 40 with 20 per step, so 100 gives 3 steps and
                            // 180 reaches the top line.
                            datY = (float) (((results.get(i).getAlkalinity() - 40.0) / 20.0) * (diff) / max);
                            break;
                        case 5:
                            if (results.get(i).getCalciumHardness() < 0) continue;
                            // Calcium hardness uses 150 per step, so the grid covers 0 to 1050 and
                            // 300 sits 2 steps up.
                            datY = (float) ((results.get(i).getCalciumHardness() / 150.0) * (diff) / max);
                            break;
                        case 6:
                            if (results.get(i).getConditioner() < 0) continue;
                            // Conditioner uses 15 per step, so the top line is at 105.
                            datY = (float) ((results.get(i).getConditioner() / 15.0) * (diff) / max);
                            break;
                        case 7:
                            if (results.get(i).getTds() < 0) continue;
                            // TDS, salt and phosphates use 500, 750 and 300 per step, topping out
                            // at 3500, 5250 and 2100.
                            datY = (float) ((results.get(i).getTds() / 500.0) * (diff) / max);
                            break;
                        case 8:
                            if (results.get(i).getSalt() < 0) continue;
                            datY = (float) ((results.get(i).getSalt() / 750.0) * (diff) / max);
                            break;
                        case 9:
                            if (results.get(i).getPhosphates() < 0) continue;
                            datY = (float) ((results.get(i).getPhosphates() / 300.0) * (diff) / max);
                            break;
                        case 10:
                            // The imperial temperature scale starts at 65 with 5 per step, so 75
                            // sits 2 steps up. The metric scale starts at 19 with 3 per step after
                            // conversion.
                            if (results.get(i).getTemp() < 0) continue;
                            // Metric scales as part 3 does, from the stored °F, litres and psi.
                            datY = (float) ((metric ? (Results.ftoc(results.get(i).getTemp()) - 19) / 3
                                    : (results.get(i).getTemp() - 65) / 5) * (diff) / max);
                            break;
                        case 11:
                            if (results.get(i).getFlowRate() < 0) continue;
                            // Flow rate uses 25 per step unconverted, so 50 gives 2 steps, or 100
                            // litres per step after conversion.
                            datY = (float) ((metric ? Results.gallonsToLitres(results.get(i).getFlowRate()) / 100
                                    : results.get(i).getFlowRate() / 25) * (diff) / max);
                            break;
                        case 12:
                            if (results.get(i).getPressure() < 0) continue;
                            // Pressure uses 10 per step unconverted, or one bar per step after
                            // conversion, so the metric grid covers 0 to 7 bar.
                            datY = (float) ((metric ? Results.psiToBar(results.get(i).getPressure())
                                    : results.get(i).getPressure() / 10) * (diff) / max);
                            break;
                        case 13:
                            if (results.get(i).getBorates() < 0) continue;
                            // Borates use 10 per step, so a reading of 20 gives 2 steps.
                            datY = (float) ((results.get(i).getBorates() / 10.0) * (diff) / max);
                            break;
                    }
                    // Columns are recorded only in month and year modes, where one dot per day is
                    // kept.
                    if(dateType >= 1) {
                        phDatValues.add(datX + 1); // reusing for all dataX
                    }
                    float posX = (datX) * xIncrement + leftPadding;
                    // datY is measured in pixels above the baseline, so it is subtracted from the
                    // baseline y at yPadding + diff.
                    float posY = yPadding - datY + diff;
                    canvas.drawCircle(posX, posY,
                            7, paint);

                    paint.setStrokeWidth(5);

                    // The line joins this dot to the previous plotted dot of the same series,
                    // however many columns lie between them.
                    if (phHasOld) {
                        canvas.drawLine((phDatX) * xIncrement + leftPadding,
                                yPadding - phOldY + diff,
                                posX, posY, paint);
                    }

                    // Saved after drawing so that the next plotted record links back to this one.
                    phOldY = datY;
                    phDatX = datX;
                    phHasOld = true;
                }
            } else
            switch (part) {
                // Each part draws up to three series at once, in the colours button, button_sel
                // and button_hl. Every block repeats the single-measurement steps with its own
                // column list and previous point. A negative reading skips only that series for
                // this record, not the others.
                case 0:
                    // pH uses the same 6.8-based scale as the single view, so both views place a
                    // reading at the same height.
                    if (results.get(i).getPh() >= 0) {
                        boolean found = false;
                        for (int j = 0; j < phDatValues.size(); j++) {
                            if (phDatValues.toArray()[j].equals(datX + 1)) {
                                found = true;
                            }
                        }
                        if (!found) {
                            // Only month and year modes record the column, so in day mode the pH
                            // line shows every reading.
                            if(dateType >= 1) {
                                phDatValues.add(datX + 1);
                            }
                            paint.setColor(getResources().getColor(R.color.button));
                            canvas.drawCircle((datX) * xIncrement + leftPadding,
                                    (float) (yPadding -
                                            (((results.get(i).getPh() - 6.8) * 5) * (diff) / max)) + diff,
                                    7, paint);

                            // datY repeats the height used for the circle, so the joining line
                            // ends at the dot's centre.
                            datY = (float) (((results.get(i).getPh() - 6.8) * 5) * (diff) / max);
                            if (phHasOld) {
                                canvas.drawLine((phDatX) * xIncrement + leftPadding, yPadding - phOldY + diff, (datX) * xIncrement + leftPadding, yPadding - datY + diff, paint);
                            }
                            phOldY = datY;
                            phDatX = datX;
                            phHasOld = true;
                        }
                    }

                    // Chlorine is scaled as in the single view, at 2 per step.
                    if (results.get(i).getChlorine() >= 0) {
                        boolean found = false;
                        for (int j = 0; j < chlorineDatValues.size(); j++) {
                            if (chlorineDatValues.toArray()[j].equals(datX + 1)) {
                                found = true;
                            }
                        }
                        if (!found) {
                            if(dateType >= 1) {
                                chlorineDatValues.add(datX + 1);
                            }
                            paint.setColor(getResources().getColor(R.color.button_sel));
                            canvas.drawCircle((datX) * xIncrement + leftPadding,
                                    (float) (yPadding -
                                            ((results.get(i).getChlorine() / 2) * (diff) / max)) + diff,
                                    7, paint);

                            datY = (float) ((results.get(i).getChlorine() / 2) * (diff) / max);
                            calDate.setTime(results.get(i).getDateTakenAt());
                            if (chlorineHasOld) {
                                canvas.drawLine((chlorineDatX) * xIncrement + leftPadding, yPadding - chlorineOldY + diff, (datX) * xIncrement + leftPadding, yPadding - datY + diff, paint);
                            }
                            chlorineOldY = datY;
                            chlorineDatX = datX;
                            chlorineHasOld = true;
                        }
                    }

                    // Combined chlorine shares the chlorine scale, so the two lines can be
                    // compared directly on the same grid.
                    if (results.get(i).getCombinedChlorine() >= 0) {
                        boolean found = false;
                        for (int j = 0; j < combChlorineDatValues.size(); j++) {
                            if (combChlorineDatValues.toArray()[j].equals(datX + 1)) {
                                found = true;
                            }
                        }
                        if (!found) {
                            if(dateType >= 1) {
                                combChlorineDatValues.add(datX + 1);
                            }
                            paint.setColor(getResources().getColor(R.color.button_hl));
                            canvas.drawCircle((datX) * xIncrement + leftPadding,
                                    (float) (yPadding -
                                            ((results.get(i).getCombinedChlorine() / 2) * (diff) / max)) + diff,
                                    7, paint);
                            datY = (float) ((results.get(i).getCombinedChlorine() / 2) * (diff) / max);
                            calDate.setTime(results.get(i).getDateTakenAt());
                            if (combinedChlorineHasOld) {
                                canvas.drawLine((combinedChlorineDatX) * xIncrement + leftPadding, yPadding - combChlorineOldY + diff, (datX) * xIncrement + leftPadding, yPadding - datY + diff, paint);
                            }
                            combChlorineOldY = datY;
                            combinedChlorineDatX = datX;
                            combinedChlorineHasOld = true;
                        }
                    }
                    break;
                // Alkalinity, calcium hardness and conditioner, each with the scale of the single
                // view.
                case 1:
                    if (results.get(i).getAlkalinity() >= 0) {
                        boolean found = false;
                        for (int j = 0; j < alkalinityDatValues.size(); j++) {
                            if (alkalinityDatValues.toArray()[j].equals(datX + 1)) {
                                found = true;
                            }
                        }
                        if (!found) {
                            if(dateType >= 1) {
                                alkalinityDatValues.add(datX + 1);
                            }
                            paint.setColor(getResources().getColor(R.color.button));
                            canvas.drawCircle((datX) * xIncrement + leftPadding,
                                    (float) (yPadding -
                                            (((results.get(i).getAlkalinity() - 40.0) / 20.0) * (diff) / max)) + diff,
                                    7, paint);
                            datY = (float) (((results.get(i).getAlkalinity() - 40.0) / 20.0) * (diff) / max);
                            calDate.setTime(results.get(i).getDateTakenAt());
                            if (alkalinityHasOld) {
                                canvas.drawLine((alkalinityDatX) * xIncrement + leftPadding, yPadding - alkalinityOldY + diff, (datX) * xIncrement + leftPadding, yPadding - datY + diff, paint);
                            }
                            alkalinityOldY = datY;
                            alkalinityDatX = datX;
                            alkalinityHasOld = true;
                        }
                    }

                    if (results.get(i).getCalciumHardness() >= 0) {
                        boolean found = false;
                        for (int j = 0; j < calciumDatValues.size(); j++) {
                            if (calciumDatValues.toArray()[j].equals(datX + 1)) {
                                found = true;
                            }
                        }
                        if (!found) {
                            if(dateType >= 1) {
                                calciumDatValues.add(datX + 1);
                            }
                            paint.setColor(getResources().getColor(R.color.button_sel));
                            canvas.drawCircle((datX) * xIncrement + leftPadding,
                                    (float) (yPadding -
                                            ((results.get(i).getCalciumHardness() / 150.0) * (diff) / max)) + diff,
                                    7, paint);

                            datY = (float) ((results.get(i).getCalciumHardness() / 150.0) * (diff) / max);
                            if (calciumHasOld) {
                                canvas.drawLine((calciumDatX) * xIncrement + leftPadding, yPadding - calciumOldY + diff, (datX) * xIncrement + leftPadding, yPadding - datY + diff, paint);
                            }
                            calciumOldY = datY;
                            calciumDatX = datX;
                            calciumHasOld = true;
                        }
                    }

                    if (results.get(i).getConditioner() >= 0) {
                        boolean found = false;
                        for (int j = 0; j < conditionerDatValues.size(); j++) {
                            if (conditionerDatValues.toArray()[j].equals(datX + 1)) {
                                found = true;
                            }
                        }
                        if (!found) {
                            if(dateType >= 1) {
                                conditionerDatValues.add(datX + 1);
                            }
                            paint.setColor(getResources().getColor(R.color.button_hl));
                            canvas.drawCircle((datX) * xIncrement + leftPadding,
                                    (float) (yPadding -
                                            ((results.get(i).getConditioner() / 15.0) * (diff) / max)) + diff,
                                    7, paint);
                            datY = (float) ((results.get(i).getConditioner() / 15.0) * (diff) / max);
                            if (conditionerHasOld) {
                                canvas.drawLine((conditionerDatX) * xIncrement + leftPadding, yPadding - conditionerOldY + diff, (datX) * xIncrement + leftPadding, yPadding - datY + diff, paint);
                            }
                            conditionerOldY = datY;
                            conditionerDatX = datX;
                            conditionerHasOld = true;
                        }
                    }
                    break;
                // TDS, salt and phosphates, each with the scale of the single view.
                case 2:
                    if (results.get(i).getTds() >= 0) {
                        boolean found = false;
                        for (int j = 0; j < tdsDatValues.size(); j++) {
                            if (tdsDatValues.toArray()[j].equals(datX + 1)) {
                                found = true;
                            }
                        }
                        if (!found) {
                            if(dateType >= 1) {
                                tdsDatValues.add(datX + 1);
                            }
                            paint.setColor(getResources().getColor(R.color.button));
                            canvas.drawCircle((datX) * xIncrement + leftPadding,
                                    (float) (yPadding -
                                            ((results.get(i).getTds() / 500.0) * (diff) / max)) + diff,
                                    7, paint);

                            datY = (float) ((results.get(i).getTds() / 500.0) * (diff) / max);
                            calDate.setTime(results.get(i).getDateTakenAt());
                            if (tdsHasOld) {
                                canvas.drawLine((tdsDatX) * xIncrement + leftPadding, yPadding - tdsOldY + diff, (datX) * xIncrement + leftPadding, yPadding - datY + diff, paint);
                            }
                            tdsOldY = datY;
                            tdsDatX = datX;
                            tdsHasOld = true;
                        }
                    }

                    if (results.get(i).getSalt() >= 0) {
                        boolean found = false;
                        for (int j = 0; j < saltDatValues.size(); j++) {
                            if (saltDatValues.toArray()[j].equals(datX + 1)) {
                                found = true;
                            }
                        }
                        if (!found) {
                            if(dateType >= 1) {
                                saltDatValues.add(datX + 1);
                            }
                            paint.setColor(getResources().getColor(R.color.button_sel));
                            canvas.drawCircle((datX) * xIncrement + leftPadding,
                                    (float) (yPadding -
                                            ((results.get(i).getSalt() / 750.0) * (diff) / max)) + diff,
                                    7, paint);

                            datY = (float) ((results.get(i).getSalt() / 750.0) * (diff) / max);
                            calDate.setTime(results.get(i).getDateTakenAt());
                            if (saltHasOld) {
                                canvas.drawLine((saltDatX) * xIncrement + leftPadding, yPadding - saltOldY + diff, (datX) * xIncrement + leftPadding, yPadding - datY + diff, paint);
                            }
                            saltOldY = datY;
                            saltDatX = datX;
                            saltHasOld = true;
                        }
                    }

                    if (results.get(i).getPhosphates() >= 0) {
                        boolean found = false;
                        for (int j = 0; j < phosphatesDatValues.size(); j++) {
                            if (phosphatesDatValues.toArray()[j].equals(datX + 1)) {
                                found = true;
                            }
                        }
                        if (!found) {
                            if(dateType >= 1) {
                                phosphatesDatValues.add(datX + 1);
                            }
                            paint.setColor(getResources().getColor(R.color.button_hl));
                            canvas.drawCircle((datX) * xIncrement + leftPadding,
                                    (float) (yPadding -
                                            ((results.get(i).getPhosphates() / 300.0) * (diff) / max)) + diff,
                                    7, paint);

                            datY = (float) ((results.get(i).getPhosphates() / 300.0) * (diff) / max);
                            calDate.setTime(results.get(i).getDateTakenAt());
                            if (phosphatesHasOld) {
                                canvas.drawLine((phosphatesDatX) * xIncrement + leftPadding, yPadding - phosphatesOldY + diff, (datX) * xIncrement + leftPadding, yPadding - datY + diff, paint);
                            }
                            phosphatesOldY = datY;
                            phosphatesDatX = datX;
                            phosphatesHasOld = true;
                        }
                    }
                    break;
                // Temperature, flow rate and pressure. Each picks its converted or unconverted
                // scale from the setting read at the top of onDraw.
                case 3:
                    if (results.get(i).getTemp() >= 0) {
                        boolean found = false;
                        for (int j = 0; j < tempDatValues.size(); j++) {
                            if (tempDatValues.toArray()[j].equals(datX + 1)) {
                                found = true;
                            }
                        }
                        if (!found) {
                            if(dateType >= 1) {
                                tempDatValues.add(datX + 1);
                            }
                            paint.setColor(getResources().getColor(R.color.button));
                            if(metric) {
                                canvas.drawCircle((datX) * xIncrement + leftPadding,
                                        (float) (yPadding -
                                                (((Results.ftoc(results.get(i).getTemp()) - 19) / 3) * (diff) / max)) + diff,
                                        7, paint);
                                datY = (float) (((Results.ftoc(results.get(i).getTemp()) - 19) / 3) * (diff) / max);
                            } else {
                                canvas.drawCircle((datX) * xIncrement + leftPadding,
                                        (float) (yPadding -
                                                (((results.get(i).getTemp() - 65) / 5) * (diff) / max)) + diff,
                                        7, paint);
                                datY = (float) (((results.get(i).getTemp() - 65) / 5) * (diff) / max);
                            }

                            calDate.setTime(results.get(i).getDateTakenAt());
                            if (tempHasOld) {
                                canvas.drawLine((tempDatX) * xIncrement + leftPadding, yPadding - tempOldY + diff, (datX) * xIncrement + leftPadding, yPadding - datY + diff, paint);
                            }
                            tempOldY = datY;
                            tempDatX = datX;
                            tempHasOld = true;
                        }
                    }

                    if (results.get(i).getFlowRate() >= 0) {
                        boolean found = false;
                        for (int j = 0; j < flowRateDatValues.size(); j++) {
                            if (flowRateDatValues.toArray()[j].equals(datX + 1)) {
                                found = true;
                            }
                        }
                        if (!found) {
                            if(dateType >= 1) {
                                flowRateDatValues.add(datX + 1);
                            }
                            paint.setColor(getResources().getColor(R.color.button_sel));
                            if(metric) {
                                canvas.drawCircle((datX) * xIncrement + leftPadding,
                                        (float) (yPadding -
                                                ((Results.gallonsToLitres(results.get(i).getFlowRate()) / 100) * (diff) / max)) + diff,
                                        7, paint);
                                datY = (float) ((Results.gallonsToLitres(results.get(i).getFlowRate()) / 100) * (diff) / max);
                            } else {
                                canvas.drawCircle((datX) * xIncrement + leftPadding,
                                        (float) (yPadding -
                                                ((results.get(i).getFlowRate() / 25) * (diff) / max)) + diff,
                                        7, paint);
                                datY = (float) ((results.get(i).getFlowRate() / 25) * (diff) / max);
                            }
                            calDate.setTime(results.get(i).getDateTakenAt());
                            if (flowHasOld) {
                                canvas.drawLine((flowDatX) * xIncrement + leftPadding, yPadding - flowOldY + diff, (datX) * xIncrement + leftPadding, yPadding - datY + diff, paint);
                            }
                            flowOldY = datY;
                            flowDatX = datX;
                            flowHasOld = true;
                        }
                    }

                    if (results.get(i).getPressure() >= 0) {
                        boolean found = false;
                        for (int j = 0; j < pressureDatValues.size(); j++) {
                            if (pressureDatValues.toArray()[j].equals(datX + 1)) {
                                found = true;
                            }
                        }
                        if (!found) {
                            if(dateType >= 1) {
                                pressureDatValues.add(datX + 1);
                            }
                            paint.setColor(getResources().getColor(R.color.button_hl));
                            // Metric pressure is plotted in bar without further scaling, so each
                            // bar is one grid step.
                            if(metric) {
                                canvas.drawCircle((datX) * xIncrement + leftPadding,
                                        (float) (yPadding -
                                                ((Results.psiToBar(results.get(i).getPressure())) * (diff) / max)) + diff,
                                        7, paint);
                                datY = (float) ((Results.psiToBar(results.get(i).getPressure())) * (diff) / max);
                            } else {
                                canvas.drawCircle((datX) * xIncrement + leftPadding,
                                        (float) (yPadding -
                                                ((results.get(i).getPressure() / 10) * (diff) / max)) + diff,
                                        7, paint);
                                datY = (float) ((results.get(i).getPressure() / 10) * (diff) / max);
                            }
                            calDate.setTime(results.get(i).getDateTakenAt());
                            if (pressureHasOld) {
                                canvas.drawLine((pressureDatX) * xIncrement + leftPadding, yPadding - pressureOldY + diff, (datX) * xIncrement + leftPadding, yPadding - datY + diff, paint);
                            }
                            pressureOldY = datY;
                            pressureDatX = datX;
                            pressureHasOld = true;
                        }
                    }
                    break;
                // Borates alone. Any part value outside 0 to 4 draws only the grid and labels.
                case 4:
                    if (results.get(i).getBorates() >= 0) {
                        boolean found = false;
                        for (int j = 0; j < boratesDatValues.size(); j++) {
                            if (boratesDatValues.toArray()[j].equals(datX + 1)) {
                                found = true;
                            }
                        }
                        if (!found) {
                            if(dateType >= 1) {
                                boratesDatValues.add(datX + 1);
                            }
                            paint.setColor(getResources().getColor(R.color.button));
                            canvas.drawCircle((datX) * xIncrement + leftPadding,
                                    (float) (yPadding -
                                            (((results.get(i).getBorates() / 10.0)) * (diff) / max)) + diff,
                                    7, paint);
                            datY = (float) (((results.get(i).getBorates() / 10.0)) * (diff) / max);
                            calDate.setTime(results.get(i).getDateTakenAt());
                            if (boratesHasOld) {
                                canvas.drawLine((boratesDatX) * xIncrement + leftPadding, yPadding - boratesOldY + diff,
                                        (datX) * xIncrement + leftPadding, yPadding - datY + diff, paint);
                            }
                            boratesOldY = datY;
                            boratesDatX = datX;
                            boratesHasOld = true;
                        }
                    }
            }
        }
    }
}
