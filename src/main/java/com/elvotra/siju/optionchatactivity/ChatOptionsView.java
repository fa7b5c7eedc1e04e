/*
 * A vertical panel inflated from rsc_options_keyboard that shows a horizontal strip of image
 * thumbnails and a vertical list of option rows inside a scroll view. The constructor stores the
 * colors and views and then calls setupViews, which attaches the two nested adapters to their
 * recyclers with empty lists. Callers then supply data through setImagesList and setOptionsList;
 * each one swaps the adapter's list and calls notifyDataSetChanged. Image taps, the gallery button
 * and motion choices all go to the single optionsClickListener, while each option row calls its
 * own OptionItem's click listener.
 */
package com.elvotra.siju.optionchatactivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elvotra.siju.R;
import com.elvotra.siju.stickers.util.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The only constructor takes an activity plus extra arguments rather than (Context, AttributeSet),
 * so this view is built in code and not from XML.
 */
@SuppressLint("ViewConstructor")
public final class ChatOptionsView extends LinearLayout{

    /**
     * Evaluates to 1000 / 2 = 500 milliseconds.
     */
    private static final long HALF_SECOND_MILLIS = TimeUnit.SECONDS.toMillis(1) / 2;

    /**
     * accentColor is read from the theme's colorAccent at construction, while backgroundColor
     * comes from the caller.
     */
    @ColorInt
    private final int accentColor,backgroundColor;
    private FloatingActionButton galleryButton;
  private RecyclerView imagesRecycler,optionsRecycler;
  private AppCompatActivity activity;
  /**
   * Stays null until setOnOptionsClickListener is called, and every call site null-checks it, so
   * events that arrive before then are dropped.
   */
  @Nullable
    OptionsClickListener optionsClickListener;
  /**
   * Loaded once from the letter_tile_colors resource array in the constructor.
   */
  private int[] letterTileColors;
  private List<String> imagesList;
  private ImagesAdapter imagesAdapter;
  private List<OptionItem> optionsList;
  private OptionsAdapter optionsAdapter;
  private EditText messageInput;
  private View contentView;
  private int optionTint;

    /**
     * Every field that setupViews reads (activity, backgroundColor, optionTint) is assigned before
     * it runs, and the layout is inflated first so its findViewById lookups find the children.
     */
    public ChatOptionsView(AppCompatActivity activity, View contentView, EditText messageInput, @ColorInt final int backgroundColor, @ColorInt int optionIconTint, @ColorInt int messageColor,
                    @Nullable final ViewPager.PageTransformer pageTransformer) {
        super(activity);
        this.activity=activity;
        // Inflates the layout and attaches it as children of this view, which lets the
        // findViewById calls in setupViews and scrollToTop resolve.
        inflate(activity, R.layout.rsc_options_keyboard, this);
        setOrientation(LinearLayout.VERTICAL);

        final TypedValue typedValue = new TypedValue();
        // With resolveRefs set to true, a reference is followed to its final value, so
        // typedValue.data holds the color itself when the attribute resolves to a color.
        activity.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        accentColor = typedValue.data;

        this.backgroundColor=backgroundColor;
        this.messageInput=messageInput;
        this.contentView=contentView;
        this.optionTint=optionIconTint;
        letterTileColors=this.activity.getResources().getIntArray(R.array.letter_tile_colors);
         setupViews();
    }

