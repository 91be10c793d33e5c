/* Stand-in for the Google Play Billing library, which no registry here serves: only the members
 * PlayBilling calls. There is no Play store on this host, so it connects, finds no product and no
 * purchase, and the app stays unpaid. */
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1, PENDING = 2;
        private PurchaseState() {}
    }
    private Purchase() {}
    public List<String> getProducts() { return List.of(); }
    public int getPurchaseState() { return 0; }
    public String getPurchaseToken() { return ""; }
}
