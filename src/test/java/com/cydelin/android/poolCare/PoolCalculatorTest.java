/*
 * Exercises the pool-volume calculator in two places: the calculator tab of MainActivity and the
 * stand-alone PoolCalculatorActivity. The enter helper sets pool kind and shape through the two
 * spinners, types the four dimensions and presses Calculate. The tests then read the result text
 * or the latest toast. For the stand-alone screen, the launching intent's buttonName extra decides
 * whether the second button returns the volume with RESULT_OK or closes with RESULT_CANCELED.
 */
package com.cydelin.android.poolCare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PoolCalculatorTest extends AppTestBase {

    @Test
    public void calculatorTabGivesEachShapeAndKindInGallons() {
        // Page 2 of the pager is the calculator tab.
        MainActivity main = firstStart();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        idle();
        // On the tab there is nothing to hand a size back to, so the save button stays invisible.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btnsavesize).getVisibility());
        // 20 x 10 ft; above ground 8 ft deep, in ground 8 to 4 ft
        int[][] gallons = {{18880, 9440, 12000, 24000, 9440}, {14160, 7080, 9000, 18000, 7080}};
        for (int kind = 0; kind < 2; kind++) {
            for (int shape = 0; shape < 5; shape++) {
                enter(main, kind, shape, "20", "10", "8", "4");
                // The result is a label, a newline and a whole number, with no decimals or
                // separators.
                assertEquals("Pool Size in Gallons:\n" + gallons[kind][shape],
                        ((TextView) main.findViewById(R.id.tvgallons)).getText().toString());
            }
        }

        // a missing dimension, or one that is no number, stops the calculation; the width and the
        // shallow end only while shown
        String[][] entries = {{"", "10", "8", "4"}, {"20", "", "8", "4"}, {"20", "10", "", "4"}, {"20", "10", "8", ""}, {".", "10", "8", "4"}};
        // These messages pair with the entries above by index. A missing shallow depth gives the
        // same message as a missing deep depth. An entry of "." is no number and is reported as a
        // missing length.
        String[] messages = {"Please set a length.", "Please set a width.", "Please set a the depth.", "Please set a the depth.", "Please set a length."};
        for (int i = 0; i < entries.length; i++) {
            // Kind 1 with shape 1 shows all four fields, so each empty one is checked.
            enter(main, 1, 1, entries[i][0], entries[i][1], entries[i][2], entries[i][3]);
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
        }
        // Kind 0 with shape 0 still gives 18880 with the width and the shallow end empty, so those
        // fields are not read for that combination.
        enter(main, 0, 0, "20", "", "8", "");
        assertEquals("Pool Size in Gallons:\n18880", ((TextView) main.findViewById(R.id.tvgallons)).getText().toString());
    }

    @Test
    public void calculatorScreenGivesLitresAndAppliesOrGoesBack() {
        // The Metric choice is committed before the activity starts, so the screen reads it when
        // it is created and labels the dimensions in meters.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("measurements", "Metric").commit();
        // The buttonName extra chooses what the btnsavesize button does: "Apply" returns the
        // volume, and "Back" (below) closes without a result.
        PoolCalculatorActivity calc = start(Robolectric.buildActivity(PoolCalculatorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PoolCalculatorActivity.class).putExtra("buttonName", "Apply")));
        assertEquals("All dimensions are in meters.", ((TextView) calc.findViewById(R.id.tvdimensions)).getText().toString());
        // Apply stays disabled until a calculation has succeeded.
        assertFalse(calc.findViewById(R.id.btnsavesize).isEnabled());
        enter(calc, 0, 0, "6", "", ".", "");
        assertEquals("Please set a the depth.", ShadowToast.getTextOfLatestToast());
        // round, 6 m across and 1.5 m deep
        enter(calc, 0, 0, "6", "", "1.5", "");
        // In metric the label says liters, and the figure is again a whole number.
        assertEquals("Pool Size in Liters:\n42615", ((TextView) calc.findViewById(R.id.tvgallons)).getText().toString());
        calc.findViewById(R.id.btnsavesize).performClick();
        assertTrue(calc.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(calc).getResultCode());
        // The volume travels back in the "gallons" extra as a string, even when it is in liters.
        assertEquals("42615", shadowOf(calc).getResultIntent().getStringExtra("gallons"));

        calc = start(Robolectric.buildActivity(PoolCalculatorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PoolCalculatorActivity.class).putExtra("buttonName", "Back")));
        // Back closes with the fields still empty
        calc.findViewById(R.id.btnsavesize).performClick();
        assertTrue(calc.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(calc).getResultCode());
    }

    /** Picks the kind and shape, types the dimensions and presses Calculate. */
    private void enter(Activity screen, int kind, int shape, String length, String width, String deep, String shallow) {
        ((Spinner) screen.findViewById(R.id.poolspinner)).setSelection(kind);
        ((Spinner) screen.findViewById(R.id.poolspinnertype)).setSelection(shape);
        idle();
        // Field ids and values pair by index: length, width, deep end, shallow end.
        int[] fields = {R.id.etlength, R.id.etwidth, R.id.etdepthdeep, R.id.etdepthshallow};
        String[] values = {length, width, deep, shallow};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) screen.findViewById(fields[i])).setText(values[i]);
        }
        screen.findViewById(R.id.btncalculate).performClick();
    }
}
