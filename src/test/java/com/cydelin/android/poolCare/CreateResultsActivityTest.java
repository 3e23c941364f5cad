/*
 * Checks the test-results form across its entry points: the pool row, the log's change action, a
 * timer notification and the strip scanner. Each test first creates a pool with Default Ranges
 * through firstStartWithPool, then saves readings and reads them back from the local datastore or
 * through the log's recommendation dialog. Readings are entered in the user's units and stored in
 * US units, with -1 for a blank reading. The scan test replaces TextureView's frame with a bitmap
 * drawn to match the overlay, so colour reading runs on known pads. Helpers poll with waitFor
 * because saves and queries finish on Parse's background threads.
 */
package com.cydelin.android.poolCare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydelin.android.poolCare.parse.dto.Pool;
import com.cydelin.android.poolCare.parse.dto.Ranges;
import com.cydelin.android.poolCare.parse.dto.Results;
import com.cydelin.android.poolCare.parse.dto.Timer;
import com.cydelin.android.poolCare.util.helpers.ParseHelper;
import com.cydelin.android.poolCare.util.helpers.SharedParseObjectHelper;
import com.cydelin.android.poolCare.view.CameraView;
import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;

public class CreateResultsActivityTest extends AppTestBase {

    /**
     * Results entered from a pool row show up in that pool's log, and changing them from the log
     * updates the same object instead of adding one.
     */
    @Test
    public void resultsAddedFromThePoolRowShowInTheLogAndChangeFromIt() throws Exception {
        Pool pool = firstStartWithPool();
        MainActivity main = start(MainActivity.class);
        View row = poolRow(main, pool.getName());

        row.findViewById(R.id.add_test).performClick();
        CreateResultsActivity form = start(Robolectric.buildActivity(CreateResultsActivity.class,
                shadowOf(main).getNextStartedActivity()));
        // The row hands the pool to the form through SharedParseObjectHelper, and the form clears
        // it once read.
        assertNull(SharedParseObjectHelper.getSharedParseObject(Pool.class));
        assertEquals(pool.getName(), form.getSupportActionBar().getSubtitle());
        assertEquals("Pool Test", form.getSupportActionBar().getTitle());
        TextView lastBackwashed = form.findViewById(R.id.textbackwashed);
        // A pool with no saved results has no backwash date, so the label ends in NEVER.
        waitFor("last backwash", () -> lastBackwashed.getText().toString().equals("Last backwashed: NEVER"));
        type(form, R.id.ph, "7.4");
        type(form, R.id.chlorine, "2.5");
        type(form, R.id.alkalinity, "100");
        type(form, R.id.temp, "82");
        type(form, R.id.notes, "Shocked");
        ((CheckBox) form.findViewById(R.id.backwashed)).setChecked(true);
        form.findViewById(R.id.save_button).performClick();
        assertEquals("Test results saved.", ShadowToast.getTextOfLatestToast());
        // The toast and finishing happen at once, but the save runs in the background, so the
        // count is polled.
        assertTrue(form.isFinishing());
        waitFor("the saved results", () -> count(resultsOf(pool)) == 1);

        row.findViewById(R.id.show_log).performClick();
        LogActivity log = start(Robolectric.buildActivity(LogActivity.class, shadowOf(main).getNextStartedActivity()));
        chooseToday(log);
        String shown = recommendations(log);
        assertTrue(shown, shown.startsWith("pH: 7.4 - Balanced\nChlorine: 2.5 - Balanced\nAlkalinity: 100 - Balanced\nAlgae: None"));
        assertTrue(shown, shown.contains("\nTemp: 82\nBackwashed: Yes\nFilter Cleaned: No"));

        openLogEntry(log);
        // Item 1 of the entry's dialog starts the change form for a result; item 0 shows the
        // recommendations.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent change = shadowOf(log).getNextStartedActivityForResult().intent;
        CreateResultsActivity edit = start(Robolectric.buildActivity(CreateResultsActivity.class, change));
        assertEquals("Change Test Results", edit.getSupportActionBar().getTitle());
        assertNull(SharedParseObjectHelper.getSharedParseObject(Results.class));
        assertNull(SharedParseObjectHelper.getSharedParseObject(Pool.class));
        assertEquals("7.4", text(edit, R.id.ph));
        // No conditioner was entered, so the change form shows it blank.
        assertEquals("", text(edit, R.id.conditioner));
        assertEquals("82", text(edit, R.id.temp));
        assertEquals("Shocked", text(edit, R.id.notes));
        assertTrue(((CheckBox) edit.findViewById(R.id.backwashed)).isChecked());
        type(edit, R.id.ph, "7.9");
        edit.findViewById(R.id.save_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The log reloads on this result, so the recommendation text is polled until the new pH
        // appears.
        shadowOf(log).receiveResult(change, Activity.RESULT_OK, null);
        waitFor("the change", () -> recommendations(log).startsWith("pH: 7.9 - Too High"));
        // Still one result for the pool: the change updated the entry.
        assertEquals(1, resultsOf(pool).count());
    }

    /**
     * A timer alarm posts a notification whose intent opens the form for the timer's pool, and
     * saving from it schedules the next alarm.
     */
    @Test
    public void timerNotificationOpensTheFormForItsPool() throws Exception {
        Pool pool = firstStartWithPool();
        Timer timer = new Timer();
        timer.setName("Test day");
        timer.setPool(pool);
        timer.setOpenNewResults(true);
        timer.setDays("0,1,2,3,4,5,6");
        timer.setInterval(Timer.INTERVAL.WEEKLY);
        // Starting an hour from now keeps the start in the future.
        timer.setStartAt(new Date(System.currentTimeMillis() + 3600000));
        timer.pin(ParseHelper.PIN_GROUP);
        // The receiver gets an empty Intent and finds the timer through SharedParseObjectHelper,
        // so the timer must be set there first.
        SharedParseObjectHelper.setSharedAlarmTimer(timer);
        Context app = RuntimeEnvironment.getApplication();
        new TimerAlarmBroadcastReceiver().onReceive(app, new Intent());

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        CreateResultsActivity form = start(Robolectric.buildActivity(CreateResultsActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()));
        // The form reads the pool that the notification left for it and clears it.
        assertNull(SharedParseObjectHelper.getSharedOpenResultsPool());
        assertEquals(pool.getName(), form.getSupportActionBar().getSubtitle());
        type(form, R.id.ph, "7.2");
        form.findViewById(R.id.save_button).performClick();
        waitFor("the saved results", () -> count(resultsOf(pool)) == 1);
        assertEquals(7.2, resultsOf(pool).getFirst().getPh(), 0);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        waitFor("the next alarm", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
    }

    /**
     * Metric readings are converted before saving and shown again in metric; a blank reading is
     * stored as -1 and left out of the log.
     */
    @Test
    public void metricReadingsAreStoredInUsUnitsAndBlankOnesNegative() throws Exception {
        Pool pool = firstStartWithPool();
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.measurements), "Metric")
                .putBoolean(app.getString(R.string.auto_fill_results), true).commit();
        CreateResultsActivity form = openForm(pool);
        assertEquals("Temperature (°C):", text(form, R.id.tvtemp));
        type(form, R.id.temp, "30");
        type(form, R.id.flowrate, "100");
        type(form, R.id.pressure, "1.5");
        ((CheckBox) form.findViewById(R.id.backwashed)).setChecked(true);
        // A lone "." cannot be parsed, so the save stops with the field's text in the message; an
        // empty field is allowed.
        type(form, R.id.ph, ".");
        form.findViewById(R.id.save_button).performClick();
        assertEquals("SAVE FAILED. '.' is not a valid number.", ShadowToast.getTextOfLatestToast());
        type(form, R.id.ph, "");
        form.findViewById(R.id.save_button).performClick();
        waitFor("the saved results", () -> count(resultsOf(pool)) == 1);

        Results results = resultsOf(pool).getFirst();
        // 30 °C × 9/5 + 32 = 86.
        assertEquals(86, results.getTemp(), 1e-9);
        // 100 × 0.264172 = 26.4172.
        assertEquals(26.4172, results.getFlowRate(), 1e-9);
        // 1.5 × 14.5037738 = 21.7556607.
        assertEquals(21.7556607, results.getPressure(), 1e-6);
        assertEquals(-1, results.getPh(), 0);
        assertEquals(-1, results.getChlorine(), 0);
        assertEquals(-1, results.getCombinedChlorine(), 0);
        assertEquals(-1, results.getAlkalinity());
        assertEquals(-1, results.getCalciumHardness());
        assertEquals(-1, results.getConditioner());
        assertEquals(-1, results.getTds());
        assertEquals(-1, results.getSalt());
        assertEquals(-1, results.getPhosphates());
        assertEquals(-1, results.getBorates());
        // Blank notes are stored as an empty string, not -1.
        assertEquals("", results.getNotes());
        assertTrue(results.getDateTakenAt() != null);
        SharedParseObjectHelper.setSharedParseObject(pool);
        LogActivity log = start(LogActivity.class);
        chooseToday(log);
        String shown = recommendations(log);
        // The blank pH, chlorine and alkalinity lines are omitted, so the text opens with the
        // newline that comes before Algae.
        assertTrue(shown, shown.startsWith("\nAlgae: None\nCloudy: No\nTemp: 30\nFlow Rate: 100\nPressure: 1.5\n"));

        // a new entry is filled from the last one, in the user's units, under its backwash date
        CreateResultsActivity next = openForm(pool);
        // Auto-fill runs after a query, and 86 is shown back in the user's units as 30; the pH
        // stored as -1 is left blank.
        waitFor("auto-fill", () -> text(next, R.id.temp).equals("30"));
        assertEquals("Last backwashed: " + Results.getStringDate(results.getDateTakenAt(), 0), text(next, R.id.textbackwashed));
        assertEquals("Last filter cleaning: NEVER", text(next, R.id.textfiltercleaned));
        assertEquals("100", text(next, R.id.flowrate));
        assertEquals("1.5", text(next, R.id.pressure));
        assertEquals("", text(next, R.id.ph));
    }

