/*
 * Shows the screen where the user types the confirmation code sent to a phone number. newInstance
 * puts the phone number, listeners and button color in static fields rather than fragment
 * arguments, so every instance shares them and the latest call wins. newInstance therefore has to
 * run before the view is created. onCreateView builds a scroll container, reads the verification
 * key and finds the content layout in the host activity. setUpViews then has AuthScreenBuilder
 * fill that layout and looks up the code input and OK button.
 */
package com.elvotra.siju;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class ConfirmationCodeFragment extends Fragment {
    private static final String TAG = "ah";

    private EditText codeInput;
    private LinearLayout okButton;
    private LinearLayout contentLayout;
    private String verificationKey;
    /**
     * Static, so these values outlive any one fragment and are overwritten by the next newInstance
     * call.
     */
    private static String phoneNumber;
    private static View.OnClickListener resendClickListener;
    private static View.OnClickListener backClickListener;
    private static View.OnTouchListener touchListener;
    private static int buttonColor;

    public ConfirmationCodeFragment() {
    }

    public static ConfirmationCodeFragment newInstance(String phoneNumber, View.OnClickListener resendClickListener, View.OnClickListener backClickListener, View.OnTouchListener touchListener, int buttonColor) {
        ConfirmationCodeFragment.resendClickListener = resendClickListener;
        ConfirmationCodeFragment.backClickListener = backClickListener;
        ConfirmationCodeFragment.touchListener = touchListener;
        ConfirmationCodeFragment.phoneNumber = phoneNumber;
        ConfirmationCodeFragment.buttonColor = buttonColor;
        return new ConfirmationCodeFragment();
    }

    private void setUpViews() {

        // Builds the prompt text followed by a space and the phone number, then highlights the
        // number in the accent color.
        String phoneConfirmation = getText(R.string.fui_enter_confirmation_code).toString() + " " + phoneNumber;
        AuthScreenBuilder.showCodeVerification(getActivity(), contentLayout, verificationKey, ChatUtils.highlightTextWithStyle(getActivity(),
                ThemeColors.accent,
                phoneNumber,
                phoneConfirmation,
                false),
                backClickListener, buttonColor, resendClickListener, touchListener);

        // Looked up through the activity, so these views exist only after showCodeVerification has
        // put them into the content layout.
        codeInput = getActivity().findViewById(R.id.input_code);
        okButton = getActivity().findViewById(R.id.btn_ok);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ScrollView view = ViewFactory.createScrollContainerView(getActivity());
        verificationKey = AppSettings.getVersionLabel(getActivity());
        // Found in the host activity's layout, not in the ScrollView returned below, so the
        // activity itself must contain ll_content.
        contentLayout = getActivity().findViewById(R.id.ll_content);

        setUpViews();

        return view;
    }
}
