/*
 * Keeps a most-recent-first list of zodiac signs, stored as Gson JSON in private shared
 * preferences. Unlike the other history managers, it has no size cap. init must supply a context
 * before getInstance first builds the instance. addOrMoveToTop builds a new list, swaps it in,
 * then saves it from an AsyncTask.
 */
package com.elvotra.siju.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ZodiacHistoryManager {

    private volatile ArrayList<ZodiacSign> history;
    private static ZodiacHistoryManager instance;

    private static Context appContext;
    private static SharedPreferences.Editor editor;
    private static SharedPreferences prefs;

    private ZodiacHistoryManager(Context ctx){
        editor = ctx.getSharedPreferences("ZodiacProperties", Context.MODE_PRIVATE).edit();
        prefs = ctx.getSharedPreferences("ZodiacProperties", Context.MODE_PRIVATE);
        history = loadHistory();
        if (history == null){
            history = new ArrayList<>();
        }
    }

    public static ZodiacHistoryManager getInstance(){
        if (instance == null){
            instance = new ZodiacHistoryManager(appContext);
        }
        return instance;
    }

    /**
     * Only the first context is kept.
     */
    public static void init(Context ctx){
        if (appContext == null){
            appContext = ctx;
        }
    }

    /**
     * Entries are matched by name, not by object. With [Aries, Leo], adding Leo gives [Leo,
     * Aries].
     */
    public void addOrMoveToTop(ZodiacSign sign){
        ArrayList<ZodiacSign> tempSigns = new ArrayList<>();
        ZodiacSign tempSign;
        for (int i = 0; i < history.size(); i++) {
            if(history.get(i).getName().equals(sign.getName())){
                continue;
            }
            tempSign = history.get(i);
            tempSigns.add(tempSign);
        }
        tempSigns.add(0, sign);
        // The field now points to a new list, so a list returned earlier by getHistory does not
        // see this change.
        history = tempSigns;
        new AsyncTask<Void, Void, Boolean>(){

            @Override
            protected Boolean doInBackground(Void... voids) {
                // Saves whichever list the field holds when the task runs.
                saveHistory(history);
                return true;
            }
        }.execute();
    }

    public void saveHistory(ArrayList<ZodiacSign> history){
        com.google.gson.Gson gson = new com.google.gson.Gson();
        editor.putString("ZodiacKey", gson.toJson(history));
        editor.commit();
    }

    public ArrayList<ZodiacSign> loadHistory(){
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().setDateFormat("MMM dd, yyyy HH:MM:ss").create();
        Type type = new com.google.gson.reflect.TypeToken<ArrayList<ZodiacSign>>(){}.getType();
        // An empty stored string yields null, which the constructor replaces with an empty list.
        return gson.fromJson(prefs.getString("ZodiacKey", ""), type);
    }

    public ArrayList<ZodiacSign> getHistory(){
        return history;
    }


}