    /**
     * The scan button first checks for the subscription flag in preferences and then for the
     * camera permission, and the scanner starts only when both pass.
     */
    @Test
    public void scanNeedsTheSubscriptionAndTheCamera() throws Exception {
        CreateResultsActivity form = openForm(firstStartWithPool());
        form.findViewById(R.id.scan_test_strip_image).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Scan Test Strip", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("requires the Scan Test Strip subscription, which can be purchased under MENU"));
        assertNull(shadowOf(form).getNextStartedActivity());

        // paid (only test code does this), but the camera is refused, then allowed
        PreferenceManager.getDefaultSharedPreferences(form).edit()
                .putBoolean(form.getString(R.string.scan_test_strip_basic), true).commit();
        form.findViewById(R.id.scan_test_strip_image).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(form).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The permission request also records an activity start; reading it here means the next
        // assertNull sees only what the denial starts.
        shadowOf(form).getNextStartedActivity(); // the system's permission dialog
        form.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("Access to the camera is required to scan a test strip.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());
        form.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(ScanTestStripActivity.class.getName(),
                shadowOf(form).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = CameraFrame.class)
    public void scannedStripsOfEachBrandFillTheFormAndTheImageIsSaved() throws Exception {
        // The camera parameters are set before the form opens, and the zoom bar's max of 4 checks
        // that the scan screen reads them.
        Pool pool = firstStartWithPool();
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.scan_test_strip_basic), true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera camera = Camera.open();
        Camera.Parameters params = camera.getParameters();
        params.set("zoom-supported", "true");
        params.set("max-zoom", 4);
        camera.release();
        CreateResultsActivity form = openForm(pool);

        // pad colours in each brand's pad order: AquaChek pH 7.8, chlorine 3, alkalinity 120,
        // conditioner 100; LaMotte chlorine 1, alkalinity 80, pH 7.2; Poolmaster 5, 180, 8.4
        String[][] pads = { { "#DF1B03", "#AE8DD4", "#466E32", "#CF111D" },
                { "#DBD7DE", "#A5BD98", "#C77F71" }, { "#A982B6", "#70A8B7", "#CC5F64" } };
        String[] read = { "7.8 3 120 100", "7.2 1 80 100", "8.4 5 180 100" };
        // One pass per brand, each starting a new scan screen from the form and handing its result
        // back, so each later scan overwrites the form's values.
        for (int brand = 0; brand < 3; brand++) {
            form.findViewById(R.id.scan_test_strip_image).performClick();
            Intent scanIntent = shadowOf(form).getNextStartedActivityForResult().intent;
            ScanTestStripActivity scan = start(Robolectric.buildActivity(ScanTestStripActivity.class, scanIntent));
            Spinner brands = scan.findViewById(R.id.test_strip_spinner).findViewById(R.id.spinner);
            // The test expects the brand picked in the previous pass to be preselected: position
            // 0, then 0, then 1.
            assertEquals(Math.max(brand - 1, 0), brands.getSelectedItemPosition());
            brands.setSelection(brand);
            idle();
            // the preview's surface arrives: the camera opens
            CameraView preview = scan.findViewById(R.id.camera_view);
            // Robolectric creates no surface, so the listener is called directly to open the
            // camera at the preview's size.
            preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false),
                    preview.getWidth(), preview.getHeight());
            if (brand == 0) {
                SeekBar zoom = scan.findViewById(R.id.zoom_bar);
                assertEquals(4, zoom.getMax());
                zoom.setProgress(3);
                // params is the object read before the form opened; the test expects the zoom
                // bar's change to show up in it.
                assertEquals(3, params.getZoom());
                // below the square the preview is painted black
                View square = scan.findViewById(R.id.square_test_strip_view);
                Bitmap drawn = Bitmap.createBitmap(square.getWidth(), square.getHeight(), Bitmap.Config.ARGB_8888);
                square.draw(new Canvas(drawn));
                // The row read, square.getWidth() + 1, lies just below a square whose side equals
                // the view's width.
                assertEquals(Color.BLACK, drawn.getPixel(10, square.getWidth() + 1));
                scan.findViewById(R.id.scan_test_strip_help).performClick();
                assertEquals("Scan Test Strip Help", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
                // no frame from the camera: the shutter reports it and the screen stays
                CameraFrame.frame = null;
                scan.findViewById(R.id.shutter).performClick();
                assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
                assertFalse(scan.isFinishing());
            }
            CameraFrame.frame = drawStrip(scan, pads[brand]);
            scan.findViewById(R.id.shutter).performClick();
            assertTrue(scan.isFinishing());
            // The scan screen's result is handed to the form by hand, since Robolectric does not
            // deliver it.
            shadowOf(form).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
            assertEquals(read[brand], text(form, R.id.ph) + " " + text(form, R.id.chlorine) + " "
                    + text(form, R.id.alkalinity) + " " + text(form, R.id.conditioner));
        }
        ImageView image = form.findViewById(R.id.scan_test_strip_image);
        // The form keeps the strip image from the last scan, 350 pixels wide.
        assertEquals(350, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        form.findViewById(R.id.save_button).performClick();
        waitFor("the saved results", () -> count(resultsOf(pool)) == 1);
        Results results = resultsOf(pool).getFirst();
        // The saved values come from the last brand scanned, not the first.
        assertEquals(8.4, results.getPh(), 1e-6);
        assertEquals(180, results.getAlkalinity());
        Bitmap saved = results.getTestStripImage();
        assertEquals(350, saved.getHeight());
        // the first pad's colour, scaled with the frame
        assertEquals(Color.parseColor("#A982B6"), saved.getPixel(175, 44));
    }

    /** The camera's preview: TextureView gives no frame under Robolectric, so the test hands one in. */
    @Implements(TextureView.class)
    public static class CameraFrame extends ShadowTextureView {
        static Bitmap frame;

        @Implementation
        protected Bitmap getBitmap() {
            return frame;
        }
    }

    /** A preview frame with the strip's pads lying in the overlay's pad windows. */
    private static Bitmap drawStrip(ScanTestStripActivity scan, String[] pads) {
        View preview = scan.findViewById(R.id.camera_view);
        View overlay = scan.findViewById(R.id.teststripoverlay_view);
        float density = scan.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds the dp size to the nearest pixel.
        int padSize = (int) (30 * density + 0.5f);
        int left = overlay.getWidth() / 2 - padSize / 2;
        int top = overlay.getHeight() / 2 - (int) (300 * density + 0.5f) / 2;
        Bitmap frame = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.GRAY);
        Paint paint = new Paint();
        for (String pad : pads) {
            paint.setColor(Color.parseColor(pad));
            canvas.drawRect(left, top, left + padSize, top + padSize, paint);
            // top is an int, so the compound assignment drops the fraction; 141.0 here stays
            // exact.
            top += padSize + padSize * 1.35f;
        }
        return frame;
    }

