/* Stand-in for the Google Play Billing library, which no registry here serves: only the members
 * PlayBilling calls. There is no Play store on this host, so it connects, finds no product and no
 * purchase, and the app stays unpaid. */
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    public static final class Builder {
        private Builder() {}
        public Builder enableOneTimeProducts() { return this; }
        public PendingPurchasesParams build() { return new PendingPurchasesParams(); }
    }
    private PendingPurchasesParams() {}
    public static Builder newBuilder() { return new Builder(); }
}