    private void setupViews(){
      setBackgroundColor(backgroundColor);
      galleryButton=findViewById(R.id.gallery);
      imagesRecycler=findViewById(R.id.imagesRecycler);
        optionsRecycler=findViewById(R.id.optionsRecycler);
      // Both adapters start with empty lists, so each reports zero items until its setter supplies
      // data.
      imagesAdapter=new ImagesAdapter(activity,new ArrayList<>());
      imagesRecycler.setLayoutManager(new LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL,false));
      imagesRecycler.setAdapter(imagesAdapter);
        ImagesAdapter.ImageClickListener imageListener = new ImagesAdapter.ImageClickListener() {
            @Override
            public void onImageClick(String imagePath) {
                if(optionsClickListener!=null)optionsClickListener.onOptionSelected(imagePath);
            }
        };
      // Tapping the gallery button reports onCancel to the listener.
      galleryButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          if(optionsClickListener!=null) optionsClickListener.onCancel();
        }
      });
      imagesAdapter.setImageClickListener(imageListener);
        optionsAdapter=new OptionsAdapter(activity,new ArrayList<>(),optionTint);
        optionsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        optionsRecycler.setAdapter(optionsAdapter);
    }

    /**
     * Looks up the scroll view on each call and jumps to the top without animation.
     */
    public void scrollToTop(){
      NestedScrollView scrollView = findViewById(R.id.scrollView);
      scrollView.scrollTo(0,0);
    }

    /**
     * Opens a BACKGROUND_MOTION sheet and forwards the motion type and value the user picks to the
     * listener, if one is set.
     */
    public void animateOption(OptionItem optionItem,boolean isNightTheme){
      OptionChatSheet.showSheet(activity, OptionChatSheet.SheetType.BACKGROUND_MOTION, isNightTheme, new OptionChatSheet.OnMotionSelectedListener() {
        @Override
        public void onMotionSelected(String motionType, String motionValue) {
          if(optionsClickListener!=null) optionsClickListener.onMotionSelected(motionType,motionValue);
        }
      });
    }

    /**
     * The adapter receives the caller's list reference itself, so later changes to that list show
     * up the next time items are bound. An empty list hides both the thumbnail strip and the
     * gallery button (size 0 → GONE), and any other size shows them.
     */
    public void setImagesList(@NonNull List<String> images){
        this.imagesList=images;
        imagesAdapter.images=this.imagesList;
        imagesAdapter.notifyDataSetChanged();
        if(imagesRecycler!=null&&galleryButton!=null) {
          imagesRecycler.setVisibility(images.size() == 0 ? GONE : VISIBLE);
          galleryButton.setVisibility(images.size() == 0 ? GONE : VISIBLE);
        }
    }

    public void setOnOptionsClickListener(@NonNull OptionsClickListener clickListener){
        optionsClickListener=clickListener;
    }

    /**
     * A null argument is replaced with an empty list so that getItemCount and bindOption never
     * dereference null.
     */
    public void setOptionsList(@Nullable List<OptionItem> optionItems){
        this.optionsList=optionItems!=null?optionItems:new ArrayList<>();
        optionsAdapter.options=this.optionsList;
        optionsAdapter.notifyDataSetChanged();
    }

    /**
     * Builds each thumbnail cell in code, loads the image path with Glide, and reports taps
     * through ImageClickListener.
     */
    public static class ImagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
      private List<String> images;
      private Context context;
      private ImageClickListener clickListener;

      public ImagesAdapter(Context context,List<String> images){
        this.images=images;
        this.context=context;
      }

      public interface ImageClickListener{
        void onImageClick(String imagePath);
      }

      class ImageViewHolder extends RecyclerView.ViewHolder{
        final ImageView imageView;
        final CardView cardView;
        ImageViewHolder(View itemView) {
          super(itemView);
          imageView=itemView.findViewById(R.id.image);
          cardView=itemView.findViewById(R.id.linear);
        }
      }

      public ImageViewHolder createImageView(ViewGroup parent, int viewType) {
        // Converts the 80dp thumbnail size and the 3dp card margin to pixels for this device's
        // density.
        final int DP80=KeyboardUtils.dpToPx(context,80),DP3=KeyboardUtils.dpToPx(context,3);
        final LinearLayout linearLayout=new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
        final CardView cardView=new CardView(context);
        // The ids match the ones ImageViewHolder looks up, so the holder can find the card and the
        // image.
        cardView.setId(R.id.linear);
        cardView.setRadius(15);
        cardView.setUseCompatPadding(false);
        cardView.setCardElevation(4);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(DP3,DP3,DP3,DP3);
        cardParams.gravity=Gravity.CENTER_VERTICAL;
        cardView.setLayoutParams(cardParams);
        final ImageView imageView=new ImageView(context);
        imageView.setId(R.id.image);
        // Each thumbnail is a fixed 80dp square inside its card.
        RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(DP80,DP80);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        imageView.setLayoutParams(layoutParams);
        cardView.addView(imageView);
        linearLayout.addView(cardView);
        return new ImageViewHolder(linearLayout);
      }

      public void setImageClickListener(ImageClickListener clickListener){
          this.clickListener=clickListener;
      }

      /**
       * The margin is changed on the card's existing params object, so a recycled holder keeps
       * whatever was set before; both branches of the ternary therefore always write a value. The
       * listener captures the position at bind time.
       */
      public void bindImage(final ImageViewHolder holder, final int position) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.cardView.getLayoutParams();
        // the first image gets a wider start margin than the rest
        params.setMarginStart(KeyboardUtils.dpToPx(context,position==0?85:10));
        // Glide decodes the path as a bitmap and center-crops it to fill the 80dp square.
        Glide.with(context).load(images.get(position))
                .asBitmap()
                .centerCrop()
                .into(holder.imageView);
        holder.imageView.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            if(clickListener!=null) clickListener.onImageClick(images.get(position));
          }
        });
      }

      @Override
      public int getItemCount() {
        return images.size();
      }

      /**
       * Derived from the path's hashCode, so two identical paths give the same id; RecyclerView
       * consults this only when stable ids are enabled.
       */
      @Override
      public long getItemId(int position) {
        return images.get(position).hashCode();
      }

      /**
       * Every item uses a single view type, so the cast to ImageViewHolder always matches what
       * onCreateViewHolder builds.
       */
      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindImage((ImageViewHolder) holder,position);
      }

      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createImageView(parent,viewType);
      }
    }

    /**
     * Renders each OptionItem as a tinted icon followed by a label and attaches the item's own
     * click listener to the row.
     */
    public static class OptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
      private List<OptionItem> options;
      private Context context;
      private int tintColor;

      /**
       * The list passed in is stored as the options and later replaced by setOptionsList.
       */
      public OptionsAdapter(Context context,List<OptionItem> connections, int tintColor){
        this.options=connections;
        this.context=context;
        this.tintColor=tintColor;
      }

      class OptionViewHolder extends RecyclerView.ViewHolder{
        final ImageView iconView;
        final TextView labelView;
        final LinearLayout rowLayout;
        OptionViewHolder(View itemView) {
          super(itemView);
          iconView=itemView.findViewById(R.id.image);
          labelView=itemView.findViewById(R.id.text);
          rowLayout=itemView.findViewById(R.id.linear);
        }
      }

      /**
       * Each row gets 20dp horizontal and 12dp vertical padding, a 24dp icon with a 10dp end
       * margin, and a 15sp label that fills the remaining width.
       */
      public OptionViewHolder createOptionView(ViewGroup parent, int viewType) {
        final int DP24=KeyboardUtils.dpToPx(context,24);
        final int DP10=KeyboardUtils.dpToPx(context,10);
        final int DP12=KeyboardUtils.dpToPx(context,12);
        final LinearLayout linearLayout=new LinearLayout(context);
        linearLayout.setId(R.id.linear);
        // Marking the row clickable lets the selector background set in bindOption show a pressed
        // state.
        linearLayout.setClickable(true);
        linearLayout.setOrientation(HORIZONTAL);
        linearLayout.setPadding(KeyboardUtils.dpToPx(context,20),DP12,KeyboardUtils.dpToPx(context,20),DP12);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        final ImageView imageView=new ImageView(context);
        imageView.setId(R.id.image);
        final RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(DP24,DP24);
        layoutParams.setMarginEnd(DP10);
        imageView.setLayoutParams(layoutParams);
        linearLayout.addView(imageView);
        final TextView title=new TextView(context);
        title.setId(R.id.text);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
        title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        linearLayout.addView(title);
        return new OptionViewHolder(linearLayout);
      }

      /**
       * The same tintColor colors both the icon, through a color filter, and the label text. The
       * row's click handler is taken directly from the item, so a null listener leaves the row
       * doing nothing on tap.
       */
      public void bindOption(final OptionViewHolder holder, final int position) {
        holder.iconView.setImageResource(options.get(position).getIconRes());
        holder.iconView.setColorFilter(tintColor);
        holder.labelView.setText(options.get(position).getText());
        holder.labelView.setTextColor(tintColor);
        holder.rowLayout.setBackgroundResource(R.drawable.linear_selector);
        holder.rowLayout.setOnClickListener(options.get(position).getClickListener());
      }

      @Override
      public int getItemCount() {
        return options.size();
      }

      /**
       * Based on OptionItem.hashCode, so the id only stays stable if that hash stays stable.
       */
      @Override
      public long getItemId(int position) {
        return options.get(position).hashCode();
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindOption((OptionViewHolder) holder, position);
      }

      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createOptionView(parent,viewType);
      }
    }

}
