/* Stand-in for Google Play Billing (not served by any registry): a product the store offers.
 * Only tests create these: inApp(...) has a one-time price, subscription(...) has one offer with
 * one pricing phase. */
package com.android.billingclient.api;

import java.util.List;

public class ProductDetails {

    private final String productId;
    /**
     * Package code reads this field directly; unlike the real class, there is no public
     * getProductType(), so app code cannot ask a product for its type.
     */
    final String productType;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    private ProductDetails(String productId, String productType,
                           OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails,
                           List<SubscriptionOfferDetails> subscriptionOfferDetails) {
        this.productId = productId;
        this.productType = productType;
        this.oneTimePurchaseOfferDetails = oneTimePurchaseOfferDetails;
        this.subscriptionOfferDetails = subscriptionOfferDetails;
    }

    public static ProductDetails inApp(String productId, String formattedPrice) {
        return new ProductDetails(productId, BillingClient.ProductType.INAPP,
                new OneTimePurchaseOfferDetails(formattedPrice), null);
    }

    public static ProductDetails subscription(String productId, String formattedPrice,
                                              String offerToken) {
        PricingPhases phases = new PricingPhases(List.of(new PricingPhase(formattedPrice)));
        return new ProductDetails(productId, BillingClient.ProductType.SUBS, null,
                List.of(new SubscriptionOfferDetails(phases, offerToken)));
    }

    public String getProductId() {
        return productId;
    }

    /** Null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    /** Null for a one-time product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        private OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final PricingPhases pricingPhases;
        private final String offerToken;

        private SubscriptionOfferDetails(PricingPhases pricingPhases, String offerToken) {
            this.pricingPhases = pricingPhases;
            this.offerToken = offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        private PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        /**
         * Only the formatted price is held here; a real phase also reports the price in micros,
         * the currency code, the billing period and the recurrence mode.
         */
        private final String formattedPrice;

        private PricingPhase(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
