/* Stand-in for the Google Play Billing library, which no registry here serves: only the members
 * PlayBilling calls. There is no Play store on this host, so it connects, finds no product and no
 * purchase, and the app stays unpaid. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_ALREADY_OWNED = 7;
        private BillingResponseCode() {}
    }
    public static final class ProductType {
        public static final String INAPP = "inapp";
        private ProductType() {}
    }
    public static final class Builder {
        private Builder() {}
        public Builder setListener(PurchasesUpdatedListener listener) { return this; }
        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }
        public Builder enableAutoServiceReconnection() { return this; }
        public BillingClient build() { return new BillingClient(); }
    }
    private boolean ready;

    public static Builder newBuilder(Context context) { return new Builder(); }
    public boolean isReady() { return ready; }
    /**
     * Calls the listener at once on the caller's thread and always reports OK, unlike the Play
     * library, which connects asynchronously.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }
    public void endConnection() { ready = false; }
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), new QueryProductDetailsResult(Collections.emptyList()));
    }
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), Collections.emptyList());
    }
    /**
     * Ignores both arguments, shows no purchase screen and always returns BILLING_UNAVAILABLE.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
    }
}
