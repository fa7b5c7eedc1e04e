/*
 * Shows a list of User contacts in a RecyclerView. The rows shown are whatever the last filter run
 * published, not the list passed in. getFilter builds a ContactsFilter over that source list once.
 * performFiltering picks the matches, and publishResults copies them into displayedContacts and
 * refreshes every row, so getItemCount is zero until a filter has run. bindHolder draws each row
 * as a fixed icon for a few special email values, a Glide-loaded avatar with a letter-tile
 * fallback, or a letter tile alone, plus name and email text with searchQuery highlighted. Taps go
 * to the OnItemClickListener and then rebind the tapped row.
 */
package com.elvotra.siju;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.akashandroid90.imageletter.MaterialLetterIcon;
import com.pchmn.materialchips.util.LetterTileProvider;

import java.util.ArrayList;
import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter implements Filterable {

    private final LetterTileProvider chipManager;
    private final Context context;
    /**
     * Rows currently on screen. This one final list is refilled in place by publishResults, so
     * getContact and getItemCount read the latest filter result.
     */
    private final List<User> displayedContacts;
    /**
     * Source list handed to the filter the first time getFilter is called; the filter keeps that
     * reference.
     */
    private List<User> allContacts;
    private String searchQuery;
    private OnItemClickListener itemClickListener;
    /**
     * Created lazily by getFilter and reused afterwards, so its filteredContacts list is shared
     * across filter runs.
     */
    private ContactsFilter filter;
    private AppSettings settings;

    public ContactsAdapter(Context context, List<User> contacts, AppSettings settings) {
        this.displayedContacts = new ArrayList<>();
        this.context = context;
        allContacts = contacts;
        this.chipManager = new LetterTileProvider(context);
        this.settings = settings;
        // Tints circle_blue with blue600. Lollipop and later use setTint. Older versions put a
        // colour filter on a mutated drawable, so other users of the same drawable keep their
        // colour.
        Drawable d = ContextCompat.getDrawable(context, R.drawable.circle_blue);
        int colorPrimary = ThemeColors.blue600;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DrawableCompat.setTint(d, colorPrimary);
        } else {
            d.mutate().setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }
    }

    private User getContact(int position) {
        return displayedContacts.get(position);
    }

    /**
     * Notifies the listener first, then asks the RecyclerView to rebind the row at position, the
     * index captured when the row was last bound.
     */
    private void onContactClick(User contact, int position, View chip) {
        if (itemClickListener != null)
            itemClickListener.onClickItem(contact, chip);
        notifyItemChanged(position);
    }

    public ContactViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = ViewFactory.createContactItemView(context, true);
        ContactViewHolder contactViewHolder = new ContactViewHolder(v);

        return contactViewHolder;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Fills a recycled holder for the contact at position. Each branch sets the avatar properties
     * it relies on, since the holder may still carry those of another contact.
     */
    public void bindHolder(final ContactViewHolder holder, final int position) {
        final User contact = getContact(position);
        // Cancels any Glide load still pending on this recycled view, so a late image for the
        // previous contact cannot land on this row.
        Glide.clear(holder.avatar);

        // Three fixed email values get built-in icons instead of an avatar. The first two switch
        // to a dark variant when the dark theme is on.
        if (contact.email.equals("support@chat.example")) {
            holder.avatar.setVisibility(View.VISIBLE);
            holder.avatar.setImageResource(settings.isDarkTheme() ? R.drawable.ic_siju_icon_staff_cuyo_dark : R.drawable.ic_siju_icon_staff_cuyo);
            holder.avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.avatar.setShapeType(0);
        } else if (contact.email.equals("assistant@chat.example")) {
            holder.avatar.setImageResource(settings.isDarkTheme() ? R.drawable.ic_siju_icon_00_laura_dark : R.drawable.ic_siju_icon_00_laura_500px);
            holder.avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.avatar.setShapeType(0);
            holder.avatar.setVisibility(View.VISIBLE);
        } else if (contact.email.equals("create_group")) {
            holder.avatar.setImageResource(R.drawable.ic_siju_icon_grupo);
            holder.avatar.setShapeType(0);
            holder.avatar.setOval(true);
            holder.avatar.setVisibility(View.VISIBLE);
        } else {
            // A non-empty avatar URL is loaded by Glide and center-cropped. Without one, the else
            // branch draws a one-letter tile straight away.
            if (contact.avatar != null && !contact.avatar.isEmpty()) {
                try {
                    holder.avatar.setOval(true);
                    final String name = contact.email;
                    holder.avatar.setShapeType(0);
                    Glide.with(context)
                            .load(contact.avatar)
                            .listener(new RequestListener<String, GlideDrawable>() {
                                // Returning false lets Glide put the loaded image into the view as
                                // usual.
                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFirstResource, boolean isFromMemoryCache) {
                                    return false;
                                }

                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {

                                    holder.avatar.setOval(true);
                                    holder.avatar.setShapeType(1);
                                    holder.avatar.setShapeColor(contact.color_code);
                                    holder.avatar.setLetter(name);
                                    holder.avatar.setLetterColor((ChatUtils.isDarkColor(contact.color_code) && !settings.isDarkTheme()) ? ThemeColors.white: ContextCompat.getColor(context, R.color.cardview_dark_background));
                                    holder.avatar.setInitials(true);
                                    holder.avatar.setInitialsNumber(1);

                                    return false;
                                }
                            })
                            .centerCrop()
                            .into(holder.avatar);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // Letter tile: shape type 1 filled with color_code, lettered from the email with
                // initials on and one initial. The letters are white only when color_code is dark
                // and the light theme is active; otherwise they use cardview_dark_background.
                holder.avatar.setOval(true);
                holder.avatar.setShapeType(1);
                holder.avatar.setShapeColor(contact.color_code);
                holder.avatar.setLetter(contact.email);
                holder.avatar.setLetterColor((ChatUtils.isDarkColor(contact.color_code) && !settings.isDarkTheme()) ? ThemeColors.white : ContextCompat.getColor(context, R.color.cardview_dark_background));
                holder.avatar.setInitials(true);
                holder.avatar.setInitialsNumber(1);
            }
        }
        // The name is highlighted against searchQuery. The email line is set here and set again
        // below for ordinary contacts.
        holder.label.setText(ChatUtils.highlightTextWithStyle(context, ThemeColors.accent, searchQuery, contact.name, false));
        if (contact.email != null) {
            holder.info.setVisibility(View.VISIBLE);
            holder.info.setText(ChatUtils.highlightTextWithStyle(context, ThemeColors.accent, searchQuery, contact.email, false));
        } else {
            holder.info.setVisibility(View.GONE);
        }

        // Special entries hide the email line and get a 17sp label, overriding the visibility set
        // just above. Ordinary contacts get a 16sp label and a 14sp email line.
        if (contact.email.equals("support@chat.example") ||
                contact.email.equals("new_contact") || contact.email.equals("search_contact") || contact.email.equals("create_group")) {
            holder.avatar.setVisibility(View.VISIBLE);
            holder.info.setVisibility(View.GONE);
            holder.label.setTextSize(17);
        } else {
            holder.label.setTextSize(16);
            holder.info.setVisibility(View.VISIBLE);
            holder.info.setText(ChatUtils.highlightTextWithStyle(context, ThemeColors.accent, searchQuery, contact.email, false));
            holder.info.setTextSize(14);
        }

        // The listener captures this bind's contact and position; the next bind of this holder
        // replaces it.
        holder.itemLayout.setOnClickListener(view -> onContactClick(contact, position, view));
    }

    /**
     * Setting the query does not rebind rows by itself. The new highlight appears on the next
     * bind, for example after publishResults calls notifyDataSetChanged.
     */
    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    @Override
    public Filter getFilter() {
        // Built only on the first call. Later calls return the same filter, still bound to the
        // list allContacts held at that first call.
        if (filter == null)
            filter = new ContactsFilter(this, allContacts);
        return filter;
    }

    @Override
    public int getItemCount() {
        return displayedContacts.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ContactViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public interface OnItemClickListener {
        void onClickItem(User contact, View view);
    }

    /**
     * Matches over the list given at construction. filteredContacts is reused and cleared at the
     * start of every run.
     */
    private class ContactsFilter extends Filter {

        private List<User> contacts;
        private List<User> filteredContacts;

        public ContactsFilter(ContactsAdapter adapter, List<User> contacts) {
            this.contacts = contacts;
            this.filteredContacts = new ArrayList<>();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            filteredContacts.clear();
            final FilterResults results = new FilterResults();

            // An empty constraint returns every source contact, special entries included.
            if (constraint.length() == 0) {
                filteredContacts.addAll(contacts);
            } else {
                // Otherwise the query is lowercased and trimmed, and special entries are left out.
                // A contact matches when its lowercased name, or its lowercased email with all
                // whitespace removed, contains the query. For example, " ANA " becomes "ana" and
                // matches the name "Mariana", and an email starting "ana b" is compared as "anab".
                final String query = constraint.toString().toLowerCase().trim();

                for (final User contact : contacts)
                    if (!contact.email.equals("support@chat.example") &&
                            !contact.email.equals("new_contact") && !contact.email.equals("search_contact") && !contact.email.equals("create_group") && (contact.name.toLowerCase().contains(query) ||
                            (contact.email != null && contact.email.toLowerCase().replaceAll("\\s", "").contains(query))))
                        filteredContacts.add(contact);
            }

            // results.values is the reused filteredContacts list itself. publishResults copies it,
            // so the next run's clear() does not empty the rows on screen.
            results.values = filteredContacts;
            results.count = filteredContacts.size();

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the displayed rows with the result and redraws every row, which also
            // applies the current searchQuery highlight.
            displayedContacts.clear();
            displayedContacts.addAll((ArrayList<User>) results.values);
            notifyDataSetChanged();
        }

    }

    /**
     * Looks up the row's views by id once per created view; bindHolder refills them on every bind.
     */
    public static class ContactViewHolder extends RecyclerView.ViewHolder {

        private MaterialLetterIcon avatar;
        private TextView label;
        private TextView info;
        private LinearLayout itemLayout;
        private LinearLayout content;

        public ContactViewHolder(View itemView) {
            super(itemView);

            avatar = itemView.findViewById(R.id.avatar);
            label = itemView.findViewById(R.id.label);
            info = itemView.findViewById(R.id.info);
            itemLayout = itemView.findViewById(R.id.id_contact_list);
            content = itemView.findViewById(R.id.content);
        }

    }

}
