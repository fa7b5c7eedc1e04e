/*
 * Drives this screen's in-app subscription flow. Billing LiveData is wired to a backend that
 * validates each purchase, the same backend is asked whether the installed version is still
 * current, and notification cards or dialogs are shown from the stored subscription state.
 * Purchases reported by the billing lifecycle pass through registerPurchases and validatePurchase
 * into postJson. Its asynchronous callback picks a handler by the result key in the reply and
 * returns to the UI thread before touching views. On creation the activity also sets up mail
 * labels and filters through a callback chain and registers a broadcast receiver that onDestroy
 * removes. The subscribeRequested flag links a tap on subscribe to the later thank-you popup.
 */
package com.elvotra.siju;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.elvotra.siju.ProvidersEmails.GmailListener;
import com.elvotra.siju.ProvidersEmails.GmailManager;
import com.elvotra.siju.Subscription.billing.BillingClientLifecycle;
import com.elvotra.siju.Subscription.viewmodel.SubscriptionViewModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SubscriptionActivity extends BaseActivity implements ListenerRegistrar, ZodiacHistory.ServiceCallbacks {

    static {
        // Loads the native library that backs getKey; without it the first call to the native
        // method fails with UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    private static final String TAG = "SubscriptionActivity";
    /**
     * Set from the latest accepted purchase and cleared when the billing list comes back empty.
     */
    boolean autoRenewing = false;
    /**
     * Set only when handlePurchase accepts the monthly subscription during this activity's life.
     */
    boolean subscribedThisTime = false;
    boolean hasOffer = false;
    private FirebaseAnalytics firebaseAnalytics;
    private SubscriptionViewModel subscriptionViewModel;
    private BillingClientLifecycle billingLifecycle;
    /**
     * Set by onSubscribeClicked and passed down as the showSuccess flag, so only a purchase the
     * user just started gets the thank-you popup and token registration; handlePurchase resets it.
     */
    private Boolean subscribeRequested = false;
    /**
     * Shared across instances; showError sets it and the subscribed branch of updateUI clears it.
     */
    static boolean versionChecked = false;
    boolean uiShown = false;

    GmailManager emailProviders;
    PurchaseReceiver purchaseReceiver;

    /**
     * Receives the label set-up chain started in onCreate: findOrCreateLabel reports here, the id
     * is stored per watch type, existing filters are checked, and onFiltersChecked then creates
     * filters for the account email.
     */
    private final GmailListener labelCallback = new GmailListener() {
        @Override
        public void onLabelReady(GmailManager.WatchType watchType, String labelId) {
            Log.d(TAG, "onCreateLabelSuccess labelID " + labelId);
            if (watchType.equals(GmailManager.WatchType.NEW_MESSAGES)) {
                AppSettings.getInstance(SubscriptionActivity.this).setLabelId(SubscriptionActivity.this, labelId);
                // Only the new-messages label is subscribed to for changes; the confirmations
                // label just has its id stored.
                emailProviders.subscribeToLabel(getApplicationContext(), watchType, labelId, labelCallback);
            } else {
                AppSettings.getInstance(SubscriptionActivity.this).setLabelConfirmationsId(SubscriptionActivity.this, labelId);
            }
            emailProviders.checkExistingFilters(watchType, labelCallback);
        }

        @Override
        public void onSubscribeFailed(GmailManager.WatchType watchType) {
            Log.d(TAG, "onSuscribeWashFailure");
        }

        @Override
        public void onFiltersChecked(GmailManager.WatchType watchType) {
            Log.d(TAG, "onFiltersNoExistSucess OK");
            emailProviders.createFilters(watchType, AppSettings.getInstance(SubscriptionActivity.this).getEmail(), labelCallback);
        }
    };

    /**
     * Method references, so the same handlers can be handed to notification cards and dialogs.
     */
    View.OnClickListener subscribeInfoListener = this::onSubscribeInfoClicked;
    View.OnClickListener subscribeListener = this::onSubscribeClicked;

    public static native String getKey();

    /**
     * Starts the version check, attaches the shared billing lifecycle to this activity's lifecycle
     * and observes three LiveData streams; the observers are bound to this activity and stop with
     * it.
     */
    public void checkPermissions() {
        getKey();
        checkVersion();
        subscriptionViewModel = ViewModelProviders.of(this).get(SubscriptionViewModel.class);
        billingLifecycle = ((SijuApplication) getApplication()).getBillingLifecycle();
        // Adding the billing lifecycle as an observer lets it follow this activity's lifecycle
        // events.
        getLifecycle().addObserver(billingLifecycle);
        billingLifecycle.purchases.observe(this, new Observer<List<Purchase>>() {
            @Override
            public void onChanged(@Nullable List<Purchase> purchases) {
                if (purchases != null)
                    registerPurchases(purchases);
            }
        });
        // The view model emits flow parameters after buySubscription; a null emission is ignored,
        // so no billing screen opens.
        subscriptionViewModel.buyEvent.observe(this, new Observer<BillingFlowParams>() {
            @Override
            public void onChanged(@Nullable BillingFlowParams flowParams) {
                if (flowParams != null)
                    billingLifecycle.launchBillingFlow(SubscriptionActivity.this, flowParams);
            }
        });
        subscriptionViewModel.openPlayStoreSubscriptionsEvent.observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String sku) {
                Log.i(TAG, "Viewing subscriptions on the Google Play Store");
                final String subUrl;
                // With no SKU the general subscriptions page opens; with one, the URL also carries
                // the SKU and this app's package name so the store shows that single subscription.
                if (sku == null) {
                    subUrl = "https://play.google.com/store/account/subscriptions";
                } else {
                    subUrl = String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=%s", sku, getApplicationContext().getPackageName());
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(subUrl));
                startActivity(browserIntent);
            }
        });
    }

    /**
     * Sends the push token, purchase token and signature for the monthly SKU to the backend;
     * postJson parses the reply's state but takes no action on it.
     */
    private void createSubscriptionToken(Purchase purchase) {
        String subscriptionToken = FirebaseInstanceId.getInstance().getToken();
        String jsonSend = JsonRequests.subscriptionJson(AppSettings.getInstance(this).getEmail(), subscriptionToken, purchase.getPurchaseToken(), "suscription_siju.month", purchase.getSignature());
        String url = UrlServices("createTokenSuscription");
        postJson(url, jsonSend, null, false);
    }

    /**
     * An empty list means no active subscription: the stored flag is cleared and the version check
     * is re-run, and its reply then refreshes the cards. Each entry in a non-empty list is sent to
     * the backend separately, so two purchases make two requests.
     */
    private void registerPurchases(List<Purchase> purchases) {
        Log.d("registerPurchases", purchases.size() + "");
        if (purchases.size() == 0) {
            AppSettings.getInstance(this).setSuscribed(this, false);
            autoRenewing = false;
            checkVersion();
        } else {
            for (Purchase purchase : purchases) {
                String sku = purchase.getSku();
                Log.d(TAG, "Register purchase with sku: " + sku);
                validatePurchase(purchase, subscribeRequested);
            }
        }
    }

    @Override
    public void showNewVersionDialog(final String url) {
        // The positive button opens the given URL in a browser; the negative one closes this
        // activity.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.NewVersionAvailable))
                .setMessage(getString(R.string.PleaseUpdateSIJÚToContinueUsing))
                .setPositiveButton("Actualizar",
                        (dialog, which) -> onUpdateClicked(url, dialog, which))
                .setNegativeButton("No, gracias",
                        (dialog, which) -> onDeclineUpdate(dialog, which)).create().show();
    }

    private void onUpdateClicked(String url, DialogInterface dialogInterface, int i) {
        openUrl(url);
    }

    private void openUrl(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // FLAG_ACTIVITY_NEW_TASK lets the browser start in its own task.
        browserIntent.addFlags((Intent.FLAG_ACTIVITY_NEW_TASK));
        startActivity(browserIntent);
    }

    private void onDeclineUpdate(DialogInterface dialogInterface, int i) {
        finish();
    }

    /**
     * Shows at most one card, chosen by checking the stored state in order. Example: a version
     * reply with timeObsolete 5 turns the time offer off, so a user who is not subscribed and has
     * stored SKU details gets the expired-subscription card. With timeObsolete 0 the offer is on
     * and nothing is added.
     */
    private void updateUI(String error, boolean showSnackError) {
        Log.d("updateUI", "isSuscribedThisTime " + AppSettings.getInstance(this).isSubscribedFromPrefs() + " isOfertThisTime \n" + AppSettings.getInstance(this).isTimeOfferFromPrefs());
        // The error card is suppressed while the time offer is active.
        if (showSnackError && !AppSettings.getInstance(this).isTimeOfferFromPrefs()) {
            NotificationCards.inflateCard(R.id.notification_card_purchase, this, AppSettings.getInstance(this), NotificationCards.NotificationType.ERROR_PURCHASE, R.drawable.ic_siju_icon_subs, getString(R.string.Information), error, 0, notificationContainer, null, null);
            notificationContainer.setVisibility(View.VISIBLE);
        } else if (AppSettings.getInstance(this).isSubscribedFromPrefs()) {
            SubscriptionActivity.versionChecked = false;
            uiShown = true;
            // A subscribed user needs no card, so any earlier ones are removed.
            notificationContainer.removeAllViews();
        } else if (!AppSettings.getInstance(this).isTimeOfferFromPrefs() && (AppSettings.getInstance(this).getPurchaseUpdate() != null)) {
            NotificationCards.inflateCard(R.id.notification_card_purchase, this, AppSettings.getInstance(this), NotificationCards.NotificationType.PURCHASE, R.drawable.ic_siju_icon_subs, getString(R.string.SIJU_Subscription), "Parece que tu período de prueba o tu suscripción ha expirado, suscríbete para continuar comunicándote con tus @migos.", 0, notificationContainer, subscribeInfoListener, null);
            notificationContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a dialog from the subscription layout; its subscribe button starts the purchase and
     * then dismisses the dialog, while the close button only dismisses it.
     */
    public void onSubscribeInfoClicked(View view) {
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.subscription, null);
        dialogBuilder.setView(dialogView);

        ImageButton closeButton = dialogView.findViewById(R.id.close);
        androidx.appcompat.app.AlertDialog alertDialog = dialogBuilder.create();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //dismiss the dialog
                alertDialog.dismiss();
            }
        });

        Button subscribe = dialogView.findViewById(R.id.subscribe);

        SkuDetails details = AppSettings.getInstance(this).getPurchaseUpdate();
        // Example: a stored price of 1,99 € gives the label ANDROID 1,99 € / mes; without details
        // the layout's own text stays.
        if (details != null)
            subscribe.setText("ANDROID " + details.getPrice() + " / mes");

        subscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubscribeClicked(v);
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    public void showSnackbar(String message, View anchor) {
        Snackbar snackbar = Snackbar.make(anchor, message, Snackbar.LENGTH_LONG).setDuration(0);
        TextView mainTextView = (snackbar.getView()).findViewById(R.id.snackbar_text);
        mainTextView.setTextColor(ThemeColors.white);
        // Up to five lines are allowed so long backend error messages show in full.
        mainTextView.setMaxLines(5);
        snackbar.show();
    }

    /**
     * Posts the JSON body asynchronously and dispatches on which result key appears in the reply
     * text. OkHttp runs the callback on a background thread, so view updates are posted with
     * runOnUiThread. purchaseJ and showSuccess are used only for the validation reply.
     */
    void postJson(String sUrl, final String sJson, final Purchase purchaseJ, final boolean showSuccess) {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(JSON, sJson);
        Request request = new Request.Builder()
                .url(sUrl)
                .post(body)
                .build();
        Log.d(TAG, sUrl);

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                call.cancel();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    String resp = response.body().string();

                    Log.d(TAG, " ---> " + resp);

                    final JSONObject joMain;
                    joMain = new JSONObject(resp);
                    // A state of ok accepts the purchase; any other state is treated as a failed
                    // authenticity check.
                    if (resp.contains("validateSuscriptionResult")) {
                        final JSONObject joResponse = joMain.getJSONObject("validateSuscriptionResult");
                        final String state = joResponse.getString("state");
                        switch (state) {
                            case "ok":
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        handlePurchase(purchaseJ, showSuccess);

                                    }
                                });
                                break;
                            default:
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        onPurchaseAuthFailed();
                                    }
                                });
                        }
                    } else if (resp.contains("createTokenSuscriptionResult")) {
                        final JSONObject joResponse = joMain.getJSONObject("createTokenSuscriptionResult");
                        final String state = joResponse.getString("state");
                        switch (state) {
                            case "ok":

                                break;
                            default:
                                break;
                        }
                    } else if (resp.contains("checkVersionResult")) {
                        final JSONObject joResponse = joMain.getJSONObject("checkVersionResult");
                        final int timeObsolete = joResponse.getInt("timeObsolete");
                        // A timeObsolete of zero turns the time offer on and any other value turns
                        // it off; the card refresh follows on the UI thread.
                        AppSettings.getInstance(SubscriptionActivity.this).setTimeOffer(SubscriptionActivity.this, timeObsolete == 0);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                updateUI("", false);
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON, or that lacks the expected fields, ends here
                    // and is reported as a snackbar only.
                    e.printStackTrace();
                    showError(e.getMessage(), true, false);
                }
            }
        });
    }

    public void showError(String errorMessage, boolean showSnack, boolean showCard) {

        // Any error marks the version as checked, even when no card is shown.
        SubscriptionActivity.versionChecked = true;
        if (showSnack)
            showSnackbar(errorMessage, rootLayout);
        if (showCard)
            updateUI(errorMessage, true);
    }

    public void checkVersion() {
        String subscriptionToken = FirebaseInstanceId.getInstance().getToken();
        String version = AppSettings.getVersionName(this);
        // Sends the account email, push token, installed version name and a fixed number to the
        // backend; postJson's checkVersionResult branch handles the reply.
        String jsonSend = JsonRequests.versionCheckJson(AppSettings.getInstance(this).getEmail(), subscriptionToken, version, 109);
        String url = "https://api.example:8081/Clientes.svc/checkVersion";
        postJson(url, jsonSend, null, false);
    }

    void validatePurchase(final Purchase purchaseJ, boolean showSnack) {
        // A null purchase sends nothing.
        if (purchaseJ == null) return;

        String sku = purchaseJ.getSignature();
        String sToken = purchaseJ.getPurchaseToken();
        String sOrder = purchaseJ.getOrderId();
        String token = FirebaseInstanceId.getInstance().getToken();
        String sJson = JsonRequests.purchaseJson(sku, token, sToken, sOrder, AppSettings.getInstance(this).getEmail());
        String url = UrlServices("validateSuscription");
        // The showSnack flag travels through postJson to handlePurchase as showPopup.
        postJson(url, sJson, purchaseJ, showSnack);

    }

    /**
     * Runs on the UI thread for any state other than ok; it shows a snackbar and also the error
     * card, but the card only when no time offer is active.
     */
    void onPurchaseAuthFailed() {
        showSnackbar(getString(R.string.VerificationOfTheAuthenticityOfTheFailedPurchase), rootLayout);
        updateUI("Verificación de autenticidad de la compra fallida. Parece que la cuenta de Google de tu dispositivo se ha suscrito con otro usuario SIJÚ. Debes utilizar el mismo usuario", true);
    }

    /**
     * Only the monthly SKU is processed; other SKUs change nothing. The purchase token is
     * acknowledged with billing, the mail service starts, and the subscribed, auto-renew and
     * purchase values are stored before the cards refresh.
     */
    void handlePurchase(Purchase purchase, boolean showPopup) {
        if (purchase.getSku().equals("suscription_siju.month")) {

            subscribedThisTime = true;
            autoRenewing = purchase.isAutoRenewing();
            if (showPopup) {
                new MaterialDialog.Builder(this)
                        .title(R.string.information)
                        .content(R.string.ThanksForSubscribingNowYouCanTalkWithYourAmigosInCubaWithoutLimits)
                        .positiveText(R.string.OK)
                        .show();
                // Token registration happens together with the popup, so only for a purchase the
                // user has just made.
                createSubscriptionToken(purchase);
            }

            String purchaseToken = purchase.getPurchaseToken();

            billingLifecycle.acknowledgePurchase(purchaseToken);

            Log.d(TAG, "searchChanges");
            subscribeRequested = false;

            SijuMailService.start(getApplicationContext());

            AppSettings.getInstance(SubscriptionActivity.this).setSuscribed(this, true);
            // Clearing the time offer makes later updateUI calls skip both the error card and the
            // expired card.
            AppSettings.getInstance(SubscriptionActivity.this).setTimeOffer(this, false);
            AppSettings.getInstance(SubscriptionActivity.this).setAutoRenew(this, purchase.isAutoRenewing());
            AppSettings.getInstance(SubscriptionActivity.this).setPurchase(purchase);

            uiShown = true;
            SubscriptionActivity.this.updateUI("", false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this activity as the callback target before the history is started.
        ZodiacHistory.getInstance(this).setCallbacks(this).start();

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        emailProviders = new GmailManager();
        // Both labels are looked up or created, and their replies arrive through labelCallback in
        // any order.
        emailProviders.findOrCreateLabel(GmailManager.WatchType.NEW_MESSAGES, labelCallback);
        emailProviders.findOrCreateLabel(GmailManager.WatchType.CONFIRMATIONS, labelCallback);

        IntentFilter filter = new IntentFilter();
        purchaseReceiver = new PurchaseReceiver();
        filter.addAction("com.elvotra.siju.actions.code_payload");
        // The receiver is registered on the application context, so onDestroy must unregister it
        // from that same context.
        getApplicationContext().registerReceiver(purchaseReceiver, filter);

        // Runs last, after the receiver and label set-up, to wire billing and send the version
        // check.
        checkPermissions();
    }

    @Override
    protected void onDestroy() {
        getApplicationContext().unregisterReceiver(purchaseReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    /**
     * Marks the purchase as user-started before asking the view model for billing parameters,
     * which the buyEvent observer turns into the billing screen.
     */
    public void onSubscribeClicked(View view) {
        subscribeRequested = true;
        subscriptionViewModel.buySubscription();
    }


}
