/*
 * Builds the chat input bar of an activity entirely in code and passes the user's actions to a
 * ChatInputListener. The bar has a reply preview that can be hidden, a row with optional mention,
 * extras and camera buttons next to the text field, an emoji toggle, and a record/send button from
 * the record_view library. The constructor must run buildLayout before it wires the emoji and
 * options popups, because both popups attach to the text field and the buttons that buildLayout
 * creates. Text changes, recording callbacks and taps on the record button move the shared
 * InputState between TYPING and BLANK and turn record listening on or off. Showing either popup
 * dismisses the other. showReply fills the preview from a ChatMessage and keeps that message as
 * the quoted one until clearReply runs.
 */
package com.elvotra.siju;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.devlomi.record_view.RecordButton;
import com.devlomi.record_view.RecordView;
import com.elvotra.siju.optionchatactivity.OptionItem;
import com.elvotra.siju.optionchatactivity.OptionsClickListener;
import com.elvotra.siju.optionchatactivity.OptionsPopup;
import com.elvotra.siju.stickers.CustomEmojiEditText;
import com.elvotra.siju.stickers.EmojiPopup;
import com.elvotra.siju.stickers.Sticker;
import com.elvotra.siju.stickers.util.StickerLookup;
import com.elvotra.siju.stickers.emoji.EmojiImageView;
import com.elvotra.siju.stickers.emoji.EmojiTextView;
import com.elvotra.siju.stickers.emoji.model.Emoji;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * Owns every view it creates and keeps references to the ones that later methods change: the text
 * field, the emoji button, the record button, the icon row and the slide layout. Methods that
 * touch these fields only work after buildLayout has run, which the constructor guarantees.
 */
public class ChatInputManager {

    private static final String TAG = "c";
    /**
     * Cleared by restoreEmojiIconIfPending and restoreEmojiIconDelayed, and read as the guard for
     * the delayed restore of the emoji icon.
     */
    private Boolean emojiIconPending = false;
    /**
     * When false, buildLayout and setActiveChatInput hide the input controls and show a notice
     * that messages cannot be sent.
     */
    private boolean chatInputActive = true;

    private AppCompatActivity activity;
    private CustomEmojiEditText messageInput;
    private ImageButton emojiButton;
    private RecordButton recordButton;
    private RecordView recordView;
    /**
     * Parent of the record view, the icon row, the emoji button and the slide layout. It is placed
     * below the reply layout, so it moves up when the reply preview is GONE.
     */
    RelativeLayout recordContainer;
    private ImageButton extrasButton;
    private LinearLayout iconsLayout;
    private LinearLayout slideTextLayout;


    /**
     * Checked only in buildLayout, where it decides whether the mention button is added to the
     * icon row.
     */
    private boolean showMentionButton;
    /**
     * buildLayout checks this list for EXTRAS and CAMERA to decide whether those buttons are built
     * and added. A null list would fail at the first contains call.
     */
    private List<ChatFeature> chatFeatures;
    /**
     * Entries handed to the options popup in setupOptionsPopup. The constructor fills the list
     * before any popup exists.
     */
    private List<OptionItem> optionItems;
    EmojiPopup emojiPopup;

    /**
     * Color filter applied to the mention, extras, camera and emoji icons.
     */
    private int iconTint;
    private boolean darkTheme ;
    /**
     * Passed as the background color of both popups, so it must hold a color int.
     */
    private int layoutMode;

    private  Boolean useSystemEmoji= false;

    /**
     * Anchor view that both popup builders are created from.
     */
    private RelativeLayout rootLayout;
    /**
     * Host for the reply layout and the record container. showReply and clearReply find the
     * preview views inside it by id.
     */
    private  RelativeLayout replyContainer;
    /**
     * Set by showReply and reset to null by clearReply. getQuotedMessage returns it so a caller
     * can tell whether a reply is pending.
     */
    private ChatMessage quotedMessage = null;
    /**
     * Value restored to the record button's record listening whenever the field becomes empty or
     * the recording UI is reset.
     */
    private boolean recordEnabled;
    OptionsPopup optionsPopup;

    /**
     * buildLayout reads only EXTRAS and CAMERA from this enum, and only to decide which icon
     * buttons it adds.
     */
    public enum ChatFeature {
        TEXT, CAMERA, EMOJI, IA,EXTRAS
    }
    enum InputState {
        TYPING, BLANK, RECORDING, RECORDTOSEND
    }
    /**
     * Static, so every ChatInputManager shares one state and the value outlives any single
     * instance. Only the text watcher and resetRecordingUi assign it.
     */
    private static InputState currentState = InputState.BLANK;

    public static String searchHint ="¿Qué quieres buscar?";
    /**
     * Called only after a null check at each use, so the manager runs without a listener but then
     * forwards nothing.
     */
    private ChatInputListener  listener;
    /**
     * Callbacks para que la activity reaccione a eventos del input.
     */
    public interface ChatInputListener {
        /**
         * Also receives the id chosen in the options popup, passed along as the text.
         */
        void onMessageSent(String text);

        /**
         * Invoked when the options popup reports a cancel.
         */
        void onTextClicked();
        void onCameraClicked();
        /**
         * Receives the slide layout's size TextView together with the length formatted as mm:ss,
         * so the receiver can fill that view.
         */
        void onAudioRecorded(TextView txtSize,String recordTime);
        void onRecordStarted();
        void onRecordCancelled();
        void onRecordTooShort();

        /**
         * Fired by the mention button after any pending reply has been cleared.
         */
        void onMentionClicked();

        void onContactClicked();

        void onAttachFileClicked();

        /**
         * Receives the value of the tapped sticker from the emoji popup.
         */
        void onStickerSent(String stickerUrl);

        void onMotionMessageSent(String sticket, String motion);
        /**
         * Receives the state from before the text change, because the watcher reports it before
         * assigning the new one.
         */
        void onInputStateChanged(InputState currentState);
        /**
         * Receives the state from before the reset, which resetRecordingUi then sets to BLANK.
         */
        void onInputStateReset(InputState currentState);

    }

