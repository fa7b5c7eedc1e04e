/*
 * Builds and runs the screen for composing a sale post: title, description, category and
 * subcategory, price with currency, new/used and transport flags, and pictures. onCreate inflates
 * the layout and builds the title and description editors in code. It then wires the listeners and
 * loads the categories, and when a POST_ID extra is given it loads that draft and fills the form
 * from it. The picture strip holds one card whose state comes from the images list; camera results
 * append to that list and the remove button shrinks it. Submitting runs validateInput, which
 * copies the checked values into fields; saveDraft then stores them and submitPost hands the
 * stored draft to the repository.
 */
package com.elvotra.siju.Post;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.elvotra.siju.MainActivity;
import com.elvotra.siju.Camera.CameraActivity;
import com.elvotra.siju.ChatSync;
import com.elvotra.siju.ChatUtils;
import com.elvotra.siju.LoadingView;
import com.elvotra.siju.R;
import com.elvotra.siju.AppSettings;
import com.elvotra.siju.ThemeColors;
import com.elvotra.siju.content.Currency;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class PostCreateActivity extends MainActivity {


    /**
     * Casts the context to AppCompatActivity, so passing any other kind of Context throws
     * ClassCastException. The result is the default display's width in pixels as the window
     * manager reports it, for example 1080 on a screen 1080 pixels wide.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        AppCompatActivity activity = (AppCompatActivity) context;
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }


    /**
     * Picking a category clears the previous subcategory and opens the subcategory dialog, so a
     * subcategory of the new category must be chosen.
     */
    private final CategoryAdapter.CategoryListener categoryListener = new CategoryAdapter.CategoryListener() {
        @Override
        public void onCategorySelected(ProductCategory ctg, int position) {
            selectedCategory = ctg;
            selectedSubcategory = null;
            selectCategoryAt(position);

            // Subcategories are looked up by the chosen category's id. The dialog is given the
            // just-cleared selectedSubcategory, which is null at this point.
            List<SubCategory> ctgs = ProductCategory.getSubcategories(ctg.id);
            SubCategoryDialog.create(context, ctgs, selectedSubcategory, subcategoryListener);
        }
    };
    private final SubCategoryDialog.SelectionListener subcategoryListener = new SubCategoryDialog.SelectionListener() {
        @Override
        public void onSubCategorySelected(SubCategory subcategory, int position) {
            selectedSubcategory = subcategory;
            // Reads selectedCategory, which the category listener or fillFromDraft sets before
            // this dialog can open. With titles A and B the label reads "A/ B".
            categoryText.setText(selectedCategory.title +"/ " + selectedSubcategory.name );
        }
    };
    // buttons
    private ImageButton newButton, transportButton;
    // views
    private LinearLayout picturesLayout, priceLayout;
    private Button currencyButton;
    private TextView descriptionCount, titleCount, categoryText;
    private RecyclerView categoryRecycler;
    private CategoryAdapter categoryAdapter;
    private RelativeLayout applyLayout;
    // data
    private EditText descriptionEdit, titleEdit, priceEdit;
    private Context context;
    /**
     * Picture paths in the order they were added. Index 0 is the only one shown on the card, and
     * saveDraft stores indexes 0 to 2.
     */
    private List<String> images;
    /**
     * Copies of the validated title and description, written by validateInput and read by
     * saveDraft, so saveDraft must run after a successful validateInput.
     */
    private String description, title;
    /**
     * Currency code shown through Currency.getCurrencyName. It starts at 1, is loaded from a
     * draft, and the currency button flips it between 1 and 2.
     */
    private int currencyType = 1;
    /**
     * Written only by validateInput after the price text parses and falls inside the allowed
     * range.
     */
    private float price;
    /**
     * Both flags start false, are loaded from a draft as 1 meaning true, and are flipped by their
     * buttons.
     */
    private boolean hasTransport = false;
    private boolean isNew = false;

    /**
     * Set by the category and subcategory listeners or by fillFromDraft. validateInput refuses to
     * continue while either is null, so saveDraft can read their ids.
     */
    private ProductCategory selectedCategory;
    private SubCategory selectedSubcategory;

    /**
     * The stored draft being edited: null until it is loaded from POST_ID or first saved.
     * saveDraft reuses it, so later saves update this record instead of creating a new one, and
     * discardPost deletes it.
     */
    private PostDraft draft;
    /**
     * Character limits shared by the counter watchers, the counter labels and validateInput.
     */
    private final int maxTitleLength = 50;
    private final int maxDescriptionLength = 230;
    /**
     * Shown by submitPost while the repository works, and dismissed from its error and success
     * callbacks.
     */
    private MaterialDialog progressDialog;

    private final TextWatcher descriptionWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // The counter text is the same in both branches; only the colour changes, turning red once
        // the limit is passed. For example, 231 characters gives "231/ 230" in red. Typing is not
        // cut off here; validateInput is what rejects the excess.
        @Override
        public void afterTextChanged(Editable s) {
            int maxLength = maxDescriptionLength;
            int currentLength = s.length();
            if ((maxLength - currentLength) >= 0) {
                descriptionCount.setText(currentLength + "/ " + maxLength);
                descriptionCount.setTextColor(ThemeColors.nearBlack);
                return;
            }
            descriptionCount.setText(currentLength + "/ " + maxLength);
            descriptionCount.setTextColor(ThemeColors.red);
        }

    };

    private final TextWatcher titleWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Same rule as the description watcher with a limit of 50: 50 characters shows "50/ 50" in
        // near-black and 51 shows "51/ 50" in red.
        @Override
        public void afterTextChanged(Editable s) {
            int maxLength = maxTitleLength;
            int currentLength = s.length();
            if ((maxLength - currentLength) >= 0) {
                titleCount.setText(currentLength + "/ " + maxLength);
                titleCount.setTextColor(ThemeColors.nearBlack);
                return;
            }
            titleCount.setText(currentLength + "/ " + maxLength);
            titleCount.setTextColor(ThemeColors.red);
        }

    };

    /**
     * Only updates the label and the adapter highlight; selectedCategory is left untouched, so
     * scrolling or the initial highlight never counts as a choice. The label is replaced by the
     * bare category title, dropping any "/ subcategory" suffix.
     */
    private void selectCategoryAt(int position) {
        ProductCategory category = categoryAdapter.getCategory(position);
        categoryText.setText(category.title);
        categoryAdapter.setSelectedPosition(position);
    }

    /**
     * Reshapes the given layout into the submit bar and adds a centered label with an icon placed
     * before it. The 20 top margin is in raw pixels, while the 55 height is converted from dp.
     */
    private void addPostButton(RelativeLayout parent) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) parent.getLayoutParams();
        params.setMargins(0, 20, 0, 0);
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, getResources().getDisplayMetrics());
        parent.setLayoutParams(params);

        // The label and icon get their look from a style applied through a ContextThemeWrapper
        // rather than through setters.
        TextView text = new TextView(new ContextThemeWrapper(this, R.style.Title_Botton_Blue), null, 0);

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        text.setLayoutParams(textParams);
        // The id lets the icon's START_OF rule below anchor to this label; without it the icon
        // could not be positioned relative to the text.
        text.setId(R.id.text_button);

        text.setText(R.string.POSTEAR);

        parent.addView(text);

        // Icon crear post
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 34, getResources().getDisplayMetrics());
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        ImageView icon = new ImageView(new ContextThemeWrapper(this, R.style.Icon_Botton_Blue), null, 0);
        // A 34dp square icon with 5dp margins on each side, placed on the start side of the label.
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(height, height);

        iconParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        iconParams.addRule(RelativeLayout.START_OF, text.getId());
        iconParams.setMarginStart(margin);
        iconParams.setMarginEnd(margin);
        icon.setLayoutParams(iconParams);
        icon.setImageResource(R.drawable.siju_icon_nuevopost);
        parent.addView(icon);
    }

    /**
     * Builds a single picture card and appends it to picturesLayout. Callers clear picturesLayout
     * first, so the strip holds exactly one card at a time. Its content depends on the state: an
     * empty placeholder, the picture itself, or the camera prompt.
     */
    private void addPictureCard(PictureState state, String path) {
        CardView card = new CardView(new ContextThemeWrapper(this, R.style.Post_ListImageCard), null, 0);

        int width = getScreenWidth(this);


        // The card height is half the screen width in pixels; for example, a 1080 px wide screen
        // gives 540 px. Width 0 with weight 100 lets the card take the row's free width.
        double resp = (Double.valueOf((int) getScreenWidth(context)) * 0.50);
        int pickerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ((int) resp), 100);
        params.gravity = Gravity.CENTER;
        card.setCardBackgroundColor(ThemeColors.white);
        int cardSpace = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
        // Four dp of space on every side of the card.
        params.setMargins(cardSpace, cardSpace, cardSpace, cardSpace);
        card.setLayoutParams(params);

        RelativeLayout layout = new RelativeLayout(this);

        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // BLANK shows an inert placeholder. WITHIMAGE shows the picture with a remove button and
        // opens it in a viewer when tapped. TOTAKEPICTURE shows a camera icon that starts the
        // camera.
        switch (state) {
            case BLANK: {
                ImageView emptyPicture = new ImageView(new ContextThemeWrapper(this, R.style.Post_Picture_Icon_Image_Empty), null, 0);

                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Clears any click listener, so the placeholder card does nothing when tapped.
                card.setOnClickListener(null);
                int borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
                cardParams.setMargins(borderWidth, borderWidth, borderWidth, borderWidth);
                emptyPicture.setLayoutParams(cardParams);
                layout.addView(emptyPicture);
                break;
            }
            case WITHIMAGE: {
                ImageView image = new ImageView(new ContextThemeWrapper(this, R.style.Post_ImageBottonCard), null, 0);
                image.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                layout.addView(image);



                // icon x para eliminar imagen
                int tamañoBoton = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, context.getResources().getDisplayMetrics());
                ImageView removeButton = new ImageView(new ContextThemeWrapper(this, R.style.Icon_Small), null, 0);
                RelativeLayout.LayoutParams removeButtonParams = new RelativeLayout.LayoutParams(tamañoBoton, tamañoBoton);
                int buttonMagins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
                removeButtonParams.setMargins(buttonMagins, buttonMagins, buttonMagins, buttonMagins);
                removeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);

                removeButton.setLayoutParams(removeButtonParams);
                removeButton.setPadding(5, 5, 5, 5);
                removeButton.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_blue));
                removeButton.setImageResource(R.drawable.ic_close_white_24dp);
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeImage(path);
                    }
                });
                layout.addView(removeButton);

                // The picture is loaded from the file path and center-cropped to fill the card.
                Glide.with(this).load(path).centerCrop().into(image);
                card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try
                        {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri uri;

                            if (Build.VERSION.SDK_INT >= 24) {
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(path));
                            } else {
                                uri = Uri.parse("file://" + path);
                            }

                            intent.setDataAndType(uri, "image/*");
                            context.startActivity(intent);

                        } catch(ActivityNotFoundException e) {
                            Toast.makeText(context, "No se encontro una app para abrir este archivo", Toast.LENGTH_SHORT).show();
                        }
                        catch (NullPointerException e) {
                            Toast.makeText(context, "No se encuentra la imagen", Toast.LENGTH_SHORT).show();
                        }
                    }

                });

                // Returns false, so the long press is not reported as handled.
                card.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });
                break;
            }
            case TOTAKEPICTURE: {

                // An accent-coloured panel, inset 2dp from the card edges, that centers the camera
                // icon inside it.
                LinearLayout borderLayout = new LinearLayout(context);
                borderLayout.setBackgroundResource(R.color.colorAccent);
                LinearLayout.LayoutParams borderLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                int borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
                borderLayoutParams.setMargins(borderWidth, borderWidth, borderWidth, borderWidth);
                borderLayout.setGravity(Gravity.CENTER);
                borderLayout.setLayoutParams(borderLayoutParams);
                layout.addView(borderLayout);

                ImageView icon = new ImageView(new ContextThemeWrapper(this, R.style.Post_Picture_Icon_Image_Empty), null, 0);
                // The camera icon is 65dp square, converted through ChatUtils.dpToPx.
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams
                        (ChatUtils.dpToPx(65), ChatUtils.dpToPx(65));
                iconParams.gravity = Gravity.CENTER;
                icon.setLayoutParams(iconParams);
                borderLayout.addView(icon);
                icon.setImageResource(R.drawable.siju_icon_foto);

                card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the camera for a post with the action name shown here. The theme
                        // colour and the shutter-sound setting are read from AppSettings.
                        CameraActivity.startCameraForPost(context, "com.elvotra.siju.actions.send_image", false, AppSettings.getInstance(context).getThemeColor(), false, false, AppSettings.getInstance(context).isSoundTakePicture(), false);
                    }
                });
                break;
            }

        }
        card.addView(layout);
        picturesLayout.addView(card);
    }

    /**
     * List.remove(Object) drops only the first equal path, so a duplicate path stays in the list.
     * The strip is then rebuilt from what remains: with [a, b], removing a shows b, and removing
     * the last path brings back the camera card.
     */
    private void removeImage(String path) {
        images.remove(path);
        picturesLayout.removeAllViews();
        PictureState state = PictureState.TOTAKEPICTURE;
        String img = "";

        if (images.size() > 0) {
            state = PictureState.WITHIMAGE;
            img = images.get(0);
        } else {
            state = PictureState.TOTAKEPICTURE;
            img = "";
        }
        addPictureCard(state, img);
    }

    /**
     * Builds or updates the stored draft from the validated fields and returns it, so
     * validateInput must have passed first. A new id is generated from the current time on each
     * call but is used only for a new draft; an existing draft keeps its record and receives the
     * new time. Province is set only when the draft is created.
     */
    private PostDraft saveDraft() {
        PostRepository repository = PostRepository.getInstance(context, AppSettings.getInstance(this));
        Long createdMs = System.currentTimeMillis();
        String postId = repository.generateId(createdMs);
        PostDraft draft;
        if (this.draft == null) {
            draft = new PostDraft( title, postId, true, description, selectedCategory.id, selectedSubcategory.subCategoryId, price, currencyType
                    , AppSettings.getInstance(this).getDisplayName(), AppSettings.getInstance(this).getEmail(), isNew, hasTransport, createdMs, "", 0, "", AppSettings.getInstance(this).getProvince());
        } else {
            draft = this.draft;
            draft.update(title, true, description, selectedCategory.id, selectedSubcategory.subCategoryId, price, currencyType
                    , AppSettings.getInstance(this).getDisplayName(), AppSettings.getInstance(this).getEmail(), isNew, hasTransport, createdMs, "", 0, "");
        }

        // Only the first three paths are copied into the draft slots, and any missing slot is
        // stored as null. For example, two pictures give picture3 = null.
        draft.picture1 = images.size() > 0 ? (images.get(0)) : null;
        draft.picture2 = images.size() > 1 ? (images.get(1)) : null;
        draft.picture3 = images.size() > 2 ? (images.get(2)) : null;
        draft.save();
        // Keeping the saved draft means a later save or discard works on this same record.
        this.draft = draft;
        // After each local save, the app asks ChatSync to start a sync.
        ChatSync.requestSync(context);
        return draft;

    }

    /**
     * Appends the path and rebuilds the strip, but the card always shows images.get(0), so adding
     * a second picture leaves the displayed card as it was.
     */
    private void addImage(String path) {
        images.add(path);
        picturesLayout.removeAllViews();
        addPictureCard(PictureState.WITHIMAGE, images.get(0));
    }

    /**
     * Deletes the stored draft through the repository only when one exists, then requests a sync.
     * The screen closes in every case, including when nothing was ever saved.
     */
    private void discardPost() {
        if (draft != null) {
            PostRepository.getInstance(getApplication(), AppSettings.getInstance(this)).deleteDraft(draft.getId());
            ChatSync.requestSync(context);
            draft = null;
        }
        finish();
    }

    @Override
    public void onBackPressed() {

        new MaterialDialog.Builder(this)
                .title("¿Descartar Post?")
                .content("¿Está seguro de descartar este post?")
                .positiveText("QUIERO GUARDARLO")
                .negativeText(R.string.discard_action)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction exception) {

                        // The save only happens if validation passes; otherwise validateInput's
                        // toast explains the problem and the screen stays open. The dialog is
                        // dismissed either way.
                        if(validateInput()) {
                            saveDraft();
                            finish();
                        }
                        dialog.dismiss();

                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction exception) {
                        dialog.dismiss();
                        Toast.makeText(PostCreateActivity.this, "Post descartado", Toast.LENGTH_LONG).show();
                        // Discarding deletes the draft loaded from POST_ID or saved earlier on
                        // this screen, then closes the screen.
                        discardPost();
                    }
                })
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // select theme according to settings

        String theme = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("themeKey", "AppThemeLight");

        // The "themeKey" preference picks the theme; a missing key falls back to the light one.
        if (theme.equals("AppThemeLight")) {
            setTheme(R.style.Matisse_Zhihu);
        } else {
            setTheme(R.style.Matisse_Dracula);
        }
        setContentView(R.layout.activity_post_create);
        this.context = this;
        images = new ArrayList<String>();
        initViews();

        new LoadingView(this, this.priceLayout, true, false);
        initPriceViews();

        setClickListeners();

        categoryAdapter = new CategoryAdapter(this, new ArrayList<ProductCategory>(), categoryRecycler);
        categoryRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        categoryAdapter.setCategoryListener(categoryListener);

        categoryRecycler.setAdapter(categoryAdapter);
        // When the scroll state changes, the first fully visible category is highlighted and its
        // title shown, but it is not selected; selectedCategory changes only through the category
        // listener.
        categoryRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager llm = (LinearLayoutManager) categoryRecycler.getLayoutManager();
                int position = llm.findFirstCompletelyVisibleItemPosition();
                selectCategoryAt(position);
            }
        });
        // Adds every loaded category to the adapter and highlights position 0 without selecting
        // it.
        loadCategories();
        Intent intent = getIntent();
        // getLongExtra returns 0 when the extra is missing, and 0 means a new post with no draft
        // to load.
        Long postId = intent.getLongExtra("POST_ID", 0);
        if (postId != 0) {
            draft = PostDraft.findById(PostDraft.class, postId);
        }
        // Runs after the draft lookup, so the form shows either the draft's values or the defaults
        // for a new post.
        fillFromDraft();
    }

    /**
     * Replaces the contents of the title and description containers with editors built in code.
     * Each editor gets a separator line and a character counter aligned below it at the end edge.
     * The method also sets up the toolbar and the submit bar.
     */
    private void initViews() {
        // Set the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_siju_icon_flechalante_white));
        }
        setTitle("Nuevo Post");
        toolbar.setTitleTextColor(ThemeColors.white);

        picturesLayout = findViewById(R.id.ll_pictures);
        priceLayout = findViewById(R.id.ll_price);
        categoryText = findViewById(R.id.tv_category_name);

        if(!AppSettings.getInstance(this).isDarkTheme()) {
            categoryText.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
        } else {
            categoryText.setTextColor(ContextCompat.getColor(context, R.color.light_gray));
        }

        categoryRecycler = findViewById(R.id.category_recycler);

        RelativeLayout titleLayout = findViewById(R.id.rl_title);
        // Clearing both containers first leaves only the views built below, so the lookups by id
        // find these editors.
        titleLayout.removeAllViews();

        RelativeLayout descriptionLayout = findViewById(R.id.rl_description);
        descriptionLayout.removeAllViews();

        // TITLE
        EditText title = new EditText(context);
        int textViewPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

        title.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(textViewPadding, textViewPadding, textViewPadding, textViewPadding);

        CalligraphyUtils.applyFontToTextView(context, title, "fonts/MyriadPro-Regular.ttf");

        title.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));

        // The id is what the title counter's BELOW rule refers to; the description editor's id
        // plays the same role for its counter.
        title.setId(R.id.post_title);

        title.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        title.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        titleLayout.addView(title);
        titleEdit = title;
        // linea
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
        // A 15dp end margin for both counters; the 4dp height is used for both separator lines.
        int marginIzquierda = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());
        View linea = new View(context);
        linea.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
        titleLayout.addView(linea);
        // Contador de letras
        TextView title_letterCount = new TextView(new ContextThemeWrapper(context, R.style.EditTextLetterCount), null, 0);

        RelativeLayout.LayoutParams title_letterCountParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        title_letterCountParams.addRule(RelativeLayout.BELOW, R.id.post_title);
        title_letterCountParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        title_letterCountParams.setMarginEnd(marginIzquierda);

        CalligraphyUtils.applyFontToTextView(this, title_letterCount, "fonts/MyriadPro-Regular.ttf");
        title_letterCount.setId(R.id.letter_count_title);
        title_letterCount.setLayoutParams(title_letterCountParams);
        titleLayout.addView(title_letterCount);
        this.titleCount = title_letterCount;



        // DESCRIPTION
        EditText description = new EditText(context);

        description.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        description.setGravity(Gravity.CENTER_VERTICAL);
        // The description box opens three lines tall and grows to at most five while the text
        // wraps over several lines.
        description.setLines(3);
        description.setMaxLines(5);
        description.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        CalligraphyUtils.applyFontToTextView(this, description, "fonts/MyriadPro-Regular.ttf");
        description.setPadding(textViewPadding, textViewPadding, textViewPadding, textViewPadding);
        description.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
        description.setId(R.id.post_description);
        descriptionLayout.addView(description);
        descriptionEdit = description;
        // linea
        View linea1 = new View(context);
        linea1.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
        descriptionLayout.addView(linea1);
        // Contador de letras
        TextView description_letterCount = new TextView(new ContextThemeWrapper(context, R.style.EditTextLetterCount), null, 0);

        RelativeLayout.LayoutParams description_letterCountParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        description_letterCountParams.addRule(RelativeLayout.BELOW, R.id.post_description);
        description_letterCountParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        description_letterCountParams.setMarginEnd(marginIzquierda);

        CalligraphyUtils.applyFontToTextView(this, description_letterCount, "fonts/MyriadPro-Regular.ttf");
        description_letterCount.setId(R.id.letter_count_descrip);
        description_letterCount.setLayoutParams(description_letterCountParams);
        descriptionLayout.addView(description_letterCount);
        this.descriptionCount = description_letterCount;

        title.setHint("¿Qué vendes?");
        description.setHint("Describe lo que vendes con información relevante");

        // The watchers are attached before fillFromDraft runs. Its setText calls therefore fire
        // them and replace the draft counters with the watchers' "n/ max" form.
        description.addTextChangedListener(descriptionWatcher);
        title.addTextChangedListener(titleWatcher);

        // The light and dark branches pick matching field backgrounds and separator gradients
        // based on the app's dark-theme setting.
        if(!AppSettings.getInstance(this).isDarkTheme()) {
            title.setBackgroundColor(ThemeColors.gray8);
            description.setBackgroundColor(ThemeColors.gray8);
            linea.setBackgroundResource(R.drawable.gradiente_textview);
            linea1.setBackgroundResource(R.drawable.gradiente_textview);
        } else {
            title.setBackgroundColor(ThemeColors.darkSlate);
            description.setBackgroundColor(ThemeColors.darkSlate);
            linea.setBackgroundResource(R.drawable.gradiente_textview_dark);
            linea1.setBackgroundResource(R.drawable.gradiente_textview_dark);
        }

        if(!AppSettings.getInstance(this).isDarkTheme()) {
            description_letterCount.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
            title_letterCount.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
        } else {
            description_letterCount.setTextColor(ContextCompat.getColor(context, R.color.light_gray));
            title_letterCount.setTextColor(ContextCompat.getColor(context, R.color.light_gray));
        }


        // RL APPLY BUTTON
        this.applyLayout = findViewById(R.id.rl_apply);
        // Turns rl_apply into the submit bar; its click handling is attached later in
        // setClickListeners.
        addPostButton(applyLayout);

    }

    /**
     * Price, transport and new are looked up inside priceLayout, so initViews must already have
     * set it. The currency button is looked up in the whole activity.
     */
    private void initPriceViews() {
        priceEdit = priceLayout.findViewById(R.id.post_price);

        transportButton = priceLayout.findViewById(R.id.ext_transport);
        newButton = priceLayout.findViewById(R.id.ext_isnew);
        currencyButton = findViewById(R.id.btn_money_change);
    }

    /**
     * With a draft, it restores the flags, currency, category and subcategory by id, the price,
     * the texts and the non-empty picture slots in slot order. Without one, it shows the defaults.
     * Either way one picture card is added and the submit bar is activated and coloured.
     */
    private void fillFromDraft() {
        hasTransport = draft != null && draft.transport == 1;
        isNew = draft != null && draft.isNew == 1;
        // A new post starts with currency 1.
        currencyType = draft != null ? draft.currency : 1;
        currencyButton.setText(Currency.getCurrencyName(currencyType));
        PictureState state = PictureState.TOTAKEPICTURE;
        String img = "";
        if (draft != null) {
            selectedCategory = ProductCategory.findCategory(draft.categoryId);
            selectedSubcategory = ProductCategory.findSubcategory(draft.subCategoryId, draft.categoryId);
            categoryAdapter.setSelectedCategory(selectedCategory);
            categoryText.setText(selectedCategory.title + "/ " + selectedSubcategory.name);
            // The float is shown in its Java text form; for example, 25 is shown as "25.0".
            priceEdit.setText(String.valueOf(draft.price));
            transportButton.setActivated(hasTransport);
            transportButton.setImageResource(draft.transport == 1 ? R.drawable.ic_siju_icon_transp_on : R.drawable.ic_siju_icon_transp_off);
            newButton.setActivated(isNew);
            newButton.setImageResource(draft.isNew == 1 ? R.drawable.siju_icon_new_nuevo : R.drawable.siju_icon_new_viejo);
            descriptionCount.setText((draft.description != null ? draft.description.length() : 0) + "/" + maxDescriptionLength);
            titleCount.setText((draft.title != null ? draft.title.length() : 0) + "/" + maxTitleLength);
            descriptionEdit.setText(draft.description);
            titleEdit.setText(draft.title != null ? draft.title : "");


            if (draft.picture1 != null && !draft.picture1.isEmpty()) {
                images.add((draft.picture1));
            }

            if (draft.picture2 != null && !draft.picture2.isEmpty()) {
                images.add((draft.picture2));
            }

            if (draft.picture3 != null && !draft.picture3.isEmpty()) {
                images.add((draft.picture3));
            }


            // The card state follows picture1 alone: a non-empty picture1 is shown, otherwise the
            // camera card appears.
            if (draft.picture1 != null && !draft.picture1.isEmpty()) {
                state = PictureState.WITHIMAGE;
            } else {
                state = PictureState.TOTAKEPICTURE;
            }

            img = draft.picture1;


            } else {
            // The default "0.0" fails validateInput's price check, so the user must enter a price
            // before saving.
            priceEdit.setText("0.0");
            transportButton.setActivated(false);
            transportButton.setImageResource(R.drawable.ic_siju_icon_transp_off);
            newButton.setActivated(false);
            newButton.setImageResource(R.drawable.siju_icon_new_viejo);
            descriptionCount.setText("0/" + maxDescriptionLength);
            titleCount.setText("0/" + maxTitleLength);

        }
        addPictureCard(state, img);

        applyLayout.setActivated(true);
        applyLayout.setBackgroundColor(ThemeColors.primary);
    }

    private void setClickListeners() {
        currencyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips 1 to 2 and 2 to 1; any other code loaded from a draft, such as 3, becomes
                // 1 on the first tap.
                currencyType = (currencyType == 1) ? 2 : 1;
                currencyButton.setText((Currency.getCurrencyName(currencyType)));
            }
        });

        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag and the activated state are each flipped on their own. They stay in
                // step because fillFromDraft sets both from the same draft value.
                isNew = !isNew;
                newButton.setImageResource(isNew ? R.drawable.siju_icon_new_nuevo : R.drawable.siju_icon_new_viejo);
                newButton.setActivated(!newButton.isActivated());
            }
        });
        // A long press only shows a hint toast and returns false, so the press is not reported as
        // handled; the transport button does the same.
        newButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(context, "Es un producto nuevo", Toast.LENGTH_LONG).show();
                return false;
            }
        });

        transportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasTransport = !hasTransport;
                transportButton.setImageResource(hasTransport ? R.drawable.ic_siju_icon_transp_on : R.drawable.ic_siju_icon_transp_off);
                transportButton.setActivated(!transportButton.isActivated());
            }
        });

        transportButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                Toast.makeText(context, "Incluye transporte", Toast.LENGTH_LONG).show();
                return false;
            }
        });

        // The layout is disabled before validating so a second tap cannot submit twice. It is
        // re-enabled when validation fails or the send fails.
        applyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!applyLayout.isEnabled()) return;
                applyLayout.setEnabled(false);
                    if (validateInput()) {
                        submitPost();
                    } else {
                        applyLayout.setEnabled(true);
                    }

            }
        });

    }


    /**
     * Checks the fields in order (pictures, title, description, category, subcategory, price) and
     * stops at the first failure with a toast and a log entry. Each value that passes is copied
     * into its field as it goes, so a later failure leaves earlier fields updated. Returns true
     * only when all checks pass.
     */
    private boolean validateInput() {
        // Validate images on submit
        if (images.size() == 0) {
            String errorMessage = "Debes subir como mínimo una imágen de tu producto";
            Log.d("PostCreateActivity", errorMessage);
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
            return false;
        }

        // Validate Title on submit
        String title = titleEdit.getText().toString();
        // Accepts 5 to 50 characters inclusive: "Mesa" (4) is rejected, "Mesas" (5) is accepted,
        // and 51 characters are rejected.
        if (title.isEmpty() || (title.length() < 5 || title.length() > maxTitleLength)) {
            String errorMessage = "Debes especificar nombre válido para tu producto con ";
            errorMessage += 5 + "  a " + maxTitleLength + " caracteres máximo";
            Log.d("PostCreateActivity", errorMessage);
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
            return false;
        }
        this.title = title;

        //Validate Description on submit
        String descrip = descriptionEdit.getText().toString();
        // Accepts 20 to 230 characters inclusive, so a 19-character description fails.
        if (descrip.isEmpty() || (descrip.length() < 20 || descrip.length() > maxDescriptionLength)) {
            String errorMessage = "Debes especificar una descripción para tu producto con " + 20 + " a " + maxDescriptionLength + " caracteres máximo";
            Log.d("PostCreateActivity", "Debes especificar una descripción para tu producto  con " + 20 + " a " + maxDescriptionLength + " caracteres máximo");
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
            return false;
        }
        this.description = descrip;

        //Validate Category on submit
        if (selectedCategory == null) {
            String errorMessage = "Debes seleccionar una categoría para tu producto";
            Log.d("PostCreateActivity", errorMessage);
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
            return false;
        }

        if (selectedSubcategory == null) {
            String errorMessage = "Debes seleccionar una subcategía para tu producto";
            Log.d("PostCreateActivity", errorMessage);
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
            return false;
        }
        //Validate Price on submit
        String price = priceEdit.getText().toString();
        float minPrice = 0.1f;
        float maxPrice = 999999f;
        if (!price.isEmpty()) {
            float number = 0;
            try {
                number = Float.parseFloat(price);
            } catch (NumberFormatException e) {
                // an unparsable price stays 0 and is rejected below
            }
            // Accepts 0.1 to 999999 inclusive. For example, "0.05" is rejected, "abc" stays 0 and
            // is rejected, and "1e3" parses to 1000 and is accepted.
            if (number == 0 || (number < minPrice || number > maxPrice)) {
                String errorMessage = "Debes especificar un precio válido. Mayor que  " + minPrice + "  y menor que " + maxPrice + ".";
                Log.d("PostCreateActivity", errorMessage);
                Toast.makeText(context, "Debes especificar un precio válido. Mayor que " + minPrice + " y menor que " + maxPrice + ". ", Toast.LENGTH_LONG).show();
                return false;
            }

            this.price = number;
        } else {
            String errorMessage = "Debes especificar un precio válido. Mayor que " + minPrice + " y menor que " + maxPrice + ".";
            Log.d("PostCreateActivity", errorMessage);
            Toast.makeText(context, "Debes especificar un precio válido. Mayor que " + minPrice + " y menor que " + maxPrice + ". ", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen directly, skipping the back dialog and leaving
        // any saved draft untouched.
        if(item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    private void loadCategories() {
        List<ProductCategory> ctgs = ProductCategory.loadCategories();
        for (int i = 0; i < ctgs.size(); i++) {
            ProductCategory current = ctgs.get(i);
            categoryAdapter.addCategory(current);
        }
        selectCategoryAt(0);
    }

    /**
     * The draft is saved before sending, so it is kept locally whatever the send outcome. Callback
     * UI work goes through runOnUiThread so the callbacks may arrive on any thread. onSuccess
     * dismisses the progress dialog and closes the screen; onError dismisses it for another try.
     */
    public void submitPost() {
        PostDraft draftToPost = saveDraft();
        // An indeterminate progress dialog that the user may cancel; the callbacks check it for
        // null before dismissing it.
        progressDialog = new MaterialDialog.Builder(context)
                .content("Enviando post")
                .progress(true, 5)
                .cancelable(true)
                .show();
        Toast.makeText(context, "Guardando...", Toast.LENGTH_SHORT).show();
        PostRepository.getInstance(context, AppSettings.getInstance(this))
                .savePost(AppSettings.getInstance(this),draftToPost, new PostRepository.PostSaveCallback() {

                    // No work is done when the save starts.
                    @Override
                    public void onStart(AppSettings settings) {
                    }

                    @Override
                    public void onError(AppSettings settings, Exception e) {
                        PostCreateActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null)
                                    progressDialog.dismiss();
                                applyLayout.setEnabled(true);
                               Toast.makeText(context, "Ocurrió un error guardando el post. Intente nuevamente...", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(AppSettings settings) {
                        PostCreateActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {


                                if(progressDialog != null)
                                    progressDialog.dismiss();

                                Toast.makeText(context, "Enviando...", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });



                    }

                    // onFinish queues an empty task on the UI thread, so it changes nothing.
                    @Override
                    public void onFinish(AppSettings settings) {
                        PostCreateActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });


                    }
                });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getExtras().containsKey("UPLOAD_MODEL")) {
                    try {

                        ArrayList<String> modelsToSend = data.getExtras().getStringArrayList("UPLOAD_MODEL");
                        if (modelsToSend != null && modelsToSend.size() > 0) {


                            addImage(modelsToSend.get(0));

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

        }
    }

    /**
     * The three kinds of card addPictureCard can build.
     */
    private enum PictureState {
        BLANK,
        TOTAKEPICTURE,
        WITHIMAGE,
    }
}
