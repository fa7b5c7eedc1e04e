/*
 * Hosts the app's main screen: a view pager with a chat list and, when email is enabled, an email
 * list, plus a toolbar showing the user's avatar and a connection status dot. It also manages an
 * extended action button whose icon, text and action follow the current page, and a search view
 * that forwards queries to registered callbacks. onCreate binds the views, tints icons, registers
 * a broadcast receiver and handles deep-link intents. onResume rebuilds the toolbar, builds the
 * pager on its first run, shows or removes the battery-optimisation card and starts the mail
 * service. Results from the contact picker, group creation and camera flows come back through
 * onActivityResult and onRequestPermissionsResult, keyed by fixed request codes.
 */
package com.elvotra.siju;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvotra.siju.Camera.CameraActivity;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.vansuita.materialabout.views.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends MainActivity
        implements ColorChooserDialog.ColorCallback, ListenerRegistrar {

    public static boolean ready;
    private static final String logTag = "BaseActivity";
    CircleImageView profileImage;
    ImageView badge;
    /**
     * Stays null until bindViews assigns it, which is why onCreateOptionsMenu checks it before
     * reading the current page.
     */
    public LockableViewPager viewPager = null;
    public AppBarLayout appBarLayout;
    public CoordinatorLayout rootLayout;
    EmailListFragment eFragment;
    ScrollListener scrollListener;
    /**
     * The top, notification and bottom containers are built in code by bindViews and stacked
     * inside infoContainer in that order; showDozeCard adds its card to notificationContainer.
     */
    public LinearLayout infoContainer, bottomContainer, topContainer, notificationContainer;
    public final String emptyString = "";
    /**
     * Static, so it keeps the theme flag read in the last onCreate; onResume compares it with the
     * current setting to detect a theme switch and recreate the activity.
     */
    private static boolean darkTheme;
    Menu optionsMenu;
    /**
     * Search listeners, notified in registration order on every accepted query change and when the
     * search view closes.
     */
    ArrayList<ResultCallback> resultCallbacks = new ArrayList<>();
    private MaterialSearchView searchView;
    private MessagingController messagingController;
    /**
     * If set, it is unchecked whenever the pager selects a page.
     */
    private MenuItem checkedItem;
    private ExtendedFloatingActionButton fab;
    /**
     * True after onCreate; onResume builds the pager only while it is true and then clears it, so
     * the pager is built once per activity instance unless a profile_change broadcast rebuilds it.
     */
    private boolean needsPagerSetup = true;
    /**
     * Registered on the application context in onCreate and unregistered from the same context in
     * onDestroy.
     */
    PurchaseReceiver purchaseReceiver;
    /**
     * Loaded in onCreate before setupFab runs, because setupFab and the page listener swap between
     * them.
     */
    private Drawable chatIcon, composeIcon;

    @Override
    public void onColorChooserDismissed(@NonNull ColorChooserDialog dialog) {

    }


    @Override
    public void onColorSelection(@NonNull ColorChooserDialog dialog, @ColorInt int selectedColor) {


    }


    /**
     * Scans the running services and matches both the class name and this app's package name, so a
     * service with the same class name in another package does not count.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()) && service.service.getPackageName().equals(getApplicationContext().getPackageName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void register(ResultCallback callback) {
        // Appends without checking, so registering the same callback twice makes it receive every
        // event twice.
        this.resultCallbacks.add(callback);
    }

    @Override
    public void unregister(ResultCallback callback) {
        // ArrayList.remove drops only the first matching entry, so a twice-registered callback
        // needs two calls.
        this.resultCallbacks.remove(callback);
    }

    /**
     * Reacts to app broadcasts by refreshing the toolbar, the permission flags or the pager, or by
     * showing an error snackbar.
     */
    public class PurchaseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Switching on a null String throws NullPointerException, so actionless intents are
            // dropped first.
            if (intent.getAction() == null) return;
            switch (intent.getAction()) {
                // These actions all redraw the toolbar, which also refreshes the unread badges and
                // the connection status dot.
                case "com.elvotra.siju.actions.new_message":
                case "com.elvotra.siju.actions.new_email":
                case "com.elvotra.siju.actions.action_save_mode":
                case "com.elvotra.siju.actions.setting_edit":
                case "com.elvotra.siju.actions.notifyConection":
                    setupToolbar();
                    break;
                case "com.elvotra.siju.actions.connectivity_manager":
                    refreshPermissions();
                    break;
                case "profile_change":
                    setupPager();
                    break;
                case "com.elvotra.siju.actions.google_play_error":
                    // The message is long, so the snackbar text is allowed four lines and forced
                    // to white.
                    Snackbar snackbar = Snackbar.make(rootLayout, "Ocurri\u00f3 un problema inicializando los servicios de Google Play. Comprueba que tengas conexi\u00f3n y esten habilitados", Snackbar.LENGTH_LONG);
                    View sView = snackbar.getView();
                    TextView tv = sView.findViewById(com.google.android.material.R.id.snackbar_text);
                    tv.setLines(4);
                    tv.setTextColor(ThemeColors.white);
                    snackbar.show();
                    break;
            }
        }
    }

    /**
     * Serves a fixed fragment list; position i returns list entry i and the page count equals the
     * list size.
     */
    private static class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> fragments;

        SectionsPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * Builds the page list fresh each time: the chat list always sits at index 0 and the email
     * list is added at index 1 only when email is enabled, giving one or two pages. The email
     * fragment's "position" argument is 2 even though its pager index is 1.
     */
    private void setupPager() {
        List<Fragment> fragments = new ArrayList<>();
        ChatsFragment chatFragment;
        // Hands over the current scrollListener, so callers must assign it first; onResume does so
        // before calling this.
        chatFragment = ChatsFragment.newInstance(scrollListener);
        Bundle bundle = new Bundle();
        bundle.putInt("position", 0);
        chatFragment.setArguments(bundle);
        eFragment = EmailListFragment.newInstance(scrollListener);
        bundle = new Bundle();
        bundle.putInt("position", 2);
        eFragment.setArguments(bundle);

        fragments.add(chatFragment);
        if (AppSettings.getInstance(this).isActivateEmail())
            fragments.add(eFragment);

        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), fragments);


        viewPager.setAdapter(sectionsPagerAdapter);


        // Page 1 is the email list and any other page is the chat list, so the action button and
        // the highlighted menu icon follow the selection.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                if (i == 1) {
                    fab.setIcon(composeIcon);
                    fab.setText(getString(R.string.write));
                    updateMenuIcons(R.id.action_inbox);
                } else {
                    fab.setIcon(chatIcon);
                    fab.setText(getString(R.string.startChat));
                    updateMenuIcons(R.id.action_chats);
                }

                if (checkedItem != null) {
                    checkedItem.setChecked(false);
                }

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Opens PrefKeys as an activity; the clicked view is not used.
     */
    private void openSettings(View aView) {
        Intent sett = new Intent(this, PrefKeys.class);
        startActivity(sett);
    }

    /**
     * A null model removes any existing doze card and returns; otherwise the card is inflated from
     * the model's title, summary and primary click listener, and the info container is made
     * visible.
     */
    private void showDozeCard(MenuItemModel menuItem) {
        if (menuItem == null) {
            View f = notificationContainer.findViewById(R.id.notification_card_doze);
            if (f != null) {
                notificationContainer.removeView(f);
            }
            return;
        }
        NotificationCards.inflateCard(
                R.id.notification_card_doze,
                this,
                AppSettings.getInstance(this),
                NotificationCards.NotificationType.PERMISION,
                R.drawable.ic_siju_icon_permisos, menuItem.getTitle().toString(),
                menuItem.getSummary().toString(), 0, notificationContainer,
                menuItem.getPrimaryClickListener(), null);
        infoContainer.setVisibility(View.VISIBLE);
    }


    /**
     * Requests, with code 7, whichever of contacts and storage permissions are missing. Both flags
     * are read once when this field is initialised during construction, not at click time; if both
     * were granted then, a click requests nothing.
     */
    View.OnClickListener permissionsClickListener = new View.OnClickListener() {
        final boolean hasContacts = getHasContactsPermission();
        final boolean hasStorage = getHasStoragePermission();
        public void onClick(View view) {
            List<String> permissionsList = new ArrayList<>();
            if (!hasContacts) {
                permissionsList.add(Manifest.permission.READ_CONTACTS);
            }
            if (!hasStorage) {
                permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // Sized to the list, so the array is empty when nothing is missing and the request is
            // skipped.
            final String[] permissionsArray = new String[permissionsList.size()];
            if (permissionsList.size() > 0) {
                for (int i = 0; i < permissionsList.size(); i++) {
                    permissionsArray[i] = permissionsList.get(i);
                }
                requestPermissions(permissionsArray);
            }
        }
    };

    /**
     * Turns off save mode first so updateProfileStatus repaints the status dot from the new
     * setting.
     */
    private void disableDoNotDisturb(AppSettings settings, Context context, View v) {
        settings.setSaveMode(context, false);
        updateProfileStatus(context);
    }

    /**
     * Requests the given permissions.
     */
    private void requestPermissions(String[] permissionsArray) {

        // Request code 7 is handled in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, permissionsArray, 7);
    }

    /**
     * Runs ten seconds after onCreate, posted from there through a Handler.
     */
    private void startMessaging() {
        messagingController.startHandlerThread(this, null);
    }

    /**
     * On the chat page the action needs READ_CONTACTS: if it is missing it is requested with code
     * 9, and onRequestPermissionsResult repeats the contact-picker launch once it is granted. With
     * the permission, the picker opens with request 14; on the email page the composer opens with
     * request 32.
     */
    private void onFabClicked(View view) {
        Intent intent;
        int req;
        if (viewPager.getCurrentItem() == 0) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 9);
            } else {
                intent = new Intent(this, ContactPickerActivity.class);
                intent.setAction("com.elvotra.siju.actions.start_chat");
                // Nauta accounts get SHOW_SUPPORT false, any other account true; the
                // permission-result path sets it the same way.
                if (AppSettings.getInstance(this).isNautaAccount())
                    intent.putExtra("SHOW_SUPPORT", false);
                else
                    intent.putExtra("SHOW_SUPPORT", true);

                intent.putExtra(IntentKeys.ExtraKeys.START_CHAT, true);

                req = 14;
                startActivityForResult(intent, req);
            }
        } else {
            intent = new Intent(this, ComposeActivity.class);
            intent.setAction("com.elvotra.siju.intent.action.COMPOSE");
            req = 32;
            startActivityForResult(intent, req);
        }
    }

    void refreshPermissions() {

        boolean hasContacts = getHasContactsPermission();
        boolean hasStorage = getHasStoragePermission();
    }

    /**
     * binds the main layout views to instance variables.
     */
    public void bindViews() {
        appBarLayout = findViewById(R.id.app_bar_layout_main);
        searchView = findViewById(R.id.search_view);
        // onCreate later sets a different cursor drawable, which replaces this one.
        searchView.setCursorDrawable(R.drawable.materialsearch);
        rootLayout = findViewById(R.id.root_main);
        viewPager = findViewById(R.id.vp);
        infoContainer = findViewById(R.id.ll_info_container);
        infoContainer.setVisibility(View.VISIBLE);
        // The three inner containers share full width, wrap-content height and vertical
        // orientation, so cards stack one below another.
        topContainer = new LinearLayout(this);
        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        topContainer.setLayoutParams(topParams);
        topContainer.setOrientation(LinearLayout.VERTICAL);
        infoContainer.addView(topContainer);
        notificationContainer = new LinearLayout(this);
        LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        notificationContainer.setLayoutParams(noteParams);
        notificationContainer.setOrientation(LinearLayout.VERTICAL);
        infoContainer.addView(notificationContainer);
        bottomContainer = new LinearLayout(this);
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bottomContainer.setLayoutParams(bottomParams);
        bottomContainer.setOrientation(LinearLayout.VERTICAL);
        infoContainer.addView(bottomContainer);
        fab = findViewById(R.id.fab_new);


        profileImage = findViewById(R.id.profile_image);
        badge = findViewById(R.id.badge);

    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Converts 4dp to pixels with the display density and truncates, e.g. a density of 2.0 gives 8
     * px; elevation is only set on Lollipop and later. Text and icon follow the current page with
     * the same index-1 rule as the page listener, so chatIcon and composeIcon must already be
     * loaded.
     */
    public void setupFab() {
        int elevation = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            fab.setElevation(elevation);
        fab.setText(getString(viewPager.getCurrentItem() == 1 ? R.string.write : R.string.startChat));
        fab.setIcon(viewPager.getCurrentItem() == 1 ? composeIcon : chatIcon);
        fab.setOnClickListener(this::onFabClicked);
    }

    /** The own picture in the bar: take a new one (request 3 stores it), view it or remove it. */
    private void showProfilePictureOptions() {
        final AppSettings settings = AppSettings.getInstance(this);
        UserOptionsSheet.show(this, settings, UserOptionsSheet.OptionsType.OPTIONS_PROFILE_PICTURE, null,
                new UserOptionsSheet.Listener() {
                    @Override
                    public void onTakePicture() {
                        CameraActivity.startCameraForAction(BaseActivity.this, "com.elvotra.siju.actions.profile_image",
                                false, settings.getThemeColor(), settings.isSijuLiteActive(), false,
                                settings.isSoundTakePicture(), false);
                    }

                    @Override
                    public void onViewPicture() {
                        StorageUtils.viewPicture(BaseActivity.this, settings.getAvatarPath());
                    }

                    @Override
                    public void onRemovePicture() {
                        // An empty path clears the stored avatar; setupToolbar then redraws the
                        // header without it.
                        settings.setAvatarPath(BaseActivity.this, "");
                        setupToolbar();
                    }
                });
    }

    /**
     * Setups the app bar with content.
     */
    void setupToolbar() {
        RelativeLayout rl = findViewById(R.id.rl_profile_image);
        new ProfileHeader(this,
                AppSettings.getInstance(this),
                AppSettings.getInstance(this).getAvatarPath(),
                AppSettings.getInstance(this).getThemeColor(),
                AppSettings.getInstance(this).getDisplayName(),
                ProfileHeader.AvatarSize.SMALL,
                AppSettings.getInstance(this).getEmail(),
                rl,
                ContextCompat.getColor(this, AppSettings.getInstance(this).isDarkTheme() ? R.color.windowBackgroundDark : R.color.background),
                false,
                v -> showProfilePictureOptions());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbar.setTitle(null);
        profileImage.setOnClickListener(settingsClickListener);
        updateBadges();
        ChatUtils.setLightStatusBar(this, AppSettings.getInstance(this).isDarkTheme());
        updateProfileStatus(this);
    }

    /**
     * Initialised as an instance field, so the method reference is bound to this activity when it
     * is constructed.
     */
    View.OnClickListener settingsClickListener = this::openSettings;

    /**
     * Starts the mail service only when isServiceRunning reports it absent, so repeated resumes do
     * not start it again.
     */
    public void startMonitor() {
        Log.d(logTag, "startMonitor");
        if (!isServiceRunning(SijuMailService.class))
            SijuMailService.start(this);
    }

    /**
     * Returns early when email is off or the menu is not yet inflated; onCreateOptionsMenu calls
     * it again once optionsMenu is set. Chat badges show the pending count and email badges show
     * the unseen count.
     */
    public void updateBadges() {
        if (!AppSettings.getInstance(this).isActivateEmail()) return;
        if (optionsMenu == null) return;
        long newMessages = MessagingController.getInstance(this, AppSettings.getInstance(this)).countUnseen();
        long newPendings = MessagingController.getInstance(this, AppSettings.getInstance(this)).countPending();
        MenuItem inbox = optionsMenu.findItem(R.id.action_inbox);
        MenuItem chats = optionsMenu.findItem(R.id.action_chats);

        RelativeLayout messages = (RelativeLayout) inbox.getActionView();
        RelativeLayout ch = (RelativeLayout) chats.getActionView();

        ImageView newMessagesImage = messages.findViewById(R.id.badge);
        ImageView newChatMessagesImage = ch.findViewById(R.id.badge);

        // Index 0 is the chat badge and index 1 the email badge; the count chosen inside the loop
        // depends on this order.
        List<ImageView> bImages = new ArrayList<>();
        bImages.add(newChatMessagesImage);
        bImages.add(newMessagesImage);

        for (int i = 0; i < bImages.size(); i++) {
            ImageView messageBadge = bImages.get(i);
            long cantM = 0;
            if (i == 0)
                cantM = newPendings;
            else
                cantM = newMessages;

            // A positive count becomes a 70x70 round badge showing the number, e.g. 5 unseen
            // emails give a round "5" in the accent colour; zero hides the badge and frees its
            // space.
            if (cantM > 0) {
                Drawable drawable = com.amulyakhare.textdrawable.TextDrawable.builder()
                        .beginConfig()
                        .width(70)
                        .height(70)
                        .withBorder(0)
                        .textColor(getResources().getColor(android.R.color.white)).endConfig()
                        .buildRound(String.valueOf(cantM), ThemeColors.accent);
                messageBadge.setImageDrawable(drawable);
                messageBadge.setVisibility(View.VISIBLE);
            } else {
                messageBadge.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resets the dot to the gray circle, then tints it red when there is no connection and green
     * otherwise. Any exception inside the try returns quietly, leaving whatever tint was already
     * applied.
     */
    public void updateProfileStatus(Context context) {
        RelativeLayout profileHolder = findViewById(R.id.rl_profile_image);
        ImageView status = profileHolder.findViewById(R.id.ico_avatar);
        boolean connected = ConnectionChecker.isConnected(context);
        boolean tswitch = SijuMailService.isRunning ? true : false;
        status.setImageResource(R.drawable.circle_gray);
        try {
            status.setVisibility(View.VISIBLE);
            if (AppSettings.getInstance(context).isInSaveModePeriod(context) && "com.elvotra.siju".equals("com.elvotra.siju.nauta")) {
                showDoNotDisturbSnackbar(context, AppSettings.getInstance(context), "Tienes activo el modo no molestar, por lo que no recibir\u00e1s mensajes", status);
                status.setColorFilter(ThemeColors.accent);
                return;
            }
            if (!connected) {
                status.setColorFilter(ContextCompat.getColor(context, android.R.color.holo_red_light));
                return;
            } else {
                boolean sw = tswitch && "com.elvotra.siju".equals("com.elvotra.siju.nauta");
                status.setColorFilter(sw ? ThemeColors.green : ContextCompat.getColor(context, android.R.color.holo_green_light));
            }


        } catch (Exception e) {
            return;
        }
    }

    /**
     * A null anchor view makes this a no-op; the action button turns save mode off through
     * disableDoNotDisturb.
     */
    public void showDoNotDisturbSnackbar(Context context, AppSettings settings, String message, View view) {
        if (view == null) return;
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        final View sView = snackbar.getView();
        final TextView tv = sView.findViewById(com.google.android.material.R.id.snackbar_text);
        tv.setTextColor(ThemeColors.white);
        snackbar.setActionTextColor(ThemeColors.accent).setAction("DESACTIVAR", v -> disableDoNotDisturb(settings, context, v));
        snackbar.show();
    }

    /**
     * Request 3 stores the first returned file path as the avatar and broadcasts a profile change.
     * Request 14 opens a chat for one picked address or group creation for several. Request 16
     * announces the new room locally and opens its chat.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);
        int active;
        Intent intent;
        if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                if (dataIntent != null && dataIntent.getExtras().containsKey("UPLOAD_MODEL")) {
                    ArrayList<String> uploadModels = dataIntent.getExtras().getStringArrayList("UPLOAD_MODEL");

                    // Only the first path is used when several are returned.
                    if (uploadModels != null && uploadModels.size() > 0) {
                        File f = new File(uploadModels.get(0));
                        PrefKeys.PrefReader.saveString(this, PrefKeys.getKeyavatar(), f.getAbsolutePath());

                        Intent sendIntent = new Intent();
                        sendIntent.setAction("com.elvotra.siju.actions.profile_change");
                        sendBroadcast(sendIntent);

                    }
                }
            }
        } else if (requestCode == 14) {
            if (resultCode != RESULT_OK)
                return;
            ArrayList<String> emails = dataIntent.getStringArrayListExtra("EMAILS");
            // An empty pick does nothing.
            if (emails.size() <= 0)
                return;
            String email;
            // Two or more addresses go to group creation, whose result returns as request 16.
            if (emails.size() > 1) {
                Intent i1 = new Intent(this, GroupDetailActivity.class);
                i1.setAction("com.elvotra.siju.actions.create_group");
                i1.putExtra("EMAILS", emails);
                startActivityForResult(i1, 16);
                return;
            } else {
                email = emails.get(0);
                active = 0;
            }

            // active is always 0 on this path, so the group flag passed here is false.
            ChatActivity.startChat(this, email, active == 1, "", null, "");
        } else if (requestCode == 16) {
            if (resultCode != RESULT_OK)
                return;
            // A missing ROOMID extra yields 0, which is still broadcast and used to open the chat.
            Long roomId = dataIntent.getLongExtra("ROOMID", 0);
            intent = new Intent();
            intent.setAction("com.elvotra.siju.actions.update_room");
            intent.putExtra("ID", roomId);
            // Sent through LocalBroadcastManager, so only receivers registered with it in this
            // process get the update.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            ChatActivity.startChat(this, roomId.toString(), true, "", null, "");
        }
    }

    @Override
    public void onBackPressed() {
        // An open search is closed first, so Back leaves the activity only when no search is
        // showing.
        if (searchView.isSearchOpen()) {
            searchView.clearFocus();
            searchView.closeSearch();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on every creation, including a theme recreate, so the next onResume builds the
        // pager again.
        needsPagerSetup = true;
        setContentView(R.layout.activity_base);

        // Cached in the static field for onResume's theme-change check.
        darkTheme = AppSettings.getInstance(this).isDarkTheme();
        bindViews();

        messagingController = MessagingController.getInstance(this, AppSettings.getInstance(this));

        // Gray text on the light theme, medium white on the dark theme; the hint text and both
        // search icons use the same colour.
        int color = !AppSettings.getInstance(this).isDarkTheme() ? ThemeColors.gray5 : getResources().getColor(R.color.mediumWhiteText);


        searchView.setBackgroundColor(!AppSettings.getInstance(this).isDarkTheme() ? ThemeColors.white : getResources().getColor(R.color.alternativeBackgroundDark));
        searchView.setTextColor(color);
        searchView.setHintTextColor(color);
        searchView.setCursorDrawable(R.drawable.cursor);

        Drawable drawable = getResources().getDrawable(R.drawable.ic_close_white_24dp);
        // Lollipop and later tint through DrawableCompat; older versions use a SRC_IN colour
        // filter. mutate keeps the tint from spreading to other users of the same resource
        // drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable.mutate(), color);
        } else {
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }


        Drawable onArrow = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            onArrow = DrawableCompat.wrap(onArrow);
            DrawableCompat.setTint(onArrow.mutate(), color);
        } else {
            onArrow.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        chatIcon = ContextCompat.getDrawable(this, R.drawable.ic_siju_icon_chat_nuevo_500px);
        composeIcon = ContextCompat.getDrawable(this, R.drawable.ic_siju_icon_correo_nuevo);
        searchView.setCloseIcon(drawable);
        searchView.setBackIcon(onArrow);

        // With readAgain false, the defaults from user_settings are only written when they have
        // not been applied before, so user choices are kept.
        PreferenceManager.setDefaultValues(this, R.xml.user_settings, false);

        // Runs after the icons are loaded and bindViews has set fab and viewPager.
        setupFab();


        Handler handler = new Handler();
        // The no-argument Handler posts to this thread's looper, so startMessaging runs on the UI
        // thread ten seconds later.
        handler.postDelayed(() -> startMessaging(), 10000);


        IntentFilter filter = new IntentFilter();
        purchaseReceiver = new PurchaseReceiver();
        filter.addAction("com.elvotra.siju.actions.notifyConection");
        filter.addAction("com.elvotra.siju.actions.new_message");
        filter.addAction("com.elvotra.siju.actions.new_email");
        filter.addAction("com.elvotra.siju.actions.action_save_mode");
        filter.addAction("com.elvotra.siju.actions.setting_edit");
        filter.addAction("com.elvotra.siju.actions.sincronice_contact_send_for_peticion");
        // The two actions come from the inherited actionEdit and actionPCH methods.
        filter.addAction(actionEdit());
        filter.addAction(actionPCH());
        filter.addAction("com.elvotra.siju.actions.google_play_error");
        filter.addAction("com.elvotra.siju.actions.connectivity_manager");
        // Registered on the application context, which is why onDestroy unregisters from that same
        // context.
        getApplicationContext().registerReceiver(purchaseReceiver, filter);


        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {


                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Only search from three characters on, or when the query was cleared
                if (newText != null && (newText.length() >= 3 || newText.length() == 0)) {
                    // Queries of one or two characters are ignored, e.g. "ab" is skipped while
                    // "abc" or "" reaches every callback together with the current page index, so
                    // each list can tell whether the query is meant for it.
                    for (ResultCallback callback : resultCallbacks) {
                        callback.onEvent(newText, viewPager.getCurrentItem());
                    }
                }
                return false;
            }
        });

        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {

            }

            @Override
            public void onSearchViewClosed() {

                // Closing the search tells every callback the search has ended.
                for (ResultCallback callback : resultCallbacks) {
                    callback.onComplete();
                }

            }
        });

        Intent intent;
        int req;
        // A start_chat launch forwards the EMAIL extra straight to the chat screen with request
        // 31.
        if (getIntent().getAction() != null && getIntent().getAction().equals("com.elvotra.siju.actions.start_chat")) {
            String email = getIntent().getStringExtra("EMAIL");
            intent = new Intent(this, ChatActivity.class);
            intent.setAction("com.elvotra.siju.actions.start_chat");
            intent.putExtra("EMAIL", email);
            req = 31;
            startActivityForResult(intent, req);
        } else if (getIntent().getAction() != null && getIntent().getAction().equals("com.elvotra.siju.actions.view_email")) {
            // A missing EMAIL_SELECT extra gives 0.
            Long email = getIntent().getLongExtra("EMAIL_SELECT", 0);
            intent = new Intent(this, EmailDetailActivity.class);
            intent.setAction("com.elvotra.siju.actions.view_email");
            intent.putExtra("EMAIL_SELECT", email);
            // CLEAR_TOP removes any activities above an existing instance of the email detail
            // screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            req = 20;
            startActivityForResult(intent, req);
        }
    }


    /**
     * Tints the search icon for the theme, hands the item to the search view so it handles
     * opening, and stores the menu so updateBadges and updateMenuIcons can run.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        int color;
        Drawable mSearchMenuItemDrawable;

        color = !AppSettings.getInstance(this).isDarkTheme() ? getResources().getColor(R.color.dark_gray) : getResources().getColor(R.color.mediumWhiteText);

        mSearchMenuItemDrawable = item.getIcon();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSearchMenuItemDrawable = DrawableCompat.wrap(mSearchMenuItemDrawable);
            DrawableCompat.setTint(mSearchMenuItemDrawable.mutate(), color);
        } else {
            mSearchMenuItemDrawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        item.setIcon(mSearchMenuItemDrawable);

        searchView.setMenuItem(item);

        optionsMenu = menu;

        // Page 0 highlights chats and any other page the inbox; without a pager the inbox is
        // highlighted.
        updateMenuIcons(viewPager != null ? viewPager.getCurrentItem() == 0 ? R.id.action_chats : R.id.action_inbox : R.id.action_inbox);
        updateBadges();

        return true;
    }


    @Override
    protected void onDestroy() {

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is ignored so the activity still finishes destroying.
        try {
            getApplicationContext().unregisterReceiver(purchaseReceiver);
        } catch (IllegalArgumentException e) {
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The search item is consumed here because the search view, attached in
        // onCreateOptionsMenu, opens itself.
        return id != R.id.action_search ? super.onOptionsItemSelected(item) : true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Request 7 comes from permissionsClickListener. An empty results array leaves
        // permissionsGranted true. The contacts broadcast below depends only on the current
        // READ_CONTACTS state, not on whether every permission was granted.
        if (requestCode == 7) {
            boolean permissionsGranted = true;
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    permissionsGranted = false;
                    break;
                }
            }
            //if all permissions are granted, refresh them and broadcast the data saver state.
            if (permissionsGranted) {
                refreshPermissions();
                // Data saver state is only broadcast on API 24 and later.
                if (Build.VERSION.SDK_INT >= 24) {
                    DataSaverBroadcaster.broadcastDataSaverState(this);
                }
            }
            int hasReadContactPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
            if (hasReadContactPermission == PackageManager.PERMISSION_GRANTED) {
                Intent sendIntent = new Intent();
                sendIntent.setAction("com.elvotra.siju.actions.permission_contact_granted");
                sendBroadcast(sendIntent);
            }
        } else if (requestCode == 9) {
            Intent intent;
            int navReq;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                intent = new Intent(this, ContactPickerActivity.class);
                intent.setAction("com.elvotra.siju.actions.start_chat");
                if (AppSettings.getInstance(this).isNautaAccount())
                    intent.putExtra("SHOW_SUPPORT", false);
                else
                    intent.putExtra("SHOW_SUPPORT", true);

                intent.putExtra(IntentKeys.ExtraKeys.START_CHAT, true);

                navReq = 14;


                startActivityForResult(intent, navReq);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A theme changed elsewhere is applied by setting the new style and recreating; the
        // recreate is posted so it runs after onResume returns.
        if (darkTheme != AppSettings.getInstance(this).isDarkTheme()) {
            darkTheme = AppSettings.getInstance(this).isDarkTheme();
            setTheme(darkTheme ? R.style.AppThemeBlack : R.style.AppThemeLight);
            Handler h = new Handler();
            h.postDelayed(() -> recreate(), 1);
        }

        MessagingController.getInstance(this, AppSettings.getInstance(this)).notifySync(AppSettings.getInstance(this));

        setupToolbar();

        // A fresh listener is created on every resume before setupPager, so fragments built in
        // this pass receive it; it shrinks the action button on downward scrolls and extends it on
        // upward scrolls.
        scrollListener = new ScrollListener() {
            @Override
            public void onScrollDown() {
                fab.shrink();
            }

            @Override
            public void onScrollUp() {
                fab.extend();
            }
        };
        if (needsPagerSetup)
            setupPager();

        // Hidden on every resume after the pager step.
        topContainer.setVisibility(View.GONE);
        needsPagerSetup = false;

        // Nauta accounts only: on API 23 and later the doze card is shown when shouldShowDozeCard
        // says so, with the SubscriptionService as its model; otherwise any existing card is
        // removed.
        if (AppSettings.getInstance(this).isNautaAccount()) {
            SubscriptionService menuItem = null;
            if (SubscriptionService.shouldShowDozeCard(this, AppSettings.getInstance(this))) {
                if (Build.VERSION.SDK_INT >= 23) {
                    menuItem = new SubscriptionService(this, AppSettings.getInstance(this));
                    showDozeCard(menuItem);
                }
            } else {
                menuItem = null;
                showDozeCard(menuItem);
            }
        }

        refreshPermissions();

        // The mail monitor service is started only for Nauta accounts.
        if (AppSettings.getInstance(this).isNautaAccount()) {
            startMonitor();
        }
    }

    /**
     * Needs optionsMenu to be set. With email off both tab items are hidden and nothing else
     * changes; otherwise each icon is tinted for the theme, the item whose id equals type is shown
     * fully opaque and the other at half alpha, and a click moves the pager to that item's list
     * index.
     */
    public void updateMenuIcons(int type) {

        MenuItem favItem = optionsMenu.findItem(R.id.action_inbox);
        MenuItem chatMenu = optionsMenu.findItem(R.id.action_chats);

        if (!AppSettings.getInstance(this).isActivateEmail()) {
            favItem.setVisible(false);
            chatMenu.setVisible(false);
            return;
        }

        int iconColor = !AppSettings.getInstance(this).isDarkTheme() ? getResources().getColor(R.color.black) : getResources().getColor(android.R.color.white);

        List<MenuItem> menuItems = new ArrayList<>();
        menuItems.add(chatMenu);
        menuItems.add(favItem);

        for (int i = 0; i < menuItems.size(); i++) {
            MenuItem mItem = menuItems.get(i);
            RelativeLayout avatarImage = (RelativeLayout) mItem.getActionView();
            ImageView icon = avatarImage.findViewById(R.id.icon);
            Drawable efPeople = ContextCompat.getDrawable(this, mItem.getItemId() == R.id.action_inbox ? R.drawable.siju_icon_correo_entrada_100px : R.drawable.ic_chats);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                efPeople = DrawableCompat.wrap(efPeople);
                DrawableCompat.setTint(efPeople.mutate(), iconColor);
            } else {
                efPeople.mutate().setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }

            // E.g. type action_inbox gives the inbox icon alpha 1.0 and the chats icon 0.5.
            icon.setAlpha(mItem.getItemId() == type ? 1.0f : 0.5f);
            icon.setImageDrawable(efPeople);

            // Chats is list index 0 and inbox index 1, matching the pager indexes, so the captured
            // index is also the page to show.
            final int position = i;

            RelativeLayout relative = avatarImage.findViewById(R.id.relative);
            relative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);

                }
            });
        }
    }

    /**
     * Implemented in onResume and passed to the list fragments, which call it as their lists
     * scroll down or up.
     */
    public interface ScrollListener {
        void onScrollDown();

        void onScrollUp();
    }
}
