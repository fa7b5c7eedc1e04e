/*
 * Keeps up to ten most-recent WebItem entries, newest first, stored as Gson JSON in private shared
 * preferences. init must provide a context before the first getInstance. addEntry updates the list
 * immediately and saves it from an AsyncTask.
 */
package com.elvotra.siju.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class WebCuHistoryManager {

    private volatile ArrayList<WebItem> history;
    private static WebCuHistoryManager instance;

    private static Context appContext;
    private static SharedPreferences.Editor editor;
    private static SharedPreferences prefs;

    private WebCuHistoryManager(Context ctx){
        editor = ctx.getSharedPreferences("WebCUProperties", Context.MODE_PRIVATE).edit();
        prefs = ctx.getSharedPreferences("WebCUProperties", Context.MODE_PRIVATE);
        history = loadHistory();
        if (history == null){
            history = new ArrayList<>();
        }
    }

    public static WebCuHistoryManager getInstance(){
        if (instance == null){
            instance = new WebCuHistoryManager(appContext);
        }
        return instance;
    }

    /**
     * Later contexts are ignored once one is stored.
     */
    public static void init(Context ctx){
        if (appContext == null){
            appContext = ctx;
        }
    }

    public void addEntry(WebItem item){
        // Duplicates are found with WebItem's equals. With [X, Y], adding Y gives [Y, X], and an
        // eleventh entry drops the oldest one.
        int idx = history.indexOf(item);
        if (idx != -1){
            history.remove(idx);
        }
        history.add(0,item);
        if (history.size() > 10){
            history.remove(history.size()-1);
        }
        new AsyncTask<Void, Void, Boolean>(){

            @Override
            protected Boolean doInBackground(Void... voids) {
                // The live list is saved as it stands when the task runs.
                saveHistory(history);
                return true;
            }
        }.execute();
    }

    public void saveHistory(ArrayList<WebItem> history){
        com.google.gson.Gson gson = new com.google.gson.Gson();
        editor.putString("WebCuKey", gson.toJson(history));
        // commit blocks until the write finishes, so it is kept off the calling thread.
        editor.commit();
    }

    public ArrayList<WebItem> loadHistory(){
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().setDateFormat("MMM dd, yyyy HH:MM:ss").create();
        Type type = new com.google.gson.reflect.TypeToken<ArrayList<WebItem>>(){}.getType();
        // With nothing stored, the empty string yields null, and the constructor swaps that for an
        // empty list.
        return gson.fromJson(prefs.getString("WebCuKey", ""), type);
    }

    public ArrayList<WebItem> getHistory(){
        return history;
    }


}
