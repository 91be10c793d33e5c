/* Stand-in for the Google Play Billing library, which no registry here serves: only the members
 * PlayBilling calls. There is no Play store on this host, so it connects, finds no product and no
 * purchase, and the app stays unpaid. */
package com.android.billingclient.api;

import java.util.List;

public final class ProductDetails {
    public static final class OneTimePurchaseOfferDetails {
        private OneTimePurchaseOfferDetails() {}
        public Object getRentalDetails() { return null; }
        public Object getPreorderDetails() { return null; }
        public String getFormattedPrice() { return ""; }
        public String getOfferToken() { return ""; }
    }
    private ProductDetails() {}
    public String getProductId() { return ""; }
    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() { return null; }
}
