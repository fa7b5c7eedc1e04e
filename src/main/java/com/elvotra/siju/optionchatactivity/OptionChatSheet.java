/*
 * Builds and shows a bottom sheet where the user types a short text on a colored card and picks
 * that card's color from a horizontal strip of round swatches. showSheet passes everything through
 * newInstance into static fields and shows the fragment. onCreate then takes the current host
 * activity and picks the light or dark dialog style. onCreateView assembles the toolbar, the
 * swatch strip and the card in code. ColorAdapter keeps the selected swatch index and reports each
 * tap so the card is recolored. The toolbar's send item hands the typed text and the adapter's
 * selected color, as a "#" hex string, to the static listener and closes the sheet.
 */
package com.elvotra.siju.optionchatactivity;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.amulyakhare.textdrawable.TextDrawable;
import com.elvotra.siju.ChatUtils;
import com.elvotra.siju.R;
import com.elvotra.siju.stickers.util.KeyboardUtils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Bottom sheet that collects a short text and a background color for the given SheetType and hands
 * both to the listener. Its configuration lives in static fields, so every instance reads the
 * values from the most recent newInstance call, but the activity from its own onCreate.
 */
public class OptionChatSheet extends BottomSheetDialogFragment {

    private static final String TAG = "a";
    private static SheetType type;
    /**
     * Read when send is tapped rather than when the views are built, so whichever listener the
     * latest newInstance stored receives the result.
     */
    private static OnMotionSelectedListener listener;
    private static AppCompatActivity activity;
    private static boolean darkTheme;

    /**
     * The fragment gets no argument Bundle; the static fields are its only way of receiving this
     * configuration.
     */
    public static OptionChatSheet newInstance(AppCompatActivity activity, SheetType type, boolean darkTheme, OnMotionSelectedListener listener) {
        OptionChatSheet.activity = activity;
        OptionChatSheet.type = type;
        OptionChatSheet.listener = listener;
        OptionChatSheet.darkTheme = darkTheme;
        return new OptionChatSheet();
    }

    /**
     * getTag() on a fragment that has not been added yet is null, so the sheet is shown without a
     * tag.
     */
    public static void showSheet(AppCompatActivity activity, SheetType type, boolean darkTheme, OnMotionSelectedListener listener) {
        FragmentManager fm = activity.getSupportFragmentManager();
        OptionChatSheet dialogFragment = OptionChatSheet.newInstance(activity, type, darkTheme, listener);
        dialogFragment.show(fm, dialogFragment.getTag());
    }

    /**
     * Held on the instance so the send handler can ask it for the currently selected color when
     * the item is tapped.
     */
    private ColorAdapter colorAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A sheet the system recreates after a rotation builds its views on the new host, not on
        // the destroyed activity that newInstance stored.
        activity = (AppCompatActivity) requireActivity();
        Log.d(TAG, "THEME " + darkTheme);

