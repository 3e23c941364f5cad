/*
 * Captures a camera frame of a pool test strip, reads the colour of each pad and returns the
 * closest known value for each pad to the calling activity. The spinner choice selects an
 * AbstractTestStrip implementation, stores its position in the default shared preferences and
 * hands it to SquareTestStripView, which supplies the frame and the pad colours. The camera view's
 * surface-ready callback drives the permission check and, once the permission is granted, sets up
 * the zoom controls. The shutter grabs a frame into mCachedBitmap, matches pad colours, writes a
 * PNG to app-private storage and finishes with RESULT_TEST_STRIP_SUCCESS, while Back finishes with
 * RESULT_TEST_STRIP_CANCEL.
 */
package com.cydelin.android.poolCare;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cydelin.android.poolCare.teststrips.AbstractTestStrip;
import com.cydelin.android.poolCare.teststrips.AquaChekYellow4In1TestStrip;
import com.cydelin.android.poolCare.teststrips.LaMotteInstaTest3PlusTestStrip;
import com.cydelin.android.poolCare.teststrips.PoolmasterSmartTest4WayComboTestStrip;
import com.cydelin.android.poolCare.teststrips.models.TestStripRange;
import com.cydelin.android.poolCare.teststrips.models.TestStripRangeValue;
import com.cydelin.android.poolCare.util.helpers.ColorHelper;
import com.cydelin.android.poolCare.view.CameraView;
import com.cydelin.android.poolCare.view.PCSpinner;
import com.cydelin.android.poolCare.view.SquareTestStripView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScanTestStripActivity extends BaseActivity implements CameraView.SurfaceTextureCallback {

    private final static String TAG = "ScanTestStripActivity";

    /**
     * Request code for the camera permission. onRequestPermissionsResult acts only on this code.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 1000;

    /**
     * Extra key for the HashMap that maps each pad type to its matched float value. It is left out
     * when the view returns no colours.
     */
    public final static String EXTRA_RESULT = "result";
    /**
     * Extra key for the file name of the saved PNG in app-private files, not the bitmap itself. It
     * is left out if writing the file fails.
     */
    public final static String EXTRA_BITMAP = "bitmap";
    /**
     * Width and height in pixels of the square image written to disk.
     */
    public final static int BITMAP_SIZE = 350;
    /**
     * Result code set on Back; the shutter path always sets RESULT_TEST_STRIP_SUCCESS instead.
     */
    public final static int RESULT_TEST_STRIP_CANCEL = 1000;
    public final static int RESULT_TEST_STRIP_SUCCESS = 1001;

    SquareTestStripView mSquareTestStripView;
    LinearLayout mZoomContainer;
    SeekBar mZoomBar;
    ImageView mShutter, mHelpImage;
    PCSpinner mTestStripSpinner;
    AbstractTestStrip mTestStrip;

    /**
     * Holds the most recent frame grabbed by the shutter, or null if grabbing failed. Both scaled
     * copies below are made from it.
     */
    Bitmap mCachedBitmap;

    private View.OnClickListener mHelpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new AlertDialog.Builder(ScanTestStripActivity.this)
                    .setTitle("Scan Test Strip Help")
                    .setMessage(
                            Html.fromHtml("This screen allows you " +
                                    "to take a picture of a supported test strip and have the app automatically " +
                                    "determine the appropriate values to enter.<br/><br/>" +
                                    "<b>How To Use</b><br/><br/>" +
                                    "To use, place a test strip that is ready to read in the viewfinder of the camera. " +
                                    "Align the squares on the viewfinder with the squares of the test strip. Each square alignment " +
                                    "doesn't have to be exact, but they should line up fairly close. Make sure to select the " +
                                    "test strip brand from dropdown. Tap the viewfinder to focus the camera, and use the zoom scale " +
                                    "to zoom the camera in and out. When you\'re ready to capture the image, press the shutter button. The " +
                                    "app will use the color in the squares to determine the associated result values. That\'s all there is " +
                                    "to it!" +
                                    "<br/><br/><b>Supported test strips</b><br/><br/>" +
                                    "&nbsp;&nbsp;\u2022 AquakChek Yellow 4-in-1<br/>" +
                                    "&nbsp;&nbsp;\u2022 LaMotte Insta-Test 3-Plus<br/>" +
                                    "&nbsp;&nbsp;\u2022 Poolmaster Smart Test 4-Way" +
                                    "<br/><br/>" +
                                    "<br/><b>NOTE:</b> Stay tuned for more test strip options!"
                            )
                    )
                    .setNeutralButton("OK", null)
                    .setCancelable(true)
                    .show();
        }
    };

    private View.OnClickListener mShutterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The frame must be stored first. scaleCachedBitmap returns null when no frame is
            // stored, which is the error case handled here.
            storeCachedBitmap();
            Bitmap bm = scaleCachedBitmap(BITMAP_SIZE);
            // If we don't have a bitmap at this point, show an error
            if (bm == null) {
                new AlertDialog.Builder(ScanTestStripActivity.this)
                        .setTitle("Error")
                        .setMessage("Uh oh!  An error occurred while trying to take a snapshot!  " +
                                "Please try again.")
                        .setNeutralButton("Ok", null)
                        .show();
                return;
            }

            // Get the bitmap for the square test strip view
            Bitmap bmp = scaleCachedBitmap(mSquareTestStripView.getWidth());

            // The keys are the same range types that getColorRangeType returns. A null map means
            // no EXTRA_RESULT is added, but the activity still finishes with success.
            final HashMap<?, Integer> stripColorMap = mSquareTestStripView.getColors(bmp);
            final HashMap<Object, Float> dataMap = new HashMap<>();

            // This will contain our final associated value data that we pass back to the calling activity.
            Intent result = new Intent();

            if (stripColorMap != null) {

                // Each range is one pad of the selected strip, and each one yields exactly one
                // value in dataMap.
                for (TestStripRange tsr : mTestStrip.getColorRanges()) {
                    float value = 0.0f;

                    // The possible values for this color range
                    ArrayList<TestStripRangeValue> values = tsr.getTestStripRangeValues();

                    // The color read from the strip for this color range
                    int stripColor = stripColorMap.get(tsr.getColorRangeType());

                    // If there's more than one possible value for this color range, do some calculations
                    // to get the value that is closest to this data point color.
                    if (values.size() >= 2) {
                        // The value -1 means no candidate has been checked yet; a real distance is
                        // never negative. For example, strip (200,100,50) against (210,100,50)
                        // gives 10, and against (200,130,90) gives sqrt(900+1600)=50, so the first
                        // candidate wins. Ties keep the earlier value because the test uses strict
                        // less-than.
                        double shortestDistance = -1;

                        // Loop through all of the color range values.
                        for (TestStripRangeValue tsrv : values) {
                            // Get the current color
                            int color = tsrv.getColor();
                            // Get the difference from the color for this range value
                            double distance = Math.sqrt(
                                    Math.pow(Color.red(color) - Color.red(stripColor), 2) +
                                            Math.pow(Color.green(color) - Color.green(stripColor), 2) +
                                            Math.pow(Color.blue(color) - Color.blue(stripColor), 2));
                            // If we don't have a shortest distance or this difference is
                            // less than the shortest distance found so far, store the value
                            if (shortestDistance == -1 || distance < shortestDistance) {
                                value = tsrv.getValue();
                                shortestDistance = distance;
                            }
                        }
                    } else {
                        // With one possible value there is nothing to compare, so the sampled
                        // colour does not affect the result.
                        value = values.get(0).getValue();
                    }
                    // Store the value with this result type
                    dataMap.put(tsr.getColorRangeType(), value);
                    Log.e(TAG, tsr.getColorRangeType()
                            + " value: " + value
                            + " - " + ColorHelper
                            .colorToHex(stripColor));
                }

                // Place the data map in an extra to be returned to the calling activity
                result.putExtra(EXTRA_RESULT, dataMap);
            }

            // Bitmap.compress ignores the quality value of 100 for lossless PNG. The fixed file
            // name with MODE_PRIVATE overwrites the previous capture each time.
            try {
                // Store the bitmap to device storage and store the filename so it can be retrieved and set on the image view
                String imageName = "teststrip.png";
                FileOutputStream outputStream = openFileOutput(imageName, Context.MODE_PRIVATE);
                bm.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.close();
                // The scaled bitmap is released after it is written; only its file name travels
                // back in the result.
                bm.recycle();

                result.putExtra(EXTRA_BITMAP, imageName);
            } catch (Exception e) {
                // On failure only the EXTRA_BITMAP extra is missing; the result and the finish
                // below still happen.
                Log.e(TAG, "Failed to write test strip bitmap to disk: " + e.getMessage());
            }

            // Set the result for the calling activity and finish this activity
            setResult(RESULT_TEST_STRIP_SUCCESS, result);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scan_test_strip);
        mSquareTestStripView = (SquareTestStripView)findViewById(R.id.square_test_strip_view);
        mZoomContainer = (LinearLayout)findViewById(R.id.zoom_container);
        mZoomBar = (SeekBar)findViewById(R.id.zoom_bar);
        mShutter = (ImageView)findViewById(R.id.shutter);
        mTestStripSpinner = (PCSpinner)findViewById(R.id.test_strip_spinner);
        mHelpImage = (ImageView)findViewById(R.id.scan_test_strip_help);

        // The order of this list must match the switch cases in onItemSelected (0, 1, 2), and the
        // saved preference stores these positions.
        List<String> testStripArray = new ArrayList<>();
        testStripArray.add("AquaCheck Yellow 4-in-1");
        testStripArray.add("LaMotte Insta-Test 3-Plus");
        testStripArray.add("Poolmaster Smart Test 4-Way");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, testStripArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTestStripSpinner.setAdapter(adapter);
        mTestStripSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        // AquaChek Yellow 4-in-1
                        mTestStrip = new AquaChekYellow4In1TestStrip();
                        break;
                    case 1:
                        // LaMotte Insta-Test 3+
                        mTestStrip = new LaMotteInstaTest3PlusTestStrip();
                        break;
                    case 2:
                        // Poolmasters Smart Test 4-way
                        mTestStrip = new PoolmasterSmartTest4WayComboTestStrip();
                        break;
                    default:
                        mTestStrip = null;
                        break;
                }

                // Saves the position even when it falls to the default case, so the next launch
                // restores the same index.
                setSelectedTestStrip(position);

                // Passes the activity, which implements CameraView.SurfaceTextureCallback, along
                // with the strip. This is how onSurfaceTextureReady is reached.
                mSquareTestStripView.setData(mTestStrip, ScanTestStripActivity.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Restores the last chosen position, or 0, the first strip, when none has been saved.
        mTestStripSpinner.setSelection(getSelectedTestStrip());

        mShutter.setOnClickListener(mShutterClickListener);
        mHelpImage.setOnClickListener(mHelpClickListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // When the permission is denied or the request is cancelled, nothing happens,
                    // so the zoom controls are never set up.
                    setCamera();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The cancel code must be set before super, which finishes the activity.
        setResult(RESULT_TEST_STRIP_CANCEL);
        super.onBackPressed();
    }

    private void storeCachedBitmap() {
        try {
            mCachedBitmap = mSquareTestStripView.getBitmap();
        } catch (Exception e) {
            Log.e(TAG, "Failed to retrieve bitmap from camera: " + e.getMessage());
            // No frame this time: an earlier snapshot is not used in its place.
            mCachedBitmap = null;
        }
    }

    private Bitmap scaleCachedBitmap(int size) {
        // Scales to size×size without filtering, because the last argument is false. Returns null
        // when no frame is cached.
        return mCachedBitmap == null ? null : Bitmap.createScaledBitmap(mCachedBitmap, size, size, false);
    }

    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA},
                PERMISSION_REQUEST_CAMERA);
    }

    /**
     * The seek bar runs from 0 to getMaxZoom, and each progress value is passed straight through
     * as the zoom level. Without zoom support the zoom container is hidden.
     */
    private void setCamera() {
        if (mSquareTestStripView.isZoomSupported()) {
            mZoomBar.setMax(mSquareTestStripView.getMaxZoom());
            mZoomBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        mSquareTestStripView.setCameraZoom(progress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                }
            );
        }
        else {
            mZoomContainer.setVisibility(View.GONE);
        }
    }

    /**
     * There are three paths. If the permission is granted, zoom is set up now. If a rationale
     * should be shown, a dialog appears where Ok asks for the permission and Not now asks for
     * nothing. Otherwise the permission is requested directly, and the answer arrives in
     * onRequestPermissionsResult.
     */
    @Override
    public void onSurfaceTextureReady() {
        // Check for the camera permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            // Permission granted, set up the zoom controls
            setCamera();
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            new AlertDialog.Builder(this)
                    .setTitle("Camera Permission Requested")
                    .setMessage("In order to use the \"Scan Test Strip\" feature, access to your" +
                            " camera is required.")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            requestCameraPermission();
                        }
                    })
                    .setNegativeButton("Not now", null)
                    .show();
        }
        else {
            requestCameraPermission();
        }
    }

    private int getSelectedTestStrip() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The key comes from a string resource. The default of 0 selects the first strip in the
        // list.
        return prefs.getInt(getString(R.string.selected_test_strip), 0);
    }

    private void setSelectedTestStrip(int value) {
        final SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt(getString(R.string.selected_test_strip), value);
        // apply writes to disk asynchronously, so it does not block the spinner callback.
        editor.apply();
    }

}
