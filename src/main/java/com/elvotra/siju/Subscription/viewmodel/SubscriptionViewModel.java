/*
 * Turns a tap on the subscribe button into one of two one-shot LiveData events the screen
 * observes: open the store page of a monthly subscription already owned, or launch a purchase flow
 * built from that subscription's store details. Both choices read the purchases and SKU details
 * held by BillingClientLifecycle at the moment of the call; nothing here observes or waits for
 * them, so the result depends on what that object has loaded by then.
 */
package com.elvotra.siju.Subscription.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.elvotra.siju.Subscription.billing.BillingClientLifecycle;

import java.util.List;
import java.util.Map;

/**
 * State of the subscription screen: the purchase flow to launch and the store page to open.
 */
public class SubscriptionViewModel extends AndroidViewModel {

    /** Parameters of a purchase flow the screen must launch. */
    public final MutableLiveData<BillingFlowParams> buyEvent = new MutableLiveData<>();
    /** A product id whose store subscription page the screen must open (null: all subscriptions). */
    public final MutableLiveData<String> openPlayStoreSubscriptionsEvent = new MutableLiveData<>();

    public SubscriptionViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Starts buying the monthly subscription: a subscription already owned opens its store page;
     * otherwise its details, once the store gave them, become the flow posted to buyEvent.
     */
    public void buySubscription() {
        BillingClientLifecycle billing = BillingClientLifecycle.getInstance(getApplication());
        // Read once per tap; a purchases value that has not loaded yet (null) is treated as owning
        // nothing.
        List<Purchase> owned = billing.purchases.getValue();
        if (owned != null) {
            for (Purchase purchase : owned) {
                // Owning the monthly subscription wins: the user is sent to manage it instead of
                // being offered a second purchase.
                if (BillingClientLifecycle.MONTHLY_SKU.equals(purchase.getSku())) {
                    openPlayStoreSubscriptionsEvent.postValue(BillingClientLifecycle.MONTHLY_SKU);
                    return;
                }
            }
        }
        Map<String, SkuDetails> details = billing.skusWithSkuDetails.getValue();
        SkuDetails monthly = details == null ? null : details.get(BillingClientLifecycle.MONTHLY_SKU);
        // If the details map has not loaded or has no monthly entry, the tap does nothing and no
        // event is posted.
        if (monthly == null) {
            return;
        }
        buyEvent.postValue(BillingFlowParams.newBuilder().setSkuDetails(monthly).build());
    }
}
