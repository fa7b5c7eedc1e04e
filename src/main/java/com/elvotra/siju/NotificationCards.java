/*
 * Builds notification cards entirely in code and adds them to a LinearLayout container.
 * inflateCard first clears room: the whole container when the id is -1, otherwise only an earlier
 * card with the same id. It then assembles a CardView with an icon on the start quarter and a
 * RelativeLayout on the rest. That layout holds an optional close button, a bold title, a
 * description and, depending on the NotificationType, zero to two action buttons made by
 * addButton. The type also chooses the card color: the accent color, the given color, or crimson
 * when the given color is 0.
 */
package com.elvotra.siju;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.elvotra.siju.stickers.emoji.EmojiTextView;

public class NotificationCards {


    /**
     * iconColor sets the card background, not the icon tint. onNeutralClickListener drives the
     * action buttons, and onCloseClickListener, when non-null, adds a close button.
     */
    public static void inflateCard(int inflatedCardId, Context context, AppSettings appSettings, NotificationType notificationType, @DrawableRes int icon, String title, String description,
                                   @ColorInt int iconColor, LinearLayout cardContainer, View.OnClickListener onNeutralClickListener, final View.OnClickListener onCloseClickListener) {
        Log.d("NotificationCard", "InflateNotificationCard with ID " + inflatedCardId);
        // An id of -1 means the card carries no id and replaces everything in cardContainer; any
        // other value replaces only a previous card with that id, leaving other cards in place.
        if (inflatedCardId != -1) {
            final View viewById = cardContainer.findViewById(inflatedCardId);
            if (viewById != null) {
                cardContainer.removeView(viewById);
            }
        } else {
            cardContainer.removeAllViews();
        }
        CardView cardView = new CardView(context);
        // 60 dp becomes the icon's height; its width comes from the 25 weight below.
        final int mimuatureSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());
        // This 10 dp value is used only as padding around the text views.
        final int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
        layoutParams.setMargins(margin, margin, margin, margin);
        layoutParams.gravity = Gravity.CENTER;
        cardView.setLayoutParams(layoutParams);
        final int card_radio = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        cardView.setRadius(card_radio);
        // Giving the card this id is what lets a later call with the same id find and remove it.
        if (inflatedCardId != -1) {
            cardView.setId(inflatedCardId);
        }
        cardView.setCardElevation(2);
        cardView.setUseCompatPadding(true);
        cardView.setPreventCornerOverlap(true);
        // setElevation exists only from API 21, so older devices rely on the card elevation set
        // just above.
        if (Build.VERSION.SDK_INT >= 21) {
            cardView.setElevation(2.0f);
        }
        LinearLayout base_Linear = new LinearLayout(context);
        base_Linear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        cardView.addView(base_Linear);
        ImageView iconLinear = new ImageView(context);
        // Zero widths with weights 25 and 75 split the row, giving the icon a quarter of the width
        // and the message area three quarters.
        final LinearLayout.LayoutParams iconLinearLayoutParams = new LinearLayout.LayoutParams(0, mimuatureSize, 25);
        final int marginIcon = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
        iconLinearLayoutParams.setMargins(marginIcon, marginIcon, marginIcon, marginIcon);
        iconLinearLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        iconLinear.setLayoutParams(iconLinearLayoutParams);
        iconLinear.setId(R.id.notification_icon);
        final int icon_padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        iconLinear.setPadding(icon_padding, icon_padding, icon_padding, icon_padding);

        base_Linear.addView(iconLinear);

