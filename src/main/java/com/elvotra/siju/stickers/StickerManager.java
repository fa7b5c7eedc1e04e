/*
 * Keeps one shared list of recently used stickers, saved as JSON in a private SharedPreferences
 * file. initialize must be called with a Context before the first getInstance, because the
 * constructor reads preferences and loads the saved list through that context. addRecentSticker
 * moves a sticker to the front and saves a copy of the list on a background task. loadStickers
 * rebuilds each saved entry from its code through StickerLookup and drops codes it cannot resolve.
 */
package com.elvotra.siju.stickers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.elvotra.siju.stickers.util.StickerLookup;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class StickerManager {

  private static StickerManager instance;
  private static SharedPreferences.Editor editor;
  private static SharedPreferences preferences;
  private volatile ArrayList<Sticker> recentStickers;
  private static Context context;

  private StickerManager(Context context) {
    editor = context.getSharedPreferences("StickerProperties", context.MODE_PRIVATE).edit();
    preferences = context.getSharedPreferences("StickerProperties", context.MODE_PRIVATE);
    recentStickers = loadStickers();
    if (recentStickers == null) {
      recentStickers = new ArrayList<>();
    }
  }

  public static StickerManager getInstance() {
    if (instance == null) {
      instance = new StickerManager(context);
    }
    return instance;
  }

  /**
   * Only the first context passed in is kept; later calls are ignored.
   */
  public static void initialize(Context appContext) {
    if (context == null) {
      context = appContext;
    }
  }

  /**
   * Will add an sticker to the recents stickers dataset.
   *
   * @param sticker sticker to add
   */
  public void addRecentSticker(Sticker sticker) {
    if (sticker != null && sticker.getValue() != null) {
      // A sticker already in the list is found through Sticker's equals and moved rather than
      // duplicated, e.g. [A, B, C] plus B becomes [B, A, C].
      int pos = recentStickers.indexOf(sticker);

      if (pos != -1) {
        recentStickers.remove(pos);
      }

      recentStickers.add(0, sticker);

      // The background save gets a copy, so it writes a fixed list while the live list goes on
      // changing.
      final ArrayList<Sticker> snapshot = new ArrayList<>(recentStickers);
      new AsyncTask<Void, Void, Boolean>() {
        @Override
        protected Boolean doInBackground(Void... voids) {
          saveStickers(snapshot);
          return true;
        }
      }.execute();
    }
  }

  /**
   * Save the recent stickers to the shared preferences.
   *
   * @param stickers Recent stickers to be saved
   */
  public void saveStickers(ArrayList<Sticker> stickers) {
    Gson gson = new Gson();
    editor.putString("RecentStickerKey", gson.toJson(stickers));
    // commit writes synchronously; addRecentSticker runs this off the calling thread.
    editor.commit();
  }

  /**
   * Load the recent stickers from the shared preferences.
   */
  public ArrayList<Sticker> loadStickers() {
    Gson gson = new GsonBuilder().setDateFormat("MMM dd, yyyy HH:MM:ss").create();
    Type type = new TypeToken<ArrayList<Sticker>>() {
    }.getType();

    // With no saved key the empty string is parsed; Gson returns null for it, the loop is skipped
    // and an empty list comes back.
    ArrayList<Sticker> loadedSticker = gson.fromJson(preferences.getString("RecentStickerKey", ""), type);
    StickerLookup stickerLookup = new StickerLookup(context);
    ArrayList<Sticker> mostUsed = new ArrayList();
    Sticker temp;

    if (loadedSticker != null) {
      for (int i = 0; i < loadedSticker.size(); i++) {
        temp = loadedSticker.get(i);
        if (temp != null) {
          // Only the saved code is used; the icon resource is looked up again from the current
          // resources.
          temp = stickerLookup.getSticker(temp.getValue());
        }
        if (temp != null) {
          mostUsed.add(temp);
        }
      }
    }

    return mostUsed;
  }

  /**
   * This returns the current recent stickers
   */
  public Sticker[] getRecentStickers() {
    // Returns an array copy, so callers see the list as it was at this call.
    return recentStickers.toArray(new Sticker[0]);
  }

}
