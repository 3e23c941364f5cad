/*
 * Checks the pool form: the order in which it refuses missing or bad values, and editing an
 * existing pool in metric units. Range profiles are pinned in the local datastore by the test or
 * by the app's first start, and the form is restarted after they change because its range-profile
 * spinner is filled when the form starts. Sizes are entered in the user's units but stored in
 * gallons, as the worked numbers below show.
 */
package com.cydelin.android.poolCare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.ParseQuery;
import com.cydelin.android.poolCare.parse.dto.Pool;
import com.cydelin.android.poolCare.parse.dto.Ranges;
import com.cydelin.android.poolCare.util.helpers.SharedParseObjectHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CreatePoolActivityTest extends AppTestBase {

    /**
     * No firstStart here, so no default range profile exists until the test pins one.
     */
    @Test
    public void eachMissingValueStopsTheSaveWithItsMessage() throws Exception {
        // no range profile exists yet
        CreatePoolActivity create = startForm();
        String[] messages = {"Please enter a name.", "Please enter a valid size.",
                "Please select a valid range profile, or create one first."};
        // Each pair is a name and a size that fails only its own check: an empty name, then the
        // fractional size "12.5", then valid values with no range profile to pick.
        String[][] entries = {{"", "100"}, {"Pond", "12.5"}, {"Pond", "100"}};
        for (int i = 0; i < messages.length; i++) {
            text(create, R.id.etpoolname, entries[i][0]);
            text(create, R.id.etpoolsize, entries[i][1]);
            create.findViewById(R.id.btnaddpool).performClick();
            assertEquals("SAVE FAILED. " + messages[i], ShadowToast.getTextOfLatestToast());
        }

        ranges("Default Ranges");
        // A new form is needed so that its spinner loads the profile just pinned.
        create = startForm();
        text(create, R.id.etpoolname, "Pond");
        text(create, R.id.etpoolsize, "100");
        create.findViewById(R.id.btnaddpool).performClick();
        // Type is checked before style, and only when both are set does the save ask for
        // confirmation.
        assertEquals("SAVE FAILED. Please select a type.", ShadowToast.getTextOfLatestToast());
        create.findViewById(R.id.rbsalt).performClick();
        create.findViewById(R.id.btnaddpool).performClick();
        assertEquals("SAVE FAILED. Please select a style.", ShadowToast.getTextOfLatestToast());
        create.findViewById(R.id.rbag).performClick();
        create.findViewById(R.id.btnaddpool).performClick();
        assertEquals("Save pool?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void metricEditShowsLitresStoresGallonsAndKeepsTheRangeProfile() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(firstStart()).edit().putString("measurements", "Metric").commit();
        // firstStart creates Default Ranges in the local datastore in the background, so the test
        // waits for it before adding its own profile.
        waitFor("Default Ranges", () -> count(ParseQuery.getQuery(Ranges.class).fromLocalDatastore()) == 1);
        Ranges spa = ranges("Spa Ranges");
        Pool pool = new Pool();
        pool.setName("Spa");
        // The stored size is in gallons; in metric the form shows 1000 × 3.7854 = 3785.4 as 3785.
        pool.setSize(1000);
        pool.setType("Chlorine");
        pool.setStyle("IG");
        pool.setRanges(spa);
        pool.pin("ALL_PARSE_OBJECTS");
        // The form edits the pool handed over through SharedParseObjectHelper.
        SharedParseObjectHelper.setSharedParseObject(pool);

        CreatePoolActivity create = startForm();
        assertEquals("Pool Size (in liters):", ((TextView) create.findViewById(R.id.tvmeasurementtype)).getText().toString());
        assertEquals("3785", ((EditText) create.findViewById(R.id.etpoolsize)).getText().toString());
        assertEquals("Spa Ranges", ((Spinner) create.findViewById(R.id.spinnerrangeprofile)).getSelectedItem());
        text(create, R.id.etpoolsize, "7570");
        create.findViewById(R.id.btnaddpool).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The form changes this same Pool object, so the test polls its size until the save has
        // replaced 1000.
        waitFor("the save", () -> pool.getDouble("size") != 1000);
        // 7570 litres / 3.7854 gives about 1999.8 gallons, stored as a double.
        assertEquals(7570 / 3.7854, pool.getDouble("size"), 1e-9);
        assertEquals("Spa Ranges", ParseQuery.getQuery(Pool.class).fromLocalDatastore().include("ranges")
                .getFirst().getRanges().getName());
    }

    /**
     * Pins under "ALL_PARSE_OBJECTS" so the form's local query finds the profile.
     */
    private Ranges ranges(String name) throws Exception {
        Ranges ranges = new Ranges();
        ranges.setName(name);
        ranges.pin("ALL_PARSE_OBJECTS");
        return ranges;
    }

    /**
     * The spinner's adapter is set only after the profiles are read in the background, so the form
     * is returned only once it is set.
     */
    private CreatePoolActivity startForm() {
        CreatePoolActivity create = start(CreatePoolActivity.class);
        Spinner ranges = create.findViewById(R.id.spinnerrangeprofile);
        waitFor("the range profiles", () -> ranges.getAdapter() != null);
        return create;
    }

    private void text(CreatePoolActivity create, int id, String text) {
        ((EditText) create.findViewById(id)).setText(text);
    }
}
