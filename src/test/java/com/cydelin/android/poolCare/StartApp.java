/*
 * Starts the app's launcher activity as a user would, gives it a fixed wall-clock time to settle,
 * and then reports what is on screen. The visible text of the window and of each showing dialog is
 * printed by walking the view tree, and everything is drawn into one bitmap saved as a PNG. The
 * dialogs are painted centred over the activity.
 */
package com.cydelin.android.poolCare;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here (build/start.sh runs it): launches the
 * manifest's launcher activity, lets it settle, prints the texts on the screen and writes
 * target/start.png. Not part of the test suite.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher class is read from the manifest's launch intent, so the same run works
        // whatever activity is the launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = start(Robolectric.buildActivity(launcher, launch));
        // The settle time comes from the settle.ms system property, or 8000 ms if it is unset. The
        // main looper is idled every 50 ms during that time.
        long settle = System.currentTimeMillis() + Long.getLong("settle.ms", 8000);
        while (System.currentTimeMillis() < settle) {
            idle();
            Thread.sleep(50);
        }

        View window = activity.getWindow().getDecorView();
        System.out.println("== " + launcher.getSimpleName());
        printTexts(window);
        // The bitmap takes the decor view's size. At w360dp-h640dp and xhdpi, twice the dp scale,
        // that screen is 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View dialogView = dialog.getWindow().getDecorView();
                System.out.println("== dialog");
                printTexts(dialogView);
                Canvas canvas = new Canvas(bitmap);
                // Centres the dialog on the same bitmap. A 600-pixel-wide dialog on a 720-pixel
                // window, for example, is shifted 60 pixels right.
                canvas.translate((window.getWidth() - dialogView.getWidth()) / 2f, (window.getHeight() - dialogView.getHeight()) / 2f);
                dialogView.draw(canvas);
            }
        }
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    /**
     * Depth-first walk that prints each non-empty TextView. It stops at any view that is not
     * VISIBLE, so nothing under an INVISIBLE or GONE parent is printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
