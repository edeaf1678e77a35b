/*
 * Stand-in for Google Play Billing (not served from a public registry). It reaches no store: the
 * connection works, no purchase is owned, and a billing flow ends unpaid. See BillingClient.
 */
package com.android.billingclient.api;

public final class ProductDetails {
    final String productId;
    final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }
}
