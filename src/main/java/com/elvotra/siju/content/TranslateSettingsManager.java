/*
 * Holds one translation language pair, loading it from Gson JSON in private shared preferences and
 * falling back to Spanish to English when nothing is stored. init must run before the first
 * getInstance. setPair updates memory right away and writes to preferences from an AsyncTask.
 */
package com.elvotra.siju.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.lang.reflect.Type;

public class TranslateSettingsManager {

    private volatile Language  translatePair;
    private static TranslateSettingsManager instance;

    private static Context appContext;
    private static SharedPreferences.Editor editor;
    private static SharedPreferences prefs;

    private TranslateSettingsManager(Context ctx){
        editor = ctx.getSharedPreferences("TranslateProperties", Context.MODE_PRIVATE).edit();
        prefs = ctx.getSharedPreferences("TranslateProperties", Context.MODE_PRIVATE);
        translatePair = loadPair();
        if (translatePair == null){
            translatePair = new Language(0,1,"español","inglés");
        }
    }

    public static TranslateSettingsManager getInstance(){
        if (instance == null){
            instance = new TranslateSettingsManager(appContext);
        }
        return instance;
    }

    /**
     * Keeps only the first context it is given.
     */
    public static void init(Context ctx){
        if (appContext == null){
            appContext = ctx;
        }
    }


    public void savePair(Language pair){
        com.google.gson.Gson gson = new com.google.gson.Gson();
        editor.putString("TranslateKey", gson.toJson(pair));
        editor.commit();
    }

    public Language loadPair(){
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().setDateFormat("MMM dd, yyyy HH:MM:ss").create();
        Type type = new com.google.gson.reflect.TypeToken<Language>(){}.getType();
        // An empty stored string yields null, which triggers the default pair in the constructor.
        return gson.fromJson(prefs.getString("TranslateKey", ""), type);
    }

    public void setPair(Language pair){
        // Readers see the new pair immediately, even before the background save finishes.
        translatePair = pair;
        new AsyncTask<Void, Void, Boolean>(){

            @Override
            protected Boolean doInBackground(Void... voids) {
                savePair(translatePair);
                return true;
            }
        }.execute();
    }

    public Language getPair(){
        return translatePair;
    }


}
