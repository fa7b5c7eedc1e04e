/*
 * Runs the account sign-up screen in one of two modes, picked by the ISNAUTA intent extra. In
 * Nauta mode the form is validated, a test mail is sent with the entered credentials, and the
 * account is saved locally. In the other mode the application's Auth engine authorizes the user
 * and supplies the email and name. A Firebase token and the phone are then posted to a login
 * service, the code that comes back by broadcast is posted to an activation service, and a Gmail
 * label, subscription and filter chain runs before the account is saved. Both paths end in a
 * contacts-permission dialog and then IntroActivity. Mutable fields such as email, fullName,
 * fullPhone and progressDialog carry data between these asynchronous callbacks, and the error
 * helpers move UI work onto the main thread.
 */
package com.elvotra.siju;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.hbb20.CountryCodePicker;
import com.elvotra.siju.Auth.Auth;
import com.elvotra.siju.Auth.AuthEvent;
import com.elvotra.siju.Auth.AuthException;
import com.elvotra.siju.Auth.AuthListener;
import com.elvotra.siju.Auth.UserInfo;
import com.elvotra.siju.content.Provinces;
import com.elvotra.siju.ProvidersEmails.GmailListener;
import com.elvotra.siju.ProvidersEmails.GmailManager;
import com.elvotra.siju.ProvidersEmails.GmailManager.WatchType;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SignUpActivity extends MainActivity {

  private static final String TAG = "SignUpActivity";
  MaterialDialog progressDialog;
  GmailManager gmailProvider;
  private EditText nameInput;
  private CountryCodePicker countryCodePicker;
  /**
   * Bundle keys used by onSaveInstanceState and onRestoreInstanceState. Each must stay distinct,
   * or one saved value overwrites another.
   */
  String nameStorageKey = "NAME_STORAGE_KEY";
  String emailStorageKey = "EMAIL_STORAGE_KEY";
  String passwordStorageKey = "PASSWORD_STORAGE_KEY";
  String phoneStorageKey = "PHONE_STORAGE_KEY";
  String codePhoneStorageKey = "CODE_PHONE_STORAGE_KEY";
  String phoneWithoutStorageKey = "PHONE_WITHOUT_STORAGE_KEY";
  String usernameStorageKey = "USERNAME_STORAGE_KEY";
  String isNautaStorageKey = "ISNAUTA_STORAGE_KEY";
  String resendTokenKey = "RESEND_TOKEN_KEY";
  String verificationIdKey = "VERIFICATION_ID";
  private EditText emailInput;
  private EditText passwordInput;
  private Spinner provinceSpinner;
  private LinearLayout contentLayout;
  private EditText phoneInput;
  private LinearLayout submitButton;

  private String tempValue = "";
  /**
   * email, fullName, password and fullPhone hold what later network and mail steps submit.
   * validateForm sets them only after every check passes, and in non-Nauta mode the user-info step
   * then replaces email and fullName.
   */
  private String email = "";
  private String password = "";
  private String fullPhone = "";
  private String countryCode = "";
  private String localPhone = "";
  private String fullName = "";
  /**
   * Set only in Nauta mode. The activation path passes 0 to finishSignUp instead of this value.
   */
  private int provinceCode = 0;
  private String provinceName = "";
  /**
   * Sent as-is to loginByPhone. Nothing in this class changes it from false.
   */
  private Boolean allowSuggestions = false;
  /**
   * Read from the ISNAUTA extra in onCreate. It decides which form fields get listeners and
   * values, and which path checkPermissions takes.
   */
  private boolean isNauta;
  /**
   * True from the start of phone verification until it completes or fails. It is saved in the
   * Bundle so that onStart can restart verification.
   */
  private boolean verifyInProgress = false;
  /**
   * Guards against signing in twice with one code. verifyCode sets it, and only a failed sign-in
   * clears it.
   */
  private boolean codeSubmitted = false;
  private CodeReceiver signupReceiverd;

  /**
   * The listeners are built in the constructor because authListener and providersListener are
   * final. The lambdas only call instance methods, so they do real work only once onCreate has
   * found the views.
   */
  public SignUpActivity() {

    focusTouchListener = (v, event) -> animateOnTouch(v, event);
    verifyClickListener = view -> onVerifyClicked(view);

    resendClickListener = view -> onResendClicked(view);

    submitClickListener = view -> onExitClicked(view);

    authListener = new AuthListener() {

      // Last step of the user-info branch. If the token cannot be fetched, it broadcasts the
      // Play-services error action and stops. Otherwise the token and the phone from validateForm
      // go to loginByPhone.
      private void onInstanceIdComplete(Task<InstanceIdResult> task) {
        if (!task.isSuccessful()) {
          Log.w(TAG, "getInstanceId failed", task.getException());
          Intent actionIntent = new Intent();
          actionIntent.setAction("com.elvotra.siju.actions.google_play_error");
          SignUpActivity.this.sendBroadcast(actionIntent);
          showErrorMessage("Ha ocurrido un error al obtener al token");
          return;
        }
        InstanceIdResult instanceIdResult = task.getResult();
        String firebase_token = instanceIdResult.getToken();

        loginByPhone(fullPhone, firebase_token, allowSuggestions);
      }

      @Override
      public void onUserAgentRequest(Auth engine, Intent userAgentRequestIntent) {
        Log.i(TAG, "User Agent Request!");
        // Request code 100 is also the value onActivityResult hands to handleAuthResult for any
        // result that is not a cancel.
        startActivityForResult(userAgentRequestIntent, 100);
      }

      @Override
      public void onEventStarted(Auth engine, AuthEvent requestType) {
        String eventName = requestType.getDescription();
        Log.i(TAG, eventName);
      }

      @Override
      public void onEventFailed(Auth engine, AuthEvent requestType, AuthException exception) {
        String eventName = requestType.getDescription() + ": " + exception.getMessage();
        Log.i(TAG, eventName);
        showErrorMessage("Auth Google Fallida" + eventName);
      }

      @Override
      public void onEventCompleted(Auth engine, AuthEvent stage) {
        String eventName = stage.getDescription();
        // Only three stages move sign-up forward. AUTH_USER_AUTH_FINISH and AUTH_USER_INFO_START
        // change the progress text, and AUTH_USER_INFO_FINISH continues to the Firebase token. The
        // listed start and finish stages only log, and any stage not named here is reported as an
        // authorization failure.
        switch (stage) {
          case AUTH_SERVICE_DISCOVERY_START:
          case AUTH_SERVICE_DISCOVERY_FINISH:
          case AUTH_USER_AUTH_START:
          case AUTH_CODE_EXCHANGE_START:
          case AUTH_CODE_EXCHANGE_FINISH: {
            Log.i(TAG, eventName);
            break;
          }
          case AUTH_USER_AUTH_FINISH: {
            Log.i(TAG, eventName);
            // Relies on progressDialog having been created by checkPermissions or by
            // signInWithCredential. Both run before registerAuthCallback starts the engine.
            progressDialog.setContent(R.string.allow_access);
            break;
          }
          case AUTH_USER_INFO_START: {
            Log.i(TAG, eventName);
            progressDialog.setContent(R.string.get_info_user);
            break;
          }
          case AUTH_USER_INFO_FINISH: {
            Log.i(TAG, eventName);

            UserInfo userInfo = SijuApplication.getInstance().auth.getUserInfo();
            if (userInfo == null) {
              showErrorMessage("No se pudo obtener la información del usuario");
              break;
            }

            // The name is given name, a space, then family name, trimmed. For example, "Ana" with
            // an empty family name gives "Ana", not "Ana ".
            email = userInfo.getEmail();
            fullName = userInfo.getGivenName() + " " + userInfo.getFamilyName();
            fullName = fullName.trim();

            // The token arrives asynchronously, so loginByPhone is called from the completion
            // listener rather than here.
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener((OnCompleteListener<InstanceIdResult>) task -> onInstanceIdComplete(task));
            break;
          }

          // Any stage not handled above ends sign-up with an error, which also dismisses the
          // dialog and re-enables submit.
          default: {
            Log.i(TAG, eventName);
            showErrorMessage("No se ha podido autorizar");
          }

        }
      }

      @Override
      public void onEventCancelled(Auth engine, AuthEvent stage) {
        String eventName = stage.getDescription();
        Log.i(TAG, eventName);
      }
    };

    // The Gmail chain is: findOrCreateLabel, then onLabelReady subscribes to the label. A failed
    // subscription, or a successful exclusion, leads to checkExistingFilters. When no filters
    // exist, they are created. onFilterCreated ends the chain.
    providersListener = new GmailListener() {
      private void showPermissions() {
        SignUpActivity.this.showPermissionsDialog();
      }

      @Override
      public void onFilterCreated() {
        Log.d(TAG, "GmailProviders onGmailPRoviderAllRulesOK");

        // Saves the account only when all values are present. In this mode password is the empty
        // string that validateForm stored, so it passes the null check.
        if (email != null && !fullName.isEmpty() && fullPhone != null && !fullPhone.isEmpty() && password != null) {
          AppSettings.saveEmailPassword(email, password);
          AppSettings.saveAccount(getApplicationContext(), fullName, fullPhone, "");
          AppSettings.getInstance(SignUpActivity.this).updateAccount(getApplicationContext());
          AppSettings.getInstance(SignUpActivity.this).syncAccount(SignUpActivity.this);
        }
        // Stores the manager's newMessagesLabelId as the account's label id, whether or not the
        // account save above ran.
        AppSettings.getInstance(SignUpActivity.this).setLabelId(SignUpActivity.this, gmailProvider.newMessagesLabelId);

        if (progressDialog != null) {
          progressDialog.dismiss();
        }

        // Clears the close-session flag and marks the saved username as current before the
        // permissions dialog leads on to IntroActivity.
        PrefKeys.PrefReader.putBoolean(getApplicationContext(), PrefKeys.getKeyCloseSession(), false);
        AppSettings.setCurrentUser(AppSettings.getUsername(SignUpActivity.this));
        // Posted with runOnUiThread so the dialog is built on the UI thread, whatever thread
        // delivers this callback.
        runOnUiThread(() -> showPermissions());
      }

      @Override
      public void onLabelReady(WatchType type, String labelID) {
        Log.d(TAG, "onCreateLabelSuccess labelID " + labelID);
        // Passes the same listener so the next stage reports back into this object.
        gmailProvider.subscribeToLabel(getApplicationContext(), type, labelID, providersListener);
      }

      @Override
      public void onError(Exception exception) {
        showErrorMessage("Ocurrió un error creando la carpeta");
      }

      @Override
      public void onSubscribeFailed(WatchType type) {
        // A failed subscription is shown to the user, but the chain still goes on to the filter
        // check.
        showErrorMessage("Ocurrió un error creando la suscripción");
        gmailProvider.checkExistingFilters(type, providersListener);
      }


      @Override
      public void onSubscribed(WatchType type) {
        // Only logs. The chain does not advance from this callback or from onExcludeFailed.
        Log.d(TAG, "onExcludeSuscribeWashSucess OK");
      }

      @Override
      public void onExcludeFailed(WatchType type) {
        Log.d(TAG, "onExcludeSuscribeWashFailure OK");
      }

      @Override
      public void onFiltersChecked(WatchType type) {
        Log.d(TAG, "onFiltersNoExistSucess OK");
        // Creates filters for the email that the user-info step stored. Success ends in
        // onFilterCreated.
        gmailProvider.createFilters(type, email, providersListener);
      }

      @Override
      public void onFiltersCheckFailed(WatchType type) {
        Log.d(TAG, "onDeleteFilters FALSE");
        // Ends the chain with an error. Nothing is saved and the permissions dialog is not shown.
        showErrorMessage("Ocurrió un error en los filtros de SIJÚ");
      }

      @Override
      public void onExcludeSucceeded(WatchType type) {
        Log.d(TAG, "onExcludeWashSucess OK");
        gmailProvider.checkExistingFilters(type, providersListener);
      }

    };
  }


  View.OnTouchListener focusTouchListener;
  private FirebaseAuth firebaseAuth;
  private String verificationId;
  /**
   * Static, so each onCreate overwrites it with callbacks bound to the newest instance of this
   * activity.
   */
  public static PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks;
  private PhoneAuthProvider.ForceResendingToken resendToken;

  View.OnClickListener verifyClickListener;
  View.OnClickListener resendClickListener;

  View.OnClickListener submitClickListener;
  private final AuthListener authListener;
  private final GmailListener providersListener;

  /**
   * Handler for the form's submit button. It starts the whole sign-up by calling checkPermissions.
   */
  private void onExitClicked(View view) {
    checkPermissions();
  }

  /**
   * Validates with an empty country code, unlike validateForm, which prefixes the picker's code.
   * The pattern check here therefore sees only the local digits.
   */
  private void onPhoneFocusChanged(View view, boolean hasFocus) {
    if (!hasFocus) {
      validatePhone("", phoneInput.getText().toString());
    }
  }

  /**
   * The permissions dialog is held in progressDialog, so it is dismissed before the system prompt
   * appears. onRequestPermissionsResult waits for request code 9.
   */
  private void onPermissionsAccepted(MaterialDialog dialog, DialogAction dialogAction) {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }

    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 9);
  }

  /**
   * On success, the Firebase sign-in hands over to the same external authorization that the
   * non-Nauta sign-up uses. On failure, codeSubmitted is reset so the code can be entered again.
   * Errors are handled in this order: invalid credentials show the incorrect-code text as a
   * snackbar; a message containing "Error 403" shows LinkHistory message 6 as a dialog; anything
   * else shows the quota text.
   */
  private void onSignInComplete(Task<?> task) {
    if (task.isSuccessful()) {
      Log.d(TAG, "signInWithCredential:success");

      registerAuthCallback();

    } else {
      codeSubmitted = false;
      // Sign in failed, display a message and update the UI
      Log.w(TAG, "signInWithCredential:failure", task.getException());
      if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
        showErrorMessage(getString(R.string.fui_incorrect_code_dialog_body));
      } else if (task.getException() != null && task.getException().getMessage().contains("Error 403")) {
        setFieldError(LinkHistory.getErrorMessage(6));
      } else {
        showErrorMessage(getString(R.string.fui_error_quota_exceeded));
      }
    }
  }

  private void signInWithCredential(PhoneAuthCredential credential) {
    // Replaces progressDialog with a new non-cancelable, indeterminate dialog. Later stages update
    // or dismiss this one.
    progressDialog = new MaterialDialog.Builder(this).content(getText(R.string.Validating)).progress(true, 5).cancelable(false).show();

    firebaseAuth.signInWithCredential(credential)
        .addOnCompleteListener(this, task -> onSignInComplete(task));
  }

  /**
   * Plays view_in on press and view_out on any other touch action. It does so only while no code
   * has been submitted and the code field is missing or non-empty. Returning false leaves the
   * event unconsumed, so the click listener still fires.
   */
  private boolean animateOnTouch(View view, MotionEvent event) {
    EditText editView = contentLayout.findViewById(R.id.input_code);
    if (!codeSubmitted && (editView == null || !editView.getText().toString().isEmpty())) {
      Animation animation = AnimationUtils.loadAnimation(this, event.getAction() == MotionEvent.ACTION_DOWN ? R.anim.view_in : R.anim.view_out);
      view.startAnimation(animation);
    }
    return false;
  }

  /**
   * Handler for the resend button in the confirmation fragment.
   */
  private void onResendClicked(View view) {
    resendVerificationCode();
  }

  private void onPasswordFocusChanged(View view, boolean hasFocus) {
    if (!hasFocus) {
      validatePassword(passwordInput.getText().toString());
    }
  }

  private void onPermissionsDenied(MaterialDialog dialog, DialogAction dialogAction) {
    openNextScreen();
  }

  /**
   * Uses the verificationId stored by onCodeSent or restored from the Bundle.
   */
  private void onVerifyClicked(View view) {
    verifyCode(verificationId);
  }

  /**
   * Lowercases the address in place on every focus loss. The format check runs only when isNauta
   * is false.
   */
  private void onEmailFocusChanged(View view, boolean hasFocus) {
    if (!hasFocus) {
      emailInput.setText(emailInput.getText().toString().toLowerCase());
      if (!isNauta) {
        validateEmail(emailInput.getText().toString());
      }
    }
  }

  private void onNameFocusChanged(View view, boolean hasFocus) {
    if (!hasFocus) {
      validateName(nameInput.getText().toString());
    }
  }

  /**
   * Name, email and password get focus and text listeners only in Nauta mode; the phone field
   * always gets both. Typing in any field calls setFieldError with null or an empty string. That
   * shows no dialog, but it dismisses progressDialog and re-enables the submit button.
   */
  private void setupListeners() {
    if (isNauta) {
      nameInput.setOnFocusChangeListener((view, hasFocus) -> onNameFocusChanged(view, hasFocus));
      emailInput.setOnFocusChangeListener((view, hasFocus) -> onEmailFocusChanged(view, hasFocus));
      passwordInput.setOnFocusChangeListener((view, hasFocus) -> onPasswordFocusChanged(view, hasFocus));
    }
    phoneInput.setOnFocusChangeListener((view, hasFocus) -> onPhoneFocusChanged(view, hasFocus));

    if (isNauta) {
      nameInput.addTextChangedListener(new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
          setFieldError(null);
        }
      });
      emailInput.addTextChangedListener(new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
          setFieldError(null);
        }
      });
      passwordInput.addTextChangedListener(new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
          setFieldError(null);
        }
      });
    }

    phoneInput.addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable s) {
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {
        setFieldError("");
      }
    });
  }

  /**
   * Stops if a code was already submitted, the code field is not on screen yet, or the text is
   * empty. codeSubmitted is set before signing in, which blocks a second tap while the request is
   * pending.
   */
  private void verifyCode(String id) {
    EditText editTextView = contentLayout.findViewById(R.id.input_code);
    if (codeSubmitted || editTextView == null || !validateCode(editTextView.getText().toString())) return;

    codeSubmitted = true;
    PhoneAuthCredential credential = PhoneAuthProvider.getCredential(id, editTextView.getText().toString());
    signInWithCredential(credential);
  }

  /**
   * Passes resendToken from onCodeSent so Firebase resends to fullPhone. The 60-second timeout
   * matches startPhoneNumberVerification.
   */
  private void resendVerificationCode() {
    PhoneAuthProvider.getInstance().verifyPhoneNumber(fullPhone, 60, TimeUnit.SECONDS, this, verificationCallbacks, resendToken);
  }

  /**
   * verifyInProgress is set after the request is made. onVerificationCompleted or
   * onVerificationFailed clears it.
   */
  private void startPhoneNumberVerification(String phone) {
    Log.d(TAG, "startPhoneNumberVerification "+phone);
    PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, this, verificationCallbacks);
    verifyInProgress = true;
  }

  /**
   * Assumes progressDialog exists. Callers from network threads post it with runOnUiThread.
   */
  private void showPreparingDialog() {
    progressDialog.setContent(R.string.preparing);
  }

  /**
   * Shared end point for field errors. It always re-enables submit and dismisses the progress
   * dialog, then shows a modal OK dialog only for a non-empty message. Validators pass null to
   * clear a previous error this way.
   */
  private void showError(String message) {
    submitButton.setEnabled(true);
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    if (message != null && !message.isEmpty()) {
      new MaterialDialog.Builder(this).content(message).positiveText("OK").cancelable(true).show();
    }
  }

  /**
   * Same assumption as showPreparingDialog: progressDialog must already exist.
   */
  private void showLoggingInDialog() {
    progressDialog.setContent(R.string.logging_in);
  }

  /**
   * Does the same cleanup as showError, but shows a non-empty message as a snackbar on the form
   * instead of a dialog. An empty message only does the cleanup.
   */
  private void showRegistrationError(String mssg) {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }

    submitButton.setEnabled(true);
    if (mssg.isEmpty()) return;

    final View contentView1 = contentLayout;
    showSnackbar(mssg, contentView1);
  }

  /**
   * Entry point for sign-up. On an invalid form the validator has already shown its error, and the
   * empty showErrorMessage only resets the button and dialog. The button is disabled and the
   * dialog created after validateForm because each passing validator calls setFieldError(null). On
   * the UI thread that runs at once, and it would re-enable the button and dismiss any dialog
   * shown earlier.
   */
  public void checkPermissions() {
    if (!validateForm()) {
      showErrorMessage("");
      return;
    }

    submitButton.setEnabled(false);

    progressDialog = (isNauta ? new MaterialDialog.Builder(this) : new MaterialDialog.Builder(this))
        .content(getText(R.string.Validating)).progress(true, 5).cancelable(false).show();

    // Nauta mode checks the mail credentials by sending a test message. Otherwise the external
    // authorization starts directly.
    if (isNauta) {
      new TestEmailTask(email, password).execute();
    } else {
      registerAuthCallback();
    }
  }

  /**
   * Second network step of the non-Nauta path, run when CodeReceiver gets a code. It posts the
   * phone, Firebase token, email, name and code to the activateLogin service. OkHttp calls back on
   * a background thread, so all errors go through showErrorMessage.
   */
  void activateLogin(String code) {
    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    OkHttpClient client = new OkHttpClient();
    String firebaseToken = FirebaseInstanceId.getInstance().getToken();
    RequestBody body = RequestBody.create(JSON, JsonRequests.registerEmailJson(this.fullPhone, firebaseToken, email, this.fullName, code));
    Request request = new Request.Builder()
        .url(UrlServices("activateLogin"))
        .post(body)
        .build();
    client.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        e.printStackTrace();
        call.cancel();
        showErrorMessage("Activando Login " + e.getMessage());
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        try {
          JSONObject myJsonResponse = new JSONObject(response.body().string());
          Log.d(TAG, " ---> " + myJsonResponse.toString());
          // Any state other than "error" counts as success and continues to finishSignUp with
          // province 0. If activateLoginResult is not an object or has no state, getJSONObject or
          // getString throws JSONException, and the generic error is shown.
          if (myJsonResponse.toString().contains("activateLoginResult")) {
            if (!myJsonResponse.getJSONObject("activateLoginResult").getString("state").contentEquals("error")) {
              finishSignUp(email, password, fullName, fullPhone, 0);
            } else {
              showErrorMessage("La solicitud ha expirado. Intente nuevamente");
            }
          } else {
            showErrorMessage("Activando Login Ha ocurrido un error. Intente nuevamente");
          }
        } catch (JSONException e) {
          e.printStackTrace();
          showErrorMessage("Activando Login Ha ocurrido un error. Intente nuevamente");
        }
      }
    });
  }

  public void showSnackbar(String message, View view) {
    // Duration 0 is Snackbar's long length. Up to 100 lines lets long server or validation
    // messages show in full.
    Snackbar snackbar = Snackbar.make(view, message, 0).setDuration(0);
    View sbView = snackbar.getView();
    TextView textView = sbView.findViewById(R.id.snackbar_text);
    textView.setTextColor(ThemeColors.white);
    textView.setMaxLines(100);
    snackbar.show();
  }

  /**
   * First network step after authorization: posts the phone and Firebase token to the loginByPhone
   * service. Success only changes the dialog to the wait-for-code text. Sign-up resumes when
   * CodeReceiver receives the code broadcast.
   */
  void loginByPhone(String phone, String token, Boolean allowSuggestions) {

    runOnUiThread(() -> showLoggingInDialog());
    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    OkHttpClient client = new OkHttpClient();

    String json = JsonRequests.validatePhoneJson(phone, token, allowSuggestions, 109);
    RequestBody body = RequestBody.create(JSON, json);
    Request request = new Request.Builder()
        .url(UrlServices("loginByPhone"))
        .post(body)
        .build();
    client.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        e.printStackTrace();
        call.cancel();
        showErrorMessage("Inicio sesión: No se ha podido acceder al servicio. " + e.getMessage());
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        String myResponse = response.body().string();
        Log.d(TAG, " ---> " + myResponse);
        // Both checks are substring tests on the raw body: it must contain the result key and "ok"
        // somewhere. A reply without the key shows the sent JSON next to the reply.
        if (myResponse.contains("loginByPhoneResult")) {
          if (myResponse.contains("ok")) {
            runOnUiThread(() -> showWaitForCode());
          } else {
            showErrorMessage("Inicio sesión: Ha ocurrido un error en la respuesta");
          }
        } else {
          showErrorMessage("Inicio sesión: " + json + " " + myResponse);
        }
      }

      private void showWaitForCode() {
        progressDialog.setContent(R.string.waitForCode);
      }
    });
  }

  /**
   * This may run on a background thread from the OkHttp callback, so dialogs are shown through
   * runOnUiThread. In non-Nauta mode, saving the profile is deferred until the Gmail label,
   * subscription and filter chain reports onFilterCreated.
   */
  public void finishSignUp(String email, String password, String fullName, String phone, int provinceCode) {
    // Non-Nauta mode only starts the Gmail label chain here. The providersListener callbacks save
    // the account and show the permissions dialog.
    if (!isNauta) {
      runOnUiThread(() -> showPreparingDialog());
      gmailProvider.findOrCreateLabel(WatchType.NEW_MESSAGES, providersListener);
    } else {
      // Saving needs a non-empty name and phone. Without them the user still reaches the
      // permissions dialog, but no account is stored and no reminder is scheduled.
      if (email != null && !fullName.isEmpty() && phone != null && !phone.isEmpty() && password != null) {
        AppSettings.saveEmailPassword(email, password);
        AppSettings.saveAccount(getApplicationContext(), fullName, phone, "");
        AppSettings.getInstance(SignUpActivity.this).updateAccount(getApplicationContext());
        AppSettings.getInstance(SignUpActivity.this).syncAccount(SignUpActivity.this);
        ReminderScheduler.schedule(SignUpActivity.this);
      }

      if (isNauta) {
        AppSettings.getInstance(SignUpActivity.this).setProvince(this, provinceCode);
      }

      if (progressDialog != null) {
        progressDialog.dismiss();
      }

      PrefKeys.PrefReader.putBoolean(this.getApplicationContext(), PrefKeys.getKeyCloseSession(), false);
      AppSettings.setCurrentUser(AppSettings.getUsername(this));
      runOnUiThread(() -> showPermissionsDialog());
    }
  }

  /**
   * Checks run in order and the first failure wins: empty, contains a plus, fails Patterns.PHONE
   * on code plus number, then fewer than 6 characters. For example, "12345" with "+53" passes the
   * pattern but is rejected as too short, while "5551234" passes all four.
   */
  public boolean validatePhone(String defaultCountryCode, String localPhoneNumber) {
    boolean valid = false;

    if (localPhoneNumber.isEmpty()) {
      setFieldError(getString(R.string.invalid_phone_empty) + "\n\n" + getString(R.string.title_phone));
    } else if (localPhoneNumber.contains("+")) {
      setFieldError(getString(R.string.invalid_phone_with_code));
    } else if (!Patterns.PHONE.matcher(defaultCountryCode + localPhoneNumber).matches()) {
      setFieldError(getString(R.string.invalid_phone) + "\n\n" + getString(R.string.title_phone));
    } else if (localPhoneNumber.length() < 6) {
      setFieldError(getString(R.string.invalid_phone_litle) + "\n\n" + getString(R.string.title_phone));
    } else {
      valid = true;
      setFieldError(null);
    }


    return valid;
  }

  /**
   * Starts the application's Auth engine. Progress and results come back through authListener.
   */
  void registerAuthCallback() {
    SijuApplication.getInstance().auth.authorize(authListener);
  }

  /**
   * Accepts 3 to 100 characters made of ASCII letters, lowercase ñ and accented vowels, period and
   * space. "Ana María" passes, "Jo" fails the length check, and "Ángel" fails the letter check
   * because uppercase accented letters are not in the set.
   */
  public boolean validateName(String name) {
    boolean valid = false;

    Pattern letter = Pattern.compile("^[a-zA-Zñáéíóú. ]+$");

    if (name.isEmpty() || name.length() < 3 || name.length() > 100) {
      setFieldError(getString(R.string.invalid_name_more_that));
    } else if (!letter.matcher(name).matches()) {
      setFieldError(getString(R.string.name_only_letters));
    } else {
      valid = true;
      setFieldError(null);
    }

    return valid;
  }

  /**
   * Both permission outcomes end here. The activity finishes, so Back does not return to the form.
   */
  public void openNextScreen() {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }

    Intent intent = new Intent(getApplicationContext(), IntroActivity.class);
    intent.setAction(actionFirstTime());
    intent.putExtra("ISNAUTA", isNauta);
    startActivity(intent);
    finish();
  }

  /**
   * Any non-empty text is accepted; Firebase decides whether the code is right.
   */
  public boolean validateCode(String codeText) {
    boolean valid = false;

    if (codeText.isEmpty()) {
      setFieldError(getString(R.string.entry_valid_code));
    } else {
      valid = true;
      setFieldError(null);
    }

    return valid;
  }

  /**
   * Stored in progressDialog so that onPermissionsAccepted and openNextScreen dismiss it. It
   * cannot be cancelled, so one button must be chosen, and both lead to IntroActivity.
   */
  public void showPermissionsDialog() {
    Drawable iconOk = ChatUtils.tintDrawable(ContextCompat.getDrawable(this, R.drawable.ic_siju_icon_permisos), getResources().getColor(R.color.colorAccent));

    progressDialog = new MaterialDialog.Builder(this).title("Permisos requeridos").icon(iconOk).content(R.string.contact_perm, true).positiveText(R.string.OK).negativeText("Ahora no").canceledOnTouchOutside(false).cancelable(false).onNegative((dialog, dialogAction) -> onPermissionsDenied(dialog, dialogAction)).onPositive((dialog, dialogAction) -> onPermissionsAccepted(dialog, dialogAction)).show();
  }

  /**
   * An empty address, one that does not match Patterns.EMAIL_ADDRESS, or one longer than 50
   * characters all give the same error.
   */
  public boolean validateEmail(String mail) {
    boolean valid = false;

    if (mail.isEmpty() || !(Patterns.EMAIL_ADDRESS.matcher(mail)).matches() || mail.length() > 50) {
      setFieldError(getString(R.string.entry_valid_email));
    } else {
      valid = true;
      setFieldError(null);
    }

    return valid;
  }

  /**
   * Reads the inputs into locals and copies them to the fields only after every check passes, so a
   * failed check leaves earlier values untouched. Name, password and phone are checked in that
   * order, and the first failure returns. In non-Nauta mode name, email and password are stored as
   * empty strings.
   */
  public boolean validateForm() {
    String email = "";
    String fullName = "";
    String password = "";
    if (isNauta) {
      fullName = nameInput.getText().toString();
      email = emailInput.getText().toString().toLowerCase();
      password = passwordInput.getText().toString();
    }

    // The picker's code with plus, followed by the input with spaces removed. For example, "+53"
    // and "55 512 345" give "+5355512345".
    String fullPhoneNumber = countryCodePicker.getSelectedCountryCodeWithPlus() + phoneInput.getText().toString().replace(" ", "").trim();

    // Falls back to 1 outside Nauta mode or when no province is selected. Only Nauta mode stores
    // the result.
    int selectedProvince = isNauta && provinceSpinner.getSelectedItem() != null
        ? Provinces.getProvinceCode(provinceSpinner.getSelectedItem().toString()) : 1;

    if (isNauta && !validateName(fullName)) {
      return false;
    }
    if (isNauta && !validatePassword(password)) return false;

    if (!validatePhone(countryCodePicker.getSelectedCountryCodeWithPlus() , phoneInput.getText().toString())) {
      return false;
    }

    this.fullName = fullName;
    this.email = email;
    this.password = password;
    this.fullPhone = fullPhoneNumber;
    this.countryCode = countryCodePicker.getSelectedCountryCodeWithPlus();
    // Keeps the raw input, spaces included, so the field can be refilled after recreation.
    this.localPhone = phoneInput.getText().toString();

    if (isNauta) this.provinceCode = selectedProvince;

    return true;
  }

  /**
   * Only rejects an empty password.
   */
  public boolean validatePassword(String pass) {
    Log.d(TAG, "validatePassword");
    boolean valid = false;
    if (pass.isEmpty()) {
      setFieldError(getString(R.string.passwordEmpty));
    } else {
      valid = true;
      setFieldError(null);
    }

    return valid;
  }

  /**
   * Can be called from background threads such as OkHttp callbacks, since the UI work is posted to
   * the main thread.
   */
  public void showErrorMessage(final String mssg) {
    Log.d("onSignupFailed", mssg);

    runOnUiThread(() -> showRegistrationError(mssg));
  }

  /**
   * Routes to showError, so a message appears as a dialog. Null or an empty string only resets the
   * button and progress dialog.
   */
  void setFieldError(final String errorMessge) {
    Log.d("setError", "setError" + errorMessge);
    runOnUiThread(() -> showError(errorMessge));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == Activity.RESULT_CANCELED) {
      SijuApplication.getInstance().auth.handleAuthResult(data, 0);
      showErrorMessage("Autentificación fallida");
    } else {
      SijuApplication.getInstance().auth.handleAuthResult(data, 100);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    View rootView = ViewFactory.createScrollContainerView(this);
    setContentView(rootView);


    String username = AppSettings.getUsername(this);

    gmailProvider = new GmailManager();


    // Must be read before showRegisterForm, which receives it to build the form for the chosen
    // mode.
    isNauta = getIntent().getBooleanExtra("ISNAUTA", false);
    getIntent().getBooleanExtra("DELETE_MESSAGES", false);


    contentLayout = findViewById(R.id.ll_content);
    // The form views are added into ll_content here, so the findViewById calls below must come
    // after it.
    AuthScreenBuilder.showRegisterForm(this, contentLayout, false, isNauta, username, submitClickListener, null);
    nameInput = findViewById(R.id.input_name);
    emailInput = findViewById(R.id.input_email);
    passwordInput = findViewById(R.id.input_password);
    phoneInput = findViewById(R.id.input_phone);
    provinceSpinner = findViewById(R.id.input_province);
    submitButton = findViewById(R.id.btn_ok);
    countryCodePicker = findViewById(R.id.input_code_phone);

    setupListeners();

    // Registered on the application context, so onDestroy unregisters from that same context. On
    // API 33 and up it is not exported; below that, senders need the package's RECEIVE_CODE
    // permission.
    IntentFilter intFilt = new IntentFilter();
    signupReceiverd = new CodeReceiver();
    intFilt.addAction("com.elvotra.siju.actions.user_create_code_reciver");
    intFilt.addAction(MainActivity.actionEdit());
    if (android.os.Build.VERSION.SDK_INT >= 33) getApplicationContext().registerReceiver(signupReceiverd, intFilt, Context.RECEIVER_NOT_EXPORTED);
    else getApplicationContext().registerReceiver(signupReceiverd, intFilt, getPackageName() + ".permission.RECEIVE_CODE", null);

    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    // Assigned in onCreate, before onStart can call startPhoneNumberVerification, so any
    // verification started from this instance uses these callbacks.
    verificationCallbacks =
        new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

          @Override
          public void onVerificationCompleted(PhoneAuthCredential credential) {
            Log.d(TAG, "onVerificationCompleted:" + credential);
            verifyInProgress = false;
            signInWithCredential(credential);
          }

          @Override
          public void onVerificationFailed(FirebaseException e) {
            Log.w(TAG, "onVerificationFailed", e);
            if (progressDialog != null) {
              progressDialog.dismiss();
            }
            verifyInProgress = false;

            String errorMessage = "";
            // Checked in this order, so a message containing "Error 403" gets LinkHistory message
            // 6 even when the exception is a network one. Invalid credentials map to 5, too many
            // requests to 4, network to 1, and anything else to 0.
            if (e instanceof FirebaseAuthInvalidCredentialsException) {
              errorMessage = LinkHistory.getErrorMessage(5);
            } else if (e instanceof FirebaseTooManyRequestsException) {
              errorMessage = LinkHistory.getErrorMessage(4);
            } else if (e.getMessage().contains("Error 403")) {
              errorMessage = LinkHistory.getErrorMessage(6);
            } else if (e instanceof FirebaseNetworkException) {
              errorMessage = LinkHistory.getErrorMessage(1);
            } else {
              errorMessage = LinkHistory.getErrorMessage(0);
            }

            setFieldError(errorMessage);
          }

          @Override
          public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
            // Save verification ID and resending token so we can use them later
            Log.d(TAG, "onCodeSent:" + verificationId);
            if (progressDialog != null) {
              progressDialog.dismiss();
            }
            resendToken = token;
            SignUpActivity.this.verificationId = verificationId;


            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            try {
              // The fragment gets the phone, the three listeners, and the same 60-second value
              // used for the verification timeout. If the transaction throws, for example once
              // state has been saved, the activity finishes.
              transaction.add(R.id.ll_content, ConfirmationCodeFragment.newInstance(fullPhone, resendClickListener, verifyClickListener, focusTouchListener, 60), null);

              transaction.commit();

            } catch (Exception e) {
              finish();
            }

          }

          @Override
          public void onCodeAutoRetrievalTimeOut(String verificationId) {
            super.onCodeAutoRetrievalTimeOut(verificationId);
            Log.d(TAG, "onCodeAutoRetrievalTimeOut:" + verificationId);
            // Restores full opacity and clickability on the fragment's resend button once
            // automatic retrieval has timed out.
            View btnResend = SignUpActivity.this.contentLayout.findViewById(R.id.btn_resend);
            if (btnResend != null) {
              btnResend.setAlpha(1);
              btnResend.setClickable(true);
            }
          }
        };
    // Must be set here because onStart and signInWithCredential use it.
    firebaseAuth = FirebaseAuth.getInstance();


  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    Log.d(TAG, "onRequestPermissionsResult " + requestCode);

    // Request 9 opens the next screen whether or not the permission was granted.
    if (requestCode == 9) {
      openNextScreen();
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Refills the inputs from the saved values. The phone field is set in both modes, and the
    // listeners are attached again.
    super.onRestoreInstanceState(savedInstanceState);
    fullName = savedInstanceState.getString(nameStorageKey);
    email = savedInstanceState.getString(emailStorageKey);
    fullPhone = savedInstanceState.getString(phoneStorageKey);
    localPhone = savedInstanceState.getString(phoneWithoutStorageKey);
    countryCode = savedInstanceState.getString(codePhoneStorageKey);
    password = savedInstanceState.getString(passwordStorageKey);
    isNauta = savedInstanceState.getBoolean(isNautaStorageKey);
    verifyInProgress = savedInstanceState.getBoolean("key_verify_in_progress");
    resendToken = savedInstanceState.getParcelable(resendTokenKey);
    verificationId = savedInstanceState.getString(verificationIdKey);

    if (isNauta) {
      nameInput.setText(fullName);
      emailInput.setText(email);
      phoneInput.setText(localPhone);
      passwordInput.setText(password);
    }
    phoneInput.setText(localPhone);
    setupListeners();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Writes every key that onRestoreInstanceState reads, including the resend token and
    // verification id, so a pending code can still be verified after recreation.
    outState.putString(nameStorageKey, fullName);
    outState.putString(emailStorageKey, email);
    outState.putString(phoneStorageKey, fullPhone);
    outState.putString(phoneWithoutStorageKey, localPhone);
    outState.putString(codePhoneStorageKey, countryCode);
    outState.putString(passwordStorageKey, password);
    outState.putBoolean(isNautaStorageKey, isNauta);
    outState.putBoolean("key_verify_in_progress", verifyInProgress);
    outState.putParcelable(resendTokenKey, resendToken);
    outState.putString(verificationIdKey, verificationId);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onStart() {
    super.onStart();
    firebaseAuth.getCurrentUser();
    // Restarts phone verification when verifyInProgress is set and a full number is known.
    if (verifyInProgress && fullPhone != null && !fullPhone.isEmpty()) {
      startPhoneNumberVerification(fullPhone);
    }
  }

  @Override
  public void onDestroy() {
    // The null check covers destruction before onCreate created the receiver.
    if (signupReceiverd != null) {
      getApplicationContext().unregisterReceiver(signupReceiverd);
    }
    super.onDestroy();
  }

  /**
   * Checks Nauta credentials by sending a test message from the address to itself, through a
   * session built from AppSettings. The result code tells onPostExecute what happened: 100006
   * means sent, 100009 means login rejected, and 100003 means any other mail error.
   */
  private class TestEmailTask extends AsyncTask<Void, Void, Integer> {

    String email;
    String password;

    TestEmailTask(String email, String password) {
      this.email = email;
      this.password = password;
    }

    @Override
    protected Integer doInBackground(Void... params) {
      String to = email;

      try {

        Properties props = AppSettings.buildMailProperties(email);

        Session session = Session.getInstance(props, new Authenticator() {
          @Override
          protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(email, password);
          }
        });
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(email));//correo de remitente
        message.setSubject("");
        message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));//correo de destino
        message.setSentDate(new Date(System.currentTimeMillis()));
        message.setContent("Este es un mensaje de prueba", MainActivity.E_contentutf());
        Transport.send(message);

        return 100006;

      } catch (AuthenticationFailedException e) {
        e.printStackTrace();
        return 100009;
      } catch (MessagingException e) {
        e.printStackTrace();
        return 100003;
      }

    }

    @Override
    protected void onPostExecute(Integer result) {
      onTestEmailResult(result);
    }

    /**
     * Runs on the UI thread from onPostExecute. Email and password come from the task, but name,
     * phone and province come from the activity fields set by validateForm.
     */
    protected void onTestEmailResult(Integer result) {
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }

      if (result == 100003) {
        showErrorMessage(SignUpActivity.this.getText(R.string.error_network).toString());
      } else if (result.equals(100009)) {
        showErrorMessage(SignUpActivity.this.getText(R.string.authentication_failed).toString());
      } else if (result.equals(100006)) {
        finishSignUp(email, password, fullName, fullPhone, provinceCode);
      }

    }

  }


  /**
   * Also registered for the edit action, which onReceive ignores. A non-empty CODE extra continues
   * the non-Nauta path through activateLogin. In Nauta mode the code is ignored, and a missing or
   * empty code shows an error in either mode.
   */
  public class CodeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("com.elvotra.siju.actions.user_create_code_reciver")) {
        String code = intent.getStringExtra("CODE");
        if (code != null && !code.isEmpty()) {
          if (!isNauta) {
            activateLogin(code);
          }
        } else {
          showErrorMessage("Code error recibed failed");
        }
      }
    }
  }
}