    /**
     * Keeps every argument in a field, builds the option entries, and then builds the views and
     * popups in an order that each step depends on. The Boolean parameters are unboxed into
     * primitive fields, so passing null for recordEnabled, chatInputActive or showMentionButton
     * throws.
     */
    public ChatInputManager(
            AppCompatActivity activity,
            RelativeLayout rootLayout,
            RelativeLayout replyContainer,
            ChatInputListener listener,
            int iconTint,
            boolean darkTheme,
            int layoutMode,
            Boolean useSystemEmoji,
            Boolean recordEnabled,
            Boolean chatInputActive,
            Boolean showMentionButton,
            List<ChatFeature> chatFeatures)
    {
        this.activity = activity;
        this.rootLayout = rootLayout;
        this.replyContainer = replyContainer;
        this.iconTint = iconTint;
        this.darkTheme = darkTheme;
        this.layoutMode = layoutMode;
        this.useSystemEmoji = useSystemEmoji;
        this.recordEnabled = recordEnabled;
        this.chatInputActive = chatInputActive;
        this.listener = listener;
        this.showMentionButton = showMentionButton;
        this.chatFeatures = chatFeatures;
        // The options list is filled here, before setupOptionsPopup hands it to the popup builder.
        this.optionItems = new ArrayList<>();

        // The card entry shows a nested option in the options popup rather than calling the
        // listener.
        optionItems.add(new OptionItem("Enviar tarjeta", R.drawable.ic_letters, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // optionsPopup is only assigned in setupOptionsPopup, so this check covers a click
                // that arrives while it is still null.
                if(optionsPopup != null)
                    optionsPopup.showOption(new OptionItem("Enviar tarjeta", R.drawable.ic_letters, null));

            }
        }));
        optionItems.add(new OptionItem("Enviar contacto", R.drawable.ic_contact, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null)
                    listener.onContactClicked();

            }
        }));
        optionItems.add(new OptionItem("Adjuntar archivo", R.drawable.ic_document, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null)
                    listener.onAttachFileClicked();

            }
        }));


        // The buttons and the text field are created by buildLayout, so their click listeners can
        // only be attached after this call.
        buildLayout();
        emojiButton.setOnClickListener(this::onEmojiToggleClicked);
        extrasButton.setOnClickListener(this::onOptionsClicked);

        // The emoji popup comes first because the options popup's shown callback dismisses it.
        // Both builders need messageInput, which buildLayout sets.
        setupEmojiPopup();
        setupOptionsPopup();
        this.listener = listener;
    }


    /**
     * Produces a GradientDrawable with a 20 px radius on all four corners; the eight values are
     * x/y pairs for each corner.
     */
    private Drawable createRoundedBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(new float[]{20, 20, 20, 20, 20, 20, 20, 20});
        drawable.setColor(color);
        return drawable;
    }

    /**
     * Splits milliseconds into whole minutes and the seconds left over. For example, 125000 ms
     * gives 2 minutes and 125 − 120 = 5 seconds, so "02:05". Minutes are not capped at 59: 3725000
     * ms gives "62:05".
     */
    private String formatDuration(long millis) {
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(
                                TimeUnit.MILLISECONDS.toMinutes(millis)
                        )
        );
    }

    /**
     * Runs when the record button is tapped. It notifies the listener with the old state, returns
     * to BLANK and undoes the layout changes made when recording started.
     */
    private void resetRecordingUi(
            int finalSlideMt,
            View view)
    {
        if (listener !=null)
        listener.onInputStateReset(currentState);
        currentState=InputState.BLANK;
        // Moves the icon row back by the same 117 dp distance that onStart moved it, going from
        // -finalSlideMt back to 0.
        AnimationUtils2.translateAnimate(iconsLayout, -finalSlideMt, 0f, 300, null);
        messageInput.setVisibility(View.VISIBLE);
        emojiButton.setVisibility(View.VISIBLE);
        // Restores record listening to the configured value, which onFinish had turned off.
        recordButton.setListenForRecord(recordEnabled);
        slideTextLayout.setVisibility(View.GONE);
    }

    /**
     * Static logging stubs such as this one are passed to the popup builders as method references,
     * so they need no instance.
     */
    private static void onBackspaceClicked(View view) {
        Log.d(TAG, "Clicked on Backspace");
    }
    /**
     * Forwards the sticker's value, which the listener receives as onStickerSent's stickerUrl.
     */
    private void onStickerClicked(Sticker sticker){
        if (listener != null)
            listener.onStickerSent(sticker.getValue());    }
    private static void onEmojiPicked(
            EmojiImageView view,
            Emoji emoji
    ) {
        Log.d(TAG, "Clicked on emoji");
    }

    /**
     * A positive delay sleeps the calling thread before the icon is swapped. An interrupt only
     * prints the trace, and the icon is still restored and the flag cleared.
     */
    private void restoreEmojiIconDelayed(int delayMs) {
        if (delayMs > 0) {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        emojiButton.setImageResource(R.drawable.ic_icon_emot);
        emojiIconPending = false;
    }

    /**
     * Same restore as resetRecordingUi, but record listening is switched on directly rather than
     * from recordEnabled, currentState is left untouched, and the listener hears a cancel.
     */
    private void cancelRecording(
            int finalSlideMt,
            View view)
    {
        AnimationUtils2.translateAnimate(iconsLayout, -finalSlideMt, 0f, 300, null);
        messageInput.setVisibility(View.VISIBLE);
        emojiButton.setVisibility(View.VISIBLE);
        recordButton.setListenForRecord(true);
        slideTextLayout.setVisibility(View.GONE);

        if (listener != null)
            listener.onRecordCancelled();
    }

    /**
     * Any quoted message is dropped before the camera opens, but only when a listener is present.
     */
    private void onCameraClicked(View v) {
        if (listener != null) {
            clearReply();
            listener.onCameraClicked();
        }
    }

    private static void onSoftKeyboardOpened(int keyBoardHeight) {
        Log.d(TAG, "Opened soft keyboard");
    }

    private void onMentionClicked(View v){
        if (listener != null) {
            clearReply();
            listener.onMentionClicked();
        }
    }

    private static void onKeyboardHeightChanged(int height) {
        Log.d(TAG, "Opened soft keyboard");
    }

    /**
     * Shows or hides the options popup. Its shown callback, hideEmojiPopup, closes the emoji
     * popup.
     */
    private void onOptionsClicked(View v) {
        optionsPopup.toggle();
    }


    private void onEmojiToggleClicked(View v) {
        emojiPopup.toggle();
    }

    /**
     * Builds the emoji popup over rootLayout and binds it to messageInput. When it is shown,
     * showKeyboardIcon swaps the button icon and closes the options popup; when it is dismissed,
     * showEmojiIcon puts the emoji icon back. The icon color follows the theme, black on light and
     * white2 on dark.
     */
    private  void setupEmojiPopup() {
        emojiPopup = EmojiPopup.EmojiPopupBuilder.from(rootLayout)
                .setBackgroundColor(layoutMode)
                .setIconColor(activity.getResources().getColor(
                        !darkTheme?R.color.black: R.color.white2
                ))
                .setBackspaceListener(ChatInputManager::onBackspaceClicked)
                .setStickerClickListener(this::onStickerClicked)
                .setPopupShownListener(this::showKeyboardIcon)
                .setKeyboardOpenListener(ChatInputManager::onKeyboardHeightChanged)
                .setDismissListener(this::showEmojiIcon)
                .build(messageInput);   }

    /**
     * Builds the options popup on rootLayout and messageInput. It uses the optionItems list, light
     * icons on the dark theme, and maps the popup's cancel, option and motion callbacks onto the
     * listener.
     */
    private void setupOptionsPopup() {
        optionsPopup = OptionsPopup.Builder.create(rootLayout)
                .setBackgroundColor(layoutMode)
                .setLightIcons(darkTheme)
                .setOptionsListener(new OptionsClickListener() {
                    @Override
                    public void onCancel() {
                        if (listener != null)
                            listener.onTextClicked();
                    }
                    @Override
                    public void onOptionSelected(@NonNull String messageId) {
                        if (listener != null)
                            listener.onMessageSent(messageId);
                    }
                    @Override
                    public void onMotionSelected(@NonNull String messageId, String motion) {
                        Log.d(TAG,"sendMotionMessage");
                        if (listener != null)
                            listener.onMotionMessageSent(messageId,motion);
                    }
                })
                .setPopupShownListener(this::hideEmojiPopup)
                .setKeyboardOpenListener(ChatInputManager::onSoftKeyboardOpened)
                .setOptions(optionItems)
                .build(messageInput);   }

    /**
     * Called when the options popup is shown, so the two popups are never open together.
     */
    private void hideEmojiPopup(){
        emojiPopup.dismiss();
    }

    private void showEmojiIcon() {
        emojiButton.setImageResource(R.drawable.ic_siju_icon_chat_emot);
    }

    /**
     * Called when the emoji popup is shown. It shows the keyboard icon so the next tap reads as
     * going back to the keyboard.
     */
    private void showKeyboardIcon() {
        emojiButton.setImageResource(R.drawable.ic_siju_icon_keyboard);
        optionsPopup.dismiss();
    }

    /**
     * Creates the reply preview inside replyContainer, then the record container with the icon
     * row, text field, emoji button and slide layout, and adds the record button to the activity's
     * rl_chat layout. Ids are assigned so that later methods and relative-layout rules can find
     * each view. The dp sizes are turned into pixels with the display density and truncated; at
     * density 2.0, for example, 35 dp becomes 70 px.
     */
    public void buildLayout() {

        // drawables
        Drawable emojiDrawable =
                ContextCompat.getDrawable(activity,
                        R.drawable.ic_emoji);

        // dimensions
        int buttonSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                35, activity.getResources().getDisplayMetrics());

        int recordPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                15, activity.getResources().getDisplayMetrics());

        int buttonPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                10, activity.getResources().getDisplayMetrics());

        int marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                5, activity.getResources().getDisplayMetrics());

        int marginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                10, activity.getResources().getDisplayMetrics());

        int marginSliderLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                5, activity.getResources().getDisplayMetrics());

        // Also given to the record view as its slide margin; a later call sets that margin again
        // to 200.
        int slideMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                45, activity.getResources().getDisplayMetrics());

        // Zero top and bottom padding, so only the left and right edges are inset by
        // buttonPadding.
        replyContainer.setPadding(buttonPadding, 0, buttonPadding, 0);

        // Starts GONE. It becomes visible only in showReply and is hidden again by clearReply.
        LinearLayout replyLayout = new LinearLayout(activity);
        replyLayout.setVisibility(View.GONE);
        replyLayout.setPadding(0, 0, 0, 0);
        RelativeLayout.LayoutParams replyLayoutLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The record container below uses this id for its BELOW rule, and showReply and clearReply
        // look the layout up by it.
        replyLayout.setId(R.id.reply_layout);
        replyLayout.setGravity(Gravity.END);
        replyLayout.setLayoutParams(replyLayoutLayoutParams);
        replyContainer.addView(replyLayout);

        // === Padding container ===
        RelativeLayout rlPadding = new RelativeLayout(activity);
        // The quote block's rounded background is dark on the dark theme and light otherwise.
        rlPadding.setBackground(createRoundedBackground(darkTheme?ContextCompat.getColor(activity, R.color.alternativeBackgroundDark):ContextCompat.getColor(activity, R.color.textColorlight)));
        rlPadding.setPadding(ChatUtils.dpToPx(0), ChatUtils.dpToPx(8), ChatUtils.dpToPx(8), ChatUtils.dpToPx(8));
        // A width of 0 with weight 90 here and weight 10 on the cancel button splits the row's
        // width 90:10 between the quote block and the close button.
        LinearLayout.LayoutParams rlPaddingParams = new LinearLayout.LayoutParams(
                0, // Ancho (usaremos weight en su lugar)
                ViewGroup.LayoutParams.WRAP_CONTENT,
                90f // Peso de 90
        );
        rlPadding.setLayoutParams(rlPaddingParams);
        replyLayout.addView(rlPadding);

        // === Vista línea ===
        View line = new View(activity);
        line.setId(R.id.line_quoted);
        line.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorAccent));
        RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(
                ChatUtils.dpToPx(2),
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        // Aligning the accent bar to the top of the author line and the bottom of the quoted text
        // makes it span the whole quote, whatever the text's height.
        lineParams.addRule(RelativeLayout.ALIGN_TOP, R.id.quotedUser);
        lineParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.textQuoted);
        lineParams.setMargins(ChatUtils.dpToPx(15), ChatUtils.dpToPx(3), ChatUtils.dpToPx(0), ChatUtils.dpToPx(3));
        line.setLayoutParams(lineParams);
        rlPadding.addView(line);

        // === TextView: quotedUser ===
        EmojiTextView quotedUser = new EmojiTextView(activity);
        quotedUser.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        quotedUser.setTextColor(ThemeColors.lightBlue200);
        quotedUser.setId(R.id.quotedUser);
        RelativeLayout.LayoutParams quotedUserParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // The 23 dp start margin leaves room for the 15 dp margin and 2 dp width of the accent bar
        // to its left.
        quotedUserParams.setMarginStart(ChatUtils.dpToPx(23));
        quotedUser.setLayoutParams(quotedUserParams);
        rlPadding.addView(quotedUser);

        // === TextView: quotedDate ===
        TextView quotedDate = new TextView(activity);
        quotedDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        quotedDate.setTextColor(ThemeColors.lightBlue200);
        quotedDate.setId(R.id.quotedDate);
        RelativeLayout.LayoutParams quotedDateParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        quotedDateParams.setMarginStart(ChatUtils.dpToPx(10));
        // Placed to the right of the author name and aligned with its baseline row.
        quotedDateParams.addRule(RelativeLayout.END_OF, R.id.quotedUser);
        quotedDateParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.quotedUser);
        quotedDate.setLayoutParams(quotedDateParams);
        rlPadding.addView(quotedDate);

        // === EmojiTextView: textQuoted ===
        EmojiTextView textQuoted = new EmojiTextView(activity);
        textQuoted.setPadding(0, ChatUtils.dpToPx(5), 0, 0);
        textQuoted.setId(R.id.textQuoted);
        RelativeLayout.LayoutParams textQuotedParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        textQuotedParams.addRule(RelativeLayout.BELOW, R.id.quotedUser);
        // Starts under the author name, at the same start edge.
        textQuotedParams.addRule(RelativeLayout.ALIGN_START, R.id.quotedUser);
        textQuoted.setLayoutParams(textQuotedParams);
        // Keeps the preview to at most three lines; showReply adds an end ellipsis for longer
        // text.
        textQuoted.setMaxLines(3);
        textQuoted.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textQuoted.setTextColor(ThemeColors.midGray97);
        rlPadding.addView(textQuoted);

        // === ImageView: pictureQuoted ===
        ImageView pictureQuoted = new ImageView(activity);
        RelativeLayout.LayoutParams pictureLp = new RelativeLayout.LayoutParams(
                ChatUtils.dpToPx(40),
                ChatUtils.dpToPx(40)
        );
        // The thumbnail sits at the end of the quote block, centered vertically.
        pictureLp.addRule(RelativeLayout.ALIGN_PARENT_END);
        pictureLp.addRule(RelativeLayout.CENTER_VERTICAL);
        pictureQuoted.setId(R.id.pictureQuoted);
        pictureQuoted.setLayoutParams(pictureLp);
        rlPadding.addView(pictureQuoted);



        // Close button for the reply preview, placed in the remaining 10 weight share.
        ImageButton btnCancel=new ImageButton(activity);
        btnCancel.setPadding(ChatUtils.dpToPx(5), ChatUtils.dpToPx(5), ChatUtils.dpToPx(5), ChatUtils.dpToPx(5));
        btnCancel.setBackground(null);  // Eliminar el fondo
        btnCancel.setColorFilter(ContextCompat.getColor(activity,R.color.dark_gray));
        btnCancel.setId(R.id.btn_cancelar);
        btnCancel.setImageResource(R.drawable.ic_close_white_24dp);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                0, // Ancho (usaremos weight en su lugar)
                ViewGroup.LayoutParams.WRAP_CONTENT,
                10f // Peso de 10
        );
        layoutParams.gravity = Gravity.TOP | Gravity.END; // Alinear arriba al final
        btnCancel.setLayoutParams(layoutParams);

        // Clears the reply, but only when a listener is set.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clearReply runs here only when a listener is set, so without one this button
                // does nothing.
                if (listener != null) {
                    clearReply();
                }
            }
        });

        replyLayout.addView(btnCancel);


        // Container that holds everything
        recordContainer = new RelativeLayout(activity);
        // Placed below the reply layout so that the input row moves down when a reply is shown.
        RelativeLayout.LayoutParams rlrecordcontainerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlrecordcontainerLayoutParams.addRule(RelativeLayout.BELOW, R.id.reply_layout);
        recordContainer.setLayoutParams(rlrecordcontainerLayoutParams);
        replyContainer.addView(recordContainer);

        recordView=new RecordView(activity);
        RelativeLayout.LayoutParams recordLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        recordLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        recordView.setSlideToCancelText("Desliza para cancelar");
        recordView.setSlideMarginRight(slideMargin);
        recordView.setId(R.id.record_view);
        recordView.setLayoutParams(recordLayoutParams);
        recordContainer.addView(recordView);

        // record button
        Drawable drawable1 = ContextCompat.getDrawable(activity,
                        R.drawable.ic_send);
        // The microphone icon marks the record state and the send icon marks the send state. Both
        // are handed to the record button below.
        Drawable drawable = ContextCompat.getDrawable(activity,
                        R.drawable.ic_siju_icon_chat_audio);
        recordButton = new RecordButton(activity);
        recordButton.setId(R.id.btn_chat_send);
        RelativeLayout.LayoutParams recordButtonLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        recordButtonLp.addRule(RelativeLayout.ALIGN_PARENT_END);
        // The bottom edge aligns to a sibling id inside rl_chat, the layout the button is added to
        // below.
        recordButtonLp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.rl_type_content);
        // The right margin of 10 is in raw pixels, while the bottom margin goes through dpToPx.
        recordButtonLp.setMargins(0, 0, 10, ChatUtils.dpToPx(7));
        recordButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        recordButton.setImageResource(R.drawable.ic_siju_icon_chat_audio);
        recordButton.setRecordView(recordView);
        recordButton.setBackgroundColor(activity.getResources().getColor(R.color.colorAccent));
        recordButton.setSize(1);

        recordButton.setIconToRecord(drawable);
        recordButton.setColorFilter(!darkTheme ? ContextCompat.getColor(activity, android.R.color.white)
                : ContextCompat.getColor(activity, android.R.color.black));

