/*
 * Draws a mask over the camera preview that leaves open a vertical strip centred in the view, with
 * square windows for the test strip's pads, and reads the pads' colours back from a bitmap of the
 * same width. Sizes are recomputed in onMeasure from the display density, giving a strip 30 dp
 * wide by 300 dp tall. onDraw and getColors walk the strip with the same step: a window one strip
 * width tall, then a gap of strip width times the strip's space factor. This keeps the averaged
 * areas aligned with the drawn windows.
 */
package com.cydelin.android.poolCare.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.cydelin.android.poolCare.R;
import com.cydelin.android.poolCare.teststrips.AbstractTestStrip;
import com.cydelin.android.poolCare.teststrips.ColorRangeType;
import com.cydelin.android.poolCare.teststrips.models.TestStripRange;
import com.cydelin.android.poolCare.util.helpers.ColorHelper;

import java.util.HashMap;

public class TestStripOverlayView extends View {

    private static final String TAG = TestStripOverlayView.class.getSimpleName();

    AbstractTestStrip mTestStrip;
    Paint mPaint;
    /**
     * Display density, set in onFinishInflate; like the paint and the colours, it exists only once
     * the view is inflated from layout XML.
     */
    float mDensityScale;

    int mWidth, mHeight;
    int mMidWidth, mMidHeight;
    int mStripWidth, mStripHeight, mMaskColor, mSquareColor;
    int mStripLeft, mStripTop, mStripRight, mStripBottom;

    public TestStripOverlayView(Context context) {
        super(context);
    }

    public TestStripOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TestStripOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTestStrip(AbstractTestStrip testStrip) {
        mTestStrip = testStrip;
        invalidate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Resources resources = getResources();
        mMaskColor = resources.getColor(R.color.teststripoverlayview_mask);
        mSquareColor = resources.getColor(R.color.teststripoverlayview_square);

        DisplayMetrics metrics = resources.getDisplayMetrics();
        mDensityScale = metrics.density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        mMidWidth = mWidth / 2;
        mMidHeight = mHeight / 2;

        //defaults, 30dp wide x 300dp tall
        mStripWidth = (int) (30 * mDensityScale + 0.5f);
        mStripHeight = (int) (300 * mDensityScale + 0.5f);

        // Centres the strip. At density 3 in a 1080 × 1080 view, the strip is 90 × 900 px, since
        // (int)(30 × 3 + 0.5) = 90, and it spans x 495–585 and y 90–990.
        mStripTop = mMidHeight - (mStripHeight / 2);
        mStripBottom = mMidHeight + (mStripHeight / 2);
        mStripLeft = mMidWidth - (mStripWidth / 2);
        mStripRight = mMidWidth + (mStripWidth / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mTestStrip != null) {
            // The mask covers everything above the strip, plus the areas left and right of it down
            // to the bottom of the view.
            mPaint.setColor(mMaskColor);
            //top
            canvas.drawRect(0, 0, mWidth, mStripTop, mPaint);
            //left
            canvas.drawRect(0, mStripTop, mStripLeft, mHeight, mPaint);
            //right
            canvas.drawRect(mStripRight, mStripTop, mWidth, mHeight, mPaint);

            mPaint.setColor(mSquareColor);
            // The first window, one strip width tall, stays open at the top of the strip, and
            // filling starts just below it.
            int curTop = mStripTop + mStripWidth;

            float emptySpace = mStripWidth * mTestStrip.getSpaceFactor();
            for (int i = 0; i < mTestStrip.getCount(); i++) {
                // After the last window the strip is filled down to the bottom of the view, so
                // exactly getCount() windows stay open.
                if (i == mTestStrip.getCount() - 1) {
                    canvas.drawRect(mStripLeft, curTop, mStripRight, mHeight, mPaint);
                } else {
                    canvas.drawRect(mStripLeft, curTop, mStripRight, curTop + emptySpace, mPaint);
                    // The compound assignment truncates to whole pixels, so each step is the strip
                    // width plus the whole part of the gap, the same step getColors uses.
                    curTop += emptySpace + mStripWidth;
                }
            }
        } else {
            super.onDraw(canvas);
        }
    }

    /**
     * Averages each window's colour, one window per colour range, keyed by range type. Returns an
     * empty map when the bitmap or strip is null, and throws when the bitmap width differs from
     * this view's; the height is not checked.
     */
    public HashMap<ColorRangeType, Integer> getColors(Bitmap bitmap) throws Exception {
        HashMap<ColorRangeType, Integer> colors = new HashMap<>();
        if (null != bitmap && null != mTestStrip) {
            Log.e(TAG, "Bitmap size: " + bitmap.getWidth() + "W x " + bitmap.getHeight() + "Y");
            if (bitmap.getWidth() == getWidth()) {
                // Insets each window by 20% of the strip width on every side. A 90 px strip gives
                // an 18 px inset and a 54 × 54 block of 2,916 pixels.
                int pad = (int) (mStripWidth * 0.20f);

                int windowTop = mStripTop;
                float emptySpace = mStripWidth * mTestStrip.getSpaceFactor();
                for (TestStripRange stripRange : mTestStrip.getColorRanges()) {
                    int count = 0;
                    int r = 0, g = 0, b = 0;

                    // average the padded inner square of each pad
                    for (int x = mStripLeft + pad; x < mStripRight - pad; x++) {
                        for (int y = windowTop + pad; y < windowTop - pad + mStripWidth; y++) {
                            int pixel = bitmap.getPixel(x, y);
                            r += Color.red(pixel);
                            g += Color.green(pixel);
                            b += Color.blue(pixel);
                            count++;
                        }
                    }
                    // Steps to the next window, truncated to whole pixels in the same way as
                    // onDraw's step.
                    windowTop += mStripWidth + emptySpace;

                    if (count > 0) {
                        // Integer division truncates each channel's average.
                        int averageColor = Color.rgb(r / count, g / count, b / count);
                        colors.put(stripRange.getColorRangeType(), averageColor);
                        Log.e(TAG, "Average hex color for " + stripRange.getColorRangeType() + ": " + ColorHelper.colorToHex(averageColor));
                    }
                }
            }else{
                throw new Exception("Cannot obtain test strip colors from bitmap.  Bitmap must be the same size as TestStripOverlayView with a value of: " + getWidth());
            }
        }
        return colors;
    }
}
