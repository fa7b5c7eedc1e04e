/*
 * Builds Android view trees in code instead of from layout XML, with one static method for each
 * screen piece: chat message rows, contact rows, list screens, a logo header, option rows and
 * small item tiles. Each method creates the widgets and converts sizes from dp or sp with the
 * current display metrics. It links siblings through RelativeLayout rules that name resource ids
 * and returns the root without attaching it to a parent. The ids are the contract with callers,
 * which find the children by id and fill in text, images and listeners. Nothing is kept between
 * calls, so each call returns a fresh tree; createChatMessageView builds a shared skeleton and its
 * viewType then picks which parts go where.
 */
package com.elvotra.siju;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.akashandroid90.imageletter.MaterialLetterIcon;
import com.elvotra.siju.optionchatactivity.AutoFitEditText;
import com.elvotra.siju.stickers.emoji.EmojiTextView;
import com.pchmn.materialchips.views.ScrollViewMaxHeight;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Holds only static factory methods and no fields, so no view is ever shared between two calls.
 */
public class ViewFactory {
    
    /**
     * Builds one chat row for the given viewType and returns its outer vertical LinearLayout. The
     * common skeleton comes first: a RelativeLayout holding a front icon slot and the content
     * area, then a hidden sender name and a CardView below it. Inside the card, a hidden reply
     * quote sits above a padded message frame. The switch then decides where the date, send tick,
     * text, translate button and type-specific widgets go, and a translucent selection overlay is
     * added last. isMessageListView is only forwarded to the name and message EmojiTextViews.
     */
    public static View createChatMessageView(Context ctx, int viewType, boolean isMessageListView) {
        // Text size in sp from the app settings; it drives the name and message text and, minus 7,
        // the date, so a setting of 16 gives 16sp text and a 9-unit date.
        int messageTextSize = AppSettings.getInstance(ctx).getSizeText();

        LinearLayout rl = new LinearLayout(ctx);
        rl.setId(R.id.rl_container);
        rl.setGravity(Gravity.CENTER_HORIZONTAL);
        rl.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // 3dp above and below keeps consecutive rows apart.
        rlParams.setMargins(0, ChatUtils.dpToPx(3), 0, ChatUtils.dpToPx(3));
        rl.setLayoutParams(rlParams);

        RelativeLayout contee = new RelativeLayout(ctx);
        // contee fills the row and is the RelativeLayout in which icon_front, the content area and
        // the selection overlay are positioned.
        contee.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        rl.addView(contee);

        RelativeLayout icon_front = new RelativeLayout(ctx);
        RelativeLayout.LayoutParams rlIconParams = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        // The left margin is 10dp converted, but the 8 for top and bottom is passed as raw pixels,
        // so it does not scale with screen density.
        rlIconParams.setMargins(ChatUtils.dpToPx(10), 8, 0, 8);
        icon_front.setLayoutParams(rlIconParams);
        icon_front.setId(R.id.icon_front);
        contee.addView(icon_front);

        RelativeLayout contentLayout = new RelativeLayout(ctx);
        RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // Gives the content area a 10dp end gap; it carries R.id.rl_content, which the selection
        // overlay later aligns its bottom to.
        contentLayoutParams.setMargins(0, 0, ChatUtils.dpToPx(10), 0);
        contentLayout.setLayoutParams(contentLayoutParams);
        contentLayout.setId(R.id.rl_content);
        contee.addView(contentLayout);

        // Each size below is converted from dp to pixels with the display density and truncated by
        // the int cast; at a density of 2.0, 50dp becomes 100px and 15dp becomes 30px. The 50dp
        // value is used as the card's minimum width and the 15dp value as its corner radius.
        int cardMarginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, ctx.getResources().getDisplayMetrics());
        int cardMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, ctx.getResources().getDisplayMetrics());
        int cardPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, ctx.getResources().getDisplayMetrics());
        // A 0dp elevation converts to 0, so the card is flat unless a case raises it, as viewType
        // 17 does.
        int cardElevation = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, ctx.getResources().getDisplayMetrics());
        int bottonPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, ctx.getResources().getDisplayMetrics());
        int cardContentPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, ctx.getResources().getDisplayMetrics());
        int cardPaddingSmall = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, ctx.getResources().getDisplayMetrics());


        EmojiTextView txtName = new EmojiTextView(ctx);
        txtName.setId(R.id.txt_name);
        // The font is applied from an asset path through the Calligraphy helper first, and the
        // bold style is then layered on by passing the current typeface to setTypeface.
        CalligraphyUtils.applyFontToTextView(ctx, txtName, "fonts/MyriadPro-Regular.ttf");
        FrameLayout.LayoutParams flp0 = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        flp0.gravity = (Gravity.LEFT | Gravity.CENTER_VERTICAL);
        int marginStart = 15;
        // The 15 start margin and the 5 top and bottom margins are raw pixels, not dp.
        flp0.setMargins(marginStart, 5, 0, 5);
        txtName.setTypeface(txtName.getTypeface(), Typeface.BOLD);
        txtName.setLayoutParams(flp0);
        txtName.setEmojiSize(com.arlib.floatingsearchview.util.Util.dpToPx(20));
        txtName.setUseSystemDefault(isMessageListView);
        txtName.setTextSize(TypedValue.COMPLEX_UNIT_SP, messageTextSize);
        // Hidden by default. The card is anchored BELOW this id, and RelativeLayout ignores a rule
        // whose anchor is GONE and has no rule of its own, so while the name is hidden the card
        // moves up to the top of the content area.
        txtName.setVisibility(View.GONE);
        contentLayout.addView(txtName);

        CardView cardView = new CardView(ctx);
        RelativeLayout.LayoutParams rlCardParams = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        // Once txt_name is made visible, this rule pushes the card down by the name's height plus
        // the 10dp top margin.
        rlCardParams.addRule(RelativeLayout.BELOW, R.id.txt_name);
        rlCardParams.setMargins(ChatUtils.dpToPx(10), ChatUtils.dpToPx(10), ChatUtils.dpToPx(10), ChatUtils.dpToPx(10));

        cardView.setLayoutParams(rlCardParams);
        // Keeps a card with very short content at least 50dp wide, which is 100px at density 2.0.
        cardView.setMinimumWidth(cardMarginLeft);
        cardView.setId(R.id.cardView);

        // viewType 17 gets a 30dp corner radius and every other type gets 15dp, taken from
        // cardMarginTop.
        if (viewType == 17) {
            cardView.setRadius(ChatUtils.dpToPx(30));
        } else {
            cardView.setRadius(cardMarginTop);
        }

        cardView.setPadding(cardContentPadding, cardPaddingSmall, cardContentPadding, cardPaddingSmall);
        cardView.setCardElevation(cardElevation);
        // Without compat padding the card adds no shadow insets. Corner-overlap prevention only
        // adds padding on versions before Lollipop, where it keeps content away from the rounded
        // corners.
        cardView.setUseCompatPadding(false);
        cardView.setPreventCornerOverlap(true);

        int textContentLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, ctx.getResources().getDisplayMetrics());
        int paddingSmall = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, ctx.getResources().getDisplayMetrics());
        int audioPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, ctx.getResources().getDisplayMetrics());

        // cardContent stacks the reply quote above the message frame. CardView is a FrameLayout,
        // so anything a case adds straight to cardView is drawn over this column, not placed
        // inside it.
        LinearLayout cardContent = new LinearLayout(ctx);
        cardContent.setBackgroundResource(R.color.transparent);
        cardContent.setOrientation(LinearLayout.VERTICAL);
        cardContent.setGravity(Gravity.CENTER);
        cardContent.setLayoutParams(new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        cardView.addView(cardContent);

        // The quote block starts GONE so it takes no space; showing it and filling quotedUser,
        // textQuoted and pictureQuoted is left to the caller.
        RelativeLayout replyView = new RelativeLayout(ctx);
        replyView.setId(R.id.reply_layout);
        replyView.setVisibility(View.GONE);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        layoutParams.setMargins(0, ChatUtils.dpToPx(8), ChatUtils.dpToPx(8), 0);
        replyView.setLayoutParams(layoutParams);
        cardContent.addView(replyView);

        View lineQuoted = new View(ctx);
        lineQuoted.setId(R.id.line_quoted);
        lineQuoted.setBackgroundColor(ContextCompat.getColor(ctx, R.color.colorAccent));
        // A 2dp-wide accent bar whose height comes from its rules, not from WRAP_CONTENT:
        // ALIGN_TOP on the quoted user and ALIGN_BOTTOM on the quoted text stretch it from the top
        // of the name to the bottom of the text. Those siblings are added after it, which works
        // because RelativeLayout resolves rules by id at layout time.
        RelativeLayout.LayoutParams lpL = new RelativeLayout.LayoutParams(ChatUtils.dpToPx(2), WRAP_CONTENT);
        lpL.addRule(RelativeLayout.ALIGN_TOP, R.id.quotedUser);
        lpL.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.textQuoted);
        lpL.setMargins(ChatUtils.dpToPx(15), ChatUtils.dpToPx(3), ChatUtils.dpToPx(0), ChatUtils.dpToPx(3));
        lineQuoted.setLayoutParams(lpL);
        replyView.addView(lineQuoted);

        EmojiTextView quotedUser = new EmojiTextView(ctx);
        quotedUser.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        quotedUser.setTextColor(ThemeColors.lightBlue200);
        quotedUser.setId(R.id.quotedUser);
        RelativeLayout.LayoutParams lpQuotedUser = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        // The 23dp start margin puts the name past the bar, which starts at 15dp and is 2dp wide,
        // leaving a 6dp gap.
        lpQuotedUser.setMarginStart(ChatUtils.dpToPx(23));
        quotedUser.setLayoutParams(lpQuotedUser);
        replyView.addView(quotedUser);

        EmojiTextView quotedMessage = new EmojiTextView(ctx);
        quotedMessage.setPadding(0, ChatUtils.dpToPx(5), 0, 0);
        quotedMessage.setId(R.id.textQuoted);
        RelativeLayout.LayoutParams lpQuotedMessage = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lpQuotedMessage.addRule(RelativeLayout.BELOW, R.id.quotedUser);
        lpQuotedMessage.addRule(RelativeLayout.ALIGN_START, R.id.quotedUser);
        quotedMessage.setLayoutParams(lpQuotedMessage);
        // Long quotes are cut at three lines with an ellipsis at the end.
        quotedMessage.setMaxLines(3);
        quotedMessage.setEllipsize(TextUtils.TruncateAt.END);
        quotedMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        quotedMessage.setTextColor(ThemeColors.midGray97);
        replyView.addView(quotedMessage);

        ImageView quotedPicture = new ImageView(ctx);
        // The 40dp thumbnail takes the same spot as the quoted text, below the user and aligned to
        // its start. It starts GONE, so by default only the text occupies that spot.
        RelativeLayout.LayoutParams lpQuotedPicture = new RelativeLayout.LayoutParams(ChatUtils.dpToPx(40), ChatUtils.dpToPx(40));
        lpQuotedPicture.addRule(RelativeLayout.BELOW, R.id.quotedUser);
        lpQuotedPicture.addRule(RelativeLayout.ALIGN_START, R.id.quotedUser);
        lpQuotedPicture.setMargins(ChatUtils.dpToPx(5), ChatUtils.dpToPx(5), ChatUtils.dpToPx(5), ChatUtils.dpToPx(5));
        quotedPicture.setId(R.id.pictureQuoted);
        quotedPicture.setVisibility(View.GONE);
        quotedPicture.setLayoutParams(lpQuotedPicture);
        replyView.addView(quotedPicture);

        FrameLayout messageContainer = new FrameLayout(ctx);
        messageContainer.setBackgroundResource(R.color.transparent);
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // viewType 2 gets no padding. The others get 15dp on the sides and 5dp above and below,
        // except viewType 5, which uses 4dp. No switch case matches 5, so apart from this padding
        // it gets the default text layout.
        if (viewType == 2) {
            messageContainer.setPadding(0, 0, 0, 0);
        } else {
            messageContainer.setPadding(
                    textContentLeft,
                    viewType == 5 ? audioPadding : paddingSmall,
                    textContentLeft,
                    viewType == 5 ? audioPadding : paddingSmall
            );
        }
        messageContainer.setLayoutParams(rllp);
        cardContent.addView(messageContainer);

        //processing textMessage date and confirmSend image
        int cardDateMarginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, ctx.getResources().getDisplayMetrics());
        int cardDateMarginEnd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, ctx.getResources().getDisplayMetrics());
        int paddingTinny = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, ctx.getResources().getDisplayMetrics());
        // The date label and the send tick are each created once, and the switch places them in
        // whichever parent a viewType needs. Their FrameLayout params are kept when the parent is
        // a FrameLayout, such as the card or the message frame. When addView puts them into a
        // LinearLayout or RelativeLayout, it replaces them with params of that parent's type.
        TextView messageDate = new TextView(ctx);
        CalligraphyUtils.applyFontToTextView(ctx, messageDate, "fonts/MyriadPro-Regular.ttf");
        messageDate.setId(R.id.message_date);
        messageDate.setPadding(paddingTinny, paddingTinny, cardDateMarginLeft, paddingTinny);
        messageDate.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        messageDate.setTextColor(ThemeColors.gray5);
        // The date uses the message size minus 7 in dip units rather than sp, so it ignores the
        // system font scale; a setting of 16 gives 9dp text.
        messageDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, messageTextSize - 7);

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        // The end margin grows from 10dp to 29dp for viewType 17, and a 10dp bottom margin is
        // added only for viewType 2. The gravity pins the date to the bottom right corner of its
        // frame.
        flp.setMargins(ChatUtils.dpToPx(5), 0,
                viewType == 17 ? ChatUtils.dpToPx(29) : ChatUtils.dpToPx(10),
                viewType == 2 ? ChatUtils.dpToPx(10) : 0);
        flp.gravity = Gravity.BOTTOM | Gravity.RIGHT;

        messageDate.setLayoutParams(flp);

        //processing textMessage content
        EmojiTextView txtMessage = new EmojiTextView(ctx);
        // The message text keeps plain WRAP_CONTENT frame params with no gravity, so in the
        // message frame it sits at the top left while the date sits at the bottom right.
        txtMessage.setId(R.id.txtMessage);

        CalligraphyUtils.applyFontToTextView(ctx, txtMessage, "fonts/MyriadPro-Regular.ttf");
        FrameLayout.LayoutParams flp2 = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);

        txtMessage.setLayoutParams(flp2);
        // Emoji in the message body are drawn at 25dp, larger than the 20dp used for the sender
        // name.
        txtMessage.setEmojiSize(com.arlib.floatingsearchview.util.Util.dpToPx(25));
        txtMessage.setUseSystemDefault(isMessageListView);
        txtMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, messageTextSize);




        // A 16dp square shared by the send tick and the translate button.
        int confirmImageHeightWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, ctx.getResources().getDisplayMetrics());
        //processing confirm send image
        ImageView confirmSend = new ImageView(ctx);
        confirmSend.setId(R.id.confirm_send);

        FrameLayout.LayoutParams lpd = new FrameLayout.LayoutParams(confirmImageHeightWidth, confirmImageHeightWidth);
        lpd.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        // Like the date, the tick gets a wider end margin for viewType 17 (15dp) and a 10dp bottom
        // margin for viewType 2; all other types use 5dp for both.
        lpd.setMargins(ChatUtils.dpToPx(5), 0,
                viewType == 17 ? ChatUtils.dpToPx(15) : ChatUtils.dpToPx(5),
                viewType == 2 ? ChatUtils.dpToPx(10) : ChatUtils.dpToPx(5));
        confirmSend.setLayoutParams(lpd);

        // Attached only for viewType 17. It is disabled, neither focusable nor selectable, and has
        // no movement method, so it shows text without letting the user edit or scroll it. It
        // starts at 44sp, bold and centred. The max height of 150 and the min text size of 60 are
        // passed as plain numbers with no dp conversion.
        AutoFitEditText txtMessageAutoFitText = new AutoFitEditText(ctx);
        txtMessageAutoFitText.setId(R.id.card);
        txtMessageAutoFitText.setTextIsSelectable(false);
        txtMessageAutoFitText.setEnabled(false);
        txtMessageAutoFitText.setTypeface(txtMessageAutoFitText.getTypeface(), Typeface.BOLD);
        int messagePadding = ChatUtils.dpToPx(10);
        txtMessageAutoFitText.setPadding(messagePadding, messagePadding, messagePadding, messagePadding);
        txtMessageAutoFitText.setBackgroundColor(ctx.getResources().getColor(android.R.color.transparent));
        txtMessageAutoFitText.setGravity(Gravity.CENTER);
        txtMessageAutoFitText.setTextColor(ctx.getResources().getColor(R.color.textColor));
        txtMessageAutoFitText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 44);
        txtMessageAutoFitText.setFocusableInTouchMode(false);
        txtMessageAutoFitText.setFocusable(false);
        txtMessageAutoFitText.setEnableSizeCache(false);
        txtMessageAutoFitText.setMovementMethod(null);
        txtMessageAutoFitText.setMaxHeight(150);
        txtMessageAutoFitText.setMinTextSize(60);

        // Converting -1dp gives a negative margin. With ALIGN_BOTTOM on the card, a negative
        // bottom margin lets the translate button reach 1dp past the card's bottom edge, which is
        // 2px at density 2.0.
        int translateBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -1, ctx.getResources().getDisplayMetrics());
        int translateButtonPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, ctx.getResources().getDisplayMetrics());
        ImageView translateButton = new ImageView(ctx);
        translateButton.setId(R.id.iv_translate);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(confirmImageHeightWidth, confirmImageHeightWidth);
        // Both rules name R.id.cardView, so they only take effect when the button is a sibling of
        // the card in contentLayout, as in the default, 17 and 18 cases.
        params.addRule(RelativeLayout.ALIGN_END, R.id.cardView);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.cardView);
        params.setMargins(0, 0, 0, translateBottomMargin);
        translateButton.setLayoutParams(params);
        translateButton.setPadding(translateButtonPadding, translateButtonPadding, translateButtonPadding, translateButtonPadding);

        // View.setElevation exists only from Lollipop on, hence the version check; the value 1 is
        // in pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            translateButton.setElevation(1);
        }
        // Every case except 15 attaches cardView to a parent. Each case also chooses the parents
        // for messageDate, confirmSend, txtMessage and translateButton. A view can have only one
        // parent, so each of these may be added at most once per case; a second addView throws
        // IllegalStateException. Any viewType without a case, such as 5, takes the default text
        // layout.
        switch (viewType) {
            // image attachment; 21 shows it at a fixed size without the share button
            case 2:
            case 21:
                contentLayout.addView(cardView);
                // isTransparent is true only for 21. It fixes the image at a 150dp square and
                // hides the share button.
                boolean isTransparent = viewType == 21;

                SquareImageView imageAttach = new SquareImageView(ctx);
                imageAttach.setId(R.id.imageAttach);

                // For viewType 2 the image wraps its content. adjustViewBounds, together with the
                // 250dp width cap and 300dp height cap, limits its size while keeping the aspect
                // ratio.
                FrameLayout.LayoutParams flp3 = new FrameLayout.LayoutParams(isTransparent ? ChatUtils.dpToPx(150) : WRAP_CONTENT, isTransparent ? ChatUtils.dpToPx(150) : WRAP_CONTENT);
                flp3.setMargins(ChatUtils.dpToPx(4), ChatUtils.dpToPx(4), ChatUtils.dpToPx(4), ChatUtils.dpToPx(4));
                imageAttach.setLayoutParams(flp3);
                imageAttach.setMaxHeight(ChatUtils.dpToPx(300));
                imageAttach.setMaxWidth(ChatUtils.dpToPx(250));
                imageAttach.setAdjustViewBounds(true);

                // The image joins cardContent below the hidden reply block. The date and tick go
                // straight into cardView, so they are drawn over the card's bottom corner.
                cardContent.addView(imageAttach);

                cardView.addView(messageDate);
                cardView.addView(confirmSend);

                // Inside the card the date keeps FrameLayout params, so this cast holds. Gravity
                // changes from BOTTOM|RIGHT to END|BOTTOM so it follows layout direction, and the
                // card drawable gives the date a background over the image.
                FrameLayout.LayoutParams lpd4 = (FrameLayout.LayoutParams) messageDate.getLayoutParams();
                lpd4.gravity = (Gravity.END | Gravity.BOTTOM);
                messageDate.setLayoutParams(lpd4);
                messageDate.setBackgroundResource(R.drawable.card);

                ImageButton shareOrDownloadImage = new ImageButton(ctx);
                shareOrDownloadImage.setId(R.id.share_or_download_image);

                // A 35dp round button, vertically centred in contentLayout with a 10dp end margin;
                // it is visible for viewType 2 and GONE for 21.
                RelativeLayout.LayoutParams rlParams2 = new RelativeLayout.LayoutParams(ChatUtils.dpToPx(35), ChatUtils.dpToPx(35));
                rlParams2.addRule(RelativeLayout.CENTER_VERTICAL);
                rlParams2.setMargins(0, 0, ChatUtils.dpToPx(10), 0);
                shareOrDownloadImage.setLayoutParams(rlParams2);
                shareOrDownloadImage.setBackgroundResource(R.drawable.oval_btn_light_selector);
                shareOrDownloadImage.setVisibility(isTransparent ? View.GONE : View.VISIBLE);

                contentLayout.addView(shareOrDownloadImage);

                break;
            // e-mail chip with the date beside it
            case 4:
                contentLayout.addView(cardView);
                // INVISIBLE rather than GONE keeps the card in the layout but unseen, so the
                // e-mail chip row shows in its place. The send tick added to this card later is
                // hidden along with it.
                cardView.setVisibility(View.INVISIBLE);

                LinearLayout emailContent = new LinearLayout(ctx);
                emailContent.setId(R.id.content_item);
                emailContent.setOrientation(LinearLayout.HORIZONTAL);
                RelativeLayout.LayoutParams lpEmailContent = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                emailContent.setLayoutParams(lpEmailContent);
                // The rule is added after setLayoutParams, but on the same params object, so it
                // still applies when layout runs.
                lpEmailContent.addRule(RelativeLayout.BELOW, R.id.txt_name);
                contentLayout.addView(emailContent);

                LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflating with a null root drops the XML root's layout_ attributes, so the chip
                // gets default LinearLayout params from addView.
                emailContent.addView(inflater.inflate(R.layout.chip_view_email, null));

                messageDate.setTextColor(ThemeColors.gray5);
                // This addView turns the date's FrameLayout params into LinearLayout params, which
                // is why the cast below must come after it. Gravity BOTTOM then lines the date up
                // with the bottom of the chip.
                emailContent.addView(messageDate);

                LinearLayout.LayoutParams lpEmailDate = (LinearLayout.LayoutParams) messageDate.getLayoutParams();
                lpEmailDate.gravity = Gravity.BOTTOM;
                messageDate.setLayoutParams(lpEmailDate);

                // Sets the same params the tick already has, then puts it into the invisible card.
                confirmSend.setLayoutParams(lpd);
                cardView.addView(confirmSend);
                break;
            // audio player
            case 6:
                // Audio sizes: 10dp side padding, 5dp top padding, a 35dp play button, 5dp gaps,
                // and 8dp of extra space above the date.
                int paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, ctx.getResources().getDisplayMetrics());
                int paddingInlineSmall = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, ctx.getResources().getDisplayMetrics());
                int playPauseWidthHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, ctx.getResources().getDisplayMetrics());
                int chronoMarginEnd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, ctx.getResources().getDisplayMetrics());
                int audioDatePaddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, ctx.getResources().getDisplayMetrics());

                contentLayout.addView(cardView);

                // The audio row goes straight into cardView next to cardContent, and the send tick
                // is added after it.
                RelativeLayout audioContainer = new RelativeLayout(ctx);
                audioContainer.setPadding(paddingTop, paddingInlineSmall, paddingTop, 0);
                audioContainer.setLayoutParams(new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

                cardView.addView(audioContainer);
                cardView.addView(confirmSend);


                // The play button, chronometer and seek bar form a start-to-end chain. The
                // chronometer is END_OF the button and the seek bar is END_OF the chronometer with
                // MATCH_PARENT width, so the seek bar takes the rest of the row.
                ImageButton playPause = new ImageButton(ctx);
                playPause.setId(R.id.playPause);
                playPause.setPadding(ChatUtils.dpToPx(10), ChatUtils.dpToPx(5), ChatUtils.dpToPx(10), ChatUtils.dpToPx(5));
                RelativeLayout.LayoutParams rlParamsPlayPause = new RelativeLayout.LayoutParams(playPauseWidthHeight, playPauseWidthHeight);
                playPause.setLayoutParams(rlParamsPlayPause);

                audioContainer.addView(playPause);

                Chronometer chronoPlay = new Chronometer(ctx);
                chronoPlay.setId(R.id.chronoPlay);
                RelativeLayout.LayoutParams rlParams3 = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                rlParams3.addRule(RelativeLayout.CENTER_VERTICAL);
                rlParams3.addRule(RelativeLayout.END_OF, R.id.playPause);
                rlParams3.setMarginStart(chronoMarginEnd);
                chronoPlay.setLayoutParams(rlParams3);

                audioContainer.addView(chronoPlay);

                SeekBar seekPlay = new SeekBar(ctx);

                seekPlay.setId(R.id.seekBar);

                RelativeLayout.LayoutParams rlParams4 = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                rlParams4.setMarginStart(chronoMarginEnd);
                rlParams4.addRule(RelativeLayout.CENTER_VERTICAL);
                rlParams4.addRule(RelativeLayout.END_OF, R.id.chronoPlay);
                seekPlay.setLayoutParams(rlParams4);

                audioContainer.addView(seekPlay);
                // After this addView the date's params are RelativeLayout params. The date goes
                // below the seek bar at the end edge, and its top padding is raised to 8dp.
                audioContainer.addView(messageDate);

                RelativeLayout.LayoutParams rlParams55 = (RelativeLayout.LayoutParams) messageDate.getLayoutParams();
                rlParams55.addRule(RelativeLayout.BELOW, R.id.seekBar);
                rlParams55.addRule(RelativeLayout.ALIGN_PARENT_END);

                messageDate.setLayoutParams(rlParams55);

                messageDate.setPadding(paddingTinny, audioDatePaddingTop, paddingTinny, paddingTinny);

                break;
            // text centred in a padded card, date outside the card
            case 9:
                // Here the 10dp padding goes on cardContent, while txtMessage and confirmSend are
                // added straight to the card; messageContainer gets no children in this layout.
                int paddingAudio = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, ctx.getResources().getDisplayMetrics());
                contentLayout.addView(cardView);
                cardContent.setPadding(paddingAudio, paddingAudio, paddingAudio, paddingAudio);
                cardView.addView(confirmSend);
                cardView.addView(txtMessage);
                txtMessage.setGravity(Gravity.CENTER_VERTICAL);
                // The date goes into contentLayout, outside the card, with converted params and no
                // RelativeLayout rules.
                contentLayout.addView(messageDate);//txt Message date
                break;
            // file attachment
            case 14:
                // File row sizes: a 35dp icon and download button, a 10dp icon start margin and
                // button end margin, and a 63dp start margin for the texts. With the icon starting
                // at 10dp and 35dp wide, the title starts 18dp past the icon's end.
                int contentPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, ctx.getResources().getDisplayMetrics());
                int fileImageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, ctx.getResources().getDisplayMetrics());
                int downloadakageImageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, ctx.getResources().getDisplayMetrics());
                int fileImageMargins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, ctx.getResources().getDisplayMetrics());
                int titleMarginStart = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 63, ctx.getResources().getDisplayMetrics());
                int imageMarginStart = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, ctx.getResources().getDisplayMetrics());
                int imageMMarginEnd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, ctx.getResources().getDisplayMetrics());


                contentLayout.addView(cardView);

                RelativeLayout fileContent = new RelativeLayout(ctx);

                fileContent.setPadding(contentPadding, contentPadding, contentPadding, contentPadding);
                fileContent.setLayoutParams(new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

                cardView.addView(fileContent);
                cardView.addView(confirmSend);

                ImageView fileIcon = new ImageView(ctx);

                fileIcon.setId(R.id.fileIcon);
                RelativeLayout.LayoutParams rlParams5 = new RelativeLayout.LayoutParams(fileImageSize, fileImageSize);
                rlParams5.setMarginStart(imageMarginStart);
                fileIcon.setLayoutParams(rlParams5);
                fileContent.addView(fileIcon);

                // Title and subtitle share the 63dp start margin, so they line up in a column
                // beside the icon, with the subtitle BELOW the title.
                TextView fileTitle = new TextView(ctx);
                CalligraphyUtils.applyFontToTextView(ctx, fileTitle, "fonts/MyriadPro-Regular.ttf");
                fileTitle.setId(R.id.title);
                fileTitle.setTypeface(fileTitle.getTypeface(), Typeface.BOLD);
                fileTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                fileTitle.setTextColor(ThemeColors.gray5);

                RelativeLayout.LayoutParams rlParams6 = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                rlParams6.setMargins(titleMarginStart, 0, 0, 0);
                fileTitle.setLayoutParams(rlParams6);

                fileContent.addView(fileTitle);

                TextView fileSubtitle = new TextView(ctx);
                CalligraphyUtils.applyFontToTextView(ctx, fileSubtitle, "fonts/MyriadPro-Regular.ttf");
                fileSubtitle.setId(R.id.sub_sub_title);
                fileSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                fileSubtitle.setTextColor(ThemeColors.gray5);

                RelativeLayout.LayoutParams rlParams7 = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                rlParams7.addRule(RelativeLayout.BELOW, R.id.title);
                rlParams7.setMargins(titleMarginStart, 0, 0, 0);
                fileSubtitle.setLayoutParams(rlParams7);


                fileContent.addView(fileSubtitle);

                // The download button is pinned to the end and vertically centred. The date sits
                // below the title and ends where the button starts.
                ImageButton downloadFile = new ImageButton(ctx);
                downloadFile.setId(R.id.download);
                downloadFile.setBackgroundResource(R.drawable.oval_btn_selector);
                RelativeLayout.LayoutParams rlParamsDowload = new RelativeLayout.LayoutParams(downloadakageImageSize, downloadakageImageSize);
                rlParamsDowload.addRule(RelativeLayout.ALIGN_PARENT_END);
                rlParamsDowload.addRule(RelativeLayout.CENTER_VERTICAL);
                rlParamsDowload.setMarginEnd(imageMMarginEnd);
                downloadFile.setLayoutParams(rlParamsDowload);
                fileContent.addView(downloadFile);

                fileContent.addView(messageDate);

                RelativeLayout.LayoutParams rlParamsDate = (RelativeLayout.LayoutParams) messageDate.getLayoutParams();
                rlParamsDate.addRule(RelativeLayout.BELOW, R.id.title);
                rlParamsDate.addRule(RelativeLayout.START_OF, R.id.download);
                messageDate.setLayoutParams(rlParamsDate);

                // Sets the tick's existing frame params again; it was already added to the card
                // above.
                confirmSend.setLayoutParams(lpd);

                break;
            // back button, title and a scrollable list of chips
            case 15:
                // This type uses no card. A back button, a title END_OF it and a chip list END_OF
                // the title share one line inside contentLayout. The shared card, date, tick and
                // message text are never attached.
                ImageButton back = new ImageButton(ctx);
                back.setId(R.id.back);
                RelativeLayout.LayoutParams lpButtonBack = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                lpButtonBack.addRule(RelativeLayout.CENTER_VERTICAL);
                back.setLayoutParams(lpButtonBack);
                contentLayout.addView(back);


                int titlePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, ctx.getResources().getDisplayMetrics());
                int titleStartMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, ctx.getResources().getDisplayMetrics());

                TextView title = new TextView(ctx);
                CalligraphyUtils.applyFontToTextView(ctx, title, "fonts/MyriadPro-Regular.ttf");
                title.setId(R.id.title);
                title.setPadding(0, titlePadding, 0, titlePadding);
                title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                RelativeLayout.LayoutParams lpIce = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                lpIce.addRule(RelativeLayout.END_OF, R.id.back);
                lpIce.setMarginStart(titleStartMargin);
                lpIce.addRule(RelativeLayout.CENTER_VERTICAL);
                title.setLayoutParams(lpIce);
                contentLayout.addView(title);

                // The chip container's maximum height is set to 150dp, which is 300px at density
                // 2.0.
                int containerHeightChips = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, ctx.getResources().getDisplayMetrics());

                ScrollViewMaxHeight container = new ScrollViewMaxHeight(ctx);

                container.setId(R.id.container);
                container.setMaxHeight(containerHeightChips);

                RelativeLayout.LayoutParams lpScroll = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                lpScroll.addRule(RelativeLayout.END_OF, R.id.title);

                container.setLayoutParams(lpScroll);

                contentLayout.addView(container);

                int chipsPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, ctx.getResources().getDisplayMetrics());

                // 8dp of padding above and below. No layout manager or adapter is set here, and a
                // RecyclerView lays out nothing until it has both.
                RecyclerView chipsRecycler = new RecyclerView(ctx);
                chipsRecycler.setPadding(0, chipsPadding, 0, chipsPadding);
                chipsRecycler.setId(R.id.chips_recycler);
                chipsRecycler.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

                container.addView(chipsRecycler);

                break;
            // raised card with auto-fitting text
            case 17:
                // The card gets 6px of elevation instead of the flat default. The auto-fit text
                // goes into the card with the date and tick, and the translate button aligns to
                // the card's bottom end from contentLayout.
                cardView.setCardElevation(6);
                contentLayout.addView(cardView);

                cardView.addView(messageDate);
                cardView.addView(confirmSend);
                cardView.addView(txtMessageAutoFitText);
                contentLayout.addView(translateButton);
                break;
            case 18:
                // The text and date go in the message frame, but the tick is added to
                // contentLayout next to the card rather than inside it.
                contentLayout.addView(cardView);
                contentLayout.addView(confirmSend);
                contentLayout.addView(translateButton);

                messageContainer.addView(messageDate);
                messageContainer.addView(txtMessage);
                break;
            // card followed by a scrollable list of results
            case 19:
                // Rebuilds contee around a new rl_card wrapper. removeAllViews detaches
                // contentLayout so it can be added to the wrapper, since addView throws if a view
                // still has a parent. icon_front is re-added first, so it comes before the wrapper
                // again.
                RelativeLayout card = new RelativeLayout(ctx);
                card.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

                card.setId(R.id.rl_card);

                contee.removeAllViews();

                contee.addView(icon_front);
                contee.addView(card);

                card.addView(contentLayout);

                contentLayout.addView(cardView);

                // ALIGN_PARENT_START pins the card to the start of contentLayout. This is the
                // params object made earlier, so the BELOW txt_name rule and the 10dp margins stay
                // in force.
                rlCardParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                cardView.setLayoutParams(rlCardParams);

                // The results container gets a 350dp maximum height and is placed BELOW the card.
                int containerHeightCard = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 350, ctx.getResources().getDisplayMetrics());

                ScrollViewMaxHeight containerCards = new ScrollViewMaxHeight(ctx);

                containerCards.setId(R.id.container);
                containerCards.setMaxHeight(containerHeightCard);

                RelativeLayout.LayoutParams lpScrollCard = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                lpScrollCard.addRule(RelativeLayout.BELOW, R.id.cardView);

                containerCards.setLayoutParams(lpScrollCard);

                contentLayout.addView(containerCards);

                int chipsPaddingCard = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, ctx.getResources().getDisplayMetrics());

                // Same setup as the chip list: 8dp of vertical padding, with no layout manager or
                // adapter yet.
                RecyclerView cardsRecycler = new RecyclerView(ctx);

                cardsRecycler.setPadding(0, chipsPaddingCard, 0, chipsPaddingCard);
                cardsRecycler.setId(R.id.result_post_recycler);
                cardsRecycler.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

                containerCards.addView(cardsRecycler);

                // As in the default case, the date and text share the message frame inside the
                // card; this layout has no tick and no translate button.
                messageContainer.addView(messageDate);
                messageContainer.addView(txtMessage);
                break;
            default:
                // Plain text layout: the date and text share the message frame, and the tick sits
                // in the card's bottom right corner. The translate button aligns to the card's
                // bottom end from contentLayout.
                contentLayout.addView(cardView);
                messageContainer.addView(messageDate);
                messageContainer.addView(txtMessage);
                cardView.addView(confirmSend);
                contentLayout.addView(translateButton);
                break;
        }

        // Selection overlay in the accent colour at 20% alpha, INVISIBLE until the caller shows
        // it. It is added last so it draws over the icon and content. Its rules ask for a span
        // from the top of contee down to the bottom of rl_content.
        View mRippleContainerSelect = new View(ctx);
        RelativeLayout.LayoutParams rlParamsRippleSelect = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        rlParamsRippleSelect.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.rl_content);
        rlParamsRippleSelect.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mRippleContainerSelect.setLayoutParams(rlParamsRippleSelect);
        mRippleContainerSelect.setId(R.id.rl_container_select);
        mRippleContainerSelect.setBackgroundColor(ctx.getResources().getColor(R.color.colorAccent));
        mRippleContainerSelect.setAlpha(.2f);
        mRippleContainerSelect.setVisibility(View.INVISIBLE);

        contee.addView(mRippleContainerSelect);


        return rl;
    }
    //ContactItem
    public static View createContactItemView(Context ctx, boolean isQuickContact) {
        // Quick contacts get a larger variant: a 40dp avatar, 20sp name, 16sp phone line and 10dp
        // vertical margins, against 35dp, 14sp, 12sp and 8dp otherwise.
        int imageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isQuickContact ? 40 : 35, ctx.getResources().getDisplayMetrics());
        int marginSmall = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, ctx.getResources().getDisplayMetrics());
        int textSize = isQuickContact ? 20 : 14;
        int escSpace = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isQuickContact ? 10 : 8, ctx.getResources().getDisplayMetrics());
        int textSecondary = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, ctx.getResources().getDisplayMetrics());

        LinearLayout mainContainer = new LinearLayout(ctx);
        mainContainer.setId(R.id.content);
        mainContainer.setOrientation(LinearLayout.VERTICAL);
        // AbsListView.LayoutParams suit a ListView or GridView parent for this row.
        mainContainer.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout container = new LinearLayout(ctx);
        container.setId(R.id.id_contact_list);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        mainContainer.addView(container);

        // A square avatar of imageSize, 16dp from the start and vertically centred in the row.
        MaterialLetterIcon imageContact = new MaterialLetterIcon(ctx);
        imageContact.setId(R.id.avatar);
        LinearLayout.LayoutParams picParams = new LinearLayout.LayoutParams(imageSize, imageSize);
        picParams.gravity = Gravity.CENTER_VERTICAL;
        picParams.setMargins(marginSmall, 0, 0, 0);
        imageContact.setLayoutParams(picParams);

        container.addView(imageContact);

        LinearLayout textContainer = new LinearLayout(ctx);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        containerParams.gravity = Gravity.CENTER_VERTICAL;
        // The text column fills the remaining width with 16dp on each side and escSpace above and
        // below, and these margins help set the row height.
        containerParams.setMargins(marginSmall, escSpace, marginSmall, escSpace);
        textContainer.setLayoutParams(containerParams);

        container.addView(textContainer);

        TextView name = new TextView(ctx);
        name.setId(R.id.label);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        name.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        textContainer.addView(name);

        TextView phone = new TextView(ctx);
        // Context.getColor exists only from API 23, so on older devices the phone line keeps the
        // default text colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            phone.setTextColor(ctx.getColor(R.color.gray_active_icon));
        }
        phone.setId(R.id.info);
        phone.setTextSize(TypedValue.COMPLEX_UNIT_SP, isQuickContact ? 16 : 12);
        // A 2dp gap between the name and the phone line.
        phone.setPadding(0, textSecondary, 0, 0);
        phone.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        textContainer.addView(phone);
        return mainContainer;
    }

    /**
     * Returns a ScrollView inflated from scroll_content, with a RelativeLayout page inside it. The
     * page holds a vertical ll_content column padded 26dp at the top and an ll_btns area BELOW it.
     * A ScrollView accepts no more than one direct child, so further views belong in ll_content or
     * ll_btns.
     */
    public static ScrollView createScrollContainerView(Context ctx) {
        int headerBackdropHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26, ctx.getResources().getDisplayMetrics());
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView content = (ScrollView) inflater.inflate(R.layout.scroll_content, null);

        RelativeLayout rl = new RelativeLayout(ctx);
        rl.setId(R.id.rl_content);
        rl.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        content.addView(rl);

        LinearLayout ll2 = new LinearLayout(ctx);
        ll2.setId(R.id.ll_content);
        ll2.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        ll2.setOrientation(LinearLayout.VERTICAL);
        // The 26dp top padding leaves the top of the column empty.
        ll2.setPadding(0, headerBackdropHeight, 0, 0);
        rl.addView(ll2);

        RelativeLayout ll = new RelativeLayout(ctx);
        ll.setId(R.id.ll_btns);
        RelativeLayout.LayoutParams rl0 = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        rl0.addRule(RelativeLayout.BELOW, R.id.ll_content);
        ll.setLayoutParams(rl0);
        rl.addView(ll);
        return content;
    }

    /**
     * Stacks a 5dp status_conexion strip, the rl_btns area and the emails_list RecyclerView from
     * top to bottom, with a progress item centred over all of them.
     */
    public static View createEmailsListView(Context ctx) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int conexionStatusHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, ctx.getResources().getDisplayMetrics());

        RelativeLayout mainContent = new RelativeLayout(ctx);
        mainContent.setId(R.id.content);
        mainContent.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        View conexionStatus = new View(ctx);
        conexionStatus.setId(R.id.status_conexion);
        conexionStatus.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, conexionStatusHeight));
        mainContent.addView(conexionStatus);

        RelativeLayout btnsContent = new RelativeLayout(ctx);
        btnsContent.setId(R.id.rl_btns);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, R.id.status_conexion);
        btnsContent.setLayoutParams(params);
        mainContent.addView(btnsContent);

        RecyclerView rv = new RecyclerView(ctx);
        rv.setId(R.id.emails_list);
        RelativeLayout.LayoutParams rlw = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rlw.addRule(RelativeLayout.BELOW, R.id.rl_btns);
        rv.setLayoutParams(rlw);
        // clipToPadding false lets items scroll into the list's padding area. Turning off
        // motion-event splitting sends a multi-touch gesture to one child instead of spreading it
        // across several.
        rv.setClipToPadding(false);
        rv.setMotionEventSplittingEnabled(false);

        mainContent.addView(rv);

        // Inflated with a null root, the progress item has no layout params until addView gives it
        // RelativeLayout defaults. The cast and the CENTER_IN_PARENT rule must therefore come
        // after addView, or getLayoutParams would return null.
        LinearLayout mListView = (LinearLayout) inflater.inflate(R.layout.progress_item, null);

        mainContent.addView(mListView);

        RelativeLayout.LayoutParams lvLp = (RelativeLayout.LayoutParams) mListView.getLayoutParams();
        lvLp.addRule(RelativeLayout.CENTER_IN_PARENT);

        mListView.setLayoutParams(lvLp);

        return mainContent;
    }

    /**
     * Home screen of stacked sections under a 5dp status_conexion strip: a favorites title and
     * favorite_recycler, a public-profiles title and recycler, then a chats title and
     * conversations_list, each BELOW the one before. search_result_list and the empty container
     * are large layers left INVISIBLE for the caller to show, and a progress item is centred over
     * everything.
     */
    public static View createHomeListsView(Context ctx) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int conexionStatusHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, ctx.getResources().getDisplayMetrics());

        RelativeLayout mainContent = new RelativeLayout(ctx);
        mainContent.setId(R.id.content);
        mainContent.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        View conexionStatus = new View(ctx);
        conexionStatus.setId(R.id.status_conexion);
        conexionStatus.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, conexionStatusHeight));
        mainContent.addView(conexionStatus);

        TextView titleFav = new TextView(ctx);
        titleFav.setId(R.id.title_favorites);
        titleFav.setText("Favoritos");
        // Section titles use raw-pixel padding, 30 above and 5 below, not dp.
        titleFav.setPadding(0, 30, 0, 5);
        // setTextAppearance with only a style id exists from API 23, so older devices keep the
        // default text style for these titles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            titleFav.setTextAppearance(R.style.TextAppearance_MaterialComponents_Headline6);
        }
        RelativeLayout.LayoutParams titleFavp = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // Each section title starts 20dp in from the start edge, while favorite_recycler starts
        // only 5dp in.
        titleFavp.setMarginStart(ChatUtils.dpToPx(20f));
        titleFavp.addRule(RelativeLayout.BELOW, R.id.status_conexion);
        titleFav.setLayoutParams(titleFavp);
        mainContent.addView(titleFav);

        RecyclerView rv = new RecyclerView(ctx);
        rv.setId(R.id.favorite_recycler);
        RelativeLayout.LayoutParams rlw = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rlw.addRule(RelativeLayout.BELOW, R.id.title_favorites);
        rlw.setMarginStart(ChatUtils.dpToPx(5));
        rv.setLayoutParams(rlw);
        rv.setClipToPadding(false);
        rv.setMotionEventSplittingEnabled(false);

        mainContent.addView(rv);

        TextView titlePublicProfile = new TextView(ctx);
        titlePublicProfile.setId(R.id.title_public);
        titlePublicProfile.setPadding(0, 30, 0, 5);
        titlePublicProfile.setText("Personas");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            titlePublicProfile.setTextAppearance(R.style.TextAppearance_MaterialComponents_Headline6);
        }
        RelativeLayout.LayoutParams titlePublicProfilep = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        titlePublicProfilep.setMarginStart(ChatUtils.dpToPx(20f));
        // Each section is chained to the one before with BELOW, so a recycler that wraps to zero
        // height collapses its section and pulls the next title up.
        titlePublicProfilep.addRule(RelativeLayout.BELOW, R.id.favorite_recycler);
        titlePublicProfile.setLayoutParams(titlePublicProfilep);
        mainContent.addView(titlePublicProfile);

        RecyclerView publicProfilesRecycler = new RecyclerView(ctx);
        publicProfilesRecycler.setId(R.id.public_profiles_recycler);
        RelativeLayout.LayoutParams publicProfilesRecyclerp = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        publicProfilesRecyclerp.addRule(RelativeLayout.BELOW, R.id.title_public);
        publicProfilesRecyclerp.setMarginStart(ChatUtils.dpToPx(20f));
        publicProfilesRecycler.setLayoutParams(publicProfilesRecyclerp);
        publicProfilesRecycler.setClipToPadding(false);
        publicProfilesRecycler.setMotionEventSplittingEnabled(false);

        mainContent.addView(publicProfilesRecycler);

        TextView titleChats = new TextView(ctx);
        titleChats.setId(R.id.title_chats);
        titleChats.setText("Chats");
        titleChats.setPadding(0, 30, 0, 5);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            titleChats.setTextAppearance(R.style.TextAppearance_MaterialComponents_Headline6);
        }
        RelativeLayout.LayoutParams titleChatsp = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        titleChatsp.setMarginStart(ChatUtils.dpToPx(20f));
        titleChatsp.addRule(RelativeLayout.BELOW, R.id.public_profiles_recycler);
        titleChats.setLayoutParams(titleChatsp);
        mainContent.addView(titleChats);

        RecyclerView  mRecyclerView = new RecyclerView(ctx);
        mRecyclerView.setId(R.id.conversations_list);
        RelativeLayout.LayoutParams rlw1 = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rlw1.addRule(RelativeLayout.BELOW, R.id.title_chats);
        mRecyclerView.setLayoutParams(rlw1);
        mRecyclerView.setClipToPadding(false);
        mRecyclerView.setMotionEventSplittingEnabled(false);

        mainContent.addView(mRecyclerView);

        // Declared as View but created as a RecyclerView, so the list-specific calls need the
        // casts. It fills everything below the status strip and starts INVISIBLE, so it can be
        // shown over the section lists without moving them.
        View mSearchResultList = new RecyclerView(ctx);
        mSearchResultList.setId(R.id.search_result_list);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, R.id.status_conexion);
        mSearchResultList.setLayoutParams(params);
        ((RecyclerView) mSearchResultList).setClipToPadding(false);
        ((RecyclerView) mSearchResultList).setMotionEventSplittingEnabled(false);
        mSearchResultList.setVisibility(View.INVISIBLE);

        mainContent.addView(mSearchResultList);

        // The empty-state container covers the space below favorite_recycler and starts INVISIBLE.
        // It gets the same clip and touch settings as the lists.
        RelativeLayout emptyContainer = new RelativeLayout(ctx);
        emptyContainer.setId(R.id.empty);
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        params3.addRule(RelativeLayout.BELOW, R.id.favorite_recycler);
        emptyContainer.setLayoutParams(params3);
        emptyContainer.setClipToPadding(false);
        emptyContainer.setMotionEventSplittingEnabled(false);
        emptyContainer.setVisibility(View.INVISIBLE);

        mainContent.addView(emptyContainer);

        // Same null-root inflation as in the e-mail list, so the cast again has to follow addView.
        LinearLayout mListView = (LinearLayout) inflater.inflate(R.layout.progress_item, null);

        mainContent.addView(mListView);

        RelativeLayout.LayoutParams lvLp = (RelativeLayout.LayoutParams) mListView.getLayoutParams();
        lvLp.addRule(RelativeLayout.CENTER_IN_PARENT);

        mListView.setLayoutParams(lvLp);

        return mainContent;
    }

    /**
     * A logo image 150dp tall and vertically centred, with a bold 15sp version label below it,
     * aligned to its end.
     */
    public static View createLogoHeaderView(Context ctx) {
        int logoHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, ctx.getResources().getDisplayMetrics());
        int logoPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, ctx.getResources().getDisplayMetrics());
        int versionMarginEnd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, ctx.getResources().getDisplayMetrics());


        RelativeLayout logoHeaderContent = new RelativeLayout(ctx);
        logoHeaderContent.setLayoutParams(new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        ImageView logoImage = new ImageView(ctx);
        logoImage.setId(R.id.logo);
        // 60dp of padding on every side shrinks the drawn area: a 150dp-high view leaves only 30dp
        // of height for the bitmap, which CENTER_CROP scales to fill.
        logoImage.setPadding(logoPadding, logoPadding, logoPadding, logoPadding);
        RelativeLayout.LayoutParams llParams = new RelativeLayout.LayoutParams(WRAP_CONTENT, logoHeight);
        llParams.addRule(RelativeLayout.CENTER_VERTICAL);
        logoImage.setLayoutParams(llParams);
        logoImage.setImageResource(R.drawable.siju_ima_siju_login);
        logoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logoHeaderContent.addView(logoImage);

        TextView version = new TextView(ctx);
        version.setId(R.id.version);
        version.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        CalligraphyUtils.applyFontToTextView(ctx, version, "fonts/MyriadPro-Regular.ttf");
        version.setTypeface(version.getTypeface(), Typeface.BOLD);

        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        rlParams.addRule(RelativeLayout.ALIGN_END, R.id.logo);
        rlParams.addRule(RelativeLayout.BELOW, R.id.logo);
        // The label's end edge sits 60dp inside the logo's end, matching the logo's 60dp end
        // padding, so the text ends under the edge of the drawn image.
        rlParams.setMarginEnd(versionMarginEnd);
        version.setLayoutParams(rlParams);
        logoHeaderContent.addView(version);

        return logoHeaderContent;
    }

    /**
     * A full-size RelativeLayout holding a single vertical R.id.content column that fills it.
     */
    public static View createEmptyContainerView(Context ctx) {
        RelativeLayout rl = new RelativeLayout(ctx);
        rl.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout content = new LinearLayout(ctx);
        content.setId(R.id.content);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        rl.addView(content);
        return rl;
    }

    /**
     * One option row: a 36dp icon pinned to the end of the row, and the option text filling the
     * space START_OF it, vertically centred and held to one line.
     */
    public static View createOptionRowView(Context context) {
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, context.getResources().getDisplayMetrics());
        int iconPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        int inlineSmall = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        LinearLayout content = new LinearLayout(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setLayoutParams(lp);

        RelativeLayout imageBackdrop = new RelativeLayout(context);
        imageBackdrop.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        content.addView(imageBackdrop);


        ImageView optionIcon = new ImageView(context);
        optionIcon.setId(R.id.icon);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(iconSize, iconSize);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_END);
        // 10dp of padding on each side of the 36dp icon leaves 16dp for the image, which
        // CENTER_INSIDE scales down to fit without cropping.
        optionIcon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        optionIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        optionIcon.setLayoutParams(lp2);

        imageBackdrop.addView(optionIcon);

        TextView optionText = new TextView(context);
        CalligraphyUtils.applyFontToTextView(context, optionText, "fonts/MyriadPro-Regular.ttf");
        optionText.setId(R.id.option);
        // Not focusable, so the text does not take focus away from the row.
        optionText.setFocusable(false);
        optionText.setPadding(inlineSmall, 0, inlineSmall, 0);
        optionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        RelativeLayout.LayoutParams trparams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        trparams.addRule(RelativeLayout.START_OF, R.id.icon);
        trparams.addRule(RelativeLayout.CENTER_VERTICAL);
        optionText.setLayoutParams(trparams);
        optionText.setMaxLines(1);

        imageBackdrop.addView(optionText);

        return content;
    }

    /**
     * Wraps a scrolling options list in a CardView that is vertically centred, with 40dp margins,
     * inside a full-width parent_layout. The llInsideScrollViewInMessageOption column starts
     * empty.
     */
    public static View createMessageOptionsCard(Context context) {
        int halfLargeRoundPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, context.getResources().getDisplayMetrics());
        int mediumPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
        int cardCornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());

        RelativeLayout content = new RelativeLayout(context);
        content.setId(R.id.parent_layout);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        content.setLayoutParams(lp);

        CardView card = new CardView(context);
        card.setId(R.id.content);
        // A clickable card consumes the taps that land on it, so they do not reach parent_layout
        // behind it.
        card.setClickable(true);
        card.setRadius(cardCornerRadius);
        card.setUseCompatPadding(false);
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);


        rl.setMargins(mediumPadding, mediumPadding, mediumPadding, mediumPadding);
        rl.addRule(RelativeLayout.CENTER_VERTICAL);
        card.setLayoutParams(rl);

        content.addView(card);

        RelativeLayout content2 = new RelativeLayout(context);
        content2.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        card.addView(content2);

        ScrollView cardOptions = new ScrollView(context);
        cardOptions.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        content2.addView(cardOptions);

        LinearLayout options = new LinearLayout(context);
        options.setId(R.id.llInsideScrollViewInMessageOption);
        options.setOrientation(LinearLayout.VERTICAL);
        options.setLayoutParams(new RelativeLayout.LayoutParams(WRAP_CONTENT, halfLargeRoundPadding));
        cardOptions.addView(options);

        return content;
    }

    /**
     * A CardView with 15px corners and 3dp margins, vertically centred, holding one 100dp square
     * image with id R.id.image.
     */
    public static View createImageCardView(Context context) {
        CardView card = new CardView(context);
        card.setRadius(15);
        card.setUseCompatPadding(false);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.setMargins(ChatUtils.dpToPx(3), ChatUtils.dpToPx(3), ChatUtils.dpToPx(3), ChatUtils.dpToPx(3));
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        card.setLayoutParams(lp);

        ImageView image = new ImageView(context);
        image.setId(R.id.image);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ChatUtils.dpToPx(100), ChatUtils.dpToPx(100));
        lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        image.setLayoutParams(lp2);
        card.addView(image);

        return card;
    }

    /**
     * A tile with a 60dp icon on the bg_botton_rectangle_blue drawable, horizontally centred, and
     * a 12sp name of up to three lines centred below it. AbsListView params suit a ListView or
     * GridView parent.
     */
    public static View createIconNameView(Context context) {
        int iconWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());
        int iconPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        int inlineSmall = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, context.getResources().getDisplayMetrics());

        RelativeLayout container = new RelativeLayout(context);
        container.setPadding(inlineSmall, inlineSmall, inlineSmall, inlineSmall);
        container.setId(R.id.container);
        container.setLayoutParams(new AbsListView.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

        ImageView icon = new ImageView(context);
        icon.setId(R.id.icon);
        icon.setBackgroundResource(R.drawable.bg_botton_rectangle_blue);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iconWidth, iconWidth);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // With 10dp of padding on each side, the image gets 40dp of the 60dp square.
        icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        icon.setLayoutParams(params);
        container.addView(icon);

        TextView name = new TextView(context);
        CalligraphyUtils.applyFontToTextView(context, name, "fonts/MyriadPro-Regular.ttf");
        name.setId(R.id.name);
        name.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        RelativeLayout.LayoutParams tvPar = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        tvPar.addRule(RelativeLayout.BELOW, R.id.icon);
        tvPar.addRule(RelativeLayout.CENTER_HORIZONTAL);
        name.setLayoutParams(tvPar);
        name.setMaxLines(3);
        container.addView(name);

        return container;
    }

    /**
     * A row with a 50dp icon vertically centred at the start, a 20sp title END_OF it and a 16sp
     * description below the title. Title and description both start 20dp past the icon, and all
     * three views get small padding.
     */
    public static View createSubscriptionTypeView(Context context) {

        int inlineSmall = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        int iconWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
        int escSpace = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());

        RelativeLayout rl = new RelativeLayout(context);
        rl.setId(R.id.subscriptions_type_content);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rl.setPadding(inlineSmall, inlineSmall, inlineSmall, inlineSmall);
        rl.setLayoutParams(param);

        // Resolves the theme's selectableItemBackground attribute to a drawable resource id, so
        // the row shows the theme's standard pressed feedback.
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                outValue, true);
        rl.setBackgroundResource(outValue.resourceId);

        ImageView icon = new ImageView(context);
        icon.setId(R.id.ico_type);
        icon.setBackgroundResource(R.drawable.bg_botton_rectangle_blue);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iconWidth, iconWidth);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        icon.setPadding(inlineSmall, inlineSmall, inlineSmall, inlineSmall);
        icon.setLayoutParams(params);
        rl.addView(icon);

        TextView type = new TextView(context);
        CalligraphyUtils.applyFontToTextView(context, type, "fonts/MyriadPro-Regular.ttf");
        type.setId(R.id.title_type);
        type.setPadding(escSpace, escSpace, escSpace, escSpace);
        type.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        RelativeLayout.LayoutParams tvPar = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        tvPar.addRule(RelativeLayout.END_OF, R.id.ico_type);
        tvPar.setMarginStart(width);
        type.setLayoutParams(tvPar);
        rl.addView(type);

        TextView description = new TextView(context);
        CalligraphyUtils.applyFontToTextView(context, description, "fonts/MyriadPro-Regular.ttf");
        description.setId(R.id.description_type);
        description.setPadding(escSpace, escSpace, escSpace, escSpace);
        description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        RelativeLayout.LayoutParams description0 = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        description0.setMarginStart(width);
        description0.addRule(RelativeLayout.BELOW, R.id.title_type);
        description0.addRule(RelativeLayout.END_OF, R.id.ico_type);
        description.setLayoutParams(description0);
        rl.addView(description);


        return rl;
    }

    /**
     * A 90dp-wide vertical column: a CardView with 25px corners holding an 80dp image with id
     * R.id.icon_front, and below it a bold 15sp name, single-line and centred.
     */
    public static View createPublicProfileItemView(Context context) {
        int escSpace = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());

        LinearLayout contentPn = new LinearLayout(context);
        contentPn.setId(R.id.public_profile_item);
        // The 90dp width bounds the name: setSingleLine with end ellipsizing trims any name wider
        // than the column.
        RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(ChatUtils.dpToPx(90), WRAP_CONTENT);
        contentPn.setOrientation(LinearLayout.VERTICAL);
        contentPn.setGravity(Gravity.CENTER);

        lp0.setMargins(0, escSpace, 0, escSpace);

        contentPn.setLayoutParams(lp0);

        CardView card = new CardView(context);
        card.setRadius(25f);
        card.setUseCompatPadding(false);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.setMargins(ChatUtils.dpToPx(3), ChatUtils.dpToPx(3), ChatUtils.dpToPx(3), ChatUtils.dpToPx(8));
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        card.setLayoutParams(lp);

        ImageView icon = new ImageView(context);
        icon.setId(R.id.icon_front);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ChatUtils.dpToPx(80), ChatUtils.dpToPx(80));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        icon.setLayoutParams(params);
        card.addView(icon);

        contentPn.addView(card);


        EmojiTextView name = new EmojiTextView(context);
        name.setId(R.id.name);
        name.setSingleLine();
        CalligraphyUtils.applyFontToTextView(context, name, "fonts/MyriadPro-Regular.ttf");
        name.setTypeface(name.getTypeface(), Typeface.BOLD);

        LinearLayout.LayoutParams tvPar = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        tvPar.gravity = (Gravity.CENTER_HORIZONTAL);
        name.setLayoutParams(tvPar);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        name.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        name.setTextColor(ThemeColors.gray5);

        contentPn.addView(name);

        return contentPn;
    }

    /**
     * A tile with a 52dp icon_front slot, empty here, above a bold single-line name that is
     * ellipsized at the end.
     */
    public static View createFavoriteItemView(Context context) {
        int escSpace = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, context.getResources().getDisplayMetrics());
        // These sizes are converted as SP, so they scale with the user's font size as well as
        // density. The column is 60 + 5 + 5 = 70sp wide, which is 140px at density 2.0 and font
        // scale 1.
        int sizeThumb = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 60, context.getResources().getDisplayMetrics());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 5, context.getResources().getDisplayMetrics());

        LinearLayout contentd = new LinearLayout(context);
        contentd.setId(R.id.favorite_item);
        RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(sizeThumb + padding + padding, WRAP_CONTENT);
        contentd.setOrientation(LinearLayout.VERTICAL);
        contentd.setGravity(Gravity.CENTER);

        lp0.setMargins(width, escSpace, width, escSpace);

        contentd.setLayoutParams(lp0);

        RelativeLayout backdrop = new RelativeLayout(context);
        // The 52dp backdrop is a plain RelativeLayout with no child, found by R.id.icon_front.
        backdrop.setLayoutParams(new RelativeLayout.LayoutParams(ChatUtils.dpToPx(52), ChatUtils.dpToPx(52)));

        backdrop.setId(R.id.icon_front);

        contentd.addView(backdrop);

        EmojiTextView name = new EmojiTextView(context);
        name.setId(R.id.name);
        name.setSingleLine();
        CalligraphyUtils.applyFontToTextView(context, name, "fonts/MyriadPro-Regular.ttf");
        name.setTypeface(name.getTypeface(), Typeface.BOLD);

        LinearLayout.LayoutParams tvPar = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        tvPar.gravity = (Gravity.CENTER_HORIZONTAL);
        name.setLayoutParams(tvPar);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        name.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        name.setTextColor(ThemeColors.gray5);

        contentd.addView(name);

        return contentd;
    }

}
