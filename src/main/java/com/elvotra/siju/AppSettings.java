/*
 * Holds the app's account and preference state as a lazily built singleton, filled from two
 * stores: the secure store returned by SijuApplication.getPreferences() (credentials, token,
 * subscription, trial and business flags) and the default SharedPreferences (display, notification
 * and feature options). loadSettings copies the stored values into fields once. Getters serve
 * those cached fields, and most setters update a field and write the same key back, so the two
 * agree until the next reload. It also builds JavaMail properties and sessions that differ for
 * Nauta addresses. Presence, profile and picture requests are sent over OkHttp after first
 * fetching a Firebase instance ID token, and their replies are handled on OkHttp worker threads.
 */
package com.elvotra.siju;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Properties;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AppSettings {

    static {
        // Loads the native library that backs GetProperties and prt; the static initializer runs
        // when the class is first used, so the native methods are bound before any call to them.
        System.loadLibrary("native-lib");
        System.loadLibrary("native-lib");
    }

    /**
     * Static handle on the secure store. The static savers create it lazily from SijuApplication,
     * while getInstance and loadFromPreferences set it before constructing the singleton, because
     * loadSettings reads email, password, token and purchase flags from it.
     */
    private static SharedPreferences prefs;

    /**
     * Native lookup for the given address; buildMailProperties reads element 0 as the SMTP host
     * and element 1 as the port, so the array must hold at least two entries.
     */
    public static native String[] GetProperties(String email);
    
    public static native String prt();



    /**
     * Returns the installed package's integer versionCode as text, e.g. 42 becomes "42". If the
     * package lookup throws, the placeholder "No Disponible" is returned instead, so callers must
     * not parse the result as a number without checking.
     */
    public static String getVersionCode(Context context)
    {
        String versionCode = "No Disponible";
        PackageInfo packageInfo = null;
        try
        {
            packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return String.valueOf(packageInfo.versionCode);
        }
        catch (PackageManager.NameNotFoundException nnfe)
        {
            nnfe.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return versionCode;
    }

    public static String getVersionName(Context context)
    {
        String versionName = "No Disponible";
        PackageInfo packageInfo = null;
        try
        {
            packageInfo = context.getPackageManager().getPackageInfo(
                                    context.getPackageName(), 0);

            // Every "b" in the name is removed and " Beta" is appended, so "2.3b" becomes "2.3
            // Beta"; a name without "b" is returned unchanged.
            versionName = packageInfo.versionName;
            if(versionName.contains("b"))
            {
                versionName = versionName.replace("b","");
                versionName += " Beta";
            }
            return versionName;
        }
        catch (PackageManager.NameNotFoundException nnfe)
        {
            nnfe.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Same transformation as getVersionName with "ver. " in front, e.g. "2.3b" gives "ver. 2.3
     * Beta"; on any exception the placeholder is returned without the prefix.
     */
    public static String getVersionLabel(Context context) {
        String versionName = "No Disponible";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);

            versionName = packageInfo.versionName;
            if (versionName.contains("b")) {
                versionName = versionName.replace("b", "");
                versionName += " Beta";
            }
            versionName = "ver. " + versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * The phone number (passed as temp) and the name go through the profile settings fragment's
     * saver, while status goes to the secure store only when it is non-empty, so passing "" keeps
     * the previous status. None of this changes the loaded singleton until it is reloaded.
     */
    public static void saveAccount(Context context, String name, String temp, String status) {
        EditProfileActivity.SettingsFragment.saveStringPreference(context,
                EditProfileActivity.SettingsFragment.getPhoneKey(), temp);
        EditProfileActivity.SettingsFragment.saveStringPreference(context,
                EditProfileActivity.SettingsFragment.getNameKey(), name);

        // This static method can run before getInstance has assigned prefs, so the secure store is
        // fetched here on first need; the same guard repeats in the other static savers.
        if (prefs == null) {
            SijuApplication app = (SijuApplication) SijuApplication.getInstance();
            prefs = app.getPreferences();
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (!status.equals(""))
            editor.putString(PrefKeys.getKeyStatus(), status);
        editor.apply();
    }


    /**
     * Writes the login address under the keys loadSettings reads. An empty password leaves the
     * stored one untouched, so the address can be changed on its own. The singleton sees the
     * change only after updateAccount or loadFromPreferences reloads it.
     */
    public static void saveEmailPassword(String email, String password) {

        if (prefs == null) {
            SijuApplication app = (SijuApplication) SijuApplication.getInstance();
            prefs = app.getPreferences();
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PrefKeys.emailKey(), email);
        if (!password.equals(""))
            editor.putString(PrefKeys.getKeyPassword(), password);
        editor.apply();
    }


    /**
     * Stored in the secure store with apply(), which updates the in-memory map at once and writes
     * to disk in the background.
     */
    public static void setDeactivated(Boolean p) {

        if (prefs == null) {
            SijuApplication app = (SijuApplication) SijuApplication.getInstance();
            prefs = app.getPreferences();
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("desactivateKey", p);
        editor.apply();
    }

    /**
     * Persists the recovery-code switch; loadSettings copies it into recoveryCodeEnabled on the
     * next load.
     */
    public static void setRecoveryCodeActivated(boolean l) {

        if (prefs == null) {
            SijuApplication app = (SijuApplication) SijuApplication.getInstance();
            prefs = app.getPreferences();
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("activateRecoveryCodeKey", l);
        editor.apply();
    }



    /**
     * Written to the secure store under "codeKey" with an asynchronous apply().
     */
    public static void saveCode(String code) {

        if (prefs == null){
            SijuApplication app = (SijuApplication)SijuApplication.getInstance();
            prefs = app.getPreferences();
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("codeKey", code);
        editor.apply();
    }

    /**
     * Written to the secure store under "versionKey" with an asynchronous apply().
     */
    public static void saveVersion(String version) {

        if (prefs == null){
            SijuApplication app = (SijuApplication)SijuApplication.getInstance();
            prefs = app.getPreferences();
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("versionKey", version);
        editor.apply();
    }




    /**
     * Static variant that builds SMTP properties for any address without the singleton. If
     * GetProperties returns fewer than two entries, the indexing below throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Properties buildMailProperties(String email)
    {
        String [] properties = GetProperties(email);
        String HOST = properties[0];
        String PORT = properties[1];

        final Properties propertiesAPI = new Properties();
        propertiesAPI.put("mail.smtp.host", HOST);
        propertiesAPI.put("mail.smtp.port", PORT);
        propertiesAPI.put("mail.smtp.auth", "true");

        // Addresses containing "@nauta.cu" get plain SMTP on port 25 with password authentication.
        // Every other address gets STARTTLS on port 587 with the XOAUTH2 mechanism, under which
        // JavaMail sends the supplied password as an OAuth 2.0 access token. buildSmtpProperties
        // applies the same split based on the loaded account.
        if(email.contains("@nauta.cu"))
        {
            propertiesAPI.put("mail.smtp.auth", "true");
            propertiesAPI.put("mail.smtp.host", "smtp.nauta.cu");
            propertiesAPI.put("mail.smtp.port", "25");
        }
        else
        {
            propertiesAPI.put("mail.smtp.auth", "true");
            propertiesAPI.put("mail.smtp.starttls.enable", "true");
            propertiesAPI.put("mail.smtp.host", "smtp.gmail.com");
            propertiesAPI.put("mail.smtp.ssl.trust", "smtp.gmail.com");
            propertiesAPI.put("mail.smtp.port","587");
            propertiesAPI.put("mail.smtp.auth.mechanisms", "XOAUTH2");
        }

        return propertiesAPI;
    }



    /**
     * Log tag used by this class's debug and warning output.
     */
    private static final String tag = "o";

    /**
     * Kept in memory only: set through setPurchase and setPurchaseUpdate, and lost when the
     * singleton is rebuilt, unlike the persisted suscribed flag.
     */
    private com.android.billingclient.api.Purchase purchase = null;
    private com.android.billingclient.api.SkuDetails purchaseUpdate = null;

    public enum PhotoVisibility {
        NEVER,
        ALWAYS,
        ONLY_FROM_CONTACTS
    }
    private PhotoVisibility photoVisibility;

    public enum DeletePolicy {
        /**
         * Each constant carries the integer stored as text under "delete_policy"; loadSettings
         * maps that text back through fromCode.
         */
        NEVER(0), SEVEN_DAYS(1), ON_DELETE(2), MARK_AS_READ(3);

        public final int code;

        DeletePolicy(int code) {
            this.code = code;
        }

        /**
         * Linear search over the constants. fromCode(2) returns ON_DELETE, while a code outside 0
         * to 3, such as 7, throws IllegalArgumentException, which loadSettings does not catch.
         */
        public static DeletePolicy fromCode(int c) {
            for (DeletePolicy p : values()) {
                if (p.code == c) return p;
            }
            throw new IllegalArgumentException("DeletePolicy " + c + " unknown");
        }
    }
    private int viewMode;
    private DeletePolicy deletePolicy = DeletePolicy.NEVER;
    private int accountDisplayCount;
    private int autodownloadSize;
    private String displayName;
    private String email;
    private boolean activateEmail;
    private InternetAddress emailAddress;
    private String password;
    private String draft;
    private MessageComposer.MessageFormat format;
    private PrefixStyle prefixStyle;
    private int syncPageSize;
    private long lastSyncTime;
    private boolean syncEnabled;
    private String theme;
    /**
     * loadSettings replaces this with the stored int, which is 0 when the key was never written;
     * resetCantSmsSend puts 3 back and saves it.
     */
    private int cantSmsSend = 3;

    public String getLabelId() {
        return labelId;
    }

    private String labelId;

    public Boolean getNotificationsSoundChats() {
        return notificationsSoundChats;
    }

    private Boolean notificationsSoundChats;


    private String phone;
    public String getPhone() {
        return phone;
    }

    public Integer getSizeText() {
        return sizeText;
    }

    private Integer sizeText;

    /**
     * lastTimeView es un booleano para determinar si los usuarios que se conecten pueden ver su último tiempo de conexión.
     * */
    private Boolean lastTimeView;

    /**
     * internet es un booleano para determinar si el usuario permite que la aplicación pueda hacer uso de la red.
     * */
    private Boolean internet;

    /**
     * notificationWhenUserOnlineKey es un booleano para determinar si el usuario modo conexión desea ser notificado cuando un usuario que este agregado amigo en
     * siju se conecte.
     * */
    private Boolean notificationWhenUserOnline;


    private int themeColor;
    private String avatarPath;

    private boolean activatePreviewEmailList;

    private boolean showMiniPicture;


    public boolean isShowMiniPicture() {
        return showMiniPicture;
    }


    private String chatSound;

    public String getChatSound() {
        return chatSound;
    }

    public String getMailSound() {
        return mailSound;
    }

    private boolean vibrateChats;
    private boolean vibrateMail;
    private boolean lightChats;
    private boolean lightMail;
    private boolean suscribed;
    private boolean isTimeOffer;
    private boolean confirmDeleteMessages;
    private boolean showDateTimeMessage;
    private boolean activateSijuLite;
    private boolean allowRooms;


    public boolean isVibrateChats() {
        return vibrateChats;
    }

    public boolean isVibrateMail() {
        return vibrateMail;
    }

    public boolean isLightChats() {
        return lightChats;
    }

    public boolean isLightMail() {
        return lightMail;
    }


    private String mailSound;

    public boolean isSuscribed() {
        return suscribed;
    }

    /**
     * Reads the secure store on every call instead of the suscribed field cached at load, so it
     * reflects writes made after the last reload.
     */
    public boolean isSubscribedFromPrefs(){
        SijuApplication app = SijuApplication.getInstance();
        SharedPreferences prefs = app.getPreferences();
        return prefs.getBoolean("suscribedKey", false);
    }
    /**
     * Like isSubscribedFromPrefs, reads the stored trial flag on each call rather than the cached
     * isTimeOffer field.
     */
    public boolean isTimeOfferFromPrefs(){
        SijuApplication app = SijuApplication.getInstance();
        SharedPreferences prefs = app.getPreferences();
        return prefs.getBoolean("isTimeOfertKey", false);
    }

    // Both read the stored purchase and trial flags, so a restart or another process sees them.
    public boolean isAccountActive() {
        return isSubscribedFromPrefs();
    }

    public boolean isTrialActive() {
        return isTimeOfferFromPrefs();
    }

    /**
     * Any theme name other than "AppThemeLight" counts as dark; a null theme counts as light.
     */
    public boolean isDarkTheme() {
        return theme != null && !theme.equals("AppThemeLight");
    }

    public boolean isTimeOffer() {
        return isTimeOffer;
    }

    /**
     * Uses cached fields, so a Nauta address grants premium whatever the purchase state.
     * Subscription or trial changes count here only once setSuscribed or setTimeOffer has run, or
     * the settings have been reloaded.
     */
    public boolean hasPremium() {
        return isNautaAccount() || isTimeOffer || suscribed;
    }

    private boolean businessAccount;

    /**
     * Método que me indica si tiene o no una cuenta de negocio. Por defecto esto será falso.
     *
     * @return True/False en dependencia si tiene cuenta de negocio.
     */
    public Boolean getBusinessAccount() {
        return businessAccount;
    }
    public int getAttachAlertSize(Context context){
        try{
            // Returns the stored "minAttachAlert" value as an int. An empty or non-numeric string
            // makes Integer.valueOf throw, and the catch supplies 50*1024 = 51200.
            return  readString(context,"minAttachAlert")==null? 50*1024 :Integer.valueOf(readString(context,"minAttachAlert"));
        } catch (Exception e){
            return 50*1024;
        }
    }



    /**
     * Applied by every loadSettings call; format and prefix style are not read from storage.
     */
    static private final PrefixStyle defaultPrefixStyle = PrefixStyle.PREFIX;
    static private final MessageComposer.MessageFormat defaultFormat = MessageComposer.MessageFormat.TEXT;
    /**
     * Singleton created by getInstance and replaced by loadFromPreferences or initInstance; the
     * private constructor keeps other code from making more.
     */
    static private AppSettings instance;
    private String token;

    public com.android.billingclient.api.Purchase getPurchase() {
        return purchase;
    }

    public com.android.billingclient.api.SkuDetails getPurchaseUpdate() {
        return purchaseUpdate;
    }

    /**
     * Compares only the address part, case-insensitively. A null address or a null account email
     * gives false.
     */
    public boolean isAccountAddress(InternetAddress address) {
        if (address == null) {
            return false;
        }
        String accountEmail = getEmail();
        return (accountEmail != null && accountEmail.equalsIgnoreCase(address.getAddress()));
    }

    public enum PrefixStyle {
        PREFIX,
        HEADER
    }

    /**
     * Clears the whole default preference store with commit(), which writes synchronously before
     * returning, unlike the apply() used by the other savers.
     */
    static public void deleteAccount(Context c, SharedPreferences accounts) {
        Log.d("deleteAccount","deleteAccount");
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(c);
        if (defaultPreferences != null) {
            SharedPreferences.Editor editor = defaultPreferences.edit();
            editor.clear();
            editor.commit();
        }
    }

    /**
     * Private so every instance comes from the static factories; loadSettings needs the static
     * prefs to be assigned before this runs.
     */
    private AppSettings(Context c) {
        loadSettings(c);
    }

    /** Uses the given secure store and reloads the settings from it. */
    public static synchronized void loadFromPreferences(Context context, SharedPreferences preferences) {
        // The store must be assigned before the constructor runs, because loadSettings reads
        // credentials and flags from prefs; any later getInstance call returns this new instance.
        prefs = preferences;
        instance = new AppSettings(context);
    }

    /** Reloads the settings after the credentials or profile were saved. */
    public void updateAccount(Context context) {
        loadSettings(context);
    }

    /** Fetches the account's server-side profile (its picture). */
    public void syncAccount(Activity activity) {
        requestUser(activity);
    }

    public static String getUsername(Context context) {
        // Static shortcut that builds the singleton on first use, then returns its loaded email.
        return getInstance(context).getEmail();
    }

    public static void setCurrentUser(String username) {
        // Written to the secure store with apply(); nothing in this class reads it back into a
        // field.
        SijuApplication.getInstance().getPreferences().edit().putString("currentUserKey", username).apply();
    }

    /**
     * Records the outcome of the server version check made in SijuApplication.postJson, in the
     * secure store.
     */
    public void setVersionValid(Context context, boolean valid) {
        SijuApplication.getInstance().getPreferences().edit().putBoolean("versionValidKey", valid).apply();
    }

    public void setTheme(Context context, Boolean dark){
        // The stored theme name is either "AppThemeBlack" or "AppThemeLight"; getThemeStyle and
        // isDarkTheme decide on exactly these strings.
        theme = (dark)?"AppThemeBlack":"AppThemeLight";
        saveString(context,"themeKey",theme);

        // A non-zero colour stored under "myColorKey" always wins; otherwise dark gets
        // lightBlue200 and light gets blue600. The colour is only recomputed, not saved.
        themeColor =  (readInt(context,"myColorKey")!=0)?readInt(context,"myColorKey"):(dark)? ThemeColors.lightBlue200:ThemeColors.blue600;

    }
    public void setImageQuality(Context context, String quality){
        // "Buena" maps to 1, "Media" to 2, and any other text, including an unexpected label, to
        // 3; the number is both saved and cached.
        int qual = (quality.equals("Buena")) ? 1 : ((quality.equals("Media")) ? 2 : 3);
       saveInt(context,"qualityImageCaptureKey",qual);
        qualityImageCapture =qual;
    }
    public void setShowMiniPicture(Context context, boolean value){
        showMiniPicture = value;
        saveBoolean(context,"showMiniPictureKey", showMiniPicture );
    }
    public void setActivatePreviewEmailList(Context context, boolean value){
        activatePreviewEmailList = value;
        saveBoolean(context, "activatePreviewEmailListKey", activatePreviewEmailList );
    }
    public void setConfirmDeleteMessages(Context context, boolean value){
        confirmDeleteMessages = value;
        saveBoolean(context,"confirmDeleteMessagesKey",confirmDeleteMessages);
    }

    /**
     * Rebuilds the cached fields from the two stores. It shares the object lock with the
     * synchronized getters, so those wait while a reload is in progress. Most values come through
     * the default-store helpers, while email, password, token, recovery and purchase flags and the
     * business flag come from the static prefs field, which must be non-null.
     */
    private synchronized void loadSettings(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        displayName = readString(context,PrefKeys.nameKey());
        // Sync page size, last sync time and the sync switch are reset to fixed values on every
        // load, not read from storage.
        syncPageSize = 10;
        lastSyncTime = 0;
        syncEnabled = true;
        avatarPath = readString(context, PrefKeys.getKeyavatar());

        // Stored as text. An empty value means NEVER, non-numeric text makes Integer.valueOf throw
        // NumberFormatException, and a number outside the known codes makes fromCode throw;
        // neither is caught here.
        deletePolicy = DeletePolicy.fromCode(
                readString(context, "delete_policy").isEmpty() ?
                        DeletePolicy.NEVER.code :
                        Integer.valueOf(readString(context, "delete_policy"))
        );

        // Empty text gives 0; otherwise the text must parse as an int.
        accountDisplayCount = readString(context, "account_display_count").isEmpty() ?
                0 :
                Integer.valueOf(readString(context, "account_display_count"));

        // Empty text gives 4096; otherwise the stored text is parsed as an int.
        autodownloadSize = (readString(context, "account_autodownload_size").isEmpty()) ?
                4096 :
                Integer.valueOf(readString(context, "account_autodownload_size"));

        format = defaultFormat;
        draft = "";
        prefixStyle = defaultPrefixStyle;
        viewMode = 1;
        // Falls back to the light theme when no theme was saved; the colour on the next line
        // depends on this value, so the order must stay.
        theme = (!readString(context, "themeKey").isEmpty()) ?
                readString(context, "themeKey") :
                "AppThemeLight";
        // Same rule as setTheme: a non-zero stored colour wins, otherwise the colour follows the
        // theme just loaded.
        themeColor = (readInt(context,"myColorKey")!=0)?readInt(context,"myColorKey"):(isDarkTheme())?ThemeColors.lightBlue200:ThemeColors.blue600;
        photoVisibility = PhotoVisibility.NEVER;

        // Both default to the empty string, so isNautaAccount and isReady can call string methods
        // on them when nothing has been saved.
        email = prefs.getString("emailKey", "");
        password = prefs.getString("passwordKey", "");

        // InternetAddress encodes the display name as the personal part; if that throws
        // UnsupportedEncodingException, emailAddress keeps its previous value, which is null on
        // the first load.
        try {
            emailAddress = new InternetAddress(email, displayName);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Without an explicit stored choice, email is active for Nauta addresses and inactive for
        // others.
        activateEmail = readBoolean(context, "activateEmailKey", email.contains("@nauta.cu"));
        if (displayName == null) displayName = getEmail();

        // readBooleanTrue treats an absent key as true, so these notification options start
        // enabled on a fresh install.
        vibrateChats = readBooleanTrue(context, "vibrateChatsKey");
        vibrateMail = readBooleanTrue(context, "vibrateMailKey");
        // An empty stored sound falls back to the system default notification sound URI, converted
        // to text.
        chatSound = (!readString(context, "sonidoChatsKey").isEmpty()) ? readString(context, "sonidoChatsKey") : String.valueOf(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        mailSound = (!readString(context, "sonidoMailKey").isEmpty()) ? readString(context, "sonidoMailKey") : String.valueOf(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        lightChats = readBooleanTrue(context, "lightChatsKey");
        lightMail = readBooleanTrue(context, "lightMailKey");
        soundError=(!readString(context, "soundErrorChatsKey").isEmpty()) ? readString(context, "soundErrorChatsKey") : String.valueOf(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        soundErrorEmail=(!readString(context, "soundErrorEmailKey").isEmpty()) ? readString(context, "soundErrorEmailKey") : String.valueOf(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        notificationErrorChats=readBooleanTrue(context, "notificationErrorChatsKey");
        notificationErrorEmail=readBooleanTrue(context, "notificationErrorEmailKey");

        // Read from the same default store as the helpers, but with false as the default instead
        // of true.
        showNetworkErrors = preferences.getBoolean("showNetworkErrorsKey", false);
        notificationWhenUserOnline = readBoolean(context,"notificationWhenUserOnlineKey",true);
        notificationsSoundChats = readBooleanTrue(context, "notificationsSoundChatsKey");
        soundTakePicture=readBooleanTrue(context, "soundTakePictureKey");
        activateScroll= readBooleanTrue(context, "activateScrollKey");
        allowRooms = readBooleanTrue(context, "allowRoomsKey");
        recoveryCodeEnabled = prefs.getBoolean("activateRecoveryCodeKey", false);
        // Only the enable flag persists; the code itself is cleared on every load.
        recoveryCode = "";
        token = prefs.getString(PrefKeys.getKeyToken(), "");
        activateSijuLite = readBoolean(context,"activateSijuLiteKey",false);
        confirmDeleteMessages = readBooleanTrue(context, "confirmDeleteMessagesKey");
        showDateTimeMessage=readBooleanTrue(context, "showDateTimeMessageMessagesKey");
        activatePreviewEmailList = readBooleanTrue(context, "activatePreviewEmailListKey");

        showTipNewChat = readBooleanTrue(context, "show_tip_new_chat");
        showTipInvite = readBooleanTrue(context, "show_tip_invite");

        phone=readString(context, PrefKeys.getKeyPho());

        // Subscription, auto-renew and trial flags come from the secure store and default to
        // false.
        suscribed= prefs.getBoolean("suscribedKey",false);
        autoRenew =prefs.getBoolean("autoRenewKey",false);
        isTimeOffer =prefs.getBoolean("isTimeOfertKey",false);

        showMiniPicture=readBooleanTrue(context, "showMiniPictureKey");

        try {
            // Falls back to 51200 bytes on a parse failure, as getAttachAlertSize does.
            minAttachSize=  (readString(context, "minAttachAlert") == null) ? 50*1024 :Integer.valueOf(readString(context, "minAttachAlert"));
        } catch(Exception e){
            minAttachSize=50*1024;
        } try {
            // readInt returns 0 for an absent key without throwing, so an unset quality loads as
            // 0; the catch value 1 applies only if the read throws.
            qualityImageCapture = readInt(context, "qualityImageCaptureKey");
        }  catch(Exception e){
            qualityImageCapture = 1;
        }

        // Empty text or the literal text "null" gives province 4; other text is parsed, and
        // non-numeric text throws.
        province = (!readString(context, "provinceKey").isEmpty() && !readString(context, "provinceKey").equals("null")) ? Integer.valueOf( readString(context, "provinceKey")) : 4;

        postPendingForDownload= readInt(context, "isPostPendingForDownloadKey");
        requestPostPendingSend=readBooleanTrue(context, "isRequestPostPendingForDownloadKeySend");
        showPendingDownloadRequest = readBooleanTrue(context, "showRequestForPendingDownload");
        contactNeverSync = readBooleanTrue(context, "isContactNeverSincronize");
        pictureThumbnail= readString(context, "pictureThumbnailKey");
        labelId = readString(context, "labelIDKey");
        filterConfirmationsId = readString(context, "filterConfirmationsIDKey");
        labelConfirmationsId = readString(context, "labelConfirmationsIDKey");

        accessUpdated = readBoolean(context, "accessUpdatedKey",false);
        showFavorites = readBoolean(context, "showFavoritesKey",true);
        promptedOptimizeDoze = readBoolean(context, "promptedOptimizeDozeKey", false);

        // Absent key gives 0, replacing the field's initial 3.
        cantSmsSend = readInt(context, "cantSMSSendKey");

        // Comma-separated receiver list maintained by addSmsSent; an empty string when nothing was
        // sent.
        smsSent = readString(context, "smsSentKey");
        lastHistoryId = readString(context, "lastHistoryIdKey");

        useEmojiSystem = readBoolean(context,"useEmojiSystemKey",false);
        internet = readBoolean(context,"internetKey",true);
        lastTimeView =readBoolean(context,"lastTimeViewKey",true);
        seenMessage = readBoolean(context,"seenMessageKey",true);
        uploadPictureProfile = readBoolean(context,"uploadPictureProfileKey", true);
        publicProfile = readBoolean(context,"publicProfileKey", false);

        try{
            // Empty text gives 17, and text that does not parse, such as "null" saved by
            // setSizeText with a null size, also ends at 17 through the catch.
            sizeText = (readString(context,"sizeTextPreferenceKey").isEmpty())?17:Integer.valueOf(readString(context,"sizeTextPreferenceKey"));
        }catch (NumberFormatException e){
            e.printStackTrace();
            sizeText =17;
        }

        // Stored under "cAccount" in the secure store, default false; SijuApplication.onCreate
        // reads it at startup to schedule or cancel reminders.
        businessAccount = prefs.getBoolean("cAccount", false);
    }

    /**
     * The save helpers write to the default store with apply(), which updates the in-memory map
     * immediately, so a read right after sees the value even before it reaches disk.
     */
    public static void saveInt(Context context, String key, int value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value); // value to store
        editor.apply();
    }

    /**
     * Returns "" for a missing key, which is why callers test isEmpty() on the result.
     */
    public static String readString(Context context, String key){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(key, "");
    }
    public static void saveString(Context context, String key, String value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value); // value to store
        editor.apply();
    }

    public static boolean readBoolean(Context context, String key, Boolean defecto){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, defecto);
    }
    public static void saveBoolean(Context context, String key, boolean value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value); // value to store
        editor.apply();
    }
    /**
     * Reads a flag that counts as true until something stores false.
     */
    public static boolean readBooleanTrue(Context context, String key){
       return readBoolean(context,key,true);
    }
    /**
     * Returns 0 for a missing key; callers such as the theme colour logic treat 0 as "not set".
     */
    public static int readInt(Context context, String key){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(key, 0);
    }

    public boolean isActivateEmail() {
        return activateEmail;
    }

    public void setActivateEmail(Context context, Boolean activate) {
        // Updates the cached flag and the default store together so the next load agrees.
        activateEmail = activate;
        saveBoolean(context, "activateEmailKey", activate);
    }

    public synchronized int getAutodownloadSize() {
        return autodownloadSize;
    }

    public void setDisplayName(Context context,String n) {
        displayName = n;
        saveString(context, PrefKeys.nameKey(), displayName);
    }

    public synchronized String getDisplayName() {
        return displayName;
    }

    public synchronized String getEmail() {
        return email;
    }

    public synchronized String getDraft() {
        return draft;
    }

    public PrefixStyle getPrefixStyle() {
        return prefixStyle;
    }

    public MessageComposer.MessageFormat getFormat() {
        return format;
    }

    /**
     * Same per-account split as buildMailProperties, decided by the loaded email instead of a
     * parameter.
     */
    public Properties buildSmtpProperties() {
        Properties props = new Properties();
        if (isNautaAccount()) {
            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.host", "smtp.nauta.cu");
            props.put("mail.smtp.port", "25");
        } else {
            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.host", "smtp.gmail.com");
            props.put("mail.smtp.ssl.trust", "smtp.gmail.com");
            props.put("mail.smtp.port", "587");
            props.put("mail.smtp.auth.mechanisms", "XOAUTH2");
        }
        return props;
    }

    /**
     * Nauta accounts use plain IMAP on port 143 with STARTTLS off and a fixed host. Other accounts
     * enable SSL with XOAUTH2 but set no host or port, so those have to be given when the store
     * connects.
     */
    public Properties buildImapProperties() {
        Properties props = new Properties();
        if (isNautaAccount()) {
            props.setProperty("mail.store.protocol", "imap");
            props.put("mail.imap.host", "imap.nauta.cu");
            props.put("mail.imap.port", "143");
            props.put("mail.imap.starttls.enable", "false");
        } else {
            props.put("mail.imap.ssl.enable", "true");
            props.put("mail.imap.auth.mechanisms", "XOAUTH2");
            props.setProperty("mail.store.protocol", "imap");
        }
        return props;
    }

    /**
     * Nauta sessions get an Authenticator that reads getEmail and getPassword only when
     * authentication happens, so a password changed through setPassword is used by later
     * connections. Other sessions get none, so credentials, the OAuth token for XOAUTH2, must be
     * passed to connect.
     */
    public Session createSession(Properties properties) {
        if (isNautaAccount()) {
            return Session.getInstance(properties, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(getEmail(), getPassword());
                }
            });
        }
        return Session.getInstance(properties);
    }

    public boolean isNautaAccount() {
        // A substring test on the loaded email; after the address changes, the settings have to be
        // reloaded for this to follow.
        return email.contains("@nauta.cu");
    }

    /** Remote mail tasks wait (and are retried) until the account has its credentials. */
    public boolean isReady() {
        // Non-Nauta accounts need only an email, so "x@host" with an empty password is ready;
        // Nauta accounts need both the email and a stored password.
        return !email.isEmpty() && (!isNautaAccount() || !password.isEmpty());
    }

    /** Lite mode sends no separate confirmations between Nauta accounts. */
    public boolean restrictsConfirmations() {
        return isSijuLiteActive();
    }

    public long getAvailableStorage(Context context) {
        // Bytes usable by this app on the primary external storage volume.
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }
    private Boolean publicProfile;
    public Boolean getPublicProfile() {
        return publicProfile;
    }

    private int province;
    private String filterConfirmationsId;
    private String labelConfirmationsId;

    public Boolean getPromptedOptimizeDoze() {
        return promptedOptimizeDoze;
    }

    private String pictureThumbnail;
    private int minAttachSize;


    public boolean isSoundTakePicture() {
        return soundTakePicture;
    }

    public int getQualityImageCapture() {
        return qualityImageCapture;
    }

    private int qualityImageCapture;
    private boolean soundTakePicture;
    private String soundError;
    private String soundErrorEmail;
    private boolean notificationErrorChats;
    private boolean notificationErrorEmail;
    private int postPendingForDownload;
    private boolean requestPostPendingSend;
    private boolean showPendingDownloadRequest;
    private boolean contactNeverSync;
    private boolean activateScroll;
    private Boolean accessUpdated;
    private Boolean showFavorites;

    public boolean shouldShowNewChatTip() {
        // Also requires fewer than five stored ChatMessage records, so the tip disappears once the
        // fifth message is stored even if it was never dismissed.
        return showTipNewChat && ChatMessage.count(ChatMessage.class) < 5L;
    }

    public boolean isShowTipInvite() {
        return showTipInvite;
    }

    private boolean showTipNewChat;
    private boolean showTipInvite;

    void hideNewChatTip(Context context) {
        // Updates both the field and the stored flag, so the tip stays hidden after a reload.
        showTipNewChat = false;
        saveBoolean(context, "show_tip_new_chat", false);
    }
    void hideInviteTip(Context context) {
        // Only the stored flag changes; isShowTipInvite returns the cached value until
        // loadSettings runs again.
        saveBoolean(context, "show_tip_invite", false);
    }

    /**
     * Para setear el token del sistema.
     * @param token Token que se desea setear
     */
    public void setToken(String token) {
        // The token goes to the secure store, which loadSettings reads on the next load, and to
        // the field for immediate use.
        SharedPreferences prefs = SijuApplication.getInstance().getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PrefKeys.getKeyToken(), token);
        editor.apply();
        this.token = token;
    }

    public void resetCantSmsSend(Context context){
        // Restores the count to 3 and persists it, since loadSettings would otherwise keep the
        // stored value.
        cantSmsSend = 3;
        saveInt(context, "cantSMSSendKey", cantSmsSend);
    }
    public void setProvince(Context context, int province) {
        this.province = province;
        // Saved as text because loadSettings parses "provinceKey" as a string.
        saveString(context, "provinceKey", String.valueOf(province));
    }

    public int getProvince() {
        return  province;
    }

    public String getProvinceName() {
        // Looks up the name for the numeric province code currently loaded.
        return com.elvotra.siju.content.Provinces.getProvinceName(province);
    }

    public void setPublicProfile(Context context, Boolean publicProfile) {
        this.publicProfile = publicProfile;
        saveBoolean(context, "publicProfileKey", this.publicProfile);
    }

    public void setSizeText(Context context, Integer size) {
        this.sizeText = size;
        // Saved as text to match how loadSettings parses it; a null size is stored as "null",
        // which reloads as 17.
        saveString(context, "sizeTextPreferenceKey", String.valueOf(sizeText));
    }

    public void setLastHistoryId(Context context, String lastHistoryId) {
        this.lastHistoryId = lastHistoryId;
        saveString(context, "lastHistoryIdKey", this.lastHistoryId);

    }

    public String getLastHistoryId() {
        return lastHistoryId;
    }

    public void setUseEmojiSystem(Context context, boolean useEmojiSystem) {
        this.useEmojiSystem = useEmojiSystem;
        saveBoolean(context, "useEmojiSystemKey", this.useEmojiSystem);
    }

    public void setPurchase(com.android.billingclient.api.Purchase purchase) {
        // In memory only; these billing objects are not persisted.
        this.purchase = purchase;
    }
    public void setPurchaseUpdate(com.android.billingclient.api.SkuDetails purchase) {
        this.purchaseUpdate = purchase;
    }

    /**
     * Este método permite setear si el usuario tiene cuenta de negoicio.
     */
    public void setBusinessAccount(Boolean businessAccount) {
        // Writes the business flag to the secure store and updates the field that
        // getBusinessAccount returns.
        SharedPreferences prefs = SijuApplication.getInstance().getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("cAccount", businessAccount);
        editor.apply();
        this.businessAccount = businessAccount;
    }

    /**
     * Este método permite cambiar el sonido para las notificaciones de los chats en la
     * configuración.
     * @param uri Intenta y obtener la ruta del sonido seleccionado por el usuario.
     */
    public void setChatSound(String uri) {
        // Changes only the cached value; the next load uses whatever is stored under
        // "sonidoChatsKey".
        chatSound = uri;
    }

    public void setMailSound(String uri) {
        // Changes only the cached value; the next load uses whatever is stored under
        // "sonidoMailKey".
        mailSound = uri;
    }

    public synchronized DeletePolicy getDeletePolicy() {
        return deletePolicy;
    }

    public synchronized int getThemeColor() {
        return themeColor;
    }

    public int getThemeStyle() {
        // Only the exact name "AppThemeLight" selects the light style; every other name, such as
        // "AppThemeBlack", selects the dark one.
        if(theme.equals("AppThemeLight")){
            return R.style.AppThemeLight;
        }else{
            return R.style.AppThemeBlack;
        }
    }

    public synchronized String getAvatarPath() {
        // Returns "" instead of null so callers can test for an empty path.
        return avatarPath == null ? "" : avatarPath;
    }

    public boolean isNotificationErrorEmail() {
        return notificationErrorEmail;
    }

    public boolean isNotificationErrorChats() {
        return notificationErrorChats;
    }

    public String getSoundError() {
        return soundError;
    }

    public String getSoundErrorEmail() {
        return soundErrorEmail;
    }
    public Boolean getShowFavorites() {
        return showFavorites;
    }

    public void setShowFavorites(Context context, Boolean showFavorites) {
        this.showFavorites = showFavorites;
        saveBoolean(context, "showFavoritesKey", showFavorites);
    }



    public boolean isInternet() {
        return internet;
    }

    public boolean isLastTimeView() {
        return lastTimeView;
    }

    public boolean isUploadPictureProfile() {
        return uploadPictureProfile;
    }

    public void setPromptedOptimizeDoze(Context context, Boolean promptedOptimizeDoze) {
        this.promptedOptimizeDoze = promptedOptimizeDoze;
        saveBoolean(context, "promptedOptimizeDozeKey", promptedOptimizeDoze);
    }

    private Boolean promptedOptimizeDoze;
    private String smsSent;

    public void recordSmsSent(Context context, String receiver){
        // Counts the send and persists the new total, then records the receiver through
        // addSmsSent.
        cantSmsSend ++;
        saveInt(context, "cantSMSSendKey", cantSmsSend);
        List<String> sentToday = getSmsSent();
        sentToday.add(receiver);
        addSmsSent(context, receiver);
    }
    /**
     * Splits the stored list, and only when the receiver is new appends it, sorts and saves the
     * comma-joined text. For example, "b,d" plus "c" becomes "b,c,d", while a second "c" causes no
     * write.
     */
    public void addSmsSent(Context context, String receiver){
        List<String> sentToday = getSmsSent();
        if(!sentToday.contains(receiver)) {
            sentToday.add(receiver);
            Collections.sort(sentToday);
            smsSent = TextUtils.join(",", sentToday);
            saveString(context, "smsSentKey", smsSent);
        }
    }
    public int getCantSmsSend() {
        Log.d(tag,"getSmsSent "+ cantSmsSend +" "+ smsSent);
        return cantSmsSend ;
    }
    /**
     * Builds a new list on each call, so callers may modify it without touching smsSent. An empty
     * stored string yields a list with one empty element, because split returns [""].
     */
    public List<String> getSmsSent() {
        Log.d(tag,"getSmsSent "+ smsSent);
        String[] smSsent = smsSent.split(",");
        List<String> list = new ArrayList<>();
        Collections.addAll(list, smSsent);
        return list;
    }

    /**
     * Asynchronous: the Firebase instance ID token is fetched first, and the profile request is
     * sent from its completion listener.
     */
    public void requestUser(Context context) {
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener((OnCompleteListener<InstanceIdResult>) task -> {
            sendGetUser(context, mediaType, client, task);
        });
    }

    /**
     * A failed token task broadcasts the google_play_error action, while a missing result returns
     * without notice; the token and email then form the JSON body.
     */
    private void sendGetUser(Context context, MediaType mediaType, OkHttpClient client, Task task) {
        if (!task.isSuccessful()) {
            Log.w(tag, "getInstanceId failed", task.getException());
            Intent intent = new Intent();
            intent.setAction("com.elvotra.siju.actions.google_play_error");
            context.sendBroadcast(intent);
            return;
        }
        if(task.getResult()==null){
            return;
        }
        String token = ((InstanceIdResult) task.getResult()).getToken();

        RequestBody body =
                RequestBody.create(mediaType, JsonRequests.userInfoJson(email,token,email));
        Request request = new Request.Builder()
                .url("https://app-server.example:8081/Clientes.svc/getUser")
                .post(body)
                .build();
        // OkHttp runs these callbacks on its own worker threads, so the handlers do no UI work.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                call.cancel();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    final String res = response.body().string();
                    Log.d("getUser",res);
                    final org.json.JSONObject jsonResponse = new org.json.JSONObject(res);

                    // Checks the raw text for the result key before reading it; a missing "photo"
                    // field throws JSONException, which the catch absorbs.
                    if(jsonResponse.toString().contains("getUserResult")){
                        org.json.JSONObject user = jsonResponse.getJSONObject("getUserResult");
                        String avatar = user.getString("photo");
                        // The returned photo value is used directly as the download URL; an empty
                        // value leaves the current avatar in place.
                        if (!avatar.isEmpty())
                      downloadProfilePicture(context,avatar);
                    }

                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same token handling as sendGetUser but logs a missing result; the body marks the user as
     * connected (the true flag).
     */
    private void sendConnect(Context context, MediaType mediaType, OkHttpClient client, Task task) {

        if (!task.isSuccessful()) {
            Log.w(tag, "getInstanceId failed", task.getException());
            Intent intent = new Intent();
            intent.setAction("com.elvotra.siju.actions.google_play_error");
            context.sendBroadcast(intent);
            return;
        }
        if(task.getResult()==null){
            Log.w(tag, "task.getResult() == null");
            return;
        }
        String token = ((InstanceIdResult) task.getResult()).getToken();
        RequestBody body =
                RequestBody.create(mediaType, JsonRequests.connectionJson(email,token,true));
        Request request = new Request.Builder()
                .url("https://presence.example:3000/c")
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                call.cancel();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String res = response.body().string();
                Log.d("connect",res);
                try {
                    final org.json.JSONObject jsonResponse = new org.json.JSONObject(res);
                    // The reply's "cs" array holds one object per contact: "u" names it and "td"
                    // carries a number as text, parsed with Long.valueOf and stored both through
                    // User and ContactSyncer.
                    org.json.JSONArray jsonArray = jsonResponse.getJSONArray("cs");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        org.json.JSONObject contato = jsonArray.getJSONObject(i);
                        String e = contato.getString("u");
                        String last = contato.getString("td");
                         User.setLastView(context, e, Long.valueOf(last));
                        ContactSyncer ctSyncer = new ContactSyncer();
                        ctSyncer.updateLastView(context,e,  Long.valueOf(last));
                    }
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setAutoRenew(Context c, boolean autoRenew) {
        // Updates the field and the secure store together so the next load agrees.
        this.autoRenew = autoRenew;
        SharedPreferences prefs = SijuApplication.getInstance().getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("autoRenewKey", autoRenew);
        editor.apply();
    }

    public void setSuscribed(Context c, boolean suscribed) {
        // Keeps the cached flag used by isSuscribed and hasPremium and the stored flag read by
        // isSubscribedFromPrefs in agreement.
        this.suscribed = suscribed;
        SharedPreferences prefs = SijuApplication.getInstance().getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("suscribedKey", suscribed);
        editor.apply();
    }

    public void setTimeOffer(Context c, boolean timeOffer) {
        // The trial flag is stored under "isTimeOfertKey", the same key isTimeOfferFromPrefs and
        // loadSettings read.
        this.isTimeOffer = timeOffer;
        SharedPreferences prefs = SijuApplication.getInstance().getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isTimeOfertKey", timeOffer);
        editor.apply();
    }

    public boolean isSeenMessage() {
        return seenMessage;
    }

    public void setSeenMessage(Context c, Boolean seenMessage) {
        this.seenMessage = seenMessage;
        saveBoolean(c, "seenMessageKey", this.seenMessage);
    }

    public void setUploadPictureProfile(Context c, Boolean uploadPictureProfile) {
        this.uploadPictureProfile = uploadPictureProfile;
        saveBoolean(c, "uploadPictureProfileKey", this.uploadPictureProfile);
    }

    public void setAvatarPath(Context context, String avatarPath) {
        // The path is saved first, so it persists even when the upload below is skipped because
        // uploadPictureProfile is off.
        this.avatarPath = avatarPath;
        saveString(context, PrefKeys.getKeyavatar(), avatarPath);

        uploadProfilePicture(context,avatarPath);
    }

    public void uploadProfilePicture(Context context, String fileUri) {
        // Returns without any request when profile picture upload is disabled.
        if(!uploadPictureProfile)
            return;
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener((OnCompleteListener<InstanceIdResult>) task -> {
            uploadPictureFile(context,fileUri,task);
        });
    }

    /**
     * Unlike sendGetUser, a missing token result is also broadcast as the google_play_error
     * action.
     */
    private void uploadPictureFile(Context context, String fileUri, Task task) {
        if (!task.isSuccessful()) {
            Log.w(tag, "getInstanceId failed", task.getException());
            Intent intent = new Intent();
            intent.setAction("com.elvotra.siju.actions.google_play_error");
            context.sendBroadcast(intent);
            return;
        }
        if(task.getResult()==null){
            Log.w(tag, "getInstanceId failed", task.getException());
            Intent intent = new Intent();
            intent.setAction("com.elvotra.siju.actions.google_play_error");
            context.sendBroadcast(intent);
            return;
        }
        String token = ((InstanceIdResult) task.getResult()).getToken();
        MediaType mediaType = MediaType.parse("image/jpeg");
        OkHttpClient client = new OkHttpClient();

        // fileUri is treated as a plain filesystem path and its bytes are sent as the JPEG request
        // body, with the account email and token as headers.
        File file = new File(fileUri);
        Log.d(tag,"file "+fileUri);
        Request request = new Request.Builder()
                .addHeader("username",email)
                .addHeader("token",token)
                .url("https://app-server.example:8081/Clientes.svc/uploadProfilePicture")
                .post(RequestBody.create(mediaType, file))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                call.cancel();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                    final String res = response.body().string();
                    Log.d("uploadPicture",res);
                    // Glide's clearDiskCache must run off the main thread; the OkHttp callback
                    // thread satisfies that.
                    Glide.get(context).clearDiskCache();
            }
        });
    }
    /**
     * objectName is used as the complete request URL; nothing is done on failure or on an
     * unsuccessful status.
     */
    public void downloadProfilePicture(Context context, String objectName){
        Log.d(tag,"downloadProfilePicture "+objectName);
        OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(objectName)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, final Response response) {
                    Log.d("downloadRespose","downloadRespose");
                    if (response.isSuccessful()){
                        Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());

                        Random rand = new Random();
                        // nextInt(9000) yields 0 to 8999, so n is 1000 to 9999 and names run from
                        // "profile_1000" to "profile_9999".
                        int n = rand.nextInt(9000) + 1000;
                        String name = "profile_" + n;

                        String finalPath = StorageUtils.getPicturesPath(context)+File.separator+name ;

                        // Only after the bitmap is saved at quality 100 are the path, stored key,
                        // Glide disk cache and the contact profile updated, so a failed write
                        // keeps the old avatar.
                        if (StorageUtils.saveBitmap(bitmap,finalPath,100)) {
                            avatarPath = finalPath;
                            saveString(context, PrefKeys.getKeyavatar(), avatarPath);
                            Glide.get(context).clearDiskCache();
                            ContactSyncer.refreshProfile(context,email);
                        }

                    }
                }
            });
    }

    public void setNotificationWhenUserOnline(Context c, Boolean notificationWhenUserOnline) {
        this.notificationWhenUserOnline = notificationWhenUserOnline;
        saveBoolean(c, "notificationWhenUserOnlineKey", this.notificationWhenUserOnline);

    }

    public boolean isNotificationWhenUserOnline() {
        return notificationWhenUserOnline;
    }

    public Boolean getUseEmojiSystem() {
        return useEmojiSystem;
    }

    /**
     * Saves the flag; the sync schedule is touched only when internet is enabled, starting it for
     * business accounts and stopping it otherwise.
     */
    public void setInternet(Context c, Boolean internet) {
        this.internet = internet;
        saveBoolean(c, "internetKey", this.internet);
        if(internet){
            if(businessAccount) {
                NetworkService.syncSchedule(c);
            }else{
                NetworkService.stopSchedule(c);
            }
        }
    }

    public void setLastTimeView(Context c, Boolean lastTimeView) {
        this.lastTimeView = lastTimeView;
        saveBoolean(c, "lastTimeViewKey", this.lastTimeView);
    }

    private Boolean useEmojiSystem;
    private Boolean seenMessage;
    private Boolean uploadPictureProfile;
    private String lastHistoryId;
    private boolean showNetworkErrors;
    private boolean recoveryCodeEnabled;
    private String recoveryCode;
    private boolean autoRenew;

    /**
     * An empty password is ignored and neither the field nor the store changes; the notice asking
     * for a restart is shown in every case.
     */
    public void setPassword(Context context, String password) {
        SharedPreferences prefs = SijuApplication.getInstance().getPreferences();

        if(prefs==null){
            prefs = SijuApplication.getInstance().getPreferences();
        }

        SharedPreferences.Editor editor = prefs.edit();
        if( !password.equals("") ) {
            this.password=password;
            editor.putString(PrefKeys.getKeyPassword(), password);
        }
        editor.apply();
        Toast.makeText(context, "Para que los cambios tengan efecto instantáneamente debe reiniciar la app", Toast.LENGTH_SHORT).show();

    }

    public String getPassword() {
        return password;
    }

    public boolean isActivatePreviewEmailList() {
        return activatePreviewEmailList;
    }

    public boolean isConfirmDeleteMessages() {
        return confirmDeleteMessages;
    }

    public boolean isShowDateTimeMessage() {
        return showDateTimeMessage;
    }

    // Siju Lite solo se activa si el paquete es el de la versión nauta
    public boolean isSijuLiteActive() {
        return activateSijuLite && "com.elvotra.siju".equals("com.elvotra.siju.nauta");
    }

    public boolean isAllowRooms() {
        return allowRooms;
    }

    public void setLabelId(Context context, String labelId) {
        this.labelId = labelId;
        // String.valueOf stores a null id as the text "null".
        saveString(context, "labelIDKey", String.valueOf(labelId));
    }

    public void setLabelConfirmationsId(Context context, String labelConfirmationsId) {
        this.labelConfirmationsId = labelConfirmationsId;
        saveString(context, "labelConfirmationsIDKey", String.valueOf(labelConfirmationsId));
    }

    /**
     * Indica si el modo ahorro está activo y la hora actual cae dentro de la franja
     * configurada (por defecto de 0:00 a 6:00).
     */
    public boolean isInSaveModePeriod(Context context) {
        // Example with start "22:0" and end "6:0": at 23:30 the result is true, at 3:00 true, and
        // at 12:00 false. With nothing stored the window is 0:00 to 6:00.
        if (readBoolean(context, "saveModeKey", false)) {
            String start = readString(context, "startDisturbKey");
            String end = readString(context, "endDisturbKey");
            if (start.isEmpty()) {
                start = "0:0";
            }
            if (end.isEmpty()) {
                end = "6:0";
            }
            // Parsing "HH:mm" text places every time on the same epoch day, so only hour and
            // minute take part in the comparisons.
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            try {
                Date startDate = timeFormat.parse(start);
                Date endDate = timeFormat.parse(end);
                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTime(endDate);
                Calendar now = Calendar.getInstance();
                // The current time is sent through the same format so it falls on the same day as
                // the start and end.
                Date nowDate = timeFormat.parse(now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE));
                // la franja cruza la medianoche
                if (startDate.compareTo(endDate) > 0) {
                    // With start 22:00 and end 6:00, a current time of 3:00 is before the end, so
                    // it moves to the next day; the end also moves a day, and 3:00 next day then
                    // lies between 22:00 and 6:00 next day.
                    if (nowDate.compareTo(endDate) < 0) {
                        Calendar nowCalendar = Calendar.getInstance();
                        nowCalendar.setTime(nowDate);
                        nowCalendar.add(Calendar.DAY_OF_YEAR, 1);
                        nowDate = nowCalendar.getTime();
                    }
                    endCalendar.add(Calendar.DAY_OF_YEAR, 1);
                    endDate = endCalendar.getTime();
                }
                // Start is inclusive and end exclusive, so with the default window 6:00 itself
                // gives false.
                return nowDate.compareTo(startDate) >= 0 && nowDate.compareTo(endDate) < 0;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void setSaveMode(Context context, Boolean saveMode) {
        saveBoolean(context, "saveModeKey", saveMode);
    }

    public void connect(Context context){
        // Nauta accounts with internet use turned off send no presence update; an empty email also
        // stops here.
        if(getInstance(context).isNautaAccount() && !isInternet()) {
            Log.d(tag,"NO ACTIVE INTERNET USAGE");
            return;
        }
        Log.w(tag,"connectUser "+email);
        if(email.isEmpty())
            return;
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();
        // The token is fetched asynchronously, and sendConnect posts the connection from the
        // completion listener.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener((OnCompleteListener<InstanceIdResult>) task -> {
            sendConnect(context, mediaType, client, task);
        });
    }

    public void disconnect(Context context){
        // Same gating as connect before the disconnection is posted.
        if(getInstance(context).isNautaAccount() && !isInternet()) {
            Log.d(tag,"NO ACTIVE INTERNET USAGE");
            return;
        }
        if(email.isEmpty())
            return;
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener((OnCompleteListener<InstanceIdResult>) task -> {
           sendDisconnect(context, mediaType, client, task);
        });
    }

    /**
     * Mirrors sendConnect with the false flag; the reply is only logged.
     */
    private void sendDisconnect(Context context, MediaType mediaType, OkHttpClient client, Task task) {
        if (!task.isSuccessful()) {
            Log.w(tag, "getInstanceId failed", task.getException());
            Intent intent = new Intent();
            intent.setAction("com.elvotra.siju.actions.google_play_error");
            context.sendBroadcast(intent);
            return;
        }
        if(task.getResult()==null){
            return;
        }

        String token = ((InstanceIdResult) task.getResult()).getToken();
        RequestBody body =
                RequestBody.create(mediaType, JsonRequests.connectionJson(email,token,false));
        Request request = new Request.Builder()
                .url("https://presence.example:3000/d")
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("disconect","error "+e.getLocalizedMessage());
                call.cancel();

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String res = response.body().string();
                Log.d("disconect",res);
            }
        });
    }

    /**
     * Synchronized so concurrent first calls build a single instance; prefs is assigned before
     * construction because loadSettings reads it. Later calls ignore the context.
     */
    static public synchronized AppSettings getInstance(Context c) {
        if (instance == null) {
            SijuApplication app = SijuApplication.getInstance();
            prefs = app.getPreferences();
            instance = new AppSettings(c);
        }
        return instance;
    }

    protected void initInstance(Context c) {
        // Rebuilds the singleton with whatever secure store is already in prefs.
        instance = new AppSettings(c);
    }

    @Override
    public synchronized String toString() {
        // Returns the display name loaded from storage.
        return displayName;
    }

}
