/*
 * Robolectric tests of the graph screen, run on data seeded through the static helpers of
 * LogActivityTest: two pools with March 2024 results. Each test opens the graph and fills the
 * shared "LogDateRangePicker" dialog. Vertical drags on the label column then step through the
 * series, and the tests wait for GraphView.results to refill after each reload. They check view
 * sizes, the series index on both views, the menu (pool change, ranges, range change, log by
 * month), pixel colours in metric mode, and how the menu behaves before any pool is loaded.
 */
package com.cydelin.android.poolCare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cydelin.android.poolCare.util.helpers.SharedParseObjectHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics make draw() produce real pixels for the colour test, and the fixed xhdpi screen
 * keeps every pixel size asserted below the same from run to run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GraphActivityTest extends AppTestBase {

    @Test
    public void graphDrawsTheMonthSwipesSeriesAndItsMenuWorks() throws Exception {
        MainActivity main = firstStart();
        LogActivityTest.twoPoolsWithResults(this);
        // A fresh MainActivity is started after the pools are saved, so its list can show both
        // rows that openFromRow looks for.
        main = start(MainActivity.class);
        // openFromRow taps Back Yard's graph button and returns the intent that MainActivity
        // started; the graph is built from that intent.
        GraphActivity graph = start(Robolectric.buildActivity(GraphActivity.class,
                LogActivityTest.openFromRow(this, main, "Back Yard", R.id.show_graph)));
        GraphView gv = graph.findViewById(R.id.graphfullview);
        GraphColView gvc = graph.findViewById(R.id.graphviewcol);
        // the layout's 150dp and 600dp, rescaled by the activity, at density 2
        assertEquals(150, gvc.getWidth());
        assertEquals(1200, gv.getWidth());

        // The range is the single day March 10, yet three results load, so the graph shows the
        // whole month of the picked day.
        pickMarch(graph, gv);

        // A downward drag moves both views from series 0 to series 1, keeping the label column and
        // the graph in step.
        swipe(graph, 100, 200);
        assertEquals(1, gv.part);
        assertEquals(1, gvc.part);
        // Upward drags count back: the first returns to series 0, and the second wraps from 0 to
        // the last series.
        swipe(graph, 200, 100);
        swipe(graph, 200, 100);
        assertEquals(GraphColView.PART_MAX - 1, gvc.part);

        Menu menu = ((Toolbar) graph.findViewById(R.id.toolbar)).getMenu();
        for (int id : new int[] { R.id.changegraphdata, R.id.changegraphpoolname, R.id.ranges, R.id.resultslog }) {
            assertTrue(menu.findItem(id).isVisible());
        }

        // Item 1 of the pool dialog is Front Yard, which the toast and subtitle then confirm.
        shadowOf(graph).clickMenuItem(R.id.changegraphpoolname);
        AlertDialog pools = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(pools).clickOnItem(1);
        pools.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Selected: Front Yard", ShadowToast.getTextOfLatestToast());
        assertTrue(((TextView) graph.findViewById(R.id.graphsubtitle)).getText().toString().endsWith(", POOL: Front Yard"));
        // the picked month stays on show
        waitFor("Front Yard's March result", () -> gv.results.size() == 1);

        shadowOf(graph).clickMenuItem(R.id.ranges);
        // The title carries the profile name of the seeded range set the pool uses.
        assertEquals("Range Profile: Default Ranges", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Changing the data reopens the range picker; idle() lets its fragment appear before
        // pickRange looks it up.
        shadowOf(graph).clickMenuItem(R.id.changegraphdata);
        idle();
        LogActivityTest.pickRange(graph, 2024, 2, 1, 2024, 2, 1);
        waitFor("Front Yard's March result", () -> gv.results.size() == 1);

        // the log by month lists that month's results, with no range picker
        shadowOf(graph).clickMenuItem(R.id.resultslog);
        // Item 1 is the by-month choice, which the started intent reports as dateType 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        DatePickerDialog month = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based, so 2 is March; the day is ignored, because the title below spans
        // March 1 to 31.
        month.updateDate(2024, 2, 20);
        month.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = shadowOf(graph).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("dateType", -1));
        LogActivity log = start(Robolectric.buildActivity(LogActivity.class, intent));
        ListView list = log.findViewById(android.R.id.list);
        waitFor("Front Yard's March result", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Results for: 03-01-2024 - 03-31-2024", ((TextView) log.findViewById(R.id.resultslogtitle)).getText().toString());
        // A log opened by month must not show its own range picker.
        assertNull(log.getFragmentManager().findFragmentByTag("LogDateRangePicker"));
    }

    @Test
    public void inMetricModePointsSitOnTheMetricLabels() throws Exception {
        firstStart();
        Context app = RuntimeEnvironment.getApplication();
        // The second entry of measurements_array is stored under the measurements key before the
        // graph opens, putting the screen in metric mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.measurements),
                app.getResources().getStringArray(R.array.measurements_array)[1]).commit();
        // Opened with no intent, the graph takes its pool, Back Yard, from the shared object.
        SharedParseObjectHelper.setSharedParseObject(LogActivityTest.twoPoolsWithResults(this)[0]);
        GraphActivity graph = start(GraphActivity.class);
        GraphView gv = graph.findViewById(R.id.graphfullview);
        pickMarch(graph, gv);
        // temperature, flow rate and pressure
        swipe(graph, 200, 100);
        swipe(graph, 200, 100);
        assertEquals(3, gv.part);

        Bitmap bitmap = Bitmap.createBitmap(gv.getWidth(), gv.getHeight(), Bitmap.Config.ARGB_8888);
        gv.draw(new Canvas(bitmap));
        // March 12 is the 12th of 31 labels; grid line n counts up from the bottom line
        int x = Math.round(2 + 11 * (gv.getWidth() - 3) / 30f);
        // Plotting starts 30 pixels from the top, and diff is the height of the seven grid gaps,
        // so grid line n sits at 30 + diff - n * diff / 7.
        float diff = gv.getHeight() - 65;
        // 28 °C on "28", 500 litres on "500", 1 bar on "1"
        assertEquals(app.getColor(R.color.button), bitmap.getPixel(x, Math.round(30 + diff - 3 * diff / 7)));
        assertEquals(app.getColor(R.color.button_sel), bitmap.getPixel(x, Math.round(30 + diff - 5 * diff / 7)));
        assertEquals(app.getColor(R.color.button_hl), bitmap.getPixel(x, Math.round(30 + diff - diff / 7)));
    }

    @Test
    public void changePoolBeforeThePoolsLoadAndRangesWithoutAPoolShowNothing() {
        firstStart();
        // opened without a pool, and the pools not loaded yet
        GraphActivity graph = Robolectric.buildActivity(GraphActivity.class).create().get();
        shadowOf(graph).clickMenuItem(R.id.changegraphpoolname);
        AlertDialog pools = ShadowAlertDialog.getLatestAlertDialog();
        // The pool dialog opens with an empty list, and pressing OK with nothing chosen must not
        // fail.
        assertEquals(0, pools.getListView().getCount());
        pools.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(graph).clickMenuItem(R.id.ranges);
        // With no pool, the ranges item opens no dialog, so the latest dialog is still the pool
        // dialog.
        assertEquals(pools, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Back Yard has three March results; any day in March loads all of them.
     */
    private void pickMarch(GraphActivity graph, GraphView gv) {
        LogActivityTest.pickRange(graph, 2024, 2, 10, 2024, 2, 10);
        waitFor("March's results", () -> gv.results.size() == 3);
    }

    /** A vertical drag on the label column; the graph reloads for the new series. */
    private void swipe(GraphActivity graph, float fromY, float toY) {
        View column = graph.findViewById(R.id.graphviewcol);
        GraphView gv = graph.findViewById(R.id.graphfullview);
        // Only DOWN and MOVE are sent, with no UP, so the move alone has to switch the series.
        long now = SystemClock.uptimeMillis();
        column.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        column.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, toY, 0));
        // Waits until the graph holds results again after the reload for the new series.
        waitFor("the reload", () -> !gv.results.isEmpty());
    }
}
