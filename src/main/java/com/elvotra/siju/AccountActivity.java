/*
 * Collects an account's user name and password, checks them, and moves on to SubscriptionActivity,
 * or hands off to SignUpActivity when started with the register action. onCreate reads the ISNAUTA
 * and DELETE_MESSAGES extras and the intent action, builds the form through AuthScreenBuilder and
 * then calls checkPermissions, which acts on that action. The OK button runs submitAccount. After
 * validateInput passes, a password equal to the stored one finishes at once; otherwise
 * SendTestEmailTask mails a message to the account itself on a background thread, and its result
 * code decides between finishLogin and an error snackbar. The action and the Nauta flag are saved
 * and restored across recreation.
 */
package com.elvotra.siju;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;

import java.util.Date;

import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class AccountActivity extends MainActivity {

    /**
     * Handed to AuthScreenBuilder.showRegisterForm in onCreate as the OK button's handler, so a
     * tap on OK runs submitAccount.
     */
    View.OnClickListener okClickListener = this::onExitClicked;
    /**
     * Computed once from emailKey() when the class loads; checkPermissions reads the stored user
     * name under this preference key.
     */
    private static final String emailPrefKey = emailKey();
    private static final String TAG = AccountActivity.class.getSimpleName();
    private String action;
    private boolean isNauta;
    private boolean deleteMessages;
    /**
     * True when onCreate received a saved state; checkPermissions uses it so SignUpActivity is not
     * started a second time when the screen is rebuilt.
     */
    private boolean recreated;
    /**
     * Request code that onActivityResult matches besides 0 and 1; a RESULT_OK under it clears the
     * recovery-code flag and completes the login.
     */
    private static int confirmRequestCode = 2;

    private EditText emailField;
    private EditText passwordField;
    private LinearLayout okButton;
    private LinearLayout contentLayout;
    /**
     * Created by SendTestEmailTask.onPreExecute and dismissed either when the task reports its
     * result or from onDestroy.
     */
    MaterialDialog progressDialog;

    private void onExitClicked(View view) {
        submitAccount();
    }

    /**
     * The null and isShowing checks let onDestroy call this whether or not a test email was ever
     * started.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Bundle keys under which onSaveInstanceState stores action and isNauta and
     * onRestoreInstanceState reads them back.
     */
    String actionStateKey;
    String isNautaStateKey;

    /**
     * Called from onCreate and again from onRestoreInstanceState, and acts on the current action
     * and isNauta fields, so those must be set before each call.
     */
    public void checkPermissions() {

        // On the login action the stored user name is filled in and locked. On the register action
        // SignUpActivity starts at once with request code 0, unless this screen is being recreated.
        if (action != null && action.equals("com.elvotra.siju.actions.login_account")) {
            if (isNauta) {
                String userName = SijuApplication.getInstance().getPreferences().getString(emailPrefKey, "");
                if (userName != null && !userName.isEmpty()) {
                    emailField.setText(userName);
                    emailField.setEnabled(false);
                }

            }
        } else if (!recreated && action != null && action.equals("com.elvotra.siju.actions.registrate_account")) {
            Intent intent;
            if (isNauta) {
                intent = (new Intent(this.getApplicationContext(), SignUpActivity.class));
            } else {
                intent = (new Intent(this.getApplicationContext(), SignUpActivity.class));
            }
            // The flag travels with the intent so the sign-up screen knows the account type; its
            // result comes back to onActivityResult under request code 0.
            intent.putExtra("ISNAUTA", isNauta);
            startActivityForResult(intent, 0);
        }
        if (isNauta) {
            passwordField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            emailField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

        }
        // Keeps the soft keyboard hidden when the window takes focus, so it does not cover the
        // form on entry.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    /**
     * An empty string skips the snackbar but still re-enables OK. submitAccount relies on this
     * after a failed validation, because validateInput has already shown its own alert.
     */
    public void showMessage(String messageStr) {
        if (!messageStr.isEmpty()) {
            showSnackbar(messageStr, contentLayout);
        }
        okButton.setEnabled(true);
    }

    /**
     * The snackbar runs for the long duration with white text and up to five lines, so longer
     * error strings are not cut short.
     */
    public void showSnackbar(String text, View container) {
        Snackbar snack = Snackbar.make(container, text, Snackbar.LENGTH_LONG);
        snack.setDuration(Snackbar.LENGTH_LONG);
        View view = snack.getView();
        TextView tv = view.findViewById(R.id.snackbar_text);
        tv.setTextColor(ThemeColors.white);
        tv.setMaxLines(5);
        snack.show();
    }

    public boolean isValidEmail(String target, boolean showMessage) {

        if (target.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(target).matches()) {
            if (true) {
                showAlert(getString(R.string.entry_valid_email));
            }
            return false;
        } else {
            return true;
        }
    }

    public void submitAccount() {
        if (!validateInput()) {
            showMessage("");
        } else {
            // OK stays disabled while the check runs; showMessage or finishLogin turns it back on.
            okButton.setEnabled(false);
            SharedPreferences prefs = SijuApplication.getInstance().getPreferences();
            SharedPreferences preferencesList = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

            String email;
            String password;
            String phone;
            String name;
            // The non-Nauta form has no fields to read: its input is always valid.
            if (!isNauta) { finishLogin(); return; }
            email = emailField.getText().toString();
            password = passwordField.getText().toString();

            if (isNauta) {
                // The stored password lives under "passwordKey" in the application preferences. A
                // match lets the login finish locally; any other password, including a first login
                // with nothing stored, is verified by sending the test email.
                String prefPassword = prefs.getString("passwordKey", "");
                if (prefPassword != null && prefPassword.equals(password)) {
                    // Phone and name come from stored preferences. If any of the four values is
                    // empty, the incompleted_data message is shown and OK is re-enabled instead of
                    // logging in.
                    phone = PrefKeys.PrefReader.readString(this, PrefKeys.getKeyPho());
                    name = PrefKeys.PrefReader.readString(this, nameKey());

                    if (phone.isEmpty() || name.isEmpty() || email.isEmpty() || password.isEmpty()) {
                        showMessage(getText(R.string.incompleted_data).toString());
                    } else {

                        // With the DELETE_MESSAGES extra set, MessagingController marks the inbox
                        // contents before the screen moves on.
                        if (deleteMessages) {
                            MessagingController.getInstance(this, AppSettings.getInstance(this)).markAllInInbox(true, false, null);
                        }

                        finishLogin();
                    }

                } else {
                    // A new task is created per submission because an AsyncTask instance can run
                    // only once; its result reaches the UI thread through onPostExecute.
                    new SendTestEmailTask(email, password).execute();
                }

            }
        }
    }

    /**
     * Verifies credentials by sending a message from the account to itself. onPreExecute shows a
     * progress dialog, doInBackground sends, and onPostExecute maps the result code. The code is
     * 100006 when the send succeeded, 100009 when authentication failed, and 100003 for any other
     * MessagingException.
     */
    private class SendTestEmailTask extends AsyncTask<Void, Void, Integer> {

        String username, password;

        SendTestEmailTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected Integer doInBackground(Void... vs) {
            return sendTestMessage(vs);
        }

        protected Integer sendTestMessage(Void... vs) {
            String recipient;
            recipient = this.username;

            int resultCode;
            try {
                // The session takes its server settings from AppSettings.buildMailProperties for
                // this user. Its Authenticator returns the typed user name and password, which
                // JavaMail supplies when the server asks for authentication.
                Session mailSession = Session.getInstance(AppSettings.buildMailProperties(username), new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(username, password);
                    }
                });
                Message testMessage;
                testMessage = new MimeMessage(mailSession);

                // Sender and recipient are both the user name, so a successful send lands in the
                // account's own mailbox. The subject is empty and the content type comes from
                // E_contentutf().
                testMessage.setFrom(new InternetAddress(this.username));
                testMessage.setSubject("");
                testMessage.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
                testMessage.setSentDate(new Date(System.currentTimeMillis()));
                testMessage.setContent("Este es un mensaje de prueba", E_contentutf());
                // Transport.send blocks on the network, which is why this runs in doInBackground;
                // reaching the next line means the server accepted the message.
                Transport.send(testMessage);
                resultCode = 100006;

            } catch (MessagingException e) {
                // AuthenticationFailedException is a subclass of MessagingException, so it has to
                // be told apart inside this catch to separate bad credentials (100009) from
                // network or server errors (100003).
                if (e instanceof AuthenticationFailedException) {

                    resultCode = 100009;
                    e.printStackTrace();
                } else {

                    resultCode = 100003;
                    e.printStackTrace();
                }


            }
            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            showResult(result);
        }

        /**
         * The dialog is dismissed first. Then 100006 goes to finishLogin, 100009 shows
         * authentication_failed, and any other code shows error_network; both error paths run
         * through showMessage, which re-enables OK.
         */
        protected void showResult(Integer result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (result != 100006) {
                if (result.equals(100009)) {
                    showMessage(getText(R.string.authentication_failed).toString());
                } else {
                    showMessage(getText(R.string.error_network).toString());
                }

            } else {

                finishLogin();
            }
        }

        @Override
        protected void onPreExecute() {
            // The dialog is not cancelable, so the user cannot dismiss it while the send is in
            // progress; showResult or onDestroy closes it.
            progressDialog = new MaterialDialog.Builder(AccountActivity.this)
                    .content((CharSequence) AccountActivity.this.getText(R.string.Authenticate))
                    .progress(true, 5).cancelable(false).show();

        }
    }

    /**
     * A null message shows nothing. Otherwise the dialog has a single OK button and can be
     * dismissed by tapping outside it.
     */
    void showAlert(String alertMessage) {

        if (alertMessage != null) {
            new MaterialDialog.Builder(AccountActivity.this)
                    .content(alertMessage)
                    .positiveText("OK").cancelable(true).show();
        }
    }

    /**
     * Clears the close-session flag and saves the version name before starting
     * SubscriptionActivity. finish() takes this screen off the back stack.
     */
    public void finishLogin() {

        okButton.setEnabled(true);
        AppSettings.saveVersion(AppSettings.getVersionName(AccountActivity.this));
        PrefKeys.PrefReader.saveBoolean(this.getApplicationContext(), PrefKeys.getKeyCloseSession(), false);

        Intent intent = new Intent(this.getApplicationContext(), SubscriptionActivity.class);
        startActivity(intent);
        finish();
    }

    public boolean validateInput() {
        String message = "";
        if (isNauta && emailField.getText().toString().isEmpty()) {
            message = "Debe especificar un usuario";
        } else if (!isNauta) {
            return true;
        } else {
            String email = emailField.getText().toString();
            String password = passwordField.getText().toString();

            if (isValidEmail(email, isNauta)) {
                if (isNauta && password.isEmpty()) {
                    message = "Debe especificar una contraseña";
                } else {
                    return true;
                }
            } else {
                return false;
            }

        }
        showAlert(message);
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes 0 and 1 are the sign-up results. On success
        // IntroActivity starts and this screen finishes. On cancel a non-Nauta account returns
        // early and keeps this screen, while Nauta falls through to finish().
        if ((requestCode == 0 || requestCode == 1)) {
            if (resultCode == RESULT_OK) {
                AppSettings.saveVersion(AppSettings.getVersionName(AccountActivity.this));
                Intent intent = new Intent(getApplicationContext(), IntroActivity.class);

                intent.setAction(actionFirstTime());
                intent.putExtra("ISNAUTA", isNauta);
                startActivity(intent);
            } else {
                if (!isNauta) {
                    return;
                }
            }

        } else if (requestCode == confirmRequestCode) {
            // The return skips the trailing finish(), which finishLogin has already called; a
            // non-OK result under this code falls through and closes the screen.
            if (resultCode == RESULT_OK) {
                AppSettings.setRecoveryCodeActivated(false);
                finishLogin();
                return;
            }
        }
        // Reached after a successful sign-up, a cancelled Nauta sign-up, a non-OK confirm result,
        // or any unmatched request code; each of these closes this screen.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A non-null bundle means the activity is being rebuilt, for example after rotation.
        recreated = savedInstanceState != null;
        View container = ViewFactory.createScrollContainerView(this);
        setContentView(container);
        String version = AppSettings.getVersionLabel(this);

        // The extras are read before the form is built because showRegisterForm takes isNauta.
        // Both default to false when absent.
        isNauta = getIntent().getBooleanExtra("ISNAUTA", false);
        deleteMessages = getIntent().getBooleanExtra("DELETE_MESSAGES",false);
        action = getIntent().getAction();

        contentLayout = container.findViewById(R.id.ll_content);
        AuthScreenBuilder.showRegisterForm(this, contentLayout,true, isNauta, version, okClickListener, null);
        // These views exist only after showRegisterForm has filled contentLayout, and
        // checkPermissions needs them, so this order must stay.
        emailField = findViewById(R.id.input_email);
        passwordField = findViewById(R.id.input_password);
        okButton = findViewById(R.id.btn_ok);

        checkPermissions();
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super keeps a dialog left open by a running test email from staying
        // attached to the destroyed activity.
        dismissProgress();
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate and replaces the action and flag read from the intent with the
        // saved ones.
        action = savedInstanceState.getString(actionStateKey);
        isNauta = savedInstanceState.getBoolean(isNautaStateKey);
        // checkPermissions runs again for the restored action, repeating the user prefill but not
        // the SignUpActivity launch.
        checkPermissions();

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Stored before super so the values travel in the same bundle the framework saves.
        savedInstanceState.putString(actionStateKey, action);
        savedInstanceState.putBoolean(isNautaStateKey, isNauta);
        super.onSaveInstanceState(savedInstanceState);
    }
}
