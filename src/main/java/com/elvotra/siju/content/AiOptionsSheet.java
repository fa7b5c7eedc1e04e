/*
 * Builds a bottom sheet that shows one of six screens, picked by a Section value: the assistant's
 * option menu, a province list (TIME), a text search box (WIKI), a zodiac sign list (HOROSCOPE), a
 * translator, or a searchable web directory (DIRECTORYCU). The path runs from show or showSection
 * to newInstance. Then onCreate refreshes the shared static fields from the host and the
 * arguments, and onCreateView inflates the section's layout and calls its setup method. Picking a
 * menu item opens a new sheet for that section and dismisses the current one. In each tool screen
 * the handler records the choice with a manager singleton, calls the listener and dismisses; a
 * tool screen's back arrow dismisses it and reopens the menu. LinkListAdapter supplies the
 * filterable directory list.
 */
package com.elvotra.siju.content;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.elvotra.siju.AppSettings;
import com.elvotra.siju.ChatUtils;
import com.elvotra.siju.ItemListAdapter;
import com.elvotra.siju.ProfileHeader;
import com.elvotra.siju.R;
import com.elvotra.siju.ThemeColors;
import com.elvotra.siju.ViewFactory;
import com.elvotra.siju.stickers.emoji.EmojiTextView;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet that shows either the assistant's option menu or one of its tool sections, chosen
 * by the section given to newInstance. Each action notifies the listener, if one is set, and
 * then closes the sheet.
 */
public class AiOptionsSheet extends BottomSheetDialogFragment {
    private static final String TAG = "a";
    /**
     * Chooses the layout and setup path in onCreateView. It travels in the arguments through
     * putSerializable, which works because every Java enum is Serializable.
     */
    enum Section {
        IAOPTIONS,
        WIKI,
        HOROSCOPE,
        TIME,
        TRADUCTOR,
        DIRECTORYCU
    }
    /**
     * Callbacks from the sheet to its host. Every call site checks the listener for null first,
     * then the sheet dismisses itself, so a missing listener just closes the sheet.
     */
    public interface SelectionListener {
        void onJokesSelected();
        void onSignSelected(String sign);
        void onProvinceSelected(String province, String pais);
        void onTranslate(String pairFrom, String pairTo, String text);
        void onDirectorySelected();
        void onSearch(String query);
    }





    /**
     * These four fields are static, so every sheet reads whatever the most recent newInstance call
     * or onCreate stored. onCreate sets them again for the sheet being created: the section from
     * its arguments and the rest from its current host, also when the system recreates the sheet.
     */
    private static SelectionListener listener;
    private static AppCompatActivity activity;
    private static Section section;
    private static AppSettings settings;


    /**
     * The section also goes in the sheet's arguments, which the system keeps when it recreates the
     * sheet. Each call replaces the values for all sheets at once.
     */
    public static AiOptionsSheet newInstance(AppCompatActivity a, AppSettings s, SelectionListener l, Section sect) {
        activity = a;
        settings = s;
        listener = l;
        section = sect;
        AiOptionsSheet sheet = new AiOptionsSheet();
        Bundle args = new Bundle();
        args.putSerializable("section", sect);
        sheet.setArguments(args);
        return sheet;
    }

    /**
     * After a rotation or the end of the process, the system recreates the sheet without
     * newInstance: the old activity is gone and the statics may be empty. The listener is the
     * host when the host implements it, as ChatActivity does.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (AppCompatActivity) requireActivity();
        settings = AppSettings.getInstance(activity);
        if (activity instanceof SelectionListener)
            listener = (SelectionListener) activity;
        section = (Section) requireArguments().getSerializable("section");
    }
    /**
     * Loads the province names into a horizontal list and puts an assistant prompt bubble above
     * it. A tap ends in onProvinceSelected, which records the name, notifies the listener and
     * dismisses.
     */
    private void setupProvinces(Context context, View rootView) {
            RecyclerView recyclerView = rootView.findViewById(R.id.options_list);

            List<String> provinceNames = Provinces.loadProvinces(context);

            ArrayList<OptionItem> items = new ArrayList<>();
            for (int i = 0; i < provinceNames.size(); i++) {
                String provinceName = provinceNames.get(i);
                // Passes 0 as the icon argument, whereas setupSigns passes each sign's drawable
                // id.
                items.add(new OptionItem(provinceName, 0));
            }

            // init receives the activity just before getInstance is called, so keep init first in
            // this order.
            ProvinceHistoryManager.init(activity);
            final ProvinceHistoryManager edhm = ProvinceHistoryManager.getInstance();

            // Uses the ia_time_item row layout, unlike setupSigns, which relies on the adapter's
            // default layout.
            final ItemListAdapter adapter = new ItemListAdapter(context, items, R.layout.ia_time_item);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayout.HORIZONTAL, false);

            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(adapter);

