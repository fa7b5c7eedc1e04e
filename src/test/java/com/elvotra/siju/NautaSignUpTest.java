/*
 * Drives sign-up under Robolectric, which only records the activities an activity starts. For that
 * reason nautaForm walks from the splash screen through the account screen to the sign-up form,
 * building each activity itself from the intent the previous one recorded. fill types the four
 * text fields and drains the main looper. One test submits a valid form and expects the send to
 * fail with the network snackbar, with no e-mail saved and no mail on the server. The other
 * submits a name containing a digit and expects only the validation dialog. Each test starts with
 * the mail server running, emptied, and holding the account the form uses.
 */
package com.elvotra.siju;

import static com.elvotra.siju.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.MailServers;

/**
 * Sign-up with a Nauta account: the welcome's Nauta row, the account screen's register action, the form
 * (name, e-mail, password, phone, province) and the test mail, which stops on its hidden content type.
 */
@RunWith(RobolectricTestRunner.class)
public class NautaSignUpTest {

    private static final String EMAIL = "ana.perez@nauta.cu";
    private static final String PASSWORD = "clave.2024";

    @Before
    public void servers() throws Exception {
        MailServers.start();
        // Purging drops mail left by an earlier test, so the received-message count checked at the
        // end starts from zero.
        MailServers.purge();
        // Registers on the mail server the same account that the form is filled with.
        MailServers.setUser(EMAIL, PASSWORD);
    }

    @Test
    public void aNautaUserSignsUpFromTheWelcomeScreenUntilTheTestMail() throws Exception {
        SignUpActivity signUp = nautaForm();
        fill(signUp, "Ana Pérez", EMAIL, PASSWORD, "5 123 4567");
        Spinner province = signUp.findViewById(R.id.input_province);
        province.setSelection(11);
        signUp.findViewById(R.id.btn_ok).performClick();

        // the test mail's content type is the hidden MainActivity.E_contentutf(): the send fails there
        TextView snackbar = waitFor(() -> signUp.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text));
        assertEquals(signUp.getString(R.string.error_network), snackbar.getText().toString());
        // The failure leaves the form usable: the OK button is enabled again, no e-mail is stored
        // in preferences, and the server has received nothing.
        assertTrue(signUp.findViewById(R.id.btn_ok).isEnabled());
        assertEquals("", SijuApplication.getInstance().getPreferences().getString(PrefKeys.emailKey(), ""));
        assertEquals(0, MailServers.start().getReceivedMessages().length);
    }

    @Test
    public void aNameWithDigitsIsRefusedBeforeAnyMail() throws Exception {
        SignUpActivity signUp = nautaForm();
        fill(signUp, "Ana 2", EMAIL, PASSWORD, "5 123 4567");
        signUp.findViewById(R.id.btn_ok).performClick();
        // Idling runs whatever the click posted to the main looper before the dialog is inspected.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MaterialDialog && dialog.isShowing());
        assertEquals(signUp.getString(R.string.name_only_letters),
                ((MaterialDialog) dialog).getContentView().getText().toString());
        assertTrue(signUp.findViewById(R.id.btn_ok).isEnabled());
        // Apart from the latest dialog, no other dialog may be showing.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d != dialog && d.isShowing()));
    }

    /** From the welcome screen: the Nauta row, then the account screen hands on to the Nauta form. */
    private static SignUpActivity nautaForm() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The row is fetched through waitFor rather than directly, so the test tolerates the
        // splash screen showing it later.
        View nauta = waitFor(() -> splash.findViewById(R.id.btn_nauta));
        nauta.performClick();
        // The started intent is only recorded, so the test checks its target and builds
        // AccountActivity from it.
        Intent accountIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), accountIntent.getComponent().getClassName());

        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, accountIntent).setup().get();
        // The account screen starts the form for a result during its own setup; the test expects
        // request code 0 and builds the form from the recorded intent.
        ShadowActivity.IntentForResult form = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(SignUpActivity.class.getName(), form.intent.getComponent().getClassName());
        assertEquals(0, form.requestCode);
        return Robolectric.buildActivity(SignUpActivity.class, form.intent).setup().get();
    }

    private static void fill(Activity form, String name, String email, String password, String phone) {
        ((EditText) form.findViewById(R.id.input_name)).setText(name);
        ((EditText) form.findViewById(R.id.input_email)).setText(email);
        ((EditText) form.findViewById(R.id.input_password)).setText(password);
        ((EditText) form.findViewById(R.id.input_phone)).setText(phone);
        // Drains any work the text changes posted to the main looper before the caller clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
