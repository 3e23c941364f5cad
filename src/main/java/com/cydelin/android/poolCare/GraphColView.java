/*
 * Draws the vertical axis labels of a chart as text. When data is 1 to 13 it draws one series
 * centered under its heading. When data is 0 or below it draws the group of colored columns that
 * part picks (0 to 4). Every label set is a fixed eight-entry array read top row first.
 * Temperature, flow rate and pressure switch to metric sets whenever SettingsHelper.isMetric
 * reports so. Callers set the public data and part fields, which are read only inside onDraw, so a
 * change shows at the next draw.
 */
package com.cydelin.android.poolCare;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cydelin.android.poolCare.util.helpers.SettingsHelper;

public class GraphColView extends View {

    /**
     * DATA_MAX equals the highest data case the switch in onDraw handles (13), and PART_MAX counts
     * the part values 0 to 4 that draw columns. Neither is final, so both can be reassigned at run
     * time.
     */
    public static int DATA_MAX = 13;
    public static int PART_MAX = 5;

    /**
     * Each label array holds exactly eight entries listed from the top row down, because onDraw
     * reads indices 0 through 7 of whichever array it picks. Values fall by a fixed step per row,
     * such as 0.2 for pH or 150 for hardness.
     */
    private String[] verPHlabels = { "8.2", "8.0", "7.8", "7.6", "7.4", "7.2", "7.0", "6.8" };
    private String[] verFAClabels = { "14", "12", "10", "8", "6", "4", "2", "0" };
    private String[] verCClabels = { "14", "12", "10", "8", "6", "4", "2", "0" };
    private String[] verALKlabels = { "180", "160", "140", "120", "100", "80", "60", "40" };
    private String[] verCHlabels = { "1050", "900", "750", "600", "450", "300", "150", "0" };
    private String[] verCondlabels = { "105", "90", "75", "60", "45", "30", "15", "0" };
    private String[] verTDSlabels = { "3500", "3000", "2500", "2000", "1500", "1000", "500", "0" };
    private String[] verSaltlabels = { "5250", "4500", "3750", "3000", "2250", "1500", "750", "0" };
    private String[] verPhosphateslabels = { "2100", "1800", "1500", "1200", "900", "600", "300", "0" };
    /**
     * Temperature, flow rate and pressure come in imperial and metric pairs that are swapped on
     * every draw, so both members of a pair must keep eight entries.
     */
    private String[] verTemplabels = { "100", "95", "90", "85", "80", "75", "70", "65" };
    private String[] verMetricTemplabels = { "40", "37", "34", "31", "28", "25", "22", "19" };
    private String[] verFlowRatelabels = { "175", "150", "125", "100", "75", "50", "25", "0" };
    private String[] verMetricFlowRatelabels = { "700", "600", "500", "400", "300", "200", "100", "0" };
    private String[] verPressurelabels = { "70", "60", "50", "40", "30", "20", "10", "0" };
    private String[] verMetricPressurelabels = { "7", "6", "5", "4", "3", "2", "1", "0" };
    private String[] verBoratelabels = { "70", "60", "50", "40", "30", "20", "10", "0" };

    /**
     * data picks one series (1 to 13) drawn alone, while 0 or below selects grouped mode, in which
     * part picks the columns.
     */
    public int data = 0;
    public int part = 0;
    /**
     * One Paint is reused across draws. onDraw resets the text size at its start, but color and
     * alignment carry over until a branch sets them.
     */
    private Paint paint = new Paint();

    public GraphColView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // A positive data outside 1 to 13 leaves this one-entry array in place while the loop
        // below reads eight entries, so positive data must stay within 1 to 13.
        String[] verLabels = { "0" }; // starting data
        String out = "";
        paint.setDither(true);
        paint.setAntiAlias(true);
        // Text size goes back to 20 on every draw, which undoes the 16 that part 2 leaves behind.
        paint.setTextSize(20);

