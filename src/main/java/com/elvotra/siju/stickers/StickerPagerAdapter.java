/*
 * Supplies ViewPager pages that each hold a grid of stickers. Page 0 shows the recent stickers
 * from StickerManager and every other page shows the array at the same index in groups. Tapping a
 * sticker passes it to the listener, stamps the current time on it and records it as recent.
 */
package com.elvotra.siju.stickers;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.elvotra.siju.R;
import com.elvotra.siju.stickers.listeners.OnStickerClickListener;
import com.elvotra.siju.stickers.util.TimeUtils;

import java.util.List;

public class StickerPagerAdapter extends PagerAdapter {

  protected static StickerManager stickerManager;
  private List<Sticker[]> groups;
  private OnStickerClickListener listener;
  private Sticker[] currentStickers;
  private GridView gridView;

  public StickerPagerAdapter(Context context, List<Sticker[]> groups, OnStickerClickListener listener) {
    this.groups = groups;
    this.listener = listener;
    // initialize has to come before getInstance, since the manager's constructor reads preferences
    // through this context.
    StickerManager.initialize(context);
    stickerManager = StickerManager.getInstance();
  }

  @Override
  public void destroyItem(ViewGroup collection, int position, Object view) {
    collection.removeView((View) view);
  }

  @Override
  public int getCount() {
    return groups.size();
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return "";
  }

  @Override
  public Object instantiateItem(ViewGroup collection, int position) {

    LayoutInflater inflater = LayoutInflater.from(collection.getContext());
    // Inflated without a parent; the view is attached to the collection further down.
    View view = inflater.inflate(R.layout.frag_sticker, null, false);
    gridView = view.findViewById(R.id.Sticker_GridView);

    // Page 0 never reads groups.get(0); recents are read when the page is built, so a page built
    // earlier keeps its older list.
    currentStickers = position == 0 ?
        stickerManager.getRecentStickers()
        : groups.get(position);

    // An empty array leaves the grid without an adapter, so the page shows nothing.
    if (currentStickers.length > 0) {
      gridView.setAdapter(new StickerAdapter(view.getContext(), currentStickers));
    }

    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        if (listener != null) {
          Log.d("setOnItemClickListener", "mOnStickerClickListener " + listener);
          // The item comes from the grid's own adapter, i.e. the array this page was built with.
          Sticker sticker = (Sticker) arg0.getItemAtPosition(arg2);

          if (sticker != null) {
            listener.onStickerClick(sticker);
            // The timestamp is set after the listener has been called.
            sticker.setTimestamp(TimeUtils.now());

            stickerManager.addRecentSticker(sticker);
          }
        }
      }
    });

    // The page view itself is returned as the key object, which isViewFromObject compares by
    // equality.
    collection.addView(view);
    return view;
  }

  @Override
  public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
    return view.equals(object);
  }
}
