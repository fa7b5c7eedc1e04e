/*
 * Keeps a most-recent-first list of up to ten province names in memory and persists it as Gson
 * JSON in private shared preferences. init must store a context before the first getInstance call,
 * because the constructor reads the preferences through it. Each addProvince call changes the list
 * at once and writes it from an AsyncTask.
 */
package com.elvotra.siju.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ProvinceHistoryManager {

    private volatile ArrayList<String > provinces;
    private static ProvinceHistoryManager instance;

    private static Context appContext;
    private static SharedPreferences.Editor editor;
    private static SharedPreferences prefs;

    private ProvinceHistoryManager(Context ctx){
        editor = ctx.getSharedPreferences("ProvinceProperties", Context.MODE_PRIVATE).edit();
        prefs = ctx.getSharedPreferences("ProvinceProperties", Context.MODE_PRIVATE);
        provinces = loadProvinces();
        if (provinces == null){
            provinces = new ArrayList<>();
        }
    }

    public static ProvinceHistoryManager getInstance(){
        if (instance == null){
            instance = new ProvinceHistoryManager(appContext);
        }
        return instance;
    }

    /**
     * Only the first context is kept; later calls are ignored.
     */
    public static void init(Context ctx){
        if (appContext == null){
            appContext = ctx;
        }
    }

    public void addProvince(String province){
        // For [A, B, C], adding B gives [B, A, C]; a new name added to a full list of ten pushes
        // out the oldest one.
        final int idx = provinces.indexOf(province);
        if (idx != -1){
            provinces.remove(idx);
        }
        provinces.add(0,province);
        if (provinces.size() > 10){
            provinces.remove(provinces.size()-1);
        }
        new AsyncTask<Void, Void, Boolean>(){

            @Override
            protected Boolean doInBackground(Void... voids) {
                // The task serializes the live list, so it saves whatever the list holds when the
                // task runs.
                saveProvinces(provinces);
                return true;
            }
        }.execute();
    }

    public void saveProvinces(ArrayList<String> newProvinces){
        com.google.gson.Gson gson = new com.google.gson.Gson();
        editor.putString("ProvinceKey", gson.toJson(newProvinces));
        // commit writes synchronously, which is why callers run it on a background task.
        editor.commit();
    }

    public ArrayList<String> loadProvinces(){
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().setDateFormat("MMM dd, yyyy HH:MM:ss").create();
        Type type = new com.google.gson.reflect.TypeToken<ArrayList<String>>(){}.getType();
        // When nothing is stored the empty string yields null, which the constructor replaces with
        // an empty list.
        return gson.fromJson(prefs.getString("ProvinceKey", ""), type);
    }

    public ArrayList<String> getProvinces(){
        return provinces;
    }


}