        RelativeLayout messageRelative = new RelativeLayout(context);
        messageRelative.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 75));
        messageRelative.setPadding(0, ChatUtils.dpToPx(10), ChatUtils.dpToPx(15), 0);
        messageRelative.setGravity(Gravity.CENTER_VERTICAL);
        base_Linear.addView(messageRelative);

        final int imgClose_padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        ImageView imgClose = new ImageButton(context);
        final RelativeLayout.LayoutParams imgCloseLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final int marginImgClose = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        imgCloseLayoutParams.setMargins(marginImgClose, marginImgClose, marginImgClose, marginImgClose);
        imgCloseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        imgClose.setBackgroundResource(R.drawable.oval_btn_selector);
        imgClose.setLayoutParams(imgCloseLayoutParams);
        imgClose.setImageResource(R.drawable.ic_close_white_24dp);
        imgClose.setId(R.id.icon_close);
        imgClose.setPadding(imgClose_padding, imgClose_padding, imgClose_padding, imgClose_padding);
        // The close button is added only when a close listener is given; without one the card has
        // no close control.
        if (onCloseClickListener != null) {
            imgClose.setOnClickListener(onCloseClickListener);
            messageRelative.addView(imgClose);
        }

        // Both text views are created up front but added only inside the switch branches below, so
        // a type with no branch gets neither.
        EmojiTextView titleTextView = new EmojiTextView(context);
        RelativeLayout.LayoutParams titleTextViewLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        EmojiTextView descriptionTextView = new EmojiTextView(context);
        // SUBSCRIPTION has no branch, so its card keeps the default background, an empty icon view
        // and at most the close button.
        switch (notificationType) {
            case DOWNLOAD_POST:
            case DOWNLOAD_POST_WAIT:
            case TIP:
                iconLinear.setImageResource(icon);
                // A color of 0 falls back to crimson, so a caller cannot request a transparent
                // card this way.
                if (iconColor == 0) {
                    cardView.setCardBackgroundColor(ThemeColors.crimson);
                } else {
                    cardView.setCardBackgroundColor(iconColor);
                }
                titleTextView.setPadding(textSize, textSize, textSize, 0);
                titleTextViewLayoutParams.addRule(RelativeLayout.END_OF, R.id.notification_icon);
                titleTextView.setLayoutParams(titleTextViewLayoutParams);
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
                titleTextView.setTextColor(ThemeColors.white);

                // Text in this group is end-aligned; in the purchase and permission group below,
                // the title is start-aligned instead.
                titleTextView.setGravity(Gravity.END);
                titleTextView.setText(title);
                titleTextView.setId(R.id.notification_title);
                titleTextView.setTypeface(titleTextView.getTypeface(), Typeface.BOLD);
                messageRelative.addView(titleTextView);



                descriptionTextView.setPadding(textSize, textSize, textSize, textSize);
                final RelativeLayout.LayoutParams messageTextViewLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                messageTextViewLayoutParams.addRule(RelativeLayout.BELOW, R.id.notification_title);
                messageTextViewLayoutParams.addRule(RelativeLayout.END_OF, R.id.notification_icon);
                descriptionTextView.setLayoutParams(messageTextViewLayoutParams);
                descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
                descriptionTextView.setTextColor(ThemeColors.white);

                descriptionTextView.setGravity(Gravity.END);
                descriptionTextView.setText(description);
                descriptionTextView.setId(R.id.notification_description);
                messageRelative.addView(descriptionTextView);
                // DOWNLOAD_POST_WAIT shows no button. TIP and DOWNLOAD_POST show a confirm button
                // only when a neutral listener is given, labeled from R.string.I_HAVE_IT for TIP
                // and with a fixed label for DOWNLOAD_POST.
                if (NotificationType.DOWNLOAD_POST_WAIT != notificationType) {
                    if (onNeutralClickListener != null) {
                        addButton(context, messageRelative,
                            (notificationType == NotificationType.TIP ?
                                    context.getString(R.string.I_HAVE_IT) : "DESCARGAR"),
                                iconColor, R.id.btn_ok, onNeutralClickListener);
                    }
                }
                // DOWNLOAD_POST also gets an ignore button bound to the same neutral listener, so
                // that listener tells the two apart by the clicked view's id, R.id.btn_ok or
                // R.id.btn_cancelar.
                if (notificationType.equals(NotificationType.DOWNLOAD_POST)) {
                    addButton(context, messageRelative, context.getString(R.string.IGNORE),
                            iconColor, R.id.btn_cancelar, onNeutralClickListener);
                    // addButton puts every button directly below the description, so the ignore
                    // button is moved below the confirm button to stop them overlapping.
                    final TextView viewById = messageRelative.findViewById(R.id.btn_cancelar);
                    if (viewById != null) {
                        final RelativeLayout.LayoutParams cancellayoutParams = (RelativeLayout.LayoutParams) viewById.getLayoutParams();
                        cancellayoutParams.addRule(RelativeLayout.BELOW, R.id.btn_ok);
                        viewById.setLayoutParams(cancellayoutParams);
                    }
                }
                break;
            case SINCRONICE_CONTACT:
            case PERMISION:
            case INVITE:
            case PURCHASE:
            case ERROR_PURCHASE:
                // Sync-contacts and permission cards always use the accent color and ignore
                // iconColor; the other three types use iconColor, or crimson when it is 0.
                if(notificationType==NotificationType.SINCRONICE_CONTACT||notificationType==NotificationType.PERMISION) {
                    cardView.setCardBackgroundColor(context.getResources().getColor(R.color.colorAccent));
                    iconLinear.setImageResource(icon);
                }else {
                    iconLinear.setImageResource(icon);
                    if (iconColor == 0) {
                        cardView.setCardBackgroundColor(ThemeColors.crimson);
                    } else {
                        cardView.setCardBackgroundColor(iconColor);
                    }
                }    
                titleTextView.setPadding(textSize, textSize, textSize, 0);
                titleTextViewLayoutParams.addRule(RelativeLayout.END_OF, R.id.notification_icon);
                titleTextView.setLayoutParams(titleTextViewLayoutParams);
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
                titleTextView.setTextColor(ThemeColors.white);

                titleTextView.setGravity(Gravity.START);
                titleTextView.setText(title);
                titleTextView.setId(R.id.notification_title);
                titleTextView.setTypeface(titleTextView.getTypeface(), Typeface.BOLD);
                messageRelative.addView(titleTextView);


                descriptionTextView.setPadding(textSize, textSize, textSize, textSize);
                final RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams1.addRule(RelativeLayout.BELOW, R.id.notification_title);
                layoutParams1.addRule(RelativeLayout.END_OF, R.id.notification_icon);
                descriptionTextView.setLayoutParams(layoutParams1);
                descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                descriptionTextView.setTextColor(ThemeColors.white);

                descriptionTextView.setGravity(Gravity.END);
                descriptionTextView.setText(description);
                descriptionTextView.setId(R.id.notification_description);
                messageRelative.addView(descriptionTextView);
                // ERROR_PURCHASE gets no button
                String text = notificationType.equals(NotificationType.PURCHASE) ? context.getString(R.string.SUBSCRIBE) :
                        (notificationType==NotificationType.SINCRONICE_CONTACT||notificationType==NotificationType.PERMISION ? 
                                (notificationType==NotificationType.SINCRONICE_CONTACT ?"SINCRONIZAR AHORA":context.getString(R.string.ALLOW)) : 
                                (notificationType == NotificationType.INVITE ? context.getString(R.string.INVITE):null));
                // A null label adds no button; otherwise the button takes id R.id.btn_ok and sits
                // below the description, even when the neutral listener is null.
                if (text != null) {
                    addButton(context, messageRelative, text, iconColor, R.id.btn_ok, onNeutralClickListener);
                }
                break;
        }
        // The new card is appended after any cards left in the container, so cards with distinct
        // ids stack in call order.
        cardContainer.addView(cardView);
    }


    /**
     * Builds one full-width, bold, white-text bar-style button placed under the layout's
     * description view; a null listener leaves the button with no click action.
     */
    private static void addButton(Context context, RelativeLayout layout, String text,
                                  @ColorInt int iconColor, int buttonId, @Nullable View.OnClickListener clickListener) {
        final int buttton_padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        Button button = new Button(context, null, android.R.attr.buttonBarButtonStyle);
        button.setPadding(buttton_padding, buttton_padding, buttton_padding, buttton_padding);
        final RelativeLayout.LayoutParams buttonLayoutParamsOK = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, the value that switches on a rule such as CENTER_HORIZONTAL
        // that takes no anchor view.
        buttonLayoutParamsOK.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        buttonLayoutParamsOK.addRule(RelativeLayout.BELOW, R.id.notification_description);
        button.setLayoutParams(buttonLayoutParamsOK);

        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        button.setTextColor(ThemeColors.white);
        button.setOnClickListener(clickListener);
        button.setTypeface(button.getTypeface(), Typeface.BOLD);
        // The id lets inflateCard look the button up afterwards, as it does when repositioning the
        // ignore button.
        button.setId(buttonId);

        button.setText(text);
        layout.addView(button);
    }

    public enum NotificationType {
        PERMISION, SUBSCRIPTION, TIP, DOWNLOAD_POST, DOWNLOAD_POST_WAIT,PURCHASE,ERROR_PURCHASE,SINCRONICE_CONTACT,INVITE
    }

}