        // setStyle must run before the dialog is created, and onCreate runs before onCreateDialog,
        // so the chosen theme applies to this sheet's dialog.
        setStyle(DialogFragment.STYLE_NORMAL, darkTheme ? R.style.DialogStyleDark : R.style.DialogStyle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Recreated by the system after the app's process ended: the statics, the listener among
        // them, are gone and send could do nothing, so the sheet closes.
        if (type == null) {
            dismiss();
            return null;
        }
        View view = null;

        // Tint for the send icon: white on the dark theme, darker gray on the light one.
        int colorIcon = darkTheme ? getResources().getColor(android.R.color.white) : getResources().getColor(android.R.color.darker_gray);
        // BACKGROUND_MOTION is the enum's only value, so this case always builds the view; the
        // null return would only be reached by a type with no case.
        switch (type) {
            case BACKGROUND_MOTION: {
                // One palette feeds both the card's starting color (index 0) and the swatch strip,
                // whose selectedIndex also starts at 0, so the card and the ringed swatch agree
                // before any tap.
                int[] tileColors = activity.getResources().getIntArray(R.array.letter_tile_colors);

                view = inflater.inflate(R.layout.view_background_motion, container, false);

                view.setBackgroundColor(darkTheme ? activity.getResources().getColor(R.color.windowBackground) :
                        activity.getResources().getColor(android.R.color.background_light));

                // 20dp in pixels, used below as the card's margin on all four sides.
                int padding = KeyboardUtils.dpToPx(activity, 20);

                Toolbar myToolbar = view.findViewById(R.id.toolbar);
                myToolbar.setTitle("Selecciona un motivo");

                // The close icon and its click handler are set only on Lollipop and later, so
                // older versions show no way to close the sheet from the toolbar.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    myToolbar.setNavigationIcon(ChatUtils.tintDrawable(activity.getResources().getDrawable(R.drawable.ic_close_black_24dp),
                            activity.getResources().getColor(R.color.color_icons)));
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            OptionChatSheet.this.dismiss();
                        }
                    });
                }

                // The toolbar in view_background_motion must already carry a menu containing
                // action_send; findItem returns null otherwise and the next lines would throw.
                final MenuItem send = myToolbar.getMenu().findItem(R.id.action_send);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Send starts disabled until text is typed; this block runs only on Lollipop
                    // and later, so on older versions send starts enabled.
                    send.getIcon().setTint(colorIcon);
                    send.setEnabled(false);
                }

                LinearLayout linearPrincipal = view.findViewById(R.id.suboptions);

                RecyclerView mRecyclerView = new RecyclerView(activity);
                mRecyclerView.setId(R.id.colorsRecyclers);

                // Margin start is 20dp, matching the card's side margin so the first swatch lines
                // up with the card's left edge.
                RelativeLayout.LayoutParams layuotParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                layuotParams.addRule(RelativeLayout.BELOW, R.id.app_bar);
                layuotParams.setMarginStart(KeyboardUtils.dpToPx(activity, 20));

                mRecyclerView.setLayoutParams(layuotParams);
                mRecyclerView.setClipToPadding(false);
                mRecyclerView.setMotionEventSplittingEnabled(false);

                // 30dp and 2dp are turned into pixels and truncated to int, e.g. 30dp at density
                // 2.625 gives 78.75, stored as 78.
                int cornerRadius = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 30, activity.getResources().getDisplayMetrics());

                int cardElevation = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 2, activity.getResources().getDisplayMetrics());

                final CardView cardView = new CardView(activity);
                cardView.setId(R.id.linear);

                cardView.setRadius(cornerRadius);
                cardView.setCardElevation(cardElevation);
                cardView.setCardBackgroundColor(tileColors[0]);
                cardView.setUseCompatPadding(false);

                /**
                 * Set height
                 */
                int heightDp = 150;
                // The card is 150dp tall, matching the 150dp height given to the EditText below,
                // so the text fills the whole card.
                RelativeLayout.LayoutParams cardParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, KeyboardUtils.dpToPx(activity, heightDp));
                cardParams.setMargins(padding, padding, padding, padding);
                cardParams.addRule(RelativeLayout.CENTER_VERTICAL);
                cardView.setLayoutParams(cardParams);

                // Typed text is shown bold and centered at 44sp on a transparent background, so
                // the card's color shows through; the IME action is send and the size cache is
                // turned off.
                final AutoFitEditText editText = new AutoFitEditText(activity);
                editText.setId(R.id.text);
                Typeface typeface = editText.getTypeface();
                editText.setTypeface(typeface, Typeface.BOLD);
                editText.setHint("Escribe algo...");
                editText.setPadding(KeyboardUtils.dpToPx(activity, 10), KeyboardUtils.dpToPx(activity, 10), KeyboardUtils.dpToPx(activity, 10), KeyboardUtils.dpToPx(activity, 10));

                editText.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));

                editText.setGravity(Gravity.CENTER);
                editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
                editText.setTextColor(getResources().getColor(R.color.textColor));
                editText.setEnabled(true);
                editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 44);
                editText.setFocusableInTouchMode(true);
                editText.setFocusable(true);
                editText.setEnableSizeCache(false);
                editText.setMovementMethod(null);

                editText.setMaxHeight(150);

                /**
                 * Set minimun size to AutoFitEditText
                 */
                editText.setMinTextSize(60f);
                // Only onTextChanged acts: any non-empty text enables send. Typing "a" enables it,
                // and deleting that character disables it again.
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
                        if (sequence != null && sequence.length() > 0) {
                            send.setEnabled(true);
                        } else {
                            send.setEnabled(false);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });

                RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, KeyboardUtils.dpToPx(activity, 150));
                editText.setLayoutParams(linearParams);

                // Small white time label placed at the bottom right of the card, 5dp in from the
                // right and 10dp up from the bottom.
                TextView time = new TextView(activity);
                time.setPadding(KeyboardUtils.dpToPx(activity, 5), KeyboardUtils.dpToPx(activity, 5), KeyboardUtils.dpToPx(activity, 5), KeyboardUtils.dpToPx(activity, 5));
                time.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                time.setTextColor(activity.getResources().getColor(android.R.color.white));
                time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, KeyboardUtils.dpToPx(activity, 5), KeyboardUtils.dpToPx(activity, 10));
                time.setLayoutParams(lp);

                // Gravity is changed on the params after they were first set, and setting them
                // again makes the view use the updated gravity.
                lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;

                time.setLayoutParams(lp);

                // Formats the current clock time once, when the view is built, e.g. "03:45 PM"
                // with the "hh:mm a" pattern in an English locale; it is not updated afterwards.
                try {
                    final Timestamp ts = new Timestamp(System.currentTimeMillis());
                    final Date date = new Date(ts.getTime());
                    SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                    time.setText(sdf.format(date));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // CardView is a FrameLayout, which draws later children on top, so the time label
                // is drawn above the text.
                cardView.addView(editText);
                cardView.addView(time);

                // The swatch strip is added before the card, so it sits above the card in the
                // container.
                linearPrincipal.addView(mRecyclerView);
                linearPrincipal.addView(cardView);

                colorAdapter = new ColorAdapter(activity, tileColors);
                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);

                mRecyclerView.setLayoutManager(mLayoutManager);
                mRecyclerView.setAdapter(colorAdapter);

                // A tap only recolors the card; the color sent is read from the adapter at send
                // time, not stored here.
                colorAdapter.setColorListener(new ColorAdapter.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(final int newColorInt) {

                        cardView.setCardBackgroundColor(newColorInt);
                    }
                });

                // Only if the text gets focus does the dialog window switch to adjust-resize, so
                // the sheet is pushed above the keyboard instead of being covered by it.
                if (editText.requestFocus()) {
                    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }


                // Every item click is consumed (returns true). With no listener, send does nothing
                // and the sheet stays open.
                myToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.action_send) {
                            if (listener != null) {
                                String text = editText.getText().toString();
                                listener.onMotionSelected(text, colorAdapter.getSelectedHex());
                                OptionChatSheet.this.dismiss();
                            }
                        }

                        return true;
                    }
                });

                // Forces the sheet fully open instead of its peek height, so both the swatch strip
                // and the card are visible at once.
                BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
                BottomSheetBehavior<FrameLayout> behavior = dialog.getBehavior();
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
            break;
        }

        return view;
    }

    /**
     * Builds every swatch row in code rather than from a layout. It holds the single selected
     * index and passes taps on to one OnColorSelectedListener.
     */
    public static class ColorAdapter extends RecyclerView.Adapter {
        /**
         * Index into colors of the ringed swatch; getSelectedHex reads it, so it must stay within
         * 0..colors.length-1.
         */
        private int selectedIndex = 0;
        private int[] colors;
        private Context context;

        public interface OnColorSelectedListener {
            void onColorSelected(int color);
        }

        private OnColorSelectedListener colorListener;


        public ColorAdapter(Context context, int[] colors) {
            this.colors = colors;
            this.context = context;
        }

        /**
         * Each row is a 60dp square container with 6dp side margins holding a 50dp ImageButton.
         * The ids set here are the ones ColorViewHolder looks up.
         */
        public ColorViewHolder createHolder(ViewGroup parent, int viewType) {
            int imageDimension = KeyboardUtils.dpToPx(context, 50);
            int containerDimension = KeyboardUtils.dpToPx(context, 60);
            int containerHorizontalMargin = KeyboardUtils.dpToPx(context, 6);

            LinearLayout v = new LinearLayout(context);
            v.setId(R.id.linear);
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(containerDimension, containerDimension);
            linearParams.setMargins(containerHorizontalMargin, 0, containerHorizontalMargin, 0);
            v.setGravity(Gravity.CENTER);
            v.setLayoutParams(linearParams);

            ImageButton imageButton = new ImageButton(context);
            imageButton.setId(R.id.image);

            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(imageDimension, imageDimension);
            imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            imageButton.setLayoutParams(imageParams);

            v.addView(imageButton);

            return new ColorViewHolder(v);
        }

        /**
         * Integer.toHexString does not pad and includes the alpha byte, so an opaque 0xFF336699
         * becomes "#ff336699" in AARRGGBB order.
         */
        public String getSelectedHex() {
            int r = colors[selectedIndex];
            return "#" + Integer.toHexString(r);
        }

        public void setColorListener(OnColorSelectedListener listener) {
            this.colorListener = listener;
        }

        /**
         * Every bind rebuilds a round 50dp drawable in the swatch color with a white 35dp label,
         * then restyles the selection ring for this position.
         */
        public void bindHolder(final ColorViewHolder holder, final int position) {
            final TextDrawable mDrawableInner = TextDrawable.builder()
                    .beginConfig().width(KeyboardUtils.dpToPx(context, 50)).height(KeyboardUtils.dpToPx(context, 50))
                    .withBorder(0)
                    .bold()
                    .fontSize(KeyboardUtils.dpToPx(context, 35))
                    .textColor(context.getResources().getColor(android.R.color.white))
                    .endConfig()
                    .buildRound("a", colors[position]);

            styleHolder(holder, colors[position], position);

            holder.imageButton.setBackground(mDrawableInner);
            holder.imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection moves only while a listener is set. notifyDataSetChanged
                    // rebinds every row, so the ring leaves the old swatch before the listener
                    // hears the new color.
                    if (colorListener != null) {
                        selectedIndex = position;
                        notifyDataSetChanged();
                        colorListener.onColorSelected(colors[position]);
                    }
                }
            });
        }

        /**
         * The selected row gets a rounded background with a 6px stroke in its own color and a fill
         * matching the sheet (windowBackground when dark, white otherwise); every other row gets
         * no background, so only one ring shows.
         */
        void styleHolder(ColorViewHolder holder, int colorInt, int position) {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(darkTheme ? ContextCompat.getColor(context, R.color.windowBackground) :
                    ContextCompat.getColor(context, android.R.color.white));

            gradientDrawable.setCornerRadius(KeyboardUtils.dpToPx(context, 60));
            gradientDrawable.setStroke(6, colorInt);

            holder.linear.setBackground(selectedIndex == position ? gradientDrawable : null);
        }

        @Override
        public int getItemCount() {
            return colors.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ColorViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        class ColorViewHolder extends RecyclerView.ViewHolder {
            final ImageButton imageButton;
            final LinearLayout linear;

            ColorViewHolder(View v) {
                super(v);
                imageButton = v.findViewById(R.id.image);
                linear = v.findViewById(R.id.linear);
            }
        }
    }

    /**
     * colorHex is the "#"-prefixed value from ColorAdapter.getSelectedHex.
     */
    public interface OnMotionSelectedListener {
        void onMotionSelected(String quote, String colorHex);
    }

    enum SheetType {
        BACKGROUND_MOTION
    }
}
