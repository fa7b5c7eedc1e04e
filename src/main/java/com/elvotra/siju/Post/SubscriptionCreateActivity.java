/*
 * Runs a two-page form for creating a subscription. The first page lists subscription types;
 * tapping one records its numeric type and rebuilds the second page for that type, with an email
 * field, a phrase field, a category strip, or a mix of these. The Save bar calls checkPermissions,
 * which checks the input and copies it into the phrase, email and selection fields. submit then
 * builds a Subscription and hands it to PostRepository. When the save succeeds, the subscription
 * is stored locally, a local broadcast announces it, and the activity closes.
 */
package com.elvotra.siju.Post;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotra.siju.AppSettings;
import com.elvotra.siju.MainActivity;
import com.elvotra.siju.R;
import com.elvotra.siju.SubscriptionAdapter;
import com.elvotra.siju.ThemeColors;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class SubscriptionCreateActivity extends MainActivity {

    private LinearLayout firstPage, secondPage;
    private ProductCategory selectedCategory;
    private SubCategory selectedSubcategory;
    /**
     * Holds the type number of the tapped subscription type, or 0 when none is chosen. Both the
     * switch in showSecondPage and the switch in checkPermissions branch on it, and onExitClicked
     * puts it back to 0.
     */
    private int subscriptionType = 0;
    private RelativeLayout applyLayout;
    private CategoryAdapter categoryAdapter;
    /**
     * Set in onCreate when the stored theme is not the light one; showSecondPage uses it to pick
     * the text and hint colours of the input field.
     */
    private boolean darkTheme2 = false;
    /**
     * Along with email, filled only by checkPermissions just before submit reads them; for the
     * types that do not use a field, it is set to an empty string rather than left null.
     */
    private String phrase;
    private String email;
    private Context context;
    /**
     * Holds the progress dialog most recently shown by the save callback, so the success and error
     * paths can dismiss it.
     */
    private MaterialDialog progressDialog;

    private final CategoryAdapter.CategoryListener categoryListener = new CategoryAdapter.CategoryListener() {
        @Override
        public void onCategorySelected(final ProductCategory category, final int position) {
            // The subcategory is cleared on every category tap, so an old subcategory never stays
            // paired with a new category.
            selectedCategory = category;
            selectedSubcategory = null;
            selectCategory(position);

            // Only types 2 and 4 also need a subcategory, so only they open the picker;
            // selectedSubcategory is always null at this point, so the dialog opens with nothing
            // preselected.
            if (subscriptionType == 2 || subscriptionType == 4) {
                //ahora debo mostrar las subcategorías
                final List<SubCategory> subCategories = ProductCategory.getSubcategories(category.id);
                SubCategoryDialog.create(context, subCategories, selectedSubcategory, subcategoryListener);
            }
        }
    };

    private final SubCategoryDialog.SelectionListener subcategoryListener = new SubCategoryDialog.SelectionListener() {
        @Override
        public void onSubCategorySelected(SubCategory subCategory, int position) {
            selectedSubcategory = subCategory;
            final TextView textView = findViewById(R.id.tv_category_name);
            // Shows the pair in the label, for example a category titled "Hogar" and subcategory
            // "Muebles" reads "Hogar/ Muebles"; selectedCategory is always set here because the
            // picker is opened only from the category listener.
            textView.setText(selectedCategory.title + "/ " + selectedSubcategory.name);
        }
    };

    /**
     * Updates only the label and the adapter highlight; it does not set selectedCategory, so a row
     * highlighted this way still fails validation until the user taps a category.
     */
    private void selectCategory(final int position) {
        final ProductCategory category = categoryAdapter.getCategory(position);
        final TextView textView = findViewById(R.id.tv_category_name);
        textView.setText(category.title);
        categoryAdapter.setSelectedPosition(position);
    }

    /**
     * From the second page this acts as an in-form back step: it shows the type list again, hides
     * Save and clears the chosen type. Only from the first page does it leave the activity.
     */
    private void onExitClicked(final View view) {
        if (secondPage != null && secondPage.getVisibility() == View.VISIBLE) {
            firstPage.setVisibility(View.VISIBLE);
            secondPage.setVisibility(View.GONE);
            applyLayout.setVisibility(View.GONE);
            subscriptionType = 0;
            return;
        }
        onBackPressed();
    }

    private void buildToolbarButtons(final LinearLayout toolbarLayout) {
        final LinearLayout.LayoutParams toolbarLayoutParams = ((LinearLayout.LayoutParams) toolbarLayout.getLayoutParams());
        // Uses the context field, so onCreate must assign it before initViews runs this method.
        final int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        toolbarLayoutParams.setMargins(0, pad, 0, pad);

        final int heightInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        // The back button is 30dp square, and its look comes entirely from the IconBack style
        // through the themed context.
        final ImageButton backButton = new ImageButton(new ContextThemeWrapper(this, R.style.IconBack), null, 0);
        final LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(heightInDp, heightInDp);

        backButton.setLayoutParams(btnLayoutParams);
        backButton.setId(R.id.ico_back);
        backButton.setOnClickListener(this::onExitClicked);

        toolbarLayout.addView(backButton);
        final TextView title = new TextView(new ContextThemeWrapper(this, R.style.ToolbarLargeTitle), null, 0);
        final LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        title.setLayoutParams(titleLayoutParams);
        title.setId(R.id.toolbar_title);
        CalligraphyUtils.applyFontToTextView(this, title, "fonts/MyriadPro-Regular.ttf");
        title.setText("Nueva suscripción");
        toolbarLayout.addView(title);
    }

    private void buildApplyButton(final RelativeLayout backButton) {
        final RelativeLayout.LayoutParams toolbarLayoutParams = ((RelativeLayout.LayoutParams) backButton.getLayoutParams());
        // This top margin is 20 raw pixels, unlike the height below, which is converted from 55dp.
        toolbarLayoutParams.setMargins(0, 20, 0, 0);


        final int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, getResources().getDisplayMetrics());
        toolbarLayoutParams.height = height;

        backButton.setLayoutParams(toolbarLayoutParams);

        final TextView title = new TextView(new ContextThemeWrapper(this, R.style.Title_Botton_Blue), null, 0);
        final RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        title.setLayoutParams(titleLayoutParams);
        CalligraphyUtils.applyFontToTextView(this, title, "fonts/MyriadPro-Regular.ttf");
        title.setId(R.id.text_button);
        title.setText(R.string.Save);
        backButton.addView(title);


        final int heightInDp2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 34, getResources().getDisplayMetrics());
        final int paddingPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

        final ImageView arrowBtn = new ImageView(new ContextThemeWrapper(SubscriptionCreateActivity.this,
                R.style.Icon_Botton_Blue), null, 0);

        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(heightInDp2, heightInDp2);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        // Keeps the 34dp icon just before the Save label, with 5dp of margin on each side.
        layoutParams.addRule(RelativeLayout.START_OF, title.getId());

        layoutParams.setMarginStart(paddingPixel);
        layoutParams.setMarginEnd(paddingPixel);

        arrowBtn.setLayoutParams(layoutParams);
        backButton.addView(arrowBtn);
        // Hidden at the end of setup; only showSecondPage makes the bar visible, so Save cannot be
        // tapped before a type is chosen.
        applyLayout.setActivated(true);
        applyLayout.setBackgroundColor(ThemeColors.primary);
        applyLayout.setVisibility(View.GONE);
    }

    private void onTypeSelected(SubscriptionAdapter adapter, SubscriptionType type, View v, int position) {
        //el type es el SubscriptionType por el que se hizo click
        subscriptionType = type.type;
        adapter.setSelectedPosition(position);
        showSecondPage(type);
    }

    private void initViews() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            //sin nombre de la aplicación
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            //sin el back por defecto
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        toolbar.setTitle(null);

        final LinearLayout toolbarLayout = findViewById(R.id.ll_toolbar);
        buildToolbarButtons(toolbarLayout);

        final RecyclerView subscriptionsList = findViewById(R.id.subscriptions_list_type);

        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);

        ((LinearLayoutManager) layoutManager).setStackFromEnd(false);
        subscriptionsList.setLayoutManager(layoutManager);
        final SubscriptionAdapter typeAdapter = new SubscriptionAdapter(this, Subscription.getSubscriptionTypes(), AppSettings.getInstance(this));

        subscriptionsList.setAdapter(typeAdapter);
        // The adapter itself is passed into the handler so onTypeSelected can move its highlight
        // to the tapped row.
        typeAdapter.setOnClickItemListener((type, v, position) -> onTypeSelected(typeAdapter, type, v, position));

        secondPage = findViewById(R.id.second_page);
        firstPage = findViewById(R.id.first_page);

        firstPage.setVisibility(View.VISIBLE);
        secondPage.setVisibility(View.GONE);

        applyLayout = findViewById(R.id.rl_apply);
        // applyLayout must be assigned just above, because buildApplyButton styles and hides it
        // through the field as well as through its parameter.
        buildApplyButton(applyLayout);
    }

    private void submit(View view) {

        // Nothing is built or sent unless validation passes; checkPermissions has already shown a
        // toast explaining why it failed.
        if (checkPermissions()) {
            Long created = System.currentTimeMillis();
            PostRepository repository = PostRepository.getInstance(context, AppSettings.getInstance(context));
            // The token comes from the repository's id generator, seeded with the current time in
            // milliseconds.
            String token = repository.generateId(created);
            final Subscription subscription;
            // When no category or subcategory is chosen, their ids go in as 0; the last argument
            // is passed as 1 and is replaced with 2 after a successful save.
            subscription = new Subscription(
                    subscriptionType,
                    selectedCategory != null ? selectedCategory.id : 0,
                    selectedSubcategory != null ? selectedSubcategory.subCategoryId : 0,
                    email,
                    phrase,
                    token, 1
            );

            PostRepository.getInstance(context, AppSettings.getInstance(context)).saveSubscription(
                    AppSettings.getInstance(context),
                    subscription, new PostRepository.PostSaveCallback() {
                        @Override
                        public void onStart(AppSettings accountSettings) {
                        }

                        @Override
                        public void onSuccess(AppSettings accountSettings) {
                            // Each callback body runs through runOnUiThread, so the dialog, toast
                            // and finish calls happen on the main thread whichever thread the
                            // repository calls back on.
                            runOnUiThread(() -> {
                                handleSaved(subscription);
                            });
                        }

                        @Override
                        public void onError(AppSettings accountSettings, Exception exception) {
                            runOnUiThread(() -> {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                showErrorToast();
                            });
                        }

                        @Override
                        public void onProgress(AppSettings accountSettings) {
                            runOnUiThread(() -> {
                                // Each onProgress call builds and shows a new dialog and
                                // overwrites the field, so later dismiss calls reach only the last
                                // one.
                                showProgressDialog();
                            });
                        }

                        private void handleSaved(Subscription subscription) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            //si se salvó en el servidor debo salvarlo en local + que se envio la solicitud.
                            subscription.status = 2;
                            subscription.save();

                            Intent localIntent = new Intent();
                            localIntent.setAction("com.elvotra.siju.actions.add_subscription");
                            localIntent.putExtra("ID", subscription.getId());
                            // Other screens can pick up the new row from the action string and the
                            // "ID" extra; getId is read after save so it refers to the stored
                            // record.
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
                            finish();
                        }

                        private void showProgressDialog() {
                            progressDialog = new MaterialDialog.Builder(SubscriptionCreateActivity.this)
                                    .content("Enviando " + "suscripción")
                                    .progress(true, 5)
                                    .cancelable(true)
                                    .show();
                        }

                        private void showErrorToast() {
                            Toast.makeText(context, "No se pudo enviar la solicitud de suscripción.", Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    private void bindListeners() {
        // Called after initViews, because applyLayout is null until initViews has run.
        applyLayout.setOnClickListener(this::submit);
    }

    private void loadCategories() {
        final List<ProductCategory> categories = ProductCategory.loadCategories();

        for (int i = 0; i < categories.size(); i++) {
            final ProductCategory category = categories.get(i);
            // Categories are added one by one to the adapter that showSecondPage has just created,
            // so each opening of the page starts from an empty list.
            categoryAdapter.addCategory(category);
        }
        //selecciono la primera que me sale por defecto
        selectCategory(0);
    }

    public void showSecondPage(final SubscriptionType type) {
        firstPage.setVisibility(View.GONE);
        secondPage.setVisibility(View.VISIBLE);
        applyLayout.setVisibility(View.VISIBLE);
        // Clears the previous choices, because the same second page is reused for every type and a
        // category picked under one type must not carry over to the next.
        selectedCategory = null;
        selectedSubcategory = null;

        final ImageView icon = findViewById(R.id.second_page_ico_type);
        final TextView tituloCategory = findViewById(R.id.type_subscription_name);

        icon.setImageResource(type.icon);
        icon.setBackgroundResource(type.backgroundResource);
        tituloCategory.setText(type.title);


        //debo configurar la disponibilidad de los views
        //para ver si la categoría debe aparecer en el layout la oferta
        final RelativeLayout containerText = findViewById(R.id.rl_text);
        final TextView titleForText = findViewById(R.id.title_for_text);
        final TextView text = findViewById(R.id.txt_text);

        // The field is recoloured and emptied each time, so text typed for one type does not
        // appear under another.
        text.setTextColor(darkTheme2 ? ThemeColors.gray5 : ThemeColors.gray14);
        text.setHintTextColor(darkTheme2 ? ThemeColors.gray5 : ThemeColors.gray14);
        text.setText(null);
        text.setHint(null);

        final TextView largeTitle = findViewById(R.id.type_subscription_large);
        largeTitle.setText(type.largeTitle);

        final RecyclerView categoryRecycler = findViewById(R.id.category_recycler);
        final RelativeLayout colorLayout = findViewById(R.id.rl_category);

        RecyclerView.LayoutManager colorsLayoutManager;

        // Types 5 and 3 use only the text field and return early. Types 1, 2 and 4 each build a
        // new horizontal category adapter and fall through to loadCategories. Any other type
        // number returns after the header has been filled.
        switch (type.type) {
            case 5:
                containerText.setVisibility(View.VISIBLE);
                titleForText.setVisibility(View.VISIBLE);
                titleForText.setText("CORREO");
                colorLayout.setVisibility(View.GONE);
                text.setHint("Ej: pepito@nauta.cu");
                // The email input type is set only here; the phrase types keep whatever input type
                // the field last had.
                text.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
                return;

            case 1:
                containerText.setVisibility(View.GONE);
                titleForText.setVisibility(View.GONE);
                colorLayout.setVisibility(View.VISIBLE);

                categoryAdapter = new CategoryAdapter(this, new ArrayList<ProductCategory>(), categoryRecycler);
                colorsLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);

                categoryRecycler.setLayoutManager(colorsLayoutManager);
                categoryAdapter.setCategoryListener(categoryListener);
                categoryRecycler.setAdapter(categoryAdapter);
                //solo necesito la categoria por si no hay
                break;


            // Shows both the phrase field and the category strip; its title keeps whatever text
            // the field last had, and checkPermissions also requires a subcategory for this type.
            case 4:
                containerText.setVisibility(View.VISIBLE);
                titleForText.setVisibility(View.VISIBLE);
                colorLayout.setVisibility(View.VISIBLE);
                categoryAdapter = new CategoryAdapter(this, new ArrayList<ProductCategory>(), categoryRecycler);
                categoryRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
                categoryAdapter.setCategoryListener(categoryListener);
                categoryRecycler.setAdapter(categoryAdapter);
                text.setHint("Ej: ganga");
                //en este caso es el texto y la subcategoria
                break;

            case 2:
                containerText.setVisibility(View.GONE);
                titleForText.setVisibility(View.GONE);
                colorLayout.setVisibility(View.VISIBLE);
                categoryAdapter = new CategoryAdapter(this, new ArrayList<ProductCategory>(), categoryRecycler);
                colorsLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
                categoryRecycler.setLayoutManager(colorsLayoutManager);
                categoryAdapter.setCategoryListener(categoryListener);
                categoryRecycler.setAdapter(categoryAdapter);
                break;

            case 3:
                containerText.setVisibility(View.VISIBLE);
                titleForText.setVisibility(View.VISIBLE);
                titleForText.setText("FRASE");

                colorLayout.setVisibility(View.GONE);
                text.setHint("Ej: ganga");
                return;

            default:
                return;
        }

        loadCategories();
    }

    /**
     * Besides validating, on success it copies the entered values into the phrase and email fields
     * and clears the selections the type does not use, so submit can read the fields directly. Any
     * type not listed, including 0, passes without checks.
     */
    public boolean checkPermissions() {
        final TextView textView = findViewById(R.id.txt_text);

        switch (subscriptionType) {
            case 5:
                String email = textView.getText().toString().toLowerCase().trim();
                if (email.isEmpty() || !email.endsWith("@nauta.cu") || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Toast.makeText(context, "Solo puedes suscribirte a una dirección de correo nauta", Toast.LENGTH_LONG).show();
                    return false;
                }
                this.email = email;
                this.phrase = "";
                this.selectedSubcategory = null;
                this.selectedCategory = null;
                return true;

            case 1:
                if (selectedCategory == null) {
                    Toast.makeText(context, "Debes seleccionar una categoría válida", Toast.LENGTH_LONG).show();
                    return false;
                }
                //solo necesito asegurarme que este no es vacío o nulo.
                this.phrase = "";
                this.email = "";
                this.selectedSubcategory = null;
                return true;


            case 4:
                String s = textView.getText().toString();
                // The phrase is not trimmed, must be 4 to 20 characters long and may hold only
                // ASCII letters, digits and spaces: "ganga" (5 characters) passes, "abc" (3
                // characters) fails, and "oferta!" fails because of the "!".
                if (s.isEmpty() || s.length() < 4 || s.length() > 20 || !s.matches("[a-zA-Z0-9 ]+")) {
                    Toast.makeText(context, "Debes escribir una frase válida. Mayor de 3 caracteres y menor de 20", Toast.LENGTH_LONG).show();
                    return false;
                }

                if (selectedCategory == null) {
                    Toast.makeText(context, "Debes seleccionar una categoría válida", Toast.LENGTH_LONG).show();
                    return false;
                }

                // Type 4 checks the phrase first, then the category, then the subcategory, so only
                // the first failing check's toast is shown.
                if (selectedSubcategory == null) {
                    Toast.makeText(context, "Debes seleccionar una subcategoría válida", Toast.LENGTH_LONG).show();
                    return false;
                }

                this.phrase = s;
                this.email = "";
                return true;

            case 2:
                if (selectedCategory == null) {
                    Toast.makeText(context, "Debes seleccionar una categoría válida", Toast.LENGTH_LONG).show();
                    return false;
                }

                if (selectedSubcategory == null) {
                    Toast.makeText(context, "Debes seleccionar una subcategoría válida", Toast.LENGTH_LONG).show();
                    return false;
                }
                this.phrase = "";
                this.email = "";
                return true;

            case 3:
                // Reuses the variable s declared in the type 4 branch, which is still in scope
                // within the same switch block.
                s = textView.getText().toString();
                if (s.isEmpty() || s.length() < 4 || s.length() > 20 || !s.matches("[a-zA-Z0-9 ]+")) {
                    Toast.makeText(context, "Debes escribir una frase válida. Mayor de 3 caracteres y menor de 20", Toast.LENGTH_LONG).show();
                    return false;
                }
                this.phrase = s;
                this.email = "";
                this.selectedSubcategory = null;
                this.selectedCategory = null;
                return true;
        }

        return true;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is read and applied before setContentView, so the inflated layout uses it; any
        // stored value other than "AppThemeLight" selects the dark theme.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String theme = prefs.getString("themeKey", "AppThemeLight");
        if (theme.equals("AppThemeLight")) {
            setTheme(R.style.Matisse_Zhihu);
        } else {
            setTheme(R.style.Matisse_Dracula);
            darkTheme2 = true;
        }
        setContentView(R.layout.activity_subscription_create);
        // context must be set before initViews, which reads it while building the toolbar;
        // bindListeners must come last because it needs applyLayout from initViews.
        this.context = this;
        initViews();
        bindListeners();
    }
}
