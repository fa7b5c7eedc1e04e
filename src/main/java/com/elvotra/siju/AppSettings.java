package com.elvotra.siju;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Properties;

public class AppSettings {

    static {
        System.loadLibrary("native-lib");
        System.loadLibrary("native-lib");
    }

    private static SharedPreferences prefs;

    public static native String[] GetProperties(String email);
    
    public static native String prt();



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

    public static void saveAccount(Context context, String name, String temp, String status) {
        EditProfileActivity.SettingsFragment.saveStringPreference(context,
                EditProfileActivity.SettingsFragment.getPhoneKey(), temp);
        EditProfileActivity.SettingsFragment.saveStringPreference(context,
                EditProfileActivity.SettingsFragment.getNameKey(), name);

        if (prefs == null) {
            SijuApplication app = (SijuApplication) SijuApplication.getInstance();
            prefs = app.getPreferences();
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (!status.equals(""))
            editor.putString(PrefKeys.getKeyStatus(), status);
        editor.apply();
    }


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


    public static void setDeactivated(Boolean p) {

        if (prefs == null) {
            SijuApplication app = (SijuApplication) SijuApplication.getInstance();
            prefs = app.getPreferences();
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("desactivateKey", p);
        editor.apply();
    }

    public static void setRecoveryCodeActivated(boolean l) {

        if (prefs == null) {
            SijuApplication app = (SijuApplication) SijuApplication.getInstance();
            prefs = app.getPreferences();
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("activateRecoveryCodeKey", l);
        editor.apply();
    }



    public static void saveCode(String code) {

        if (prefs == null){
            SijuApplication app = (SijuApplication)SijuApplication.getInstance();
            prefs = app.getPreferences();
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("codeKey", code);
        editor.apply();
    }

    public static void saveVersion(String version) {

        if (prefs == null){
            SijuApplication app = (SijuApplication)SijuApplication.getInstance();
            prefs = app.getPreferences();
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("versionKey", version);
        editor.apply();
    }




    public static Properties buildMailProperties(String email)
    {
        String [] properties = GetProperties(email);
        String HOST = properties[0];
        String PORT = properties[1];

        final Properties propertiesAPI = new Properties();
        propertiesAPI.put("mail.smtp.host", HOST);
        propertiesAPI.put("mail.smtp.port", PORT);
        propertiesAPI.put("mail.smtp.auth", "true");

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



}
