/*
 * Pairs an InternetAddress with an optional avatar Uri. Equality and hashing look only at the
 * address string with case ignored, so the avatar and the personal name never make two recipients
 * differ. That lets Recipient serve as a key in hash sets and maps without duplicates that differ
 * only in case.
 */
package com.elvotra.siju.Recipients;

import android.content.Context;
import android.net.Uri;

import com.elvotra.siju.ContactManager;
import com.elvotra.siju.User;

import javax.mail.internet.InternetAddress;

/**
 * One recipient of a mail or chat: its address and, when known, its avatar picture. Two recipients
 * with the same address (case ignored) are equal.
 */
public class Recipient {

    public final InternetAddress address;
    public final Uri avatarUri;

    public Recipient(InternetAddress address, Uri avatarUri) {
        this.address = address;
        this.avatarUri = avatarUri;
    }

    /** The name to show: the contact's name, else the name in the address, else the address. */
    public String getLabel(Context context) {
        // The contact is looked up through ContactManager on every call, so the label reflects
        // later changes to the contact.
        User user = ContactManager.getInstance(context).getUserByEmail(address.getAddress());
        if (user != null && user.name != null && !user.name.isEmpty()) {
            return user.name;
        }
        String personal = address.getPersonal();
        // For example, with no contact name, an address whose personal part is "Bob" shows "Bob";
        // without a personal part, the bare address is shown.
        return personal != null && !personal.isEmpty() ? personal : address.getAddress();
    }

    /** What an AvatarView shows without a picture: the address its letter and colour come from. */
    public String getAvatarInfo() {
        return address.getAddress();
    }

    @Override
    public boolean equals(Object o) {
        // Ignoring case here matches the lowercasing in hashCode, so equal recipients always give
        // the same hash.
        return o instanceof Recipient && address.getAddress().equalsIgnoreCase(((Recipient) o).address.getAddress());
    }

    @Override
    public int hashCode() {
        return address.getAddress().toLowerCase().hashCode();
    }
}
