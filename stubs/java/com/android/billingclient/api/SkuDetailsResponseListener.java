// Stand-in for Google Play Billing (service, not rebuilt; SKU-era API): answer to a product-details query.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
