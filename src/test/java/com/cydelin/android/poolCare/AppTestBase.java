package com.cydelin.android.poolCare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.parse.ParseTestReset;
import com.parse.ParseUser;

import bolts.Task;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against the local Parse Server (parse-server/parse-server.sh).
 * Background work (Parse, the app's threads) is waited for by idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void tearDownApp() throws Exception {
        // Parse calls the test started end here, while their screens are alive, not in the next test
        ThreadPoolExecutor parse = (ThreadPoolExecutor) Task.BACKGROUND_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(20);
            quiet = parse.getActiveCount() == 0 && parse.getQueue().isEmpty() ? quiet + 1 : 0;
        }
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        ParseTestReset.reset();
    }

    /** Starts an activity as Android does (create, start, resume, visible) and keeps it for teardown. */
    protected <T extends Activity> T start(ActivityController<T> controller) {
        controllers.add(controller);
        controller.setup();
        idle();
        return controller.get();
    }

    protected <T extends Activity> T start(Class<T> activityClass) {
        return start(Robolectric.buildActivity(activityClass));
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; fails after a minute. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the app's first start (anonymous user on the server, defaults, default ranges). */
    protected MainActivity firstStart() {
        return firstStart(Robolectric.buildActivity(MainActivity.class));
    }

    protected MainActivity firstStart(ActivityController<MainActivity> controller) {
        MainActivity activity = start(controller);
        waitFor("the anonymous user", () -> ParseUser.getCurrentUser() != null
                && ParseUser.getCurrentUser().getObjectId() != null);
        return activity;
    }

    /** Calls the Parse Server's REST API with the master key (data the app never makes, server checks). */
    protected JSONObject rest(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "poolCareAppId");
        connection.setRequestProperty("X-Parse-Master-Key", "poolCareMasterKey");
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The ad banner (AdHelper puts it at the bottom of R.id.layout), or null. */
    protected AdView banner(Activity activity) {
        ViewGroup layout = activity.findViewById(R.id.layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof AdView) {
                return (AdView) layout.getChildAt(i);
            }
        }
        return null;
    }

    /** The number of objects the query finds, or -1 while it fails (for use in waitFor). */
    protected int count(com.parse.ParseQuery<?> query) {
        try {
            return query.count();
        } catch (com.parse.ParseException e) {
            return -1;
        }
    }

    /** A pull on the list: the layout starts refreshing; its listener runs when the spinner's view animation ends. */
    protected void pull(SwipeRefreshLayout swipe) throws Exception {
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 1000; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1000, 0));
        assertTrue(swipe.isRefreshing());
        // Robolectric does not run that animation, so its end is played here
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor("the refresh", () -> !swipe.isRefreshing());
    }
}
