/*
 * Tints a drawable in place and returns it: DrawableCompat.setTint on API 21 and up, otherwise a
 * mutated copy with an SRC_IN color filter.
 */
package com.elvotra.siju.stickers.util;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.graphics.drawable.DrawableCompat;

public class DrawableTinter {

  public static Drawable tint(Drawable d, int color) {
    if (Build.VERSION.SDK_INT >= 21) {
      DrawableCompat.setTint(d, color);
    } else {
      d.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
    return d;
  }
}
