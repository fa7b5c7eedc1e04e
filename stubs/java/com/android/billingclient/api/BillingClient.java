// Stand-in for Google Play Billing (service, not rebuilt; SKU-era API): answers unpaid (no purchases, no products) unless a test's own call sets otherwise.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    private static volatile List<Purchase> testPurchases = Collections.emptyList();
    private static volatile List<SkuDetails> testProducts = Collections.emptyList();

    /** Stand-in hook (not Play Billing API), for tests only: the purchases and products the store reports. */
    public static void setStateForTest(List<Purchase> purchases, List<SkuDetails> products) {
        testPurchases = purchases == null ? Collections.emptyList() : new ArrayList<>(purchases);
        testProducts = products == null ? Collections.emptyList() : new ArrayList<>(products);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored and no Play service is bound, unlike the library, which uses the
        // context to connect to Google Play.
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This does nothing here, and build() checks neither this call nor the listener, unlike
         * the library's builder, which throws when pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, "");
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Connection always succeeds at once: ready turns true before the OK callback is posted to
        // the main looper, and onBillingServiceDisconnected is never called, unlike a real Play
        // service connection, which can fail or drop.
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> out = new ArrayList<>();
        for (Purchase p : testPurchases) {
            if (skuType.equals(typeOf(p.getSku()))) {
                out.add(p);
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), out);
    }

    /** A product's type as the test's product list gives it; subscriptions when it is not listed. */
    private static String typeOf(String sku) {
        for (SkuDetails d : testProducts) {
            if (d.getSku().equals(sku)) {
                return d.getType();
            }
        }
        return SkuType.SUBS;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> out = new ArrayList<>();
        for (SkuDetails d : testProducts) {
            if (params.skus.contains(d.getSku()) && (params.type == null || params.type.equals(d.getType()))) {
                out.add(d);
            }
        }
        main.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), out));
    }

    /** No store UI exists here: the flow ends as cancelled by the user, unless a test set a matching purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (params.skuDetails == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR);
        }
        List<Purchase> bought = new ArrayList<>();
        for (Purchase p : testPurchases) {
            if (p.getSku().equals(params.skuDetails.getSku())) {
                bought.add(p);
            }
        }
        if (listener != null) {
            BillingResult r = result(bought.isEmpty() ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK);
            main.post(() -> listener.onPurchasesUpdated(r, bought.isEmpty() ? null : bought));
        }
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        boolean known = false;
        for (Purchase p : testPurchases) {
            // Acknowledging changes no state here: a known token only yields OK, and
            // isAcknowledged() still reads the purchase's JSON, unlike Play, which records the
            // acknowledgement for later queries.
            known |= p.getPurchaseToken().equals(params.purchaseToken);
        }
        int code = known ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result(code)));
    }
}