// The recording icon is set only on Lollipop and later.
if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        recordButton.setIconRecording(ContextCompat.getDrawable(activity,
                        R.drawable.ic_mic_white));

        recordButton.setIconToSend(drawable1);

        recordButton.setLayoutParams(recordButtonLp);
        recordButton.setPadding(recordPadding, recordPadding, recordPadding, recordPadding);
        // Record listening starts from the configured value; the text watcher later turns it off
        // while text is present.
        recordButton.setListenForRecord(recordEnabled);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        recordButton.setCompatElevation(0);
        // The record button lives in the activity's rl_chat layout, not in recordContainer, so
        // that layout must exist when this runs or the addView call fails on null.
        RelativeLayout recordContainer2 = activity.findViewById(R.id.rl_chat);
        recordContainer2.addView(recordButton);

        // A disabled input hides the record button but keeps its space in the layout, because it
        // is made INVISIBLE rather than GONE.
        if (chatInputActive == false) {
            recordButton.setVisibility(View.INVISIBLE);
            recordButton.setEnabled(false);
        }

        // Slide distance of 117 dp. The icon row moves from 0 to -finalSlideMt when recording
        // starts and back in every restore path.
        final int finalSlideMt = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 117, activity.getResources().getDisplayMetrics());
        iconsLayout = new LinearLayout(activity);
        RelativeLayout.LayoutParams icolayoutLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        icolayoutLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // Fills the width up to the emoji button. RelativeLayout resolves the rule at layout time,
        // so the emoji button can be added later.
        icolayoutLayoutParams.addRule(RelativeLayout.START_OF,R.id.btn_chat_emoji);
        iconsLayout.setId(R.id.ll_chat_icons);
        iconsLayout.setLayoutParams(icolayoutLayoutParams);
        recordContainer.addView(iconsLayout);

        // Created in every case but added and given a listener only when showMentionButton is
        // true.
        ImageButton arrobaButton = new ImageButton(activity);

        if (showMentionButton) {
            arrobaButton.setId(R.id.btn_chat_arroba);

            Drawable arrobaDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_siju_icon_laura_arroba);
            arrobaButton.setImageDrawable(arrobaDrawable);
            arrobaButton.setColorFilter(iconTint);
            arrobaButton.setBackgroundResource(R.drawable.oval_btn_selector);

            LinearLayout.LayoutParams arrobaParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
            arrobaParams.gravity = Gravity.CENTER_VERTICAL;
            arrobaButton.setLayoutParams(arrobaParams);
            arrobaButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
            arrobaButton.setOnClickListener(this::onMentionClicked);
            iconsLayout.addView(arrobaButton);
        }

        // Created even when EXTRAS is absent because the constructor attaches a click listener to
        // it unconditionally; it only appears in the row when EXTRAS is listed.
        extrasButton = new ImageButton(activity);
        if (chatFeatures.contains(ChatFeature.EXTRAS)) {
            extrasButton.setId(R.id.btn_chat_extras);
            Drawable ivParamDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_options);
            extrasButton.setImageDrawable(ivParamDrawable);
            extrasButton.setColorFilter(iconTint);
            extrasButton.setBackgroundResource(R.drawable.oval_btn_selector);
            LinearLayout.LayoutParams extrasButtonParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
            extrasButtonParams.gravity = Gravity.CENTER_VERTICAL;
            extrasButton.setLayoutParams(extrasButtonParams);
            iconsLayout.addView(extrasButton);
        }

        ImageButton chatButton = new ImageButton(activity);
        // The camera button is added only when CAMERA is listed, and its click goes to
        // onCameraClicked.
        if (chatFeatures.contains(ChatFeature.CAMERA)) {
            chatButton.setId(R.id.btn_chat_camera);
            Drawable chatDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_camara);
            chatButton.setImageDrawable(chatDrawable);
            chatButton.setColorFilter(iconTint);
            chatButton.setBackgroundResource(R.drawable.oval_btn_selector);
            LinearLayout.LayoutParams chatCameraParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
            chatCameraParams.gravity = Gravity.CENTER_VERTICAL;
            chatButton.setLayoutParams(chatCameraParams);
            chatButton.setOnClickListener(this::onCameraClicked);
            iconsLayout.addView(chatButton);
        }

        // emot  icon
        int emojiIconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                30, activity.getResources().getDisplayMetrics());

        // message input
        this.messageInput = new CustomEmojiEditText(activity);
        this.messageInput.setId(R.id.et_chat_message);
        LinearLayout.LayoutParams messageInputLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageInputLayoutParams.setMarginStart(marginLeft);
        messageInputLayoutParams.setMarginEnd(marginRight);
        messageInput.setLayoutParams(messageInputLayoutParams);
        messageInputLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        // The field grows up to three lines and then scrolls.
        messageInput.setMaxLines(3);
        messageInput.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        messageInput.setBackgroundColor(ThemeColors.transparent);
        messageInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        messageInput.setEmojiSize(emojiIconSize);
        messageInput.setHint(activity.getString(R.string.WriteSomething));
        messageInput.setTextColor(ThemeColors.midGray97);
        messageInput.setHintTextColor(ThemeColors.midGray97);
        messageInput.setSelectAllOnFocus(false);
        messageInput.setHighlightColor(ThemeColors.paleBlue);
        // Plain multi-line text that starts sentences with a capital letter.
        messageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Keeps the keyboard from opening its full-screen extract editor, for example in
        // landscape.
        messageInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Chooses between the system's emoji rendering and the library's own, as set by
        // useSystemEmoji.
        messageInput.setUseSystemDefault(useSystemEmoji);
        // Only onTextChanged acts. The other two callbacks are empty.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // BLANK needs only that the text is now empty. For example, deleting the last
                // single character empties the field, so the state becomes BLANK and
                // record listening follows recordEnabled again. Every other change sets TYPING.
                if (s.toString().isEmpty()) {
                    if (listener !=null)
                        listener.onInputStateChanged(currentState);
                    currentState=InputState.BLANK;
                    // With the field empty, the button goes back to the configured record
                    // behavior.
                    recordButton.setListenForRecord(recordEnabled);

                } else {
                    if (listener !=null)
                        listener.onInputStateChanged(currentState);
                    currentState=InputState.TYPING;
                    // While text is present the button stops listening for records, so a tap goes
                    // to the click listener instead of starting a recording.
                    recordButton.setListenForRecord(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Added after the optional buttons, so it takes the remaining width at the end of the row.
        iconsLayout.addView(messageInput);

        emojiButton = new ImageButton(activity);
        this.emojiButton.setId(R.id.btn_chat_emoji);
        emojiButton.setImageDrawable(emojiDrawable);
        emojiButton.setScaleType(ImageView.ScaleType.CENTER);
        emojiButton.setColorFilter(iconTint);
        emojiButton.setBackgroundResource(R.drawable.oval_btn_selector);
        RelativeLayout.LayoutParams emojiButtonLp = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        // A 56 dp end margin moves the emoji button in from the right edge of the record
        // container.
        emojiButtonLp.setMarginEnd(ChatUtils.dpToPx(56));
        emojiButtonLp.addRule(RelativeLayout.CENTER_VERTICAL);
        emojiButtonLp.addRule(RelativeLayout.ALIGN_PARENT_END);
        emojiButton.setLayoutParams(emojiButtonLp);
        recordContainer.addView(this.emojiButton);


        // Holds the delete button and the size label. It is GONE until onFinish shows it after a
        // recording ends.
        this.slideTextLayout = new LinearLayout(activity);
        // Uses FrameLayout parameters although the parent is a RelativeLayout. Only the start
        // margin and gravity are set on them.
        FrameLayout.LayoutParams slideTextLayoutLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        this.slideTextLayout.setId(R.id.slideText);
        this.slideTextLayout.setVisibility(View.GONE);
        this.slideTextLayout.setBackgroundColor(!darkTheme ? ContextCompat.getColor(activity, android.R.color.white)
                : ContextCompat.getColor(activity, R.color.windowBackgroundDark));
        slideTextLayoutLp.setMarginStart(marginSliderLeft);
        slideTextLayoutLp.gravity = Gravity.CENTER;
        this.slideTextLayout.setOrientation(LinearLayout.HORIZONTAL);
        this.slideTextLayout.setLayoutParams(slideTextLayoutLp);
        recordContainer.addView(slideTextLayout);

        ImageView deleteButton = new ImageView(activity);
        deleteButton.setId(R.id.delete_button);
        LinearLayout.LayoutParams deleteButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        deleteButton.setImageDrawable(ContextCompat.getDrawable(activity,
                        R.drawable.siju_icon_papelera));
        deleteButton.setColorFilter(ContextCompat.getColor(activity, android.R.color.holo_red_light));
        deleteButtonParams.gravity = Gravity.CENTER_VERTICAL;
        deleteButton.setLayoutParams(deleteButtonParams);
        deleteButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        deleteButton.setBackgroundResource(R.drawable.oval_btn_selector);
        // The delete button throws away a finished recording through cancelRecording.
        deleteButton.setOnClickListener((View v) -> {
                cancelRecording(finalSlideMt, v);  });
        slideTextLayout.addView(deleteButton);

        // This view is passed to onAudioRecorded so the listener can write the recording's size
        // into it.
        TextView txtSize = new TextView(activity);
        txtSize.setId(R.id.txtSize);
        txtSize.setTextColor(ThemeColors.gray7a);
        txtSize.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LinearLayout.LayoutParams txtSizeLp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        txtSizeLp.gravity = Gravity.CENTER_VERTICAL;
        txtSize.setLayoutParams(txtSizeLp);
        slideTextLayout.addView(txtSize);

        // Record View Setup
        recordView.setCancelBounds(30);
        // The timer background matches the slide layout, white on light and the dark window color
        // otherwise.
        recordView.setTimeBackgroundColor(!darkTheme ? ContextCompat.getColor(activity, android.R.color.white)
                : ContextCompat.getColor(activity, R.color.windowBackgroundDark));
        // This call sets the slide margin again and replaces the slideMargin value set when the
        // view was created.
        recordView.setSlideMarginRight(200);
        recordView.setSmallMicColor(ContextCompat.getColor(activity, android.R.color.holo_red_light));
        // With less than a second not allowed, short recordings arrive in onLessThanSecond instead
        // of onFinish.
        recordView.setLessThanSecondAllowed(false);
        recordView.setSlideToCancelText("Desliza para cancelar");
        recordView.setCustomSounds(R.raw.record_start, R.raw.record_finished, 0);
        // When the record view reports that its basket animation has ended, the input row is
        // restored as in cancelRecording, but the listener is not notified.
        recordView.setOnBasketAnimationEndListener(new com.devlomi.record_view.OnBasketAnimationEnd() {
            @Override
            public void onAnimationEnd() {
                AnimationUtils2.translateAnimate(iconsLayout, -finalSlideMt, 0f, 300, null);
                messageInput.setVisibility(View.VISIBLE);
                emojiButton.setVisibility(View.VISIBLE);
                recordButton.setListenForRecord(true);
                slideTextLayout.setVisibility(View.GONE);
            }
        });

        recordView.setOnRecordListener(new com.devlomi.record_view.OnRecordListener() {
            @Override
            public void onStart() {
                Log.d(TAG, "onStartRecording");
                // Starting a recording drops any pending reply and slides the icon row out of the
                // way. The text field and emoji button are then hidden.
                clearReply();   AnimationUtils2.translateAnimate(iconsLayout, 0f, -finalSlideMt, 300, null);
                messageInput.setVisibility(View.GONE);
                emojiButton.setVisibility(View.GONE);

                if (listener != null) {
                    listener.onRecordStarted();}
            }

            @Override
            public void onFinish( long recordTime) {
                Log.d(TAG, "onFinishRecording");
                // For example, a 7400 ms recording becomes "00:07".
                String recordTimeStr = formatDuration(recordTime);

                // Listening stays off so the next tap goes to the click listener, which runs
                // resetRecordingUi.
                recordButton.setListenForRecord(false);
                slideTextLayout.setVisibility(View.VISIBLE);
                if (listener != null) listener.onAudioRecorded(txtSize,recordTimeStr);
            }

            @Override  public void onCancel() {
                Log.d(TAG, "onCancelRecording");
                if (listener != null) listener.onRecordCancelled();
            }

            @Override
            public void onLessThanSecond() {
                Log.d(TAG, "onLessThanSecondRecording");
                // The toast tells the user, in Spanish, to hold the button to record and release
                // it to stop. The same restore steps then run and record listening is switched
                // back on.
                Toast.makeText(activity, "Presiona para grabar, suelta para detener", Toast.LENGTH_SHORT).show();
                AnimationUtils2.translateAnimate(iconsLayout, -finalSlideMt, 0f, 300, null);
                messageInput.setVisibility(View.VISIBLE);
                emojiButton.setVisibility(View.VISIBLE);
                if (listener != null) listener.onRecordTooShort();
                recordButton.setListenForRecord(true);
            }
        });

        // Sets record listening again after the record view listeners are in place, using the
        // configured value.
        recordButton.setListenForRecord(recordEnabled);
        // Taps that do not start a recording run resetRecordingUi with the same slide distance.
        recordButton.setOnRecordClickListener((View view) -> {
                resetRecordingUi(finalSlideMt, view); });

        // For an inactive input, the controls are made INVISIBLE so they keep their space, and a
        // centered notice is added to the record container. The same steps are repeated in
        // setActiveChatInput.
        if (!chatInputActive ) {
            recordView.setVisibility(View.INVISIBLE);
            slideTextLayout.setVisibility(View.INVISIBLE);
            emojiButton.setVisibility(View.INVISIBLE);
            iconsLayout.setVisibility(View.INVISIBLE);
            recordView.setVisibility(View.INVISIBLE);
            replyContainer.setEnabled(false);

            TextView groupCannotSend = new TextView(activity);
            LinearLayout.LayoutParams iconoTrasListParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            iconoTrasListParams.gravity = Gravity.CENTER;
            groupCannotSend.setLayoutParams(iconoTrasListParams);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                groupCannotSend.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
            groupCannotSend.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            // The notice uses a font from the app's assets, loaded through Calligraphy.
            CalligraphyUtils.applyFontToTextView(activity, groupCannotSend, "fonts/MyriadPro-Regular.ttf");
            groupCannotSend.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            recordContainer.addView(groupCannotSend);
            groupCannotSend.setText(activity.getString(R.string.YouCanNotSendMessagesToTheGroupBecauseYouAreNoLongerPartOfIt));
        }

    }

    /**
     * Stores the flag. Only false changes the views, by hiding the record button and the input
     * controls and adding the notice; passing true just stores the value. It requires that
     * buildLayout has run, since it uses the fields that buildLayout creates.
     */
    public void setActiveChatInput(Boolean chatInputActive) {
        Log.d(TAG, "setActiveChatInput " +chatInputActive);
        this.chatInputActive=chatInputActive;
        if (!chatInputActive ) {
            recordButton.setVisibility(View.INVISIBLE);
            recordButton.setEnabled(false);
        }

        if (!chatInputActive ) {
            recordView.setVisibility(View.INVISIBLE);
            slideTextLayout.setVisibility(View.INVISIBLE);
            emojiButton.setVisibility(View.INVISIBLE);
            iconsLayout.setVisibility(View.INVISIBLE);
            recordView.setVisibility(View.INVISIBLE);
            replyContainer.setEnabled(false);

            TextView groupCannotSend = new TextView(activity);
            LinearLayout.LayoutParams iconoTrasListParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            iconoTrasListParams.gravity = Gravity.CENTER;
            groupCannotSend.setLayoutParams(iconoTrasListParams);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                groupCannotSend.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
            groupCannotSend.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            CalligraphyUtils.applyFontToTextView(activity, groupCannotSend, "fonts/MyriadPro-Regular.ttf");
            groupCannotSend.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            recordContainer.addView(groupCannotSend);
            groupCannotSend.setText(activity.getString(R.string.YouCanNotSendMessagesToTheGroupBecauseYouAreNoLongerPartOfIt));

        }

    }

    /**
     * setText triggers the text watcher, so a non-empty query moves the state to TYPING and an
     * empty one to BLANK.
     */
    public void setMessageText(String query){
        this.messageInput.setText(query);

    }

    //------------------ Reply------------------//

    void showReply(String authorName,
                          ChatMessage message,
                          @ColorInt int color) {
        // Stores the message as the quoted one, shows the preview and colors the accent bar,
        // author and date with the given color. Then the message type chooses the text and
        // thumbnail. A type that matches no case leaves the text and thumbnail as they were.
        Log.d(TAG,"replyMessage "+message);
        quotedMessage=message;
        LinearLayout replyLayout = replyContainer.findViewById(R.id.reply_layout);
        replyLayout.setVisibility(View.VISIBLE);

        EmojiTextView quotedUser = replyContainer.findViewById(R.id.quotedUser);
        EmojiTextView textQuoted = replyContainer.findViewById(R.id.textQuoted);
        ImageView pictureQuoted = replyContainer.findViewById(R.id.pictureQuoted);
        TextView quotedDate = replyContainer.findViewById(R.id.quotedDate);
        View line_quoted = replyContainer.findViewById(R.id.line_quoted);

        // Placeholder text that the case for each type overwrites.
        String content = "";

        textQuoted.setEllipsize(TextUtils.TruncateAt.END);

        line_quoted.setBackgroundColor(color);

        quotedUser.setTextColor(color);
        quotedUser.setText(authorName);

        quotedDate.setTextColor(color);
        quotedDate.setText(message.getTimeDateSeparator(activity,true));
        // The type codes are grouped as the labels below name them. Each case sets the visibility
        // of both the text and the thumbnail itself.
        switch (message.type) {

            // plain text
            case 1:
            // Text types hide the thumbnail and quote the message text in full, which the
            // three-line limit and end ellipsis then shorten.
            case 5:
            case 17:
                pictureQuoted.setVisibility(View.GONE);
                textQuoted.setVisibility(View.VISIBLE);
                content = message.message;
                textQuoted.setText(content);
                break;

            // contact
            case 4:
                // Shows the label "Contacto" with the thumbnail visible; no image is set for it in
                // this case.
                pictureQuoted.setVisibility(View.VISIBLE);
                textQuoted.setVisibility(View.VISIBLE);
                content = "Contacto";
                textQuoted.setText(content);
                break;

            // audio
            case 6:
                // Shows the label "Audio" with a microphone icon.
                pictureQuoted.setVisibility(View.VISIBLE);
                textQuoted.setVisibility(View.VISIBLE);
                content = "Audio";
                textQuoted.setText(content);
                pictureQuoted.setImageResource(R.drawable.ic_mic);
                break;

            // image
            case 2:
                pictureQuoted.setVisibility(View.VISIBLE);
                textQuoted.setVisibility(View.VISIBLE);
                content = "Foto";
                textQuoted.setText(content);
                // An image is loaded only when a non-empty path exists. Otherwise the thumbnail
                // keeps whatever image it already held.
                if(message.attachmentPath != null && !message.attachmentPath.isEmpty()) {
                    Glide.with(activity)
                            .load(message.attachmentPath)
                            .asBitmap()
                            .centerCrop()
                            .error(R.drawable.ic_image_black_24dp)
                            .into(new com.bumptech.glide.request.target.BitmapImageViewTarget(pictureQuoted) {
                                // Replaces the loaded bitmap with one rounded at a 15 px corner
                                // radius before it is shown.
                                @Override
                                protected void setResource(Bitmap resource) {
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(activity.getResources(), resource);
                                    circularBitmapDrawable.setCornerRadius(15);
                                    pictureQuoted.setImageDrawable(circularBitmapDrawable);
                                }
                            });
                }
                break;

            // attachment
            case 14:
                // Attachments show the file name, and an icon chosen by its extension. For
                // example, a name ending in ".pdf" yields the extension that FileNameUtils maps to
                // an icon.
                pictureQuoted.setVisibility(View.VISIBLE);
                textQuoted.setVisibility(View.VISIBLE);
                textQuoted.setText(message.attachmentName);
                String extension = FileNameUtils.extensionOf(message.attachmentName);
                int iconResId = FileNameUtils.iconForExtension(extension);

                pictureQuoted.setImageResource(iconResId);
                break;

            // sticker
            case 21:
                pictureQuoted.setVisibility(View.VISIBLE);
                textQuoted.setVisibility(View.VISIBLE);
                content = "Sticker";
                textQuoted.setText(content);

                // The sticker is looked up from the message text, and its icon is used only when
                // the attachment path is present but empty.
                Sticker sticker = new StickerLookup(activity).getSticker(message.getMessage());
                // A non-null empty path uses the bundled sticker icon, or clears any pending load
                // and shows the placeholder when the lookup found nothing. Any other path value is
                // loaded through Glide.
                if(message.attachmentPath!=null && message.attachmentPath.isEmpty()) {
                    if (sticker!=null) {
                        Log.d(TAG,"sticker "+sticker.getIconRes());
                        pictureQuoted.setImageResource(sticker.getIconRes());
                    }
                    else {
                        Glide.clear(pictureQuoted);
                        pictureQuoted.setImageResource(R.drawable.ic_image_black_24dp);
                    }
                }else {
                    Glide.with(activity)
                            .load(message.attachmentPath)
                            .asBitmap()
                            .centerCrop()
                            .error(R.drawable.ic_image_black_24dp)
                            .into(new com.bumptech.glide.request.target.BitmapImageViewTarget(pictureQuoted) {
                                @Override
                                protected void setResource(Bitmap resource) {
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(activity.getResources(), resource);
                                    circularBitmapDrawable.setCornerRadius(15);
                                    pictureQuoted.setImageDrawable(circularBitmapDrawable);
                                }
                            });
                }
                break;
        }
    }

    /**
     * Drops the quoted message, hides the preview and empties its fields. It is called from the
     * close button, the camera and mention buttons and the start of a recording.
     */
    public void clearReply(){
        quotedMessage=null;
        LinearLayout replyLayout = replyContainer.findViewById(R.id.reply_layout);
        replyLayout.setVisibility(View.GONE);
        EmojiTextView quotedUser = replyContainer.findViewById(R.id.quotedUser);
        EmojiTextView textQuoted = replyContainer.findViewById(R.id.textQuoted);
        ImageView pictureQuoted = replyContainer.findViewById(R.id.pictureQuoted);
        TextView quotedDate = replyContainer.findViewById(R.id.quotedDate);

        quotedUser.setText("");
        textQuoted.setText("");
        quotedDate.setText("");
        pictureQuoted.setImageDrawable(null);

    }

    /**
     * Returns null when no reply is pending, that is, before showReply is called or after
     * clearReply.
     */
    public ChatMessage getQuotedMessage() {
        return quotedMessage;
    }


    // restore the emoji icon if a restore is pending
    public void restoreEmojiIconIfPending() {
        // The flag is cleared first, and a delay of 0 makes restoreEmojiIconDelayed swap the icon
        // without sleeping.
        if (emojiIconPending) {
            emojiIconPending = false;
            restoreEmojiIconDelayed(0);
        }
    }

}
