package com.android.billingclient.api;

/** For tests only: makes the billing stand-in answer as a store where premium was bought. */
public final class PaidStore {
    private PaidStore() {
    }

    public static void buyPremium() {
        BillingClient.OWNED_PURCHASES.add(new Purchase("timesheet_history.premium", 1, "token"));
    }

    /** Tells the listener, as a finished billing flow does, that the owned purchases were bought. */
    public static void completePurchase(PurchasesUpdatedListener listener) {
        listener.onPurchasesUpdated(new BillingResult(0), BillingClient.OWNED_PURCHASES);
    }
}
