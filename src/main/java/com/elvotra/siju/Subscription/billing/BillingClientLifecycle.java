/*
 * Keeps one billing connection per Application and serves as a lifecycle observer of a screen. On
 * ON_CREATE it builds a BillingClient and connects. When setup succeeds, it queries the monthly
 * subscription's details and the owned subscriptions, and posts both through the two LiveData
 * fields. Results of purchase flows arrive in onPurchasesUpdated and go to the same purchases
 * LiveData. On ON_DESTROY it unregisters and ends the connection. launchBillingFlow and
 * acknowledgePurchase act on whichever client the latest ON_CREATE built.
 */
package com.elvotra.siju.Subscription.billing;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.elvotra.siju.AppSettings;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's connection to the billing service, tied to the lifecycle of the screen that observes
 * it: connects when the screen is created, publishes the details of the monthly subscription and the
 * subscriptions owned, and disconnects when the screen is destroyed.
 */
public class BillingClientLifecycle implements LifecycleEventObserver, PurchasesUpdatedListener,
        BillingClientStateListener {

    private static final String TAG = "BillingLifecycle";
    /** The one product the app sells. */
    public static final String MONTHLY_SKU = "suscription_siju.month";
    /**
     * The field is volatile so that the double-checked locking in getInstance never hands out a
     * half-built object.
     */
    private static volatile BillingClientLifecycle instance;

    /** The purchases the billing service reports (owned subscriptions, or the result of a flow). */
    public final MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>();
    /** The store's details (price, ...) of each product, by product id. */
    public final MutableLiveData<Map<String, SkuDetails>> skusWithSkuDetails = new MutableLiveData<>();

    private final Application application;
    private BillingClient billingClient;

    private BillingClientLifecycle(Application application) {
        this.application = application;
    }

    /** One connection per application. */
    public static BillingClientLifecycle getInstance(Application application) {
        // A different Application replaces the instance. The check is repeated inside the lock so
        // that two threads racing here create only one.
        if (instance == null || instance.application != application) {
            synchronized (BillingClientLifecycle.class) {
                if (instance == null || instance.application != application) {
                    instance = new BillingClientLifecycle(application);
                }
            }
        }
        return instance;
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_CREATE) {
            // Every ON_CREATE builds a fresh client and replaces the previous reference.
            billingClient = BillingClient.newBuilder(application)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
            if (!billingClient.isReady()) {
                // Connecting is asynchronous; the outcome arrives in onBillingSetupFinished.
                billingClient.startConnection(this);
            }
        } else if (event == Lifecycle.Event.ON_DESTROY) {
            // The observer removes itself, so the destroyed owner no longer keeps it registered.
            source.getLifecycle().removeObserver(this);
            if (billingClient != null && billingClient.isReady()) {
                billingClient.endConnection();
            }
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Both queries run only after a successful setup, because they need a ready client.
            querySkuDetails();
            queryPurchases();
        } else {
            Log.w(TAG, "billing setup failed: " + billingResult.getResponseCode());
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // The disconnect is only logged; no reconnect is tried here, so a new connection waits for
        // the next ON_CREATE.
        Log.d(TAG, "billing service disconnected");
    }

    /**
     * Looks up the monthly subscription; its details also go to AppSettings.setPurchaseUpdate, where
     * the home screen reads the price and whether the subscription can be bought.
     */
    private void querySkuDetails() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(MONTHLY_SKU))
                .setType(BillingClient.SkuType.SUBS)
                .build();
        billingClient.querySkuDetailsAsync(params, (result, skuDetailsList) -> {
            // On an error or a missing list, neither AppSettings nor the LiveData changes.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null) {
                Log.w(TAG, "querySkuDetails: " + result.getResponseCode());
                return;
            }
            Map<String, SkuDetails> details = new HashMap<>();
            for (SkuDetails skuDetails : skuDetailsList) {
                // Details are keyed by product id; if the same id comes back twice, the last one
                // wins.
                details.put(skuDetails.getSku(), skuDetails);
            }
            if (details.containsKey(MONTHLY_SKU)) {
                // AppSettings is updated only when the monthly product was returned.
                AppSettings.getInstance(application).setPurchaseUpdate(details.get(MONTHLY_SKU));
            }
            // postValue may be called from any thread, so whichever thread runs this callback does
            // not matter.
            skusWithSkuDetails.postValue(details);
        });
    }

    private void queryPurchases() {
        // This is a synchronous query; a non-OK response leaves purchases as it was.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            purchases.postValue(result.getPurchasesList());
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
        // A cancelled or failed flow, or a null list, is only logged and leaves purchases
        // unchanged.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseList != null) {
            purchases.postValue(purchaseList);
        } else {
            Log.d(TAG, "purchase flow ended: " + billingResult.getResponseCode());
        }
    }

    public void launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Calls made before the connection is ready, or after it ends, are dropped with a warning,
        // and no purchase screen appears.
        if (billingClient == null || !billingClient.isReady()) {
            Log.w(TAG, "launchBillingFlow: billing client not ready");
            return;
        }
        billingClient.launchBillingFlow(activity, params);
    }

    public void acknowledgePurchase(String purchaseToken) {
        if (billingClient == null) {
            return;
        }
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        // The result of the acknowledgement is only logged; callers get no answer back.
        billingClient.acknowledgePurchase(params, result ->
                Log.d(TAG, "acknowledgePurchase: " + result.getResponseCode()));
    }
}
