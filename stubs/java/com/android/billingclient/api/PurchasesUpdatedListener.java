// Stand-in for Google Play Billing (service, not rebuilt; SKU-era API): purchases changed (after a purchase flow).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
