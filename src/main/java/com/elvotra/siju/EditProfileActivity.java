/*
 * Shows and edits the user's profile: a header with the theme colour, display name and avatar,
 * above an embedded preference list of account fields and a colour picker. Name edits and new
 * avatar paths are written to AppSettings and then announced with a broadcast carrying the
 * actionPCH() action. The receiver registered in onCreate catches that broadcast and reruns
 * checkPermissions to redraw the header. A colour choice is saved and the activity recreates
 * itself. Picture taking goes through a choice dialog, a storage permission check and
 * CameraActivity, and onActivityResult matches results against request codes returned by native
 * methods.
 */
package com.elvotra.siju;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.afollestad.appthemeengine.prefs.ATEColorPreference;
import com.afollestad.appthemeengine.prefs.BorderCircleView;
import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.bumptech.glide.Glide;
import com.elvotra.siju.Camera.CameraActivity;
import com.elvotra.siju.stickers.emoji.EmojiTextView;
import com.vansuita.materialabout.views.CircleImageView;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements ColorCallback so that the ColorChooserDialog opened from SettingsFragment reports its
 * pick to onColorSelection here.
 */
public class EditProfileActivity extends MainActivity implements
        ColorChooserDialog.ColorCallback {
    private CircleImageView avatarImage;
    /**
     * Static because SettingsFragment is a static nested class and cannot reach instance fields;
     * the fragment sets it in onViewCreated and onColorSelection reads it.
     */
    private static BorderCircleView colorCircle;
    /**
     * Empty until a photo result is accepted, then holds that file's absolute path.
     */
    private String imagePath = "";
    private EmojiTextView nameText;
    private LinearLayout settingsContainer;
    private ImageView profileBackground;
    /**
     * Kept so onDestroy can unregister the same instance that onCreate registered.
     */
    private ProfileRefreshReceiver profileRefreshReceiver;

    static {
        // Loads the library behind the native methods below; calling any of them before this has
        // run throws UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);


        Drawable icon;
        nameText = findViewById(R.id.name);
        final ImageButton exitBtn = findViewById(R.id.edit_name);
        // The pencil icon is gray5 on the light style and white otherwise, so it contrasts with
        // the toolbar.
        int iconColor = AppSettings.getInstance(this).getThemeStyle() == R.style.AppThemeLight ? ThemeColors.gray5
                : ThemeColors.white;
        icon = getResources().getDrawable(R.drawable.ic_create_color_24dp);
        // From API 21 the icon is tinted through DrawableCompat, and older versions use a colour
        // filter. mutate() gives this drawable its own state, so the tint does not change other
        // uses of the same resource.
        if (Build.VERSION.SDK_INT >= 21) {
            icon = DrawableCompat.wrap(icon);
            DrawableCompat.setTint(icon.mutate(), iconColor);
        } else {
            icon.mutate().setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        exitBtn.setImageDrawable(icon);



        int avatarColor =  AppSettings.getInstance(this)
                .getThemeStyle() ==R.style.AppThemeLight  ? ThemeColors.white : ThemeColors.softBlack;



        profileBackground = findViewById(R.id.image_profile);
        avatarImage = findViewById(R.id.avatar_image);


        // Tapping the avatar opens the picture-source dialog.
        avatarImage.setOnClickListener(this::onAvatarClick);


        // Must run after nameText, profileBackground and avatarImage are looked up, because the
        // refresh writes to all three.
        checkPermissions();


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            toolbar.setTitle(R.string.edit_profile);
        }
        toolbar.setTitle(R.string.edit_profile);


        LinearLayout settingLayout = findViewById(R.id.content);

        ViewGroup.LayoutParams settingParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Inflated against settingLayout without attaching, so its layout params resolve, then
        // added by hand after removeAllViews replaces whatever that layout held.
        settingsContainer = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.edit_profile_settings, settingLayout, false);
        settingLayout.removeAllViews();
        settingLayout.addView(settingsContainer, settingParams);
        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
                .replace(R.id.setting, new SettingsFragment(), "setting_fragment")
                .commit();


        // The receiver is registered on the application context, so onDestroy must unregister it
        // through that same context.
        IntentFilter filter = new IntentFilter();
        filter.addAction(actionPCH());
        profileRefreshReceiver = new ProfileRefreshReceiver();
        getApplicationContext().registerReceiver(profileRefreshReceiver, filter);
        // The pencil button opens the name dialog.
        exitBtn.setOnClickListener(this::onExitClicked);


    }


    // Refreshes the header: background color, display name and avatar
    private void checkPermissions() {

        // The header background takes the stored theme colour at 70% opacity.
        profileBackground.setBackgroundColor(
                AppSettings.getInstance(this).getThemeColor());
        profileBackground.setAlpha(0.7f);
        nameText.setText(AppSettings.getInstance(this).getDisplayName());


        // A non-empty avatar path is loaded with Glide and the method returns early so the letter
        // tile does not replace it. The catch only covers exceptions thrown while starting the
        // request; in that case the letter tile is drawn instead.
        if (!AppSettings.getInstance(this).getAvatarPath().isEmpty()) {

            try {

                Glide.with(this)
                        .load(AppSettings.getInstance(this).getAvatarPath())
                        .into(avatarImage);
                return;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Uses the first character of the display name, e.g. "Ana" gives "A", or an empty string
        // when no name is stored.
        String letter = !AppSettings.getInstance(this).getDisplayName().isEmpty() ? AppSettings.getInstance(this).getDisplayName().substring(0, 1) : "";

        // Round placeholder with the first letter of the name
        com.amulyakhare.textdrawable.TextDrawable drawable2 = com.amulyakhare.textdrawable.TextDrawable.builder()

                .beginConfig()

                .width(230)
                .height(230)
                .endConfig()
                .buildRect(letter, AppSettings.getInstance(this).getThemeColor());



        // The tile is a 230x230 rectangle filled with the theme colour, displayed by the
        // CircleImageView.
        avatarImage.setImageDrawable(drawable2);
    }

    /**
     * Opens a USERNAME CodeDialog prefilled with the current name. On OK it saves the new name and
     * broadcasts, so the receiver redraws the header text and, when no avatar path is set, the
     * letter tile.
     */
    private void onExitClicked(View view) {

        CodeDialog.createWithView(this, CodeDialog.InputType.USERNAME, getText(R.string.public_name).toString(),
                AppSettings.getInstance(this).getDisplayName(), getText(R.string.name).toString(), true, false, settingsContainer, new CodeDialog.OkWithViewListener() {
                    @Override
                    public void onOkClicked(CodeDialog dialog, String itemText) {
                        dialog.dismiss();
                        AppSettings.getInstance(EditProfileActivity.this).setDisplayName(EditProfileActivity.this, itemText);
                        Intent intent = new Intent();
                        intent.setAction(actionPCH());
                        sendBroadcast(intent);
                    }
                });
    }

    /**
     * The extras key and request codes come from native-lib. The permission code is used both when
     * requesting (onPictureSourceSelected) and when matching the answer
     * (onRequestPermissionsResult).
     */
    public native String ConstExtrasUPLOAD_MODEL();

    public native int ConstRequestCodePHOTO_CHOOSE();

    public native int ConstPermissionCodeLOCATION_MY();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Intent intent;
        // Accepts the photo only when the result is OK, data is present, the extras hold the
        // upload key and the list is non-empty. Only the first path is used, so ["a.jpg", "b.jpg"]
        // sets the avatar to a.jpg.
        if (requestCode == ConstRequestCodePHOTO_CHOOSE()) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    if (data.getExtras().containsKey(ConstExtrasUPLOAD_MODEL())) {
                        ArrayList<String> pathArray = data.getExtras().getStringArrayList(ConstExtrasUPLOAD_MODEL());
                        if (pathArray != null && pathArray.size() > 0) {
                            File file = new File(pathArray.get(0));
                            imagePath = file.getAbsolutePath();
                            // The absolute path becomes the avatar (stored and uploaded). The broadcast
                            // then makes checkPermissions load it with Glide.
                            AppSettings.getInstance(this).setAvatarPath(this, imagePath);
                            intent = new Intent();
                            intent.setAction(actionPCH());
                            sendBroadcast(intent);
                        }
                    }
                }
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            if (resultCode == RESULT_OK) {

                final Uri resultUri = UCrop.getOutput(data);
                // The cropped picture becomes the avatar.
                AppSettings.getInstance(this).setAvatarPath(this, resultUri.getPath());
                intent = new Intent();
                intent.setAction(actionPCH());
                sendBroadcast(intent);


            } else if (resultCode == UCrop.RESULT_ERROR) {
                final Throwable cropError = UCrop.getError(data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Nulling the field after unregistering stops a second call from unregistering again,
        // which would throw IllegalArgumentException.
        if (profileRefreshReceiver != null) {
            getApplicationContext().unregisterReceiver(profileRefreshReceiver);
            profileRefreshReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // Up finishes the activity, and the item is still passed to super, whose return value
            // is used.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }




    /**
     * Lists the sources from the option_add_picture array; the choice is handled by
     * onPictureSourceSelected.
     */
    private void showPictureOptions() {
        final String[] itemsArray = getResources().getStringArray(R.array.option_add_picture);
        AlertDialog.Builder dialog;
        try {
            dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.add_picture);
            dialog.setItems(itemsArray, (dialogInterface, which) -> onPictureSourceSelected(itemsArray, dialogInterface, which));
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Entries are matched by their visible text, so the array item must equal the take_photo
     * string exactly. Any other entry only dismisses the dialog.
     */
    private void onPictureSourceSelected(String[] itemsArray, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (itemsArray[which].equals(getResources().getString(R.string.take_photo))) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {


                // Starts the camera for the profile image action, passing the theme colour and the
                // lite and shutter-sound settings from AppSettings.
                CameraActivity.startCameraForAction(
                        this,
                        "com.elvotra.siju.actions.profile_image",
                        false,
                        AppSettings.getInstance(this).getThemeColor(),
                        AppSettings.getInstance(this).isSijuLiteActive(),
                        false,
                        AppSettings.getInstance(this).isSoundTakePicture(),
                        false);
            } else {
                // Without permission, storage access is requested instead; the answer arrives in
                // onRequestPermissionsResult, which then starts the camera.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ConstPermissionCodeLOCATION_MY());
            }
        }
    }

    private void onAvatarClick(View view) {
        showPictureOptions();
    }

    @Override
    public void onColorChooserDismissed(@NonNull ColorChooserDialog dialog) {

    }

    /**
     * colorCircle is null until the fragment's view has been created, hence the check.
     */
    @Override
    public void onColorSelection(@NonNull ColorChooserDialog dialog, @ColorInt int selectedColor) {
        if (colorCircle != null) {
            colorCircle.setBackgroundColor(selectedColor);
        }
        // The chosen colour is kept as the profile colour that AppSettings reads.
        AppSettings.saveInt(this, "myColorKey", selectedColor);
        // Reapplies the current dark or light choice, and recreate rebuilds the activity so every
        // view picks up the newly saved colour.
        AppSettings.getInstance(this).setTheme(this, AppSettings.getInstance(this).isDarkTheme());

        this.recreate();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the first result is checked; results follow the request order, so index 0 is
        // READ_EXTERNAL_STORAGE. If it is denied or the request is cancelled, nothing happens.
        final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = ConstPermissionCodeLOCATION_MY();
        if (requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                CameraActivity.startCameraForAction(
                        this,
                        "com.elvotra.siju.actions.profile_image",
                        false,
                        AppSettings.getInstance(this).getThemeColor(),
                        AppSettings.getInstance(this).isSijuLiteActive(),
                        false,
                        AppSettings.getInstance(this).isSoundTakePicture(),
                        false);

                return;

            }

        }
    }


    /**
     * Public and static so the framework can recreate the fragment through its no-argument
     * constructor. Keys come from PrefKeys and BaseActivity.
     */
    public static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        private static final String KEY_EMAIL = PrefKeys.emailKey();
        private static final String KEY_NAME = BaseActivity.nameKey();
        private static final String KEY_PHONE = PrefKeys.getKeyPho();

        /**
         * Exposes the phone key so other code can read the same preference.
         */
        public static String getPhoneKey() {
            return KEY_PHONE;
        }

        /**
         * Writes to the default SharedPreferences; apply() commits in memory at once and saves to
         * disk in the background.
         */
        public static void saveStringPreference(Context context, String key, String value) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            editor.apply();
        }

        /**
         * Registers this fragment as change listener, then calls onPreferenceChange once with the
         * stored value (or "" when absent) so the summary shows immediately. The preference must
         * store a String, or getString throws ClassCastException.
         */
        private void bindPreferenceSummary(Preference preference) {
            preference.setOnPreferenceChangeListener(this);
            onPreferenceChange(preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        }

        public static String getNameKey() {
            return KEY_NAME;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The XML has to be loaded first, because every findPreference below looks keys up in
            // it.
            addPreferencesFromResource(R.xml.user_settings);
            // Here the icon colour follows isDarkTheme: gray5 when not dark, white when dark.
            int iconColor = !AppSettings.getInstance(getActivity()).isDarkTheme() ? ThemeColors.gray5
                    : ThemeColors.white;


            Drawable personIcon = getResources().getDrawable(R.drawable.ic_siju_icon_chat_b_contactos_llamar);
            Drawable emailIcon = getResources().getDrawable(R.drawable.ic_siju_icon_perfil_nauta_300px);
            Drawable subsrIcon = getResources().getDrawable(R.drawable.ic_siju_icon_subs);
            Drawable colorIcon = getResources().getDrawable(R.drawable.ic_siju_icon_perfil_color_300px);
            Drawable provinceIcon = getResources().getDrawable(R.drawable.siju_icon_mapa);
            Drawable passIcon = getResources().getDrawable(R.drawable.ic_siju_icon_perfil_contrasena_300px);

            // The same tint pattern as the activity's pencil icon, repeated for each of the six
            // icons.
            if (Build.VERSION.SDK_INT >= 21) {
                personIcon = DrawableCompat.wrap(personIcon);
                DrawableCompat.setTint(personIcon.mutate(), iconColor);
            } else {
                personIcon.mutate().setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }

            if (Build.VERSION.SDK_INT >= 21) {
                emailIcon = DrawableCompat.wrap(emailIcon);
                DrawableCompat.setTint(emailIcon.mutate(), iconColor);
            } else {
                emailIcon.mutate().setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
            if (Build.VERSION.SDK_INT >= 21) {
                subsrIcon = DrawableCompat.wrap(subsrIcon);
                DrawableCompat.setTint(subsrIcon.mutate(), iconColor);
            } else {
                subsrIcon.mutate().setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
            if (Build.VERSION.SDK_INT >= 21) {
                colorIcon = DrawableCompat.wrap(colorIcon);
                DrawableCompat.setTint(colorIcon.mutate(), iconColor);
            } else {
                colorIcon.mutate().setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
            if (Build.VERSION.SDK_INT >= 21) {
                provinceIcon = DrawableCompat.wrap(provinceIcon);
                DrawableCompat.setTint(provinceIcon.mutate(), iconColor);
            } else {
                provinceIcon.mutate().setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }

            if (Build.VERSION.SDK_INT >= 21) {
                passIcon = DrawableCompat.wrap(passIcon);
                DrawableCompat.setTint(passIcon.mutate(), iconColor);
            } else {
                passIcon.mutate().setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
            // The phone summary is always bound. Which other rows are bound depends on
            // isNautaAccount: subscription when false, province and password when true.
            bindPreferenceSummary(findPreference(KEY_PHONE));
            if (!AppSettings.getInstance(getActivity()).isNautaAccount()) {
                bindPreferenceSummary(findPreference("suscriptionKey"));
                findPreference("suscriptionKey").setIcon(subsrIcon);
            }
            if (AppSettings.getInstance(getActivity()).isNautaAccount()) {
                bindPreferenceSummary(findPreference("provinceKey"));
                findPreference("provinceKey").setIcon(provinceIcon);
            }

            // Email and phone must exist in user_settings, since their results are used without
            // null checks.
            Preference emailPref = findPreference(KEY_EMAIL);
            emailPref.setIcon(emailIcon);
            Preference phonePref = findPreference(KEY_PHONE);

            phonePref.setIcon(personIcon);
            if (AppSettings.getInstance(getActivity()).isNautaAccount()) {
                Preference passPref = findPreference(PrefKeys.getKeyPassword());
                passPref.setIcon(passIcon);

                passPref.setOnPreferenceClickListener(preference -> showPasswordDialog(preference));
            }
            if (!AppSettings.getInstance(getActivity()).isNautaAccount()) {
                // For accounts where isNautaAccount is false, the subscription row is shown with
                // its summary but cannot be tapped.
                findPreference("suscriptionKey").setEnabled(false);
            }

            // The email summary comes from AppSettings rather than SharedPreferences, and both
            // email and phone rows are read-only.
            emailPref.setSummary(AppSettings.getInstance(getActivity()).getEmail());
            emailPref.setEnabled(false);
            phonePref.setEnabled(false);
            ATEColorPreference colorPref = (ATEColorPreference) findPreference("myColorKey");
            colorPref.setIcon(colorIcon);
            int selectedColor = AppSettings.getInstance(getActivity()).getThemeColor();
            colorPref.setColor(selectedColor, -1);
            // Tapping the colour row opens the picker; returning true marks the click as handled.
            colorPref.setOnPreferenceClickListener(preference -> showColorPicker(preference));
        }

        /**
         * The activity is cast to EditProfileActivity because the builder needs a host
         * implementing ColorCallback; the chosen colour goes to onColorSelection.
         */
        private boolean showColorPicker(Preference preference) {
            new ColorChooserDialog.Builder((EditProfileActivity) getActivity(), R.string.chose_color)
                    .titleSub(R.string.chose_color)
                    .doneButton(R.string.OK)
                    .cancelButton(R.string.CANCEL)
                    .allowUserColorInputAlpha(false)
                    .allowUserColorInput(false)
                    .accentMode(false).backButton(R.string.BACK).dynamicButtonColor(false)
                    .show();
            return true;
        }

        /**
         * Prefills the dialog with the stored password and saves the new one on OK. Returning
         * false leaves the click unhandled so default preference handling still runs.
         */
        private boolean showPasswordDialog(Preference preference) {
            CodeDialog.createWithView(getActivity(), CodeDialog.InputType.PASSWORD,
                    "Contraseña de la cuenta", AppSettings.getInstance(getActivity()).getPassword(), getText(R.string.password).toString(), false, false, null, new CodeDialog.OkWithViewListener() {
                        @Override
                        public void onOkClicked(CodeDialog dialog, String itemText) {
                            dialog.dismiss();
                            AppSettings.getInstance(getActivity()).setPassword(getActivity(), itemText);
                        }
                    });
            return false;
        }

        /**
         * Always returns true, so every new value is accepted and only the displayed summary is
         * adjusted.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // value must not be null; bindPreferenceSummary passes "" when nothing is stored.
            String stringValue = value.toString();
            CharSequence summary = stringValue;

            if (preference instanceof EditTextPreference) {
                // Text preferences show their raw value as summary.
            } else if (preference instanceof ListPreference) {
                if (summary == null) {
                    return true;
                }
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // Maps the stored value to its label: with values {"1","2"} and entries
                // {"One","Two"}, value "2" gives index 1 and summary "Two". An unknown value gives
                // -1 and the summary is left unchanged.
                int index = listPreference.findIndexOfValue(stringValue);
                if (index < 0) {
                    return true;
                }

                summary = listPreference.getEntries()[index];
            }
            preference.setSummary(summary);

            return true;
        }


        @Override
        public void onViewCreated(View view, Bundle bundle) {
            super.onViewCreated(view, bundle);
            // The circle lives in the fragment's view, so it can only be found once that view
            // exists; the static field hands it to the activity.
            colorCircle = view.findViewById(R.id.circle);

            ((ATEColorPreference) this.findPreference("myColorKey")).setColor(AppSettings.getInstance(getActivity()).getThemeColor(), -1);
        }

    }

    /**
     * An inner class so that onReceive can call the owning activity's checkPermissions.
     */
    public class ProfileRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BaseActivity.actionPCH())) {
                // Any exception thrown while redrawing the header is swallowed, so a failed
                // refresh never propagates out of onReceive.
                try {
                    checkPermissions();
                } catch (Exception e) {

                }
            }
        }
    }
}
