/* Stand-in for the Google Play Billing library, which no registry here serves: only the members
 * PlayBilling calls. There is no Play store on this host, so it connects, finds no product and no
 * purchase, and the app stays unpaid. */
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    public static final class ProductDetailsParams {
        public static final class Builder {
            private Builder() {}
            public Builder setProductDetails(ProductDetails details) { return this; }
            public Builder setOfferToken(String token) { return this; }
            public ProductDetailsParams build() { return new ProductDetailsParams(); }
        }
        private ProductDetailsParams() {}
        public static Builder newBuilder() { return new Builder(); }
    }
    public static final class Builder {
        private Builder() {}
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { return this; }
        public Builder setObfuscatedAccountId(String id) { return this; }
        public Builder setObfuscatedProfileId(String id) { return this; }
        public BillingFlowParams build() { return new BillingFlowParams(); }
    }
    private BillingFlowParams() {}
    public static Builder newBuilder() { return new Builder(); }
}
