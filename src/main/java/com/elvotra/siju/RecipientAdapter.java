/*
 * Backs a list of recipients where row 0 always shows the selected recipient and the rows after it
 * show the others. setRecipients stores the list, replaces the selection with the matching element
 * of that list, removes that element so it is not shown twice, and refreshes the view. getView
 * inflates or reuses a row and binds it. Each row's clicks report to RecipientListener together
 * with the current selection.
 */
package com.elvotra.siju;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvotra.siju.Recipients.Recipient;

import java.util.List;

/**
 * Position 0 is disabled and shows the selected recipient. From position 1 on, position p shows
 * list index p - 1.
 */
public class  RecipientAdapter extends BaseAdapter {
    private final Context context;
    private final RecipientListener listener;
    /**
     * Null until setSelectedRecipient is called.
     */
    private Recipient selectedRecipient;
    private List<Recipient> recipients;

    public RecipientAdapter(Context context, RecipientListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * The shift by one makes room for the header row: position 3 reads list index 2.
     */
    private Recipient getRecipient(int position) {
        return recipients.get(position - 1);
    }

    public View createView(ViewGroup parent) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.recipient_item, parent, false);
        // The parent ViewGroup is recolored each time a row is inflated, not just once.
        parent.setBackgroundColor(ThemeColors.backgroundColor);
        view.setTag(new RecipientViewHolder(view));
        return view;
    }

    /**
     * Position 0 is answered from selectedRecipient even before any list is set; other positions
     * give null until setRecipients runs.
     */
    public Recipient getRecipientAt(int position) {
        if (position == 0) {
            return selectedRecipient;
        } else if (recipients == null) {
            return null;
        } else {
            return getRecipient(position);
        }
    }

    public void bindView(View v, final Recipient recipient) {
        RecipientViewHolder holder = (RecipientViewHolder) v.getTag();

        String info = recipient.address.getAddress();
        holder.infoView.setText(info);
        holder.nameView.setText(recipient.getLabel(context));

        AvatarLoader.loadAvatar(context, holder.avatarView, recipient, false);

        holder.avatarView.setAvatarInfo(recipient.getAvatarInfo());

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This passes the selected recipient, not the row's own one, so the delete button
                // on any row reports the selection.
                listener.onDelete(selectedRecipient);
            }
        });

        // This is a reference comparison. setRecipients removes the selected recipient from the
        // list, so normally only row 0 matches and gets a bold info line.
        boolean isSelectedOne = selectedRecipient == recipient;
        holder.infoView.setTypeface(null, isSelectedOne ? Typeface.BOLD : Typeface.NORMAL);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSelect(selectedRecipient, recipient);
            }
        });
    }

    public void setSelectedRecipient(Recipient selectedRecipient) {
        this.selectedRecipient = selectedRecipient;
    }

    public void setRecipients(List<Recipient> recipients) {
        this.recipients = recipients;

        // indexOf matches by equals, so an equal but separate object from the new list replaces
        // the stored selection.
        int selectedRecipientIndex = recipients.indexOf(selectedRecipient);
        if (selectedRecipientIndex >= 0) {
            selectedRecipient = recipients.get(selectedRecipientIndex);
        }

        // This removes from the caller's own list object, not from a copy; if the selection is not
        // in the list, nothing is removed.
        recipients.remove(selectedRecipient);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The extra row is for the selected recipient, so the count is 1 even when no list is set.
        return recipients == null ? 1 : recipients.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return getRecipientAt(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids change whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        if (convertView == null) {
            result = createView(parent);
        }
        bindView(result, getRecipientAt(position));
        return result;
    }

    @Override
    public boolean isEnabled(int position) {
        // Row 0 is shown but cannot be clicked as a list item.
        return position != 0;
    }

    public interface RecipientListener {
        void onDelete(Recipient selectedRecipient);

        void onSelect(Recipient selectedRecipient, Recipient recipient);
    }

    private static class RecipientViewHolder {
        public final AvatarView avatarView;
        public final View deleteButton;
        public final TextView infoView;
        public final TextView nameView;
        public final View container;

        public RecipientViewHolder(View view) {
            container = view.findViewById(R.id.container);
            nameView = view.findViewById(R.id.name);
            avatarView = view.findViewById(R.id.avatar_icon);
            deleteButton = view.findViewById(R.id.delete_button);
            infoView = view.findViewById(R.id.info);
        }
    }
}
