/*
 * Shows the stored blacklist of email addresses as a list. The user can add an address through an
 * input dialog, or remove one through an options dialog opened from a row's trash icon. onCreate
 * builds the toolbar and installs an empty adapter, then checkPermissions loads the stored
 * BlackListEntry rows and swaps in an adapter that holds them, together with a click listener. The
 * adapter builds each row's views in code at bind time and reports trash-icon taps back to the
 * activity. Adding goes through the static addToBlackList, which stores the address via
 * User.setBlackList and reads the new entry back.
 */
package com.elvotra.siju;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.elvotra.siju.stickers.emoji.EmojiTextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class BlackListActivity extends MainActivity {

    /**
     * Placeholder for an empty list; the code here only hides it, either when stored entries are
     * loaded or after a successful add.
     */
    private TextView emptyView;
    /**
     * Read by the dialog callbacks to reach the current adapter. checkPermissions replaces the
     * adapter set in onCreate, so callers fetch getAdapter() when they need it.
     */
    public RecyclerView recyclerView;

    /**
     * Kept so the anonymous dialog listeners can pass this activity as a Context.
     */
    private Context context;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate runs MainActivity's setup first; this layout then replaces whatever
        // content view that setup set.
        super.setContentView(R.layout.activity_black_list);
        this.context = this;

        final AppBarLayout appBarLayout = this.findViewById(R.id.app_bar);
        appBarLayout.setExpanded(false);
        appBarLayout.setVerticalScrollBarEnabled(true);

        final Toolbar toolbar = this.findViewById(R.id.toolbar);
        toolbar.setTitle(getText(R.string.black_list_toolbar));
        this.setSupportActionBar(toolbar);

        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Toolbar navigation goes back through onBackPressed, via onNavigateUpClick.
        toolbar.setNavigationOnClickListener(v -> BlackListActivity.this.onNavigateUpClick(v));

        emptyView = findViewById(R.id.empty);
        // The layout's btn_add is relabelled as the add action; its handler onExitClicked opens
        // the email input dialog.
        final Button btnExit = findViewById(R.id.btn_add);
        btnExit.setText(R.string.addBlack);
        btnExit.setOnClickListener(view -> BlackListActivity.this.onExitClicked(view));
        recyclerView = findViewById(R.id.black_list);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(false);
        recyclerView.setLayoutManager(layoutManager);
        // A placeholder adapter with an empty list, so the view has an adapter before
        // checkPermissions loads the stored entries.
        recyclerView.setAdapter(new BlackListAdapter(this, AppSettings.getInstance(this),
                new ArrayList<BlackListEntry>()));

        this.checkPermissions();
    }

    /**
     * Loads every stored BlackListEntry, hides the empty view if there is at least one, and
     * installs the adapter that shows them. The listener attached here is the only place a row can
     * be removed from the store and from the list.
     */
    private void checkPermissions() {

        final List<BlackListEntry> users = BlackListEntry.listAll(BlackListEntry.class);
        if (users.size() > 0) {
            emptyView.setVisibility(View.GONE);
        }
        recyclerView.setAdapter(new BlackListAdapter(this, AppSettings.getInstance(this), users));
        ((BlackListAdapter) recyclerView.getAdapter()).setOnItemClickListener((blackListEntry, view) -> {
                Log.d("onClickItem", blackListEntry.email);
                // The adapter dispatches clicks only from the trash icon, whose id bindContent
                // sets to icon_status; this check stops any other view from opening the dialog.
                if (view.getId() == R.id.icon_status) {
                    final ContactManager contactManager = ContactManager.getInstance(context);
                    // The contact found for the email may be a group; the removal callback below
                    // treats groups and single contacts differently.
                    com.github.tamir7.contacts.Contact conv = contactManager.getContactByEmail(blackListEntry.getEmail());
                    // Of the listener's callbacks, only the onGroupOptionA overload that takes an
                    // email does any work; the others are left empty.
                    MessageOptionsDialog.create(context, AppSettings.getInstance(BlackListActivity.this)
                            , getText(R.string.Options).toString()
                            , conv, blackListEntry.getEmail()
                            , false,
                            true,
                            false,
                            false,
                            false,
                            false,
                            new MessageOptionsDialog.GroupListener() {
                                @Override
                                public void onGroupOptionA(com.github.tamir7.contacts.Contact groupConversation, Dialog dialog) {


                                }

                                // Groups are unlisted member by member, using each member's address
                                // value as the email; a single contact is unlisted only if
                                // currently listed. The row is removed by entry id in both cases.
                                @Override
                                public void onGroupOptionA(com.github.tamir7.contacts.Contact newInstance, String email, Dialog dialog) {
                                    // Each member's address is unlisted without a prior check,
                                    // whereas a single contact is first tested with
                                    // isEmailBlacklisted.
                                    if (contactManager.isGroup(newInstance)) {

                                        for (int i = 0; i < newInstance.getEmails().size(); i++) {
                                            User.setBlackList(BlackListActivity.this,
                                                    ((com.github.tamir7.contacts.Email) newInstance.getEmails().get(i)).getAddress(), false);
                                        }
                                    }else {
                                        if (contactManager.isEmailBlacklisted(email)) {
                                            User.setBlackList(BlackListActivity.this,
                                                    email, false);
                                        }
                                    }
                                    ((BlackListAdapter) recyclerView.getAdapter()).removeItemById(blackListEntry.getId());

                                }

                                @Override
                                public void onGroupOptionB(com.github.tamir7.contacts.Contact newInstance, Dialog dialog) {

                                }

                                @Override
                                public void onGroupOptionC(com.github.tamir7.contacts.Contact newInstance, Dialog dialog) {

                                }

                                @Override
                                public void onGroupOptionD(com.github.tamir7.contacts.Contact newInstance, Dialog dialog) {

                                }

                                @Override
                                public void onGroupOptionE(com.github.tamir7.contacts.Contact newInstance, Dialog dialog) {

                                }
                            });
                }
        });
    }

    /**
     * Adapter whose rows are list_item_row layouts filled in code at bind time. It keeps the list
     * it is given and changes that same list on add and remove.
     */
    public static class BlackListAdapter extends RecyclerView.Adapter {

        private List<BlackListEntry> items = new ArrayList<>();
        private Context context;
        private AppSettings settings;
        ContactManager blackListManager;
        /**
         * Stays null until setOnItemClickListener is called; dispatchItemClick does nothing while
         * it is null.
         */
        private OnItemClickListener clickListener;

        BlackListAdapter(final Context context,
                                AppSettings settings,
                                List<BlackListEntry> objects) {
            this.items = objects;
            this.context = context;
            this.settings = settings;
            blackListManager = ContactManager.getInstance(context);
        }

        private void dispatchItemClick(final BlackListEntry entry, View v) {
            if (clickListener != null) {
                clickListener.onItemClick(entry, v);
            }
        }

        /**
         * Rebuilds the row's text and trash icon from scratch on every bind. Both containers are
         * cleared first, so a recycled holder keeps no views from the item it showed before. The
         * email goes in a RelativeLayout, the formatted time goes straight into contentContainer
         * beneath it, and a 25dp red trash icon fills timeContainer.
         */
        private void bindContent(ItemViewHolder holder, final BlackListEntry item) {
            holder.contentContainer.removeAllViews();
            final int margin5dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                    context.getResources().getDisplayMetrics());
            final int textSizeDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18,
                    context.getResources().getDisplayMetrics());

            RelativeLayout relativelayout = new RelativeLayout(context);
            LinearLayout.LayoutParams layoutparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            relativelayout.setLayoutParams(layoutparam);
            holder.contentContainer.addView(relativelayout);


            int pixels;
            // The icon is 25dp square, converted to pixels for the current screen density.
            pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, context.getResources().getDisplayMetrics());
            holder.timeContainer.removeAllViews();

            LinearLayout layoutIcon = new LinearLayout(context);
            layoutIcon.setGravity(Gravity.CENTER);
            layoutIcon.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutIcon.setLayoutParams(params);
            holder.timeContainer.addView(layoutIcon);

            ImageView imgStatus = new ImageView(context);
            LinearLayout.LayoutParams relativeparam = new LinearLayout.LayoutParams(pixels, pixels);
            imgStatus.setLayoutParams(relativeparam);
            // Gravity is set after the params are attached, yet it still takes effect: the view
            // holds this same params object and reads it at layout time.
            relativeparam.gravity = Gravity.CENTER;

            // This id is what the activity's listener checks before opening the remove dialog.
            imgStatus.setId(R.id.icon_status);
            layoutIcon.addView(imgStatus);
            imgStatus.setVisibility(View.VISIBLE);
            Drawable trash = ContextCompat.getDrawable(context, R.drawable.siju_icon_papelera);
            Drawable trashRed = ChatUtils.tintDrawable(trash, ThemeColors.red);
            imgStatus.setImageDrawable(trashRed);
            // The lambda captures this bind's item, so a tap reports the entry the row currently
            // shows.
            imgStatus.setOnClickListener(v -> dispatchItemClick(item, v));
            EmojiTextView msg_text_view = new EmojiTextView(context);
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            relativeParams.setMargins(0, 0, 0, margin5dp);
            msg_text_view.setId(R.id.name);
            relativeParams.addRule(RelativeLayout.START_OF, R.id.icon);
            msg_text_view.setLayoutParams(relativeParams);
            msg_text_view.setSingleLine(true);
            msg_text_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            msg_text_view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            relativelayout.addView(msg_text_view);

            msg_text_view.setText(item.email);

            EmojiTextView lastMesagetextView = new EmojiTextView(context);
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lastMesagetextView.setId(R.id.name);
            relativeParams.addRule(RelativeLayout.START_OF, R.id.icon);
            lastMesagetextView.setLayoutParams(relativeLayoutParams);
            lastMesagetextView.setSingleLine(true);
            lastMesagetextView.setId(R.id.lastmessage);
            lastMesagetextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
            lastMesagetextView.setTextColor(ThemeColors.gray7a);
            lastMesagetextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            holder.contentContainer.addView(lastMesagetextView);

            // Shows the entry's stored dateTime, formatted by the entry's timeSeparatorStyle.
            lastMesagetextView.setText(item.timeSeparatorStyle(item.dateTime.longValue(), context));
            CalligraphyUtils.applyFontToTextView(context, lastMesagetextView, "fonts/MyriadPro-Regular.ttf");
            CalligraphyUtils.applyFontToTextView(context, msg_text_view, "fonts/MyriadPro-Regular.ttf");
            lastMesagetextView.setTypeface(lastMesagetextView.getTypeface(), Typeface.NORMAL);
            msg_text_view.setTypeface(msg_text_view.getTypeface(), Typeface.NORMAL);
            msg_text_view.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));

        }

        /**
         * Gives iconFront 10dp margins on both sides, then has ProfileHeader draw into it the
         * avatar of the user found for the entry's email. The lookup result is used without a null
         * check, so every listed email must resolve to a User.
         */
        private void bindAvatar(ItemViewHolder holder, final BlackListEntry item, int position) {
            User user = ContactManager.getInstance(this.context).getUserByEmail(item.email);
            LinearLayout.LayoutParams layout3 = (LinearLayout.LayoutParams) holder.iconFront
                    .getLayoutParams();
            final int margin10dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                    context.getResources().getDisplayMetrics());
            layout3.setMargins(margin10dp, 0, margin10dp, 0);
            holder.iconFront.setLayoutParams(layout3);

                new ProfileHeader(context, settings
                        , user.avatar,user.color_code, user.name, ProfileHeader.AvatarSize.MEDIUM,
                                user.email,holder.iconFront, getAvatarColor(position),false, null);

        }

        /**
         * Depends only on the theme: white for AppThemeLight and soft black for any other style.
         * The position argument does not change the result.
         */
        public int getAvatarColor(int position) {
            final boolean isLight = (settings.getThemeStyle() == R.style.AppThemeLight);
            return isLight ? ThemeColors.white : ThemeColors.softBlack;
        }

        public BlackListAdapter.ItemViewHolder createItemViewHolder(final ViewGroup parent,
                                                                                          final int viewType) {
            // Inflated with no parent, so the root's XML layout params are not applied when the
            // view is created.
            final View view = View.inflate(parent.getContext(), R.layout.list_item_row, null);
            return new BlackListAdapter.ItemViewHolder(view);
        }

        /**
         * Appends the entry and notifies the insertion, then re-binds the row that was last before
         * it. For example, going from 3 to 4 items inserts at 3 and refreshes 2. With a single
         * item after the add, size - 2 is -1 and Math.max clamps it to 0, which re-binds the new
         * row itself.
         */
        void addItem(final BlackListEntry entry) {
            items.add(entry);
            notifyItemInserted(items.size() - 1);
            notifyItemChanged(Math.max(0, items.size() - 2));
        }

        void setOnItemClickListener(final OnItemClickListener listener) {
            clickListener = listener;
        }

        /**
         * The avatar is bound before the content; the two write to separate containers of the
         * holder.
         */
        public void bindViewHolder(final BlackListAdapter.ItemViewHolder holder, final int position) {
            final BlackListEntry item = items.get(position);
            bindAvatar(holder, item, position);
            bindContent(holder, item);

        }

        /**
         * Compares ids with equals on the boxed Long. A matching entry is removed from the shared
         * list and its removal is notified at the index it had.
         */
        public void removeItemById(final Long id) {
            for (int i = 0; i<items.size(); i++) {
                if (items.get(i).getId().equals(id)){
                    items.remove(i);
                    notifyItemRemoved(i);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Returns 0 when items is null, so the view just shows no rows.
            if (items != null){
                return items.size();
            }else {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // The cast holds because createItemViewHolder is the only place holders are made.
            bindViewHolder((BlackListAdapter.ItemViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        /**
         * Receives the tapped entry and the view that was clicked, so the listener can tell which
         * control was pressed.
         */
        interface OnItemClickListener {
            void onItemClick(BlackListEntry item, View view);
        }


        /**
         * Holds the views of one list_item_row. bindAvatar and bindContent fill iconFront,
         * contentContainer and timeContainer.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            final CardView cardView;
            final View divider;
            final LinearLayout contentItem;
            final RelativeLayout iconFront;
            final RelativeLayout iconContent;
            final LinearLayout timeContainer;
            final LinearLayout contentContainer;
            final ImageView attachment;

            ItemViewHolder(final View view) {
                super(view);
                this.cardView = view.findViewById(R.id.cardView);
                this.divider = view.findViewById(R.id.divider);
                this.contentItem = view.findViewById(R.id.content_item);
                this.iconFront = view.findViewById(R.id.icon_front);
                this.iconContent = view.findViewById(R.id.icon_content);
                this.timeContainer = view.findViewById(R.id.ll_time);
                this.contentContainer = view.findViewById(R.id.ll_content);
                attachment = view.findViewById(R.id.attachment);
            }
        }
    }

    /**
     * Opens the add-to-blacklist input dialog. On OK the dialog is dismissed before the store
     * write, and the row is added only when addToBlackList returns an entry.
     */
    private void onExitClicked(final View v) {
        CodeDialog.createWithFlag(context, CodeDialog.InputType.ADDBlACKLIST, "", "", false,
                    new CodeDialog.OkWithViewListener() {
                        @Override
                        public void onOkClicked(final CodeDialog dp, final String newEmail) {
                            Log.d("LIsta negra",newEmail);
                            dp.dismiss();
                        // Null means the email was already listed (a toast is shown), or the
                        // stored entry could not be read back. In both cases the list stays
                        // unchanged.
                        BlackListEntry blackListEntry = addToBlackList(context,newEmail);
                        final BlackListAdapter adapter = (BlackListAdapter) recyclerView.getAdapter();
                        if (blackListEntry != null){
                            emptyView.setVisibility(View.GONE);
                            // The empty view is hidden before the append, so it is gone once the
                            // first entry appears.
                            adapter.addItem(blackListEntry);
                        }
                        }
                    });
        }

    private static void showInBlackListToast(final Context context) {
        Toast.makeText(context, context.getText(R.string.is_in_black_list)
                , Toast.LENGTH_LONG).show();
    }

    /**
     * Blacklists an email only if no BlackListEntry with exactly that email exists yet, and
     * returns the stored entry, or null when nothing new is available. For "a@b" with no row,
     * total is 0: User.setBlackList writes it and find reads it back, returning the first match. A
     * second call sees total 1, shows the toast and returns null.
     */
    public static BlackListEntry addToBlackList(final Context context,
                                                final String conversationEmail) {
        Log.d("sdd","addToBlackList "+conversationEmail);
        final long total = BlackListEntry.count(BlackListEntry.class, "email = ?"
                , new String[]{conversationEmail});
        if (total == 0){
            User.setBlackList(context,conversationEmail,true);
            List<BlackListEntry> users = BlackListEntry.find(BlackListEntry.class,"email = ?",conversationEmail);
            // If setBlackList stored nothing, find returns an empty list and the method returns
            // null.
            Log.d("sdd","ddf"+users.size());
            if (users.size()>0){
                return users.get(0);
            }else  {
                return null;
            }

        }else{
            // The toast is posted to the main looper, so this static method shows it correctly
            // whatever thread calls it.
            new Handler(Looper.getMainLooper())
                    .post(() -> showInBlackListToast(context));
            return null;
        }
    }

    /**
     * Up navigation behaves exactly like the back button.
     */
    private void onNavigateUpClick(final View v) {
        this.onBackPressed();
    }
}