            // The lambda captures the history manager, so every tap records its province with the
            // same instance.
            adapter.setOnItemClickListener((item, position) -> onProvinceSelected(edhm, item, position));



            // Builds a message bubble and adds it to the ia_title container, so the prompt text
            // appears as a message from the assistant.
            View view = ViewFactory.createChatMessageView(activity, 1, false);
            LinearLayout chatContainer = rootView.findViewById(R.id.ia_title);
            chatContainer.addView(view);
            EmojiTextView message = view.findViewById(R.id.txtMessage);
            message.setText("¿Qué provincia?");
            message.setTextColor(activity.getResources().getColor(android.R.color.white));
            CardView container = view.findViewById(R.id.cardView);
            container.setCardBackgroundColor(ThemeColors.pinkBright);

            RelativeLayout iconFront = view.findViewById(R.id.icon_front);

            RelativeLayout rl_content = view.findViewById(R.id.rl_content);
            // The new ProfileHeader receives iconFront as the view it works on; the object itself
            // is not stored.
            new ProfileHeader(activity,settings, "", ThemeColors.pinkBright, "Laura", ProfileHeader.AvatarSize.SMALL, "assistant@bot.example", iconFront, ThemeColors.gray6, false, null);

            // Places the message content beside the avatar, aligned to its bottom edge. The 2dp
            // value becomes the bottom margin despite its variable name: at density 2.0 it gives
            // 4px, and at 1.75 it gives 3.5, which the int cast truncates to 3px.
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) rl_content.getLayoutParams();

            rlp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.icon_front);
            rlp.addRule(RelativeLayout.END_OF, R.id.icon_front);
            int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, activity.getResources().getDisplayMetrics());
            rlp.setMargins(0, 0, 0, topMargin);
            rl_content.setLayoutParams(rlp);

    }
    /**
     * Sets up the directory screen. The toolbar's search item opens a MaterialSearchView, whose
     * text feeds the adapter's filter, and a tap on a link goes to onLinkSelected. Colors follow
     * the current theme.
     */
    private void setupDirectory(View rootView) {
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle("WWWCuba");

        toolbar.inflateMenu(R.menu.menu_ia_directorycu_list);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_search);

        final MaterialSearchView searchView = rootView.findViewById(R.id.search_view);
        searchView.setCursorDrawable(R.drawable.materialsearch);
        // Uses a white background unless the dark theme is on, and soft black otherwise.
        searchView.setBackgroundColor(!AppSettings.getInstance(activity).isDarkTheme() ? ThemeColors.white: ThemeColors.softBlack);

        // Only AppThemeLight gets the gray tint, and every other theme style gets white. This test
        // reads the theme style, not isDarkTheme.
        int tintColor = AppSettings.getInstance(activity)
                .getThemeStyle() == R.style.AppThemeLight ? ThemeColors.gray5 : ThemeColors.white;

        ChatUtils.tintDrawable(item.getIcon(),tintColor);

        // Linking the menu item lets tapping the toolbar search icon open the search view.
        searchView.setMenuItem(item);
        searchView.setTextColor(tintColor);
        searchView.setHintTextColor(tintColor);

        // On API 21 and later the icon is wrapped and tinted through DrawableCompat, and older
        // versions get an SRC_IN color filter. mutate() keeps the tint on this drawable instance
        // and off the shared state of other drawables loaded from the same resource.
        Drawable drawableX = getResources().getDrawable(R.drawable.ic_close_white_24dp);
        if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawableX = DrawableCompat.wrap(drawableX);
            DrawableCompat.setTint(drawableX.mutate(), tintColor);
        } else {
            drawableX.mutate().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // The back arrow gets the same tint treatment as the close icon above, so both match the
        // search text color.
        Drawable drawableBack = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
        if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawableBack = DrawableCompat.wrap(drawableBack);
            DrawableCompat.setTint(drawableBack.mutate(), tintColor);
        } else {
            drawableBack.mutate().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        searchView.setCloseIcon(drawableX);
        searchView.setBackIcon(drawableBack);

        // As with the other managers, init runs before getInstance, and the instance is captured
        // for the click lambda.
        WebCuHistoryManager.init(activity);
        final WebCuHistoryManager hm = WebCuHistoryManager.getInstance();

        RecyclerView recyclerView = rootView.findViewById(R.id.websContainer);
        // The list loaded here also backs every empty-query filter result, because the adapter
        // publishes this same list when the query is empty.
        ArrayList<WebItem> items = WebItem.loadWebItems(activity);
        final LinkListAdapter adapter = new LinkListAdapter(items, LinkListAdapter.ListMode.ALL);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        // Every row tap goes through onLinkSelected, which records the item, opens it and
        // dismisses the sheet.
        adapter.setItemClickListener(((webItem, position) -> onLinkSelected(hm,webItem,position)));
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        // Both submitting and typing run the filter, so the list narrows on each keystroke.
        // Android's Filter runs performFiltering off the main thread and delivers publishResults
        // back on it.
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                adapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.getFilter().filter(newText);
                return false;
            }
        });
        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
                // When the search view opens, it takes focus and the soft keyboard is toggled, so
                // the user can type at once.
                searchView.requestFocus();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(2, 1);
            }

            @Override
            public void onSearchViewClosed() {

            }
        });
    }


    /**
     * Empty text closes the sheet without calling the listener. Whitespace alone is not empty, so
     * "  " still reaches onSearch as "  ".
     */
    private void onSearchSent(EditText textInput, View view){
        String text = textInput.getText().toString();
        if (text.isEmpty()) {
            dismiss();
            return;
        }

        if (listener != null) {
            listener.onSearch(textInput.getText().toString());
        }


        dismiss();
    }
    /**
     * Empty text closes the sheet with no save and no callback. Otherwise the pair is saved before
     * the listener runs, so the next translator sheet restores these spinner choices through
     * getPair.
     */
    private void onTranslateClick(EditText textInput, TranslateSettingsManager tsm, Spinner languageFrom, Spinner languageTo, View view){
        String text = textInput.getText().toString();
        if (text.isEmpty()) {
            dismiss();
            return;
        }
        // Stores both spinner positions and their displayed labels. The positions index into the
        // languages_entries array, so changing that array's order changes what a saved pair
        // selects.
        Language newPair = new Language(languageFrom.getSelectedItemPosition(), languageTo.getSelectedItemPosition(), languageFrom.getSelectedItem().toString(), languageTo.getSelectedItem().toString());
        tsm.setPair(newPair);

        if (listener != null) {
            // The listener gets the visible labels, not the positions, followed by the input text.
            listener.onTranslate(languageFrom.getSelectedItem().toString(), languageTo.getSelectedItem().toString(), textInput.getText().toString());
        }


        dismiss();
    }
    /**
     * Swaps the two selections. If s1 is at 2 and s2 is at 5, then s1 ends at 5 and s2 at 2. The
     * swap is symmetric, so the order of the arguments does not matter.
     */
    private static void swapSpinners(Spinner s1,Spinner s2, View view) {
        int s1Pos = s1.getSelectedItemPosition();
        int s2Pos = s2.getSelectedItemPosition();
        s1.setSelection(s2Pos);
        s2.setSelection(s1Pos);
    }
    /**
     * Opens the option menu. The values passed here become the shared statics that later sheets
     * and showSection reuse.
     */
    public static void show(AppCompatActivity a, AppSettings s, SelectionListener l) {
        FragmentManager fm = a.getSupportFragmentManager();
        AiOptionsSheet buttonsFragment = AiOptionsSheet.newInstance(a,s,l, Section.IAOPTIONS);
        buttonsFragment.show(fm, buttonsFragment.getTag());
    }
    /**
     * Reuses the activity, settings and listener stored by the last newInstance call or onCreate,
     * so it only works after show or newInstance has run at least once.
     */
    private static void showSection(Section sect) {
        FragmentManager fm = activity.getSupportFragmentManager();
        AiOptionsSheet buttonsFragment = AiOptionsSheet.newInstance(activity,settings,listener, sect);
        buttonsFragment.show(fm, buttonsFragment.getTag());
    }


    /**
     * Adds the name to province history before notifying the listener. The second argument is the
     * fixed string "Cuba" for every province.
     */
    private void onProvinceSelected(ProvinceHistoryManager edhm, OptionItem item, int position) {
        edhm.addProvince(item.getName());

        if (listener != null) {
            listener.onProvinceSelected(item.getName(),"Cuba");
        }


        dismiss();
    }
    /**
     * Records the entry in directory history, then opens the link. Depending on the account
     * setting checked here, it uses either a plain ACTION_VIEW intent or the in-app browser, which
     * receives the link as both arguments. startActivity runs before dismiss.
     */
    private void onLinkSelected(WebCuHistoryManager hm, WebItem item, int position) {
        hm.addEntry(item);
        Intent i;
        if (settings.isNautaAccount()) {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink()));
        } else {
            i = BrowserActivity.createIntent(getContext(), item.getLink(), item.getLink());
        }
        startActivity(i);
        dismiss();
    }

    /**
     * Passes a new ZodiacSign built from the option's name and icon to the history manager, then
     * notifies the listener with the name alone.
     */
    private void onSignSelected(ZodiacHistoryManager edhm, OptionItem item, int position) {
        edhm.addOrMoveToTop(new ZodiacSign(item.getName(), item.getIconRes()));

        if (listener != null) {
            listener.onSignSelected(item.getName());
        }


        dismiss();
    }

    /**
     * Every branch falls through to dismiss, and the method returns true to mark the item as
     * handled. Section items open their sheet before this one is dismissed. Jokes only notifies
     * the listener, and an unknown id just closes the sheet.
     */
    private boolean onNavigationItemSelected(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case R.id.nav_chistes:
                if (listener != null) {
                    listener.onJokesSelected();
                }
                break;
            case R.id.nav_tiempo:
                // showSection reads the static fields, which this sheet's onCreate has just
                // refreshed, so the new sheet uses the current host.
                showSection(Section.TIME);
                break;
            case R.id.nav_wiki:
                showSection(Section.WIKI);
                break;
            case R.id.nav_horoscopo:
                showSection(Section.HOROSCOPE);
                break;
            case R.id.nav_traductor:
                showSection(Section.TRADUCTOR);
                break;
            // Here both things happen: the directory sheet opens and the listener hears about it.
            // The sheet opens before the callback.
            case R.id.nav_directory:
                showSection(Section.DIRECTORYCU);
                if (listener != null) {
                    listener.onDirectorySelected();
                }
                break;
            default:
                break;
        }

        dismiss();
        return true;
    }

    /**
     * Works like setupProvinces, but the items carry each sign's name and icon and use the
     * adapter's default row layout. A tap goes to onSignSelected.
     */
    private void setupSigns(Context context, View rootView) {
            RecyclerView recyclerView = rootView.findViewById(R.id.options_list);

            java.util.List<ZodiacSign> zodiacSigns = ZodiacSign.loadSigns(context);

            ArrayList<OptionItem> items = new ArrayList<>();
            for (int i = 0; i < zodiacSigns.size(); i++) {
                ZodiacSign chatBot = zodiacSigns.get(i);
                items.add(new OptionItem(chatBot.getName(), chatBot.getIconRes()));
            }

            // init again comes right before getInstance, and the instance is captured for the
            // click lambda.
            ZodiacHistoryManager.init(activity);
        final ZodiacHistoryManager edhm = ZodiacHistoryManager.getInstance();
            final ItemListAdapter adapter = new ItemListAdapter(context, items);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayout.HORIZONTAL, false);

            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(adapter);

            adapter.setOnItemClickListener((item, position) -> onSignSelected(edhm, item, position));

            // Builds the same assistant prompt bubble as the other setup methods, with its own
            // question text.
            View view = ViewFactory.createChatMessageView(activity, 1, false);
            LinearLayout chatContainer = rootView.findViewById(R.id.ia_title);
            chatContainer.addView(view);
            EmojiTextView message = view.findViewById(R.id.txtMessage);
            message.setText("¿Cuál signo?");
            message.setTextColor(activity.getResources().getColor(android.R.color.white));
            CardView container = view.findViewById(R.id.cardView);
            container.setCardBackgroundColor(ThemeColors.pinkBright);

            RelativeLayout iconFront = view.findViewById(R.id.icon_front);

            RelativeLayout rl_content = view.findViewById(R.id.rl_content);
            new ProfileHeader(activity,settings, "", ThemeColors.pinkBright, "Laura", ProfileHeader.AvatarSize.SMALL, "assistant@bot.example", iconFront, ThemeColors.gray6, false, null);

            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) rl_content.getLayoutParams();

            rlp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.icon_front);
            rlp.addRule(RelativeLayout.END_OF, R.id.icon_front);
            int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, activity.getResources().getDisplayMetrics());
            rlp.setMargins(0, 0, 0, topMargin);
            rl_content.setLayoutParams(rlp);

    }
    /**
     * Builds the search screen: a prompt bubble, a mini send button and a styled text field that
     * takes focus and asks for the keyboard. Send goes to onSearchSent, which reads the field at
     * tap time.
     */
    private void setupWiki(View rootView) {
        View view = ViewFactory.createChatMessageView(activity, 1, false);
        LinearLayout chatContainer = rootView.findViewById(R.id.ia_title);
        EditText textInput = rootView.findViewById(R.id.textToSearch);
        chatContainer.addView(view);

        EmojiTextView message = view.findViewById(R.id.txtMessage);
        message.setText("¿Qué deseas buscar?");
        message.setTextColor(activity.getResources().getColor(android.R.color.white));
        CardView container = view.findViewById(R.id.cardView);
        container.setCardBackgroundColor(ThemeColors.pinkBright);

        RelativeLayout iconFront = view.findViewById(R.id.icon_front);
        RelativeLayout rl_content = view.findViewById(R.id.rl_content);

        new ProfileHeader(activity,settings, "", ThemeColors.pinkBright, "Laura", ProfileHeader.AvatarSize.SMALL, "assistant@bot.example", iconFront, ThemeColors.gray6, false, null);
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) rl_content.getLayoutParams();

        rlp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.icon_front);
        rlp.addRule(RelativeLayout.END_OF, R.id.icon_front);
        int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, activity.getResources().getDisplayMetrics());
        rlp.setMargins(0, 0, 0, topMargin);
        rl_content.setLayoutParams(rlp);

        FloatingActionButton btnSend = rootView.findViewById(R.id.sendBtn);
        btnSend.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnSend.setImageResource(R.drawable.ic_siju_icon_chat_enviar);
        btnSend.setBackgroundColor(activity.getResources().getColor(R.color.colorAccent));
        btnSend.setSize(FloatingActionButton.SIZE_MINI);

        // Applies 15dp of padding on every side. dpToPx converts it for the current screen
        // density.
        btnSend.setPadding(ChatUtils.dpToPx(15),ChatUtils.dpToPx(15),ChatUtils.dpToPx(15),ChatUtils.dpToPx(15));

        // Limits the field to two visible lines even though its input type allows multi-line text.
        textInput.setMaxLines(2);
        textInput.setPadding(ChatUtils.dpToPx(15), ChatUtils.dpToPx(10), ChatUtils.dpToPx(10), ChatUtils.dpToPx(10));
        textInput.setBackgroundColor(ThemeColors.transparent);
        textInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);

        textInput.setTextColor(ThemeColors.midGray97);
        textInput.setHintTextColor(ThemeColors.midGray97);
        textInput.setSelectAllOnFocus(false);
        textInput.setHighlightColor(ThemeColors.paleBlue);

        // These flags are distinct bits, so adding them gives the same value as a bitwise OR.
        textInput.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_CAP_SENTENCES + InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // IME_FLAG_NO_EXTRACT_UI stops the keyboard from switching to its full-screen editing mode
        // in landscape.
        textInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        textInput.setHint("escribe algo...");
        // Focus is requested before showSoftInput, because the keyboard is shown for the focused
        // view.
        textInput.requestFocus();
        InputMethodManager keyboard = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);
        btnSend.setOnClickListener(v -> onSearchSent(textInput, v));
    }
    /**
     * Builds the translator screen. Both spinners share one adapter and start from the saved pair,
     * the invert button swaps them, and send goes to onTranslateClick with the current selections.
     */
    private void setupTranslator(Context context, View rootView) {
        Spinner languageFrom = rootView.findViewById(R.id.from);
        Spinner languageTo = rootView.findViewById(R.id.to);
        ImageButton invert = rootView.findViewById(R.id.invertBtn);
        EditText textInput = rootView.findViewById(R.id.textToTranslate);

        FloatingActionButton btnSend = rootView.findViewById(R.id.sendBtn);
        btnSend.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnSend.setImageResource(R.drawable.ic_siju_icon_chat_enviar);
        btnSend.setBackgroundColor(activity.getResources().getColor(R.color.colorAccent));
        btnSend.setSize(FloatingActionButton.SIZE_MINI);
        if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Elevation is set through the platform call on API 21 and later, and through the
            // compat setter in all cases.
            btnSend.setElevation(0.8f);
        }
        btnSend.setCompatElevation(0.8f);
        btnSend.setPadding(ChatUtils.dpToPx(15),ChatUtils.dpToPx(15),ChatUtils.dpToPx(15),ChatUtils.dpToPx(15));

        // The arguments are given in the order languageTo, languageFrom, but the swap gives the
        // same result either way.
        invert.setOnClickListener(v -> swapSpinners(languageTo, languageFrom, v));
        // One adapter backs both spinners, so a position means the same language in each. That is
        // what lets the saved pair and the swap treat the two positions alike.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                context, R.array.languages_entries, R.layout.spinner_item_without_background);
        adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        languageFrom.setAdapter(adapter);
        languageTo.setAdapter(adapter);

        TranslateSettingsManager.init(activity);
        final TranslateSettingsManager tsm = TranslateSettingsManager.getInstance();
        Language pair = tsm.getPair();

        // The saved pair is applied before any user input, so the spinners open on the last pair
        // sent from onTranslateClick.
        languageTo.setSelection(pair.getIconRes());
        languageFrom.setSelection(pair.getTextRes());

        textInput.setPadding(ChatUtils.dpToPx(15), ChatUtils.dpToPx(10), ChatUtils.dpToPx(10), ChatUtils.dpToPx(10));
        textInput.setBackgroundColor(ThemeColors.transparent);
        textInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);

        textInput.setTextColor(ThemeColors.midGray97);
        textInput.setHintTextColor(ThemeColors.midGray97);
        textInput.setSelectAllOnFocus(false);
        textInput.setHighlightColor(ThemeColors.paleBlue);

        textInput.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_CAP_SENTENCES + InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        textInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        textInput.setHint("escribe algo...");
        // Focus is requested before showSoftInput, as in setupWiki, so the keyboard targets this
        // field.
        textInput.requestFocus();
        InputMethodManager keyboard = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);


            // Adds the assistant prompt bubble, the same way the other setup methods do.
            View view = ViewFactory.createChatMessageView(activity, 1, false);
            LinearLayout chatContainer = rootView.findViewById(R.id.ia_title);
            chatContainer.addView(view);
            EmojiTextView message = view.findViewById(R.id.txtMessage);
            message.setText("¿Qué deseas traducir?");
            message.setTextColor(activity.getResources().getColor(android.R.color.white));
            CardView container = view.findViewById(R.id.cardView);
            container.setCardBackgroundColor(ThemeColors.pinkBright);

            RelativeLayout iconFront = view.findViewById(R.id.icon_front);

            RelativeLayout rl_content = view.findViewById(R.id.rl_content);
            new ProfileHeader(activity,settings, "", ThemeColors.pinkBright, "Laura", ProfileHeader.AvatarSize.SMALL, "assistant@bot.example", iconFront, ThemeColors.gray6, false, null);

            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) rl_content.getLayoutParams();

            rlp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.icon_front);
            rlp.addRule(RelativeLayout.END_OF, R.id.icon_front);
            int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, activity.getResources().getDisplayMetrics());
            rlp.setMargins(0, 0, 0, topMargin);
            rl_content.setLayoutParams(rlp);

        // The listener reads the text and spinners when tapped, not when set up, so later edits
        // are included.
        btnSend.setOnClickListener(v -> onTranslateClick(textInput,tsm, languageFrom, languageTo, v));
    }
    /**
     * Builds the view for the current section. Each tool screen gets a theme background, a titled
     * toolbar and a tinted back arrow that dismisses it and reopens the menu, and then runs its
     * setup method. The menu screen wires its NavigationView instead.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // iconColor is dark gray on the light theme and medium white on the dark one, and it tints
        // both the back arrows and the menu items.
        int iconColor = !settings.isDarkTheme() ? this.getResources().getColor(R.color.dark_gray) : this.getResources().getColor(R.color.mediumWhiteText);
        View rootView;



        // The section here is the one onCreate read from this sheet's arguments.
        switch(section) {
            case TIME:
                rootView = inflater.inflate(R.layout.ia_time, container, false);

                rootView.setBackgroundColor(settings.isDarkTheme() ? ContextCompat.getColor(activity, R.color.windowBackgroundDark) :
                      ContextCompat.getColor(activity, R.color.white2));

                Toolbar mToolbar2 = rootView.findViewById(R.id.toolbar);
                mToolbar2.setTitle("Tiempo");

                mToolbar2.setNavigationIcon(ChatUtils.tintDrawable(activity.getResources().getDrawable(R.drawable.ic_action_navigation_arrow_back_inverted),iconColor));

                // Dismisses this sheet and shows the option menu, using the statics last stored by
                // onCreate or newInstance.
                mToolbar2.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AiOptionsSheet.this.dismiss();
                        AiOptionsSheet.show(AiOptionsSheet.activity,AiOptionsSheet.settings,AiOptionsSheet.listener);

                    }
                });
                // getContext() is the fragment's context here, while the header views use the
                // static activity.
                setupProvinces(getContext(), rootView);
                break;
            case WIKI:

                rootView = inflater.inflate(R.layout.ia_wiki, container, false);

                rootView.setBackgroundColor(settings.isDarkTheme() ? ContextCompat.getColor(activity, R.color.windowBackgroundDark) :
                        ContextCompat.getColor(activity, R.color.white2));

                Toolbar mToolbar = rootView.findViewById(R.id.toolbar);
                mToolbar.setTitle("Wikipedia");

                mToolbar.setNavigationIcon(ChatUtils.tintDrawable(activity.getResources().getDrawable(R.drawable.ic_action_navigation_arrow_back_inverted),iconColor));

                mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AiOptionsSheet.this.dismiss();
                        AiOptionsSheet.show(AiOptionsSheet.activity,AiOptionsSheet.settings,AiOptionsSheet.listener);

                    }
                });
                setupWiki(rootView);
                break;
            case HOROSCOPE:
                rootView = inflater.inflate(R.layout.ia_zodiac, container, false);

                rootView.setBackgroundColor(settings.isDarkTheme() ? ContextCompat.getColor(activity, R.color.windowBackgroundDark) :
                        ContextCompat.getColor(activity, R.color.white2));

                Toolbar mToolbar34 = rootView.findViewById(R.id.toolbar);
                mToolbar34.setTitle("Horóscopo");

                mToolbar34.setNavigationIcon(ChatUtils.tintDrawable(activity.getResources().getDrawable(R.drawable.ic_action_navigation_arrow_back_inverted),iconColor));

                mToolbar34.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AiOptionsSheet.this.dismiss();
                        AiOptionsSheet.show(AiOptionsSheet.activity,AiOptionsSheet.settings,AiOptionsSheet.listener);

                    }
                });

                setupSigns(getContext(), rootView);
                break;
            case TRADUCTOR:
                rootView = inflater.inflate(R.layout.ia_translate, container, false);

                rootView.setBackgroundColor(settings.isDarkTheme() ? ContextCompat.getColor(activity, R.color.windowBackgroundDark) :
                        ContextCompat.getColor(activity, R.color.white2));

                Toolbar mToolbar23 = rootView.findViewById(R.id.toolbar);
                mToolbar23.setTitle("Traductor");

                mToolbar23.setNavigationIcon(ChatUtils.tintDrawable(activity.getResources().getDrawable(R.drawable.ic_action_navigation_arrow_back_inverted),iconColor));

                mToolbar23.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AiOptionsSheet.this.dismiss();
                        AiOptionsSheet.show(AiOptionsSheet.activity,AiOptionsSheet.settings,AiOptionsSheet.listener);

                    }
                });
                setupTranslator(getContext(), rootView);
                break;
            case DIRECTORYCU:
                rootView = inflater.inflate(R.layout.ia_cudirectory, container, false);

                rootView.setBackgroundColor(settings.isDarkTheme() ? ContextCompat.getColor(activity, R.color.windowBackgroundDark) :
                        ContextCompat.getColor(activity, R.color.white2));

                Toolbar mToolbar3 = rootView.findViewById(R.id.toolbar);
                mToolbar3.setTitle("WWWCuba");

                mToolbar3.setNavigationIcon(ChatUtils.tintDrawable(activity.getResources().getDrawable(R.drawable.ic_action_navigation_arrow_back_inverted),iconColor));

                mToolbar3.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AiOptionsSheet.this.dismiss();
                        AiOptionsSheet.show(AiOptionsSheet.activity,AiOptionsSheet.settings,AiOptionsSheet.listener);

                    }
                });
                setupDirectory(rootView);
                break;
            // The menu screen has no toolbar. Its text and icon colors come from iconColor, and
            // selections go to onNavigationItemSelected.
            case IAOPTIONS:
                rootView = inflater.inflate(R.layout.button_options_ia, container, false);
                //Get a reference to your NavigationView
                NavigationView navigationView = rootView.findViewById(R.id.navigation_view);
                navigationView.setItemTextColor(ColorStateList.valueOf(iconColor));
                navigationView.setItemIconTintList(ColorStateList.valueOf(iconColor));
                navigationView.setNavigationItemSelectedListener(
                        new NavigationView.OnNavigationItemSelectedListener() {
                            @Override
                            public boolean onNavigationItemSelected(MenuItem menuItem) {
                                return AiOptionsSheet.this.onNavigationItemSelected(menuItem);
                            }
                        });
                break;
            // Every current Section value has its own case, so this branch only inflates the menu
            // layout without wiring any listener.
            default:
                rootView = inflater.inflate(R.layout.button_options_ia, container, false);
                break;
        }
        return rootView;
    }

    /**
     * A filterable list of web items. It extends the raw RecyclerView.Adapter, so
     * onCreateViewHolder and onBindViewHolder delegate to the typed createHolder and bindHolder.
     * It keeps the full list in items and the visible subset in filteredItems.
     */
    public static class LinkListAdapter extends RecyclerView.Adapter implements Filterable {
        private static final String TAG = LinkListAdapter.class.toString();

        public interface ItemClickListener {
            void onClickItem(WebItem item, int position);
        }
        static class LinkViewHolder extends RecyclerView.ViewHolder {
            final ImageView icon;
            final TextView title;
            final CardView container;
            LinkViewHolder(View v) {
                super(v);
                icon = v.findViewById(R.id.icon);
                title = v.findViewById(R.id.title);
                container = v.findViewById(R.id.container);
            }
        }
        /**
         * This is the list the adapter shows. getItem, getItemCount and getItemId all read it, and
         * publishResults replaces it.
         */
        private List<WebItem> filteredItems;
        /**
         * The source list for filtering. Only the constructor assigns it, and an empty query
         * publishes this same list.
         */
        private List<WebItem> items;
        private ItemClickListener itemClickListener;
        private ListMode mode;
        enum ListMode {
            RECIENTS,
            ALL
        }
        /**
         * Both fields start as the same list, so the full list shows until the first filter result
         * arrives. The list must be an ArrayList, because publishResults casts to that type.
         */
        public LinkListAdapter(List<WebItem> webItems, ListMode mode) {
            this.items = webItems;
            this.filteredItems = webItems;
            this.mode = mode;
        }
        /**
         * Calls the listener, if one is set, and then rebinds every row.
         */
        private void onItemClicked(WebItem item, int position, View v) {
            if (itemClickListener != null) {
                itemClickListener.onClickItem(item, position);
            }

            notifyDataSetChanged();
        }
        public LinkListAdapter.LinkViewHolder createHolder(ViewGroup parent, int type) {
            View view = View.inflate(parent.getContext(), R.layout.ia_cudirectory_item, null);
            return new LinkListAdapter.LinkViewHolder(view);
        }
        /**
         * Reads the filtered list, so the index is a position in the visible list, not in the full
         * one.
         */
        public WebItem getItem(int i) {
            return filteredItems.get(i);
        }
        public void setItemClickListener(ItemClickListener listener) {
            this.itemClickListener = listener;
        }
        /**
         * Fills one row. A title of "empty" gives the icon weight 100 and the title weight 0, so
         * the icon fills the row; any other title gets a 40/60 split. The click lambda captures
         * this item and its position at bind time.
         */
        public void bindHolder(LinkListAdapter.LinkViewHolder holder, final int i) {
            final WebItem webItem = getItem(i);
            holder.icon.setImageResource(webItem.getIconRes());
            holder.title.setText(webItem.getTitle());
            holder.title.setTextColor(webItem.getColorTextRes());

            LinearLayout.LayoutParams iconLayoutParams = (LinearLayout.LayoutParams) holder.icon.getLayoutParams();
            iconLayoutParams.weight = webItem.getTitle().equals("empty") ? (float) 100 : (float) 40;
            holder.icon.setLayoutParams(iconLayoutParams);
            LinearLayout.LayoutParams contentLayoutParams = (LinearLayout.LayoutParams) holder.title.getLayoutParams();
            contentLayoutParams.weight = webItem.getTitle().equals("empty") ? (float) 0 : (float) 60;
            holder.title.setLayoutParams(contentLayoutParams);
            holder.container.setCardBackgroundColor(webItem.getColorRes());

            holder.container.setOnClickListener(v -> onItemClicked(webItem, i, v));
        }
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected Filter.FilterResults performFiltering(CharSequence query) {
                    String charString = query.toString();

                    List<WebItem> filteredList;
                    // An empty query returns the source list itself, not a copy.
                    if (charString.isEmpty()) {
                        filteredList = items;
                    } else {
                        filteredList = new ArrayList<>();
                        for (WebItem row : items) {

                            // match on link or title, case-insensitive
                            if (row.getLink().toLowerCase().contains(charString.toLowerCase()) ||  row.getTitle().toLowerCase().contains(charString.toLowerCase())) {
                                filteredList.add(row);
                            }
                        }

                    }
                    Filter.FilterResults filterResults = new Filter.FilterResults();
                    filterResults.values = filteredList;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                    // The cast holds for both results: the source list, which setupDirectory loads
                    // as an ArrayList, and the new ArrayList built above.
                    filteredItems = (ArrayList<WebItem>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        @Override
        public int getItemCount() {
            return filteredItems.size();
        }
        @Override
        public long getItemId(int i) {
            // The id comes from WebItem.hashCode, so two items with the same hash get the same id.
            return filteredItems.get(i).hashCode();
        }
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast is valid because onCreateViewHolder only ever creates LinkViewHolder.
            bindHolder((LinkListAdapter.LinkViewHolder)holder, position);
        }
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }
}