        // Part 3 and the single-metric cases 10 to 12 read this.
        boolean metric = SettingsHelper.isMetric(getContext());
        // out is drawn only in the single-series branch, so the INVALID text that data 0 gets is
        // never shown.
        switch (data)
        {
            case 1:  verLabels = verPHlabels; out = "pH"; break;
            case 2:  verLabels = verFAClabels; out="FAC"; break;
            case 3:  verLabels = verCClabels; out="CC"; break;
            case 4:  verLabels = verALKlabels; out="Alkalinity"; break;
            case 5:  verLabels = verCHlabels; out="Hardness"; break;
            case 6:  verLabels = verCondlabels; out="CYA"; break;
            case 7:  verLabels = verTDSlabels; out="TDS"; break;
            case 8:  verLabels = verSaltlabels; out="Salt"; break;
            case 9:  verLabels = verPhosphateslabels; out="Phosphates"; break;
            case 10: verLabels = metric ? verMetricTemplabels : verTemplabels; out="Temp"; break;
            case 11: verLabels = metric ? verMetricFlowRatelabels : verFlowRatelabels; out="Flow Rate"; break;
            case 12: verLabels = metric ? verMetricPressurelabels : verPressurelabels; out="Pressure"; break;
            case 13: verLabels = verBoratelabels; out="Borates"; break;

            default: out="INVALID";
        }

        // top is the baseline of the heading row, bot is the space kept below the last label, and
        // the first label sits 19 pixels under top.
        float top=16, bot=44;

        float h = getHeight();

        float lastRow = verPHlabels.length-1;
        // chunk is the gap between label rows: the height minus 60 pixels of margin, split into 7
        // gaps for 8 rows. For a 480-pixel view, chunk = (480 - 16 - 44) / 7 = 60, so the labels
        // land at y = 35, 95, ..., 455.
        float chunk = (h-top-bot) / lastRow;

        if (data>0) // if data not 0
        {
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(getResources().getColor(R.color.pc_blue));
            // 20 * 4.25 = 85 pixels is the x of the middle column. The single series uses it with
            // center alignment.
            canvas.drawText(out, 20*(float)4.25, top, paint);

            // n <= lastRow runs from 0 to 7 inclusive, which draws all eight labels.
            for (int n=0; n<=lastRow; n++) // for lastRow times
            {
                canvas.drawText(verLabels[n], 20*(float)4.25, top+19+chunk*(float)n, paint);
            }
            // Returning here keeps the grouped branch below from drawing over the single series.
            return;
        }
        else // do all data
            paint.setTextAlign(Paint.Align.RIGHT);

