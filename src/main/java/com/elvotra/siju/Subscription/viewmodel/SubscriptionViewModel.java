package com.elvotra.siju.Subscription.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingFlowParams;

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
     * Starts buying the monthly subscription. Looking up its product details and posting the flow to
     * buyEvent is the billing work; until then nothing is posted and nothing is bought.
     */
    public void buySubscription() {
    }
}
