/*
 * Lists phone-book Contact objects in a RecyclerView, building most of each row's views in code on
 * every bind rather than in the layout. bindHolder sends a null entry to bindInviteRow and any
 * other entry to bindConversationRow. It then runs bindShadow and, for contacts,
 * bindStatusAndActions. These builders remove views left by an earlier bind before adding new
 * ones, because holders are recycled. Taps and long presses on descriptionLayout, and the call and
 * SMS buttons, go to the ConversationListener and then rebind the affected row. getSectionTitle
 * feeds a section index with each contact's first display-name character, and highlight colours
 * matches of highlightPattern in names.
 */
package com.elvotra.siju;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.Email;
import com.github.akashandroid90.imageletter.MaterialLetterIcon;
import com.elvotra.siju.stickers.emoji.EmojiTextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class ConversationsAdapter extends RecyclerView.Adapter implements SectionIndexable.SectionTitleProvider {

    private final Context context;
    private List<Contact> conversations;
    /**
     * Receives row, call, SMS, invite and long-press events. Every handler checks it for null, so
     * the adapter works without one.
     */
    private ConversationListener listener;
    /**
     * Answers the blacklist check and picks avatar colours keyed by email or name.
     */
    private ContactManager helper;
    private AppSettings settings;
    /**
     * The Highlight pattern.
     */
    private String highlightPattern;

    private void onInviteClick(View view) {
        if (listener != null) {
            listener.onInviteClicked();
        }
    }

    /**
     * Reports an SMS-button tap through onItemClicked, the same callback as a row tap. The view
     * passed in carries the id R.id.sms set in bindStatusAndActions, which is what tells them
     * apart. The row is then rebound at the position captured when it was last bound.
     */
    private void onSmsClick(Contact conversation, int position, View view) {
        if (listener != null) {
            listener.onItemClicked(conversation, view, position);
        }
        notifyItemChanged(position);
    }

    /**
     * Returns true so the long press is consumed and no click follows. The rebind uses
     * getAdapterPosition(), the holder's current position, rather than the captured one.
     */
    private boolean onItemLongClick(Contact conversation, int position, ConversationViewHolder holder, View view) {
        if (listener != null) {
            listener.onItemLongClicked(conversation, position);
        }
        notifyItemChanged(holder.getAdapterPosition());
        return true;
    }

    /**
     * Same path as onSmsClick, with the view carrying the id R.id.call.
     */
    private void onCallClick(Contact conversation, int position, View view) {
        if (listener != null) {
            listener.onItemClicked(conversation, view, position);
        }
        notifyItemChanged(position);
    }

    /**
     * A plain row tap. The view is descriptionLayout, and the rebind uses the holder's current
     * position.
     */
    private void onItemClick(Contact conversation, int position, ConversationViewHolder holder, View view) {
        if (listener != null) {
            listener.onItemClicked(conversation, view, position);
        }
        notifyItemChanged(holder.getAdapterPosition());
    }

    /**
     * Instantiates a new conversations adapter.
     *
     * @param context       the context
     * @param conversations the contacts to list; a null entry shows the invite row
     * @param settings      the app settings
     */
    ConversationsAdapter(Context context, List<Contact> conversations, AppSettings settings) {
        this.context = context;
        this.conversations = conversations;
        helper = ContactManager.getInstance(context);
        this.settings = settings;
    }

    /**
     * Rebuilds the right-hand area of a contact row. It resets the weights of timeLayout and
     * descriptionLayout, then adds a horizontal strip holding a blacklist icon and, when allowed,
     * call and SMS buttons. timeLayout is emptied first so a recycled holder never stacks a second
     * set of buttons.
     */
    private void bindStatusAndActions(ConversationViewHolder holder, Contact conversation, int position) {
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        int imageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, context.getResources().getDisplayMetrics());
        // Both weights are dp sizes converted to pixels and truncated. Only their ratio matters,
        // about 40:45 at any density; at density 2.0 they become 80 and 90.
        int stage1Weight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
        int stage2Weight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, context.getResources().getDisplayMetrics());
        int colorPrimary = ThemeColors.primary;
        holder.timeLayout.removeAllViews();
        LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) holder.timeLayout.getLayoutParams();
        par.weight = stage1Weight;
        holder.timeLayout.setLayoutParams(par);

        LinearLayout.LayoutParams pp = (LinearLayout.LayoutParams) holder.descriptionLayout.getLayoutParams();
        pp.weight = stage2Weight;
        holder.descriptionLayout.setLayoutParams(pp);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );

        parameters.setMarginEnd(margin);
        buttons.setLayoutParams(parameters);
        holder.timeLayout.addView(buttons);
        ImageView blacklisted = new ImageView(context);
        LinearLayout.LayoutParams blacklistedLayoutParams = new LinearLayout.LayoutParams(
                imageSize,
                imageSize
        );
        blacklistedLayoutParams.setMarginStart(margin);
        blacklistedLayoutParams.setMarginEnd(margin);
        blacklistedLayoutParams.gravity = Gravity.CENTER;
        blacklisted.setLayoutParams(blacklistedLayoutParams);
        blacklisted.setId(R.id.icon_status);
        blacklisted.setPadding(padding, padding, padding, padding);
        blacklisted.setVisibility(View.GONE);
        blacklisted.setImageResource(R.drawable.ic_block_red_24dp);
        buttons.addView(blacklisted);
        // The icon stays in the strip either way. INVISIBLE keeps its space for contacts that are
        // not blacklisted, so the buttons after it sit at the same place in every row. The GONE
        // set above is overwritten here.
        blacklisted.setVisibility(helper.isContactBlacklisted(conversation) ? View.VISIBLE : View.INVISIBLE);
        // Call and SMS buttons appear only for a contact with at least one phone number and only
        // when settings.isNautaAccount() is true. Both icons are tinted with ThemeColors.primary,
        // and both clicks go through onItemClicked.
        if (conversation.getPhoneNumbers().size() > 0) {

            if (settings.isNautaAccount()) {
                ImageButton callBtn = new ImageButton(context);
                LinearLayout.LayoutParams callBtnLayoutParams = new LinearLayout.LayoutParams(
                        imageSize,
                        imageSize
                );
                callBtnLayoutParams.setMarginStart(margin);
                callBtnLayoutParams.setMarginEnd(margin);
                callBtnLayoutParams.gravity = Gravity.CENTER;
                callBtn.setLayoutParams(callBtnLayoutParams);
                // The id is what lets a receiver of onItemClicked tell a call tap from an SMS tap
                // or a row tap.
                callBtn.setId(R.id.call);
                callBtn.setBackgroundResource(R.drawable.oval_btn_selector);
                callBtn.setPadding(padding, padding, padding, padding);
                callBtn.setImageDrawable(ChatUtils.tintDrawable(ContextCompat.getDrawable(context, R.drawable.ic_siju_icon_chat_b_contactos_llamar), colorPrimary));
                buttons.addView(callBtn);
                callBtn.setOnClickListener(view -> onCallClick(conversation, position, view));
                ImageButton sms = new ImageButton(context);
                LinearLayout.LayoutParams smsLayoutparameters = new LinearLayout.LayoutParams(
                        imageSize,
                        imageSize
                );
                smsLayoutparameters.setMarginStart(margin);
                smsLayoutparameters.setMarginEnd(margin);
                smsLayoutparameters.gravity = Gravity.CENTER;
                sms.setId(R.id.sms);
                sms.setLayoutParams(smsLayoutparameters);
                sms.setBackgroundResource(R.drawable.oval_btn_selector);
                sms.setPadding(padding, padding, padding, padding);
                sms.setImageDrawable(ChatUtils.tintDrawable(ContextCompat.getDrawable(context, R.drawable.ic_siju_icon_chat_b_contactos_sms), colorPrimary));
                buttons.addView(sms);
                sms.setOnClickListener(view -> onSmsClick(conversation, position, view));
            }
        }
    }

    /**
     * Bind invite row.
     *
     * @param holder    the holder
     * @param position  the adapter position
     */
    private void bindInviteRow(final ConversationViewHolder holder, int position) {
        // Replaces the row contents with the invite layout: a 60dp icon in iconFront and one 21sp
        // bold line of R.string.InviteYourFriend. iconFront, timeLayout and contentLayout are all
        // emptied first, so nothing stays from a contact previously bound to this holder,
        // including its call and SMS buttons.
        holder.iconFront.removeAllViews();
        holder.timeLayout.removeAllViews();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.iconFront.getLayoutParams();
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        params.setMargins(margin, 0, margin, 0);
        holder.iconFront.setLayoutParams(params);
        MaterialLetterIcon sickImageView = new MaterialLetterIcon(context);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams parameters = new RelativeLayout.LayoutParams(size, size);
        parameters.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        // This 13 is raw pixels, unlike the other sizes here, which are converted from dp.
        parameters.setMarginEnd(13);
        sickImageView.setLayoutParams(parameters);
        sickImageView.setImageResource(R.drawable.ic_siju_icon_chat_invitatasiju);
        sickImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        sickImageView.setShapeType(0);
        holder.iconFront.addView(sickImageView);
        holder.contentLayout.removeAllViews();

        int marginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, context.getResources().getDisplayMetrics());

        RelativeLayout firstLayout = new RelativeLayout(context);
        LinearLayout.LayoutParams secondLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        firstLayout.setLayoutParams(secondLayoutParams);

        holder.contentLayout.addView(firstLayout);

        {
            //BEGIN TEXT
            EmojiTextView textView = new EmojiTextView(context); //Definir e instanciar el texto principal
            RelativeLayout.LayoutParams parameters1 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            parameters1.setMargins(0, 0, 0, marginRight);
            textView.setId(R.id.name); //Setear id
            parameters1.addRule(RelativeLayout.START_OF, R.id.icon);
            textView.setLayoutParams(parameters1);
            textView.setSingleLine(true);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
            textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            firstLayout.addView(textView);//Añadir el Texto principal
            textView.setText(context.getString(R.string.InviteYourFriend));
            // Bold is applied after the font, deriving from the typeface the font call just set.
            CalligraphyUtils.applyFontToTextView(context, textView, "fonts/MyriadPro-Regular.ttf");
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            textView.setTextColor(ThemeColors.gray5);
        }
    }

    /**
     * Builds a contact row: the avatar through ProfileHeader into iconFront, then the name and
     * email lines in contentLayout, which is emptied first.
     */
    private void bindConversationRow(ConversationViewHolder holder, Contact conversation, int position) {
        String name;
        // A getDisplayName() value of one character or less falls back to R.string.Unknow. For example, "A"
        // shows as unknown.
        if (conversation.getDisplayName() != null && conversation.getDisplayName().length() > 1) {
            name = conversation.getDisplayName();
        } else {
            name = context.getString(R.string.Unknow);
        }

        // "Sin correo" marks an empty getEmails() list. It is shown as the second line, and it makes the
        // color key and header key use the name instead. Changing this text means changing the
        // comparisons below too.
        String number = conversation.getEmails().size() > 0 ? ((Email) conversation.getEmails().get(0)).getAddress() : "Sin correo";
        int color = helper.getColorForEmail(number.equals("Sin correo") ? name : number);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.iconFront.getLayoutParams();
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        params.setMargins(margin, 0, margin, 0);
        holder.iconFront.setLayoutParams(params);
        // ProfileHeader receives iconFront, the photo URI, the colour chosen above and the same
        // name-or-email key used for that colour. The created object is not kept.
        ProfileHeader header = new ProfileHeader(context, settings, conversation.getPhotoUri(), color, name, ProfileHeader.AvatarSize.MEDIUM, number.equals("Sin correo") ? name : number, holder.iconFront, getItemBackground(position), false, null);

        holder.contentLayout.removeAllViews();
        int marginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, context.getResources().getDisplayMetrics());

        RelativeLayout firstLayout = new RelativeLayout(context);
        LinearLayout.LayoutParams secondLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        firstLayout.setLayoutParams(secondLayoutParams);

        holder.contentLayout.addView(firstLayout);

        EmojiTextView textView = new EmojiTextView(context); //Definir e instanciar el texto principal
        RelativeLayout.LayoutParams parameters = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        parameters.setMargins(0, 0, 0, marginRight);
        textView.setId(R.id.name); //Setear id
        parameters.addRule(RelativeLayout.START_OF, R.id.icon);
        textView.setLayoutParams(parameters);
        textView.setSingleLine(true);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        firstLayout.addView(textView);//Añadir el Texto principal
        // The name goes through highlight, so matches of highlightPattern are coloured. With no
        // pattern, it is shown plain.
        textView.setText(highlight(name));

        EmojiTextView lastMessageView = new EmojiTextView(context);
        RelativeLayout.LayoutParams lastMessageParameters = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        lastMessageView.setId(R.id.name);
        parameters.addRule(RelativeLayout.START_OF, R.id.icon);
        lastMessageView.setLayoutParams(lastMessageParameters);
        lastMessageView.setSingleLine(true);
        // This second setId replaces the R.id.name set just above, so only the name view keeps
        // R.id.name.
        lastMessageView.setId(R.id.lastmessage);
        lastMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        lastMessageView.setTextColor(ThemeColors.gray7a);
        lastMessageView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // Added to contentLayout itself after firstLayout, not inside firstLayout, so it is a
        // separate child of that container.
        holder.contentLayout.addView(lastMessageView);
        // The second line shows the first address from getEmails(), or "Sin correo" when there is none.
        lastMessageView.setText(number);

        // Fonts are set first and the styles after, since setTypeface(getTypeface(), style) keeps
        // the family the font call set.
        CalligraphyUtils.applyFontToTextView(context, lastMessageView, "fonts/MyriadPro-Regular.ttf");
        CalligraphyUtils.applyFontToTextView(context, textView, "fonts/MyriadPro-Regular.ttf");
        lastMessageView.setTypeface(lastMessageView.getTypeface(), Typeface.NORMAL);
        textView.setTypeface(textView.getTypeface(), Typeface.NORMAL);
        textView.setTextColor(ThemeColors.gray5);
    }

    /**
     * Puts a 4dp gradient strip at the top of contentItem and paints contentItem with the row
     * background. Any strip from a previous bind is found by its R.id.shadow id and removed first,
     * so a recycled holder keeps at most one.
     */
    private void bindShadow(ConversationViewHolder holder, int position) {
        View old = holder.contentItem.findViewById(R.id.shadow);
        if (old != null) {
            holder.contentItem.removeView(old);
        }
        int background = getItemBackground(position);
        View line = new View(context);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                height
        );
        line.setLayoutParams(params);
        line.setBackgroundResource(R.drawable.grad1);
        line.setId(R.id.shadow);
        holder.contentItem.addView(line, 0);
        // The strip shows only when the row background equals ThemeColors.gray8; otherwise
        // INVISIBLE keeps its 4dp of space.
        if (background == ThemeColors.gray8) {
            line.setVisibility(View.VISIBLE);
        } else {
            line.setVisibility(View.INVISIBLE);
        }
        holder.contentItem.setBackgroundColor(background);
    }

    /**
     * Highlight spannable.
     *
     * @param phrase the phrase
     * @return the spannable
     */
    public Spannable highlight(String phrase) {
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(phrase);
        // With no pattern set, the text is returned without any spans.
        if (highlightPattern == null) {
            return spannable;
        }
        // Pattern.LITERAL makes the text match as typed, so characters such as '.' or '(' are not
        // regex syntax, and CASE_INSENSITIVE ignores case. With pattern "an", "Ana Banana" gets
        // spans on 0–2, 5–7 and 7–9.
        Matcher matcher = Pattern.compile(highlightPattern, Pattern.LITERAL | Pattern.CASE_INSENSITIVE).matcher(phrase);
        while (matcher.find()) {
            spannable.setSpan(
                    new ForegroundColorSpan(context.getResources().getColor(android.R.color.holo_blue_light)),
                    matcher.start(),
                    matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    public ConversationViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflates list_item_row for each new holder; the bind methods then fill its containers.
        View v = View.inflate(parent.getContext(), R.layout.list_item_row, null);
        return new ConversationViewHolder(v);
    }

    @Override
    public String getSectionTitle(int position) {
        // The title is the first character of getDisplayName(). Null entries, empty values and an empty list
        // all give "0"; for example, "Maria" gives "M".
        if (conversations.size() > 0) {
            if (conversations.get(position) != null) {
                if (conversations.get(position).getDisplayName() != null && conversations.get(position).getDisplayName().length() > 0) {
                    return Character.toString(conversations.get(position).getDisplayName().charAt(0));
                }
            }
        }
        return "0";
    }

    /**
     * A null entry is the invite row. Content is built first, then the shadow, then for contacts
     * the action strip. The invite branch sets a null long-click listener to drop one left by a
     * contact previously bound to this holder.
     */
    public void bindHolder(final ConversationViewHolder holder, final int position) {
        final Contact conversation = conversations.get(position);
        if (conversation == null) {
            bindInviteRow(holder, position);
            bindShadow(holder, position);
            holder.descriptionLayout.setOnClickListener(view -> onInviteClick(view));
            holder.descriptionLayout.setOnLongClickListener(null);
        } else {
            bindConversationRow(holder, conversation, position);
            bindShadow(holder, position);
            bindStatusAndActions(holder, conversation, position);
            // Both listeners capture this bind's contact; the tap handlers report the captured
            // position.
            holder.descriptionLayout.setOnClickListener(view -> onItemClick(conversation, position, holder, view));
            holder.descriptionLayout.setOnLongClickListener(view -> onItemLongClick(conversation, position, holder, view));
        }
    }

    /**
     * The position is not used. The light theme (R.style.AppThemeLight) gives white rows, and any
     * other theme gives softBlack.
     */
    public int getItemBackground(int position) {
        return settings.getThemeStyle() == R.style.AppThemeLight ? ThemeColors.white : ThemeColors.softBlack;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (conversations != null) {
            return conversations.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ConversationViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * onItemClicked receives row, call and SMS taps alike. The view argument, descriptionLayout or
     * a button with id R.id.call or R.id.sms, is what differs.
     */
    interface ConversationListener {
        void onInviteClicked();

        void onItemLongClicked(Contact conversation, int position);

        void onItemClicked(Contact conversation, View view, int position);
    }

    /**
     * The type Conversation view holder.
     */
    static class ConversationViewHolder extends RecyclerView.ViewHolder {
        /**
         * Containers looked up once in list_item_row. The bind methods add and remove child views
         * in iconFront, timeLayout, contentLayout and contentItem on each bind.
         */
        final CardView cardView;
        final LinearLayout contentItem;
        final ImageView attachment;
        final RelativeLayout iconFront;
        final RelativeLayout iconContent;
        final LinearLayout timeLayout;
        final LinearLayout contentLayout;
        final LinearLayout descriptionLayout;

        /**
         * Instantiates a new Conversation view holder.
         *
         * @param v the item view
         */
        ConversationViewHolder(View v) {
            super(v);
            cardView = v.findViewById(R.id.cardView);
            contentItem = v.findViewById(R.id.content_item);
            iconFront = v.findViewById(R.id.icon_front);
            iconContent = v.findViewById(R.id.icon_content);
            timeLayout = v.findViewById(R.id.ll_time);
            contentLayout = v.findViewById(R.id.ll_content);
            descriptionLayout = v.findViewById(R.id.ll_description);
            attachment = v.findViewById(R.id.attachment);
        }
    }
}