        // Columns are right-aligned at x = 40, 85 and 130 (20 times 2, 4.25 and 6.5). Each takes
        // the button, button_sel and button_hl colors in that order in every part.
        if (part==0) // three label columns per part
        {
            paint.setColor(getResources().getColor(R.color.button));
            canvas.drawText("PH", 20*2f, top, paint);
            for (int n=0; n<=lastRow; n++) canvas.drawText(verPHlabels[n], 20*2, top+19+chunk*(float)n, paint);

            paint.setColor(getResources().getColor(R.color.button_sel));
            canvas.drawText("FAC", 20*(float)4.25, top, paint);
            for (int n=0; n<=lastRow; n++) canvas.drawText(verFAClabels[n], 20*(float)4.25, top+19+chunk*(float)n, paint);

            paint.setColor(getResources().getColor(R.color.button_hl));
            canvas.drawText("CC", 20*(float)6.5, top, paint);
            for (int n=0; n<=lastRow; n++) canvas.drawText(verCClabels[n], 20*(float)6.5, top+19+chunk*(float)n, paint);
        }
        else if (part==1)
        {
            paint.setColor(getResources().getColor(R.color.button));
            canvas.drawText("ALK", 20*2f, top, paint);
            for (int n=0; n<=lastRow; n++) canvas.drawText(verALKlabels[n], 20*2, top+19+chunk*(float)n, paint);

            paint.setColor(getResources().getColor(R.color.button_sel));
            canvas.drawText("CH", 20*(float)4.25, top, paint);
            for (int n=0; n<=lastRow; n++) canvas.drawText(verCHlabels[n], 20*(float)4.25, top+19+chunk*(float)n, paint);

            paint.setColor(getResources().getColor(R.color.button_hl));
            canvas.drawText("CYA", 20*(float)6.5, top, paint);
            for (int n=0; n<=lastRow; n++) canvas.drawText(verCondlabels[n], 20*(float)6.5, top+19+chunk*(float)n, paint);
        }
        else if (part==2)
        {
            // Headings use size 20 and the four-digit labels use 16, so each column switches size
            // around its heading. The 16 left at the end is reset at the next draw's start.
            paint.setTextSize(20);
            paint.setColor(getResources().getColor(R.color.button));
            canvas.drawText("TDS", 20*2f, top, paint);
            paint.setTextSize(16);
            for (int n=0; n<=lastRow; n++) canvas.drawText(verTDSlabels[n], 20*2, top+19+chunk*(float)n, paint);

            paint.setTextSize(20);
            paint.setColor(getResources().getColor(R.color.button_sel));
            canvas.drawText("SLT", 20*(float)4.25, top, paint);
            paint.setTextSize(16);
            for (int n=0; n<=lastRow; n++) canvas.drawText(verSaltlabels[n], 20*(float)4.25, top+19+chunk*(float)n, paint);

            paint.setTextSize(20);
            paint.setColor(getResources().getColor(R.color.button_hl));
            canvas.drawText("PP", 20*(float)6.5, top, paint);
            paint.setTextSize(16);
            for (int n=0; n<=lastRow; n++) canvas.drawText(verPhosphateslabels[n], 20*(float)6.5, top+19+chunk*(float)n, paint);
        }
        else if (part==3)
        {
            // metric is read once per draw, so the per-row check always takes the same branch and
            // a column never mixes unit sets.
            paint.setColor(getResources().getColor(R.color.button));
            canvas.drawText("TMP", 20*2f, top, paint);
            for (int n=0; n<=lastRow; n++)
            {
                if (metric)
                    canvas.drawText(verMetricTemplabels[n], 20*2, top+19+chunk*(float)n, paint);
                else
                    canvas.drawText(verTemplabels[n], 20*2, top+19+chunk*(float)n, paint);
            }

            paint.setColor(getResources().getColor(R.color.button_sel));
            canvas.drawText("FR", 20*(float)4.25, top, paint);
            for (int n=0; n<=lastRow; n++)
            {
                if (metric)
                    canvas.drawText(verMetricFlowRatelabels[n], 20*(float)4.25, top+19+chunk*(float)n, paint);
                else
                    canvas.drawText(verFlowRatelabels[n], 20*(float)4.25, top+19+chunk*(float)n, paint);
            }

            paint.setColor(getResources().getColor(R.color.button_hl));
            // The pressure heading follows the unit: BAR over the metric labels, PSI otherwise.
            if (metric)
                canvas.drawText("BAR", 20*(float)6.5, top, paint);
            else
                canvas.drawText("PSI", 20*(float)6.5, top, paint);
            for (int n=0; n<=lastRow; n++)
            {
                if (metric)
                    canvas.drawText(verMetricPressurelabels[n], 20*(float)6.5, top+19+chunk*(float)n, paint);
                else
                    canvas.drawText(verPressurelabels[n], 20*(float)6.5, top+19+chunk*(float)n, paint);
            }
        }
        else if (part==4)
        {
            // Part 4 draws only the borate column, at the first position. In grouped mode any part
            // above 4 or below 0 draws nothing.
            paint.setColor(getResources().getColor(R.color.button));
            canvas.drawText("B", 20*2f, top, paint);
            for (int n=0; n<=lastRow; n++)
            {
                canvas.drawText(verBoratelabels[n], 20*2, top+19+chunk*(float)n, paint);
            }
        }
    }
}
