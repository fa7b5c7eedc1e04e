/*
 * Shows an array of stickers as item views that each hold one icon, reusing recycled views and
 * keeping their icon lookup in a view holder stored in the view's tag.
 */
package com.elvotra.siju.stickers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.elvotra.siju.R;

public class StickerAdapter extends ArrayAdapter<Sticker> {

  public StickerAdapter(Context context, Sticker[] data) {
    super(context, R.layout.rsc_sticker_item, data);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    // A new view is inflated only when no recycled one is passed in; the holder is created once
    // per inflated view so later calls skip findViewById.
    if (convertView == null) {
      convertView = View.inflate(getContext(), R.layout.rsc_sticker_item, null);
      convertView.setTag(new ViewHolder(convertView));
    }

    Sticker sticker = getItem(position);
    ViewHolder holder = (ViewHolder) convertView.getTag();

    // For a null item the recycled view keeps whatever icon it showed before.
    if (sticker != null) {
      holder.icon.setImageResource(sticker.getIconRes());
    }

    return convertView;
  }

  static class ViewHolder {
    ImageView icon;

    public ViewHolder(View v) {
      icon = v.findViewById(R.id.sticker_icon);
    }
  }
}
