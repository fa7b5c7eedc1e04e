/*
 * Tests the subscription of a Gmail account from store purchase to sending. openHome starts
 * AppServers, sets what BillingClient reports as owned purchases and as the single monthly
 * product, stores the email, reloads AppSettings and opens SubscriptionActivity. send marks the
 * network as online and runs MessageSendService on the test thread, then reloads the message so
 * the tests can read its stored state. One test covers an account with no purchase and one covers
 * a purchase the server accepts; they compare the cards, the price on the dialog and the message
 * state.
 */
package com.elvotra.siju;

import static com.elvotra.siju.ChatTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import standin.AppServers;

/** The paid subscription of a Gmail account: the store (billing stand-in), the app's server, the home screen's cards, and sending. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    private static final String EMAIL = "ana@gmail.com";
    /**
     * The price in this product's JSON reappears on the subscribe button, as "ANDROID US$ 0,99 /
     * mes".
     */
    private static final String MONTHLY = "{\"productId\":\"suscription_siju.month\",\"type\":\"subs\",\"price\":\"US$ 0,99\"}";

    private static SubscriptionActivity openHome(List<Purchase> purchases) throws Exception {
        AppServers.start();
        // Must run before the activity is built, so the screen sees these purchases and this
        // product when it starts.
        BillingClient.setStateForTest(purchases, Collections.singletonList(new SkuDetails(MONTHLY)));
        SijuApplication app = SijuApplication.getInstance();
        // Only the email is stored, unlike SettingsScreensTest.account, which also stores a
        // password.
        app.getPreferences().edit().putString("emailKey", EMAIL).commit();
        AppSettings.loadFromPreferences(app, app.getPreferences());
        return Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
    }

    /** Sends a chat line as the chat screen does (MessageSendService), online, and answers the stored message afterwards. */
    private static ChatMessage send(String to) {
        SijuApplication app = SijuApplication.getInstance();
        // Gives the active network the internet capability so the send path treats the device as
        // online.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        ChatMessage message = new ChatMessage(app, true, "hola", to, 2, "", 0L);
        // Saved first so the message has an id for the service to use and for the reload at the
        // end.
        message.save();
        MessageSendService.startTextMessage(AppSettings.getInstance(app), app, message, false, false);
        // Robolectric only records started services, so the loop skips other started services
        // until it reaches the MessageSendService intent; if none was started,
        // getNextStartedService gives null and the loop throws.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!MessageSendService.class.getName().equals(intent.getComponent().getClassName()));
        // Calls onHandleIntent directly on the test thread so sending finishes before the method
        // returns.
        Robolectric.buildIntentService(MessageSendService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Reloads by id, because the state is read from the stored row and not from the local
        // object.
        return ChatMessage.findById(ChatMessage.class, message.getId());
    }

    /**
     * With no purchases the purchase card appears, its button shows the price dialog, and a send
     * leaves state 0 with a toast saying the subscription "ha vencido".
     */
    @Test
    public void anUnpaidAccountSeesTheExpiredCardWithThePriceAndCannotSend() throws Exception {
        SubscriptionActivity home = openHome(Collections.emptyList());
        waitFor(() -> home.findViewById(R.id.notification_card_purchase) != null);

        home.findViewById(R.id.notification_card_purchase).findViewById(R.id.btn_ok).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("ANDROID US$ 0,99 / mes", ((Button) info.findViewById(R.id.subscribe)).getText().toString());

        ChatMessage sent = send("luis@nauta.cu");
        assertEquals(0, sent.state);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("ha vencido"));
    }

    @Test
    public void aPurchaseValidatedByTheServerUnlocksSending() throws Exception {
        Purchase purchase = new Purchase("{\"productId\":\"suscription_siju.month\",\"purchaseToken\":\"compra-1\","
                + "\"orderId\":\"GPA.1\",\"autoRenewing\":true}", "firma");
        // The server is told before the app starts to accept token compra-1 for this email, so the
        // validation made while opening succeeds.
        AppServers.grantPurchase(EMAIL, "compra-1");
        SubscriptionActivity home = openHome(Collections.singletonList(purchase));
        // Subscribed status only arrives after the server validates the purchase, so the test
        // waits for it.
        waitFor(() -> AppSettings.getInstance(home).isSuscribed());
        assertTrue(AppServers.requests().contains("/Clientes.svc/validateSuscription"));
        assertEquals(null, home.findViewById(R.id.notification_card_purchase));

        // State 1 after sending, against 0 in the unpaid test, shows that sending is unlocked.
        assertEquals(1, send("luis@gmail.com").state);
    }
}
