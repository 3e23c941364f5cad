/* Stand-in for Google Play Billing (not served by any registry): a purchase the user owns.
 * Only tests create these, through the public constructor. */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    private final List<String> products;
    private final int purchaseState;
    final String productType;

    /** productType is BillingClient.ProductType.INAPP or SUBS. */
    public Purchase(List<String> products, int purchaseState, String productType) {
        this.products = List.copyOf(products);
        this.purchaseState = purchaseState;
        this.productType = productType;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
