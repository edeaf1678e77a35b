/*
 * Base activity that connects to Google Play Billing on creation and tracks whether the premium
 * one-time product is owned. Once setup reports code 0, it queries the product details, which are
 * kept for the upgrade dialog, and the user's existing in-app purchases, which set premium and
 * call onPremiumStatusChanged. showUpgradeDialog launches the purchase flow for the first queried
 * product. New purchases arrive in onPurchasesUpdated, where matching ones are acknowledged, and a
 * successful acknowledgement sets premium and shows a message.
 */
package com.valvania.app.timesheethistory.logic;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.valvania.app.timesheethistory.R;
import com.google.common.collect.ImmutableList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import app.util.DialogHelper;

public abstract class PremiumBillingActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * While premium is still null, both this method and isPremium return false, so an unknown
     * state counts as neither.
     */
    protected Boolean isNotPremium() {
        return premium != null && !premium;
    }

    protected Boolean isPremium() {
        return premium != null && premium;
    }

    /**
     * null means not yet known; the value is set by the owned-purchase check or by a successful
     * acknowledgement.
     */
    private Boolean premium = null;

    protected void showUpgradeDialog(String message)
    {
        DialogHelper.showCustomConfirmDialog(this, this.getString(R.string.upgrade_to_premium_version), message, "Upgrade", "Cancel", new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Until the product query has returned a non-empty list, confirming does
                        // nothing.
                        if(purchases == null || purchases.size() == 0)
                        {
                            return;
                        }

                        try {
                            // The stored list comes from the product details query, so its first
                            // element is the details of the requested product.
                            ProductDetails currentPackage = (ProductDetails) purchases.get(0);
                            ImmutableList<BillingFlowParams.ProductDetailsParams> productList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(currentPackage).build());
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productList).build();
                            BillingResult responseCode = billingClient.launchBillingFlow(PremiumBillingActivity.this, flowParams);
                            // Only result code 0 shows the toast; the purchase itself arrives
                            // later through onPurchasesUpdated.
                            if (responseCode.getResponseCode() == 0) {
                                Toast.makeText(PremiumBillingActivity.this, "Successful flow", Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception ex) {
                            // Failures while launching are recorded to Crashlytics instead of
                            // escaping the dialog click.
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }
                }, null);
    }

    private void queryPremiumProduct() {
        // Asks for the single in-app product "timesheet_history.premium"; both purchase checks
        // below match the same id.
        QueryProductDetailsParams sub = QueryProductDetailsParams.newBuilder().setProductList(
                ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId("timesheet_history.premium")
                                .setProductType("inapp")
                                .build())).build();

        billingClient.queryProductDetailsAsync(sub, (billingResult, list) -> onPurchasesQueried(billingResult, list));
    }

    //region Purchase Acknowledge

    private void onAcknowledgeResult(BillingResult billingResult)
    {
        // Only code 0 marks premium here, and this path does not call onPremiumStatusChanged.
        if(billingResult.getResponseCode() == 0)
        {
            premium = true;
            DialogHelper.showMessageDialog(this, getString(R.string.premium_purchased_successful));
        }
    }

    //endregion

    //region Purchases Queried

    private List purchases;

    private void onPurchasesQueried(BillingResult billingResult, List list)
    {
        // Replaces the list on every answer, whatever the result code.
        this.purchases = list;
    }

    //endregion

    //region IBillingInterfaces

    private BillingClient billingClient;

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
            int responseCode = billingResult.getResponseCode();
            // A code 0 result that carries a list is the only path that acknowledges purchases.
            if (responseCode == 0 && purchases != null) {
                try {
                    for (Purchase purchase : (List<Purchase>) purchases) {
                        // Only entries in state 1 that include the premium product id are
                        // acknowledged; all others are skipped.
                        if (purchase != null && purchase.getPurchaseState() == 1
                                && purchase.getProducts().contains("timesheet_history.premium")) {
                            billingClient.acknowledgePurchase(
                                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(
                                            purchase.getPurchaseToken())
                                            .build(), (billingConsumptionResult) -> onAcknowledgeResult(billingConsumptionResult));
                        }
                    }
                } catch (Exception e)
                {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            else if (responseCode == 1) {
                // Code 1 gets the cancel message.
                Toast.makeText(PremiumBillingActivity.this, "Sorry, you have canceled purchase Subscription.", Toast.LENGTH_SHORT).show();
            } else {
                // Any other code lands here, and so does code 0 with a null list.
                Toast.makeText(PremiumBillingActivity.this, "Sorry, some error occurred.", Toast.LENGTH_SHORT).show();
            }
    }
    //endregion

    //region Activity Lifecycle

    protected abstract void onPremiumStatusChanged();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            billingClient = BillingClient.newBuilder(this)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();

            // Both queries start only after setup reports code 0; with any other code, premium
            // stays null.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == 0) {
                        queryPremiumProduct();
                        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), (b, list) -> handlePurchases(b, list));
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }

                private void handlePurchases(BillingResult billingResult, List purchases) {
                    // The first owned premium purchase sets premium to true, calls
                    // onPremiumStatusChanged and returns, so the false branch below runs only when
                    // nothing matched; either way the callback runs once.
                    for (Purchase purchase : (List<Purchase>) purchases) {
                        //If item is purchased
                        if (purchase != null && purchase.getPurchaseState() == 1
                                && purchase.getProducts().contains("timesheet_history.premium")) {
                            premium = true;

                            onPremiumStatusChanged();
                            return;
                        }
                    }

                    premium = false;
                    onPremiumStatusChanged();
                }
            });

        } catch (Exception ex) {
            // Setup failures are recorded to Crashlytics and leave premium null.
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    //endregion
}
