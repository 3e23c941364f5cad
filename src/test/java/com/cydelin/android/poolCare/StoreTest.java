/*
 * Tests the drawer's store items against the BillingClient's static catalogue and purchases lists,
 * which each test fills before the app starts. One test checks that prices appear on the buy
 * buttons, that tapping them buys nothing, and that the drawer's ad consent choice is saved on the
 * Parse user. The other seeds completed purchases and checks that the banner goes and the scan
 * feature unlocks. The lists are static, so the @After method empties them to keep one test's
 * products out of the next.
 */
package com.cydelin.android.poolCare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.cydelin.android.poolCare.fragments.AdConsentDialogFragment;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;

import java.util.List;

public class StoreTest extends AppTestBase {

    @After
    public void emptyTheStore() {
        BillingClient.catalogue.clear();
        BillingClient.purchases.clear();
    }

    @Test
    public void drawerShowsThePricesAndABuyEndsWithoutAPurchase() throws Exception {
        // One in-app product and one subscription with an offer are listed, and they must be in
        // place before firstStart for the drawer to show their prices.
        BillingClient.catalogue.add(ProductDetails.inApp("remove_ads", "$1.99"));
        BillingClient.catalogue.add(ProductDetails.subscription("scan_test_strip_basic", "$0.99", "offer"));
        MainActivity main = firstStart();
        Button removeAds = buyButton(main, R.id.remove_ads);
        Button scan = buyButton(main, R.id.scan_test_strip);
        // The prices arrive asynchronously. Once the later one is shown, the other is checked
        // directly.
        waitFor("the prices", () -> scan.getText().toString().equals("$0.99"));
        assertEquals("$1.99", removeAds.getText().toString());
        assertNotNull(banner(main));

        // both buy buttons are live once their prices are in; the store sells nothing, so no purchase
        assertNotNull(shadowOf(removeAds).getOnClickListener());
        assertNotNull(shadowOf(scan).getOnClickListener());
        // Clicking both buttons must leave everything unchanged, because no purchase is recorded.
        removeAds.performClick();
        scan.performClick();
        idle();
        assertEquals(View.VISIBLE, scan.getVisibility());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertFalse(prefs.getBoolean("scan_test_strip_basic", false));
        assertNotNull(banner(main));

        // the drawer's ad consent stores the choice on the user
        main.findViewById(R.id.ad_consent).performClick();
        idle();
        // The consent dialog is found by its fragment tag after the drawer item opens it.
        AdConsentDialogFragment consent = (AdConsentDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("ad_consent_dialog_fragment");
        consent.getDialog().findViewById(R.id.personalized_ads_button).performClick();
        String id = ParseUser.getCurrentUser().getObjectId();
        // Reads the user over REST until ad_consent is PERSONALIZED. Errors count as not yet
        // saved.
        waitFor("the consent on the user", () -> {
            try {
                return "PERSONALIZED".equals(rest("GET", "users/" + id, null).optString("ad_consent"));
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void purchasesMarkedPaidByTestCodeRemoveTheBannerAndUnlockTheScan() {
        // Both purchases are PURCHASED, one as an in-app product and one as a subscription,
        // matching the product types used in the first test.
        BillingClient.purchases.add(new Purchase(List.of("remove_ads"),
                Purchase.PurchaseState.PURCHASED, BillingClient.ProductType.INAPP));
        BillingClient.purchases.add(new Purchase(List.of("scan_test_strip_basic"),
                Purchase.PurchaseState.PURCHASED, BillingClient.ProductType.SUBS));
        MainActivity main = firstStart();
        View scanBought = main.findViewById(R.id.scan_test_strip).findViewById(R.id.already_purchased);
        View adsBought = main.findViewById(R.id.remove_ads).findViewById(R.id.already_purchased);
        // Waits for both "already purchased" markers, which the app sets once it has processed the
        // purchases.
        waitFor("the purchases", () -> scanBought.getVisibility() == View.VISIBLE
                && adsBought.getVisibility() == View.VISIBLE);

        assertNull(banner(main));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // A remove_ads purchase is stored as the ad removal code "purchased", the same preference
        // a typed code uses in SettingsTest.
        assertEquals("purchased", prefs.getString("ad_removal_code", ""));
        assertTrue(prefs.getBoolean("scan_test_strip_basic", false));
        assertEquals(View.GONE, buyButton(main, R.id.remove_ads).getVisibility());
    }

    /**
     * Each store item reuses one layout, so the buy button is looked up inside the item's own
     * view.
     */
    private Button buyButton(MainActivity main, int item) {
        return main.findViewById(item).findViewById(R.id.purchase_item_button);
    }
}
