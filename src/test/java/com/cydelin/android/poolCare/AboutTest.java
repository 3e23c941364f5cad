/*
 * Runs the About screen, the two help links and the in-app web page under Robolectric. Each screen
 * is built from an intent that the step before it produced or recorded, so the test checks what
 * MainActivity sends as well as what each screen shows.
 */
package com.cydelin.android.poolCare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AboutTest extends AppTestBase {

    @Test
    public void aboutGuideFaqAndAWebPage() {
        MainActivity main = firstStart();
        main.findViewById(R.id.about).performClick();
        // The About screen is built from the intent that MainActivity recorded for the click, not
        // from a new one.
        AboutActivity about = start(Robolectric.buildActivity(AboutActivity.class,
                shadowOf(main).getNextStartedActivity()));
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.current_version)).getText().toString());

        // The guide and FAQ items open no screen of the app: each sends an ACTION_VIEW intent, and
        // the shadow returns them in the order of the clicks.
        main.findViewById(R.id.pool_guide).performClick();
        Intent guide = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, guide.getAction());
        assertEquals("http://www.vendor.example/guide.html", guide.getDataString());
        main.findViewById(R.id.faq).performClick();
        Intent faq = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("http://www.vendor.example/faq.html", faq.getDataString());

        // The web page reads its address from the "website" extra and its action-bar title from
        // "title"; the checks below expect that address loaded, that title shown and an ad banner
        // present.
        Intent page = new Intent(main, PCWebViewActivity.class)
                .putExtra("website", "http://www.vendor.example/faq.html").putExtra("title", "FAQ");
        PCWebViewActivity web = start(Robolectric.buildActivity(PCWebViewActivity.class, page));
        assertEquals("http://www.vendor.example/faq.html",
                shadowOf((WebView) web.findViewById(R.id.wv)).getLastLoadedUrl());
        assertEquals("FAQ", web.getSupportActionBar().getTitle().toString());
        assertNotNull(banner(web));
    }
}