    /**
     * The pool is saved through syncToParse with the Default Ranges that firstStart creates, and
     * the helper returns only once the pool is in the pin group, so every later query can find it.
     */
    private Pool firstStartWithPool() throws Exception {
        firstStart();
        ParseQuery<Ranges> defaults = ParseQuery.getQuery(Ranges.class).fromLocalDatastore()
                .whereEqualTo(Ranges.FIELD_NAME, "Default Ranges");
        waitFor("Default Ranges", () -> count(defaults) == 1);
        Pool pool = new Pool();
        // A nanoTime suffix keeps the name apart from pools left by earlier runs.
        pool.setName("Pool " + System.nanoTime());
        pool.setSize(15000);
        pool.setType("Chlorine");
        pool.setStyle("IG");
        pool.setEmail("");
        pool.setRanges(defaults.getFirst());
        ParseHelper.syncToParse(RuntimeEnvironment.getApplication(), pool);
        waitFor("the pool", () -> count(Pool.getQuery().fromPin(ParseHelper.PIN_GROUP)
                .whereEqualTo(Pool.FIELD_NAME, pool.getName())) == 1);
        return pool;
    }

    /**
     * The form reads the pool from SharedParseObjectHelper when it starts, so the pool must be set
     * before start.
     */
    private CreateResultsActivity openForm(Pool pool) {
        SharedParseObjectHelper.setSharedParseObject(pool);
        return start(CreateResultsActivity.class);
    }

