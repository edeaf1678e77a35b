/*
 * Stand-in for Google Play Billing (not served from a public registry). It reaches no store: the
 * connection works, no purchase is owned, and a billing flow ends unpaid. See BillingClient.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
