/*
 * Stacks a camera preview and a test-strip overlay, found by id once the layout is inflated, and
 * treats the top square, as tall as the view is wide, as the capture area. The overlay is measured
 * to that square, the area below it is painted black, and getBitmap crops the camera image to the
 * same square. setData starts the camera and sets the strip to outline, and a tap anywhere
 * triggers autofocus.
 */
package com.cydelin.android.poolCare.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.cydelin.android.poolCare.R;
import com.cydelin.android.poolCare.teststrips.AbstractTestStrip;
import com.cydelin.android.poolCare.teststrips.ColorRangeType;

import java.util.HashMap;

public class SquareTestStripView extends FrameLayout implements View.OnClickListener {

    private static final String TAG = SquareTestStripView.class.getSimpleName();

    Paint mPaint;
    CameraView mCameraView;
    TestStripOverlayView mTestStripOverlayView;

    public SquareTestStripView(Context context) {
        super(context);
    }

    public SquareTestStripView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareTestStripView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mCameraView = (CameraView) findViewById(R.id.camera_view);
        mTestStripOverlayView = (TestStripOverlayView) findViewById(R.id.teststripoverlay_view);

        mPaint = new Paint();
        mPaint.setColor(Color.BLACK);

        setOnClickListener(this);
    }

    /**
     * Call only after inflation, since both child views are looked up in onFinishInflate.
     */
    public void setData(AbstractTestStrip testStrip, CameraView.SurfaceTextureCallback callback) {
        mTestStripOverlayView.setTestStrip(testStrip);
        mCameraView.setSurfaceTextureCallback(callback);
    }

    public Bitmap getBitmap() {
        // Crops from the top-left corner. A 1080-pixel-wide view yields a 1080 × 1080 bitmap,
        // matching the overlay width that getColors requires. The camera image must be at least
        // that wide and tall.
        return Bitmap.createBitmap(mCameraView.getBitmap(), 0, 0, getWidth(), getWidth());
    }

    public boolean isZoomSupported() {
        return mCameraView.isZoomSupported();
    }

    public int getMaxZoom() {
        return mCameraView.getMaxZoom();
    }

    public void setCameraZoom(int newZoom) {
        mCameraView.setCameraZoom(newZoom);
    }

    /**
     * Returns null rather than an empty map when colour reading throws, for example when the
     * bitmap width differs from the overlay's.
     */
    public HashMap<ColorRangeType, Integer> getColors(Bitmap bitmap) {
        HashMap<ColorRangeType, Integer> colors = null;
        try {
            colors = mTestStripOverlayView.getColors(bitmap);
        }catch (Exception e){
            Log.e(TAG, "Failed to get colors: " + e.getMessage());
        }
        return colors;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getMeasuredWidth() > 0) {
            // Forces the overlay's width to this view's width and its height to the camera view's
            // width, so the overlay is square when the camera is as wide as this view.
            int squareDimension = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
            int cameraDimension = MeasureSpec.makeMeasureSpec(mCameraView.getMeasuredWidth(), MeasureSpec.EXACTLY);
            mTestStripOverlayView.measure(squareDimension, cameraDimension);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (getMeasuredWidth() > 0) {
            // Paints black from y = width to the bottom. For a 1080 × 1600 view that is the
            // rectangle from (0, 1080) to (1080, 1600), hiding the preview beyond the square.
            canvas.drawRect(0, getMeasuredWidth(), getWidth(), getHeight(), mPaint);
        }
    }

    @Override
    public void onClick(View v) {
        mCameraView.autoFocus();
    }
}