    private View poolRow(MainActivity main, String name) {
        RecyclerView pools = main.findViewById(R.id.recycler_pools);
        // A one-element array lets the lambda store the row; if more than one visible row has the
        // name, the last one wins.
        View[] row = new View[1];
        waitFor("the pool row", () -> {
            // Only laid-out children are searched, so the row must be on screen.
            for (int i = 0; i < pools.getChildCount(); i++) {
                TextView title = pools.getChildAt(i).findViewById(R.id.pool_title);
                if (title.getText().toString().equals(name)) {
                    row[0] = pools.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** Picks yesterday to today in the log's date-range dialog. */
    private void chooseToday(LogActivity log) {
        AlertDialog dialog = (AlertDialog) ((DialogFragment) log.getFragmentManager()
                .findFragmentByTag("LogDateRangePicker")).getDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        firstPicker(dialog.getWindow().getDecorView()).updateDate(yesterday.get(Calendar.YEAR),
                yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search through the view tree that returns the first DatePicker, or null when
     * there is none.
     */
    private static DatePicker firstPicker(View view) {
        if (view instanceof DatePicker) {
            return (DatePicker) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            DatePicker picker = firstPicker(((ViewGroup) view).getChildAt(i));
            if (picker != null) {
                return picker;
            }
        }
        return null;
    }

    private void openLogEntry(LogActivity log) {
        ListView list = log.findViewById(android.R.id.list);
        // It expects the log to list exactly one entry, and it clicks with a view built from the
        // adapter.
        waitFor("the log entry", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    /**
     * Each call opens the entry's dialog again and picks its first item; the message is read after
     * dismiss, from the shadow that keeps it.
     */
    private String recommendations(LogActivity log) {
        openLogEntry(log);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    private ParseQuery<Results> resultsOf(Pool pool) {
        // Reads only the local datastore, where saves show up before any upload.
        return Results.getQuery().fromLocalDatastore().whereEqualTo(Results.FIELD_POOL, pool);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
