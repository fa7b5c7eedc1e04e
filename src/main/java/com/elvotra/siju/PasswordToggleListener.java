/*
 * Click listener that keeps the password field, its toggle button, both icons and a context. On
 * every click it passes them, with the clicked view, to
 * AuthScreenBuilder.togglePasswordVisibility, which does the actual toggling.
 */
package com.elvotra.siju;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

public final class PasswordToggleListener implements View.OnClickListener {
   private final EditText passwordInput;
   private final ImageButton toggleButton;
   private final VectorDrawableCompat showIcon;
   private final Context context;
   private final VectorDrawableCompat hideIcon;

   public PasswordToggleListener(EditText passwordInput, ImageButton toggleButton, VectorDrawableCompat showIcon, Context context, VectorDrawableCompat hideIcon) {
      this.passwordInput = passwordInput;
      this.toggleButton = toggleButton;
      this.showIcon = showIcon;
      this.context = context;
      this.hideIcon = hideIcon;
   }

   @Override
   public final void onClick(View view) {
      AuthScreenBuilder.togglePasswordVisibility( this.passwordInput, this.toggleButton, this.showIcon, this.context, this.hideIcon, view);
   }
}
