/*
 * Identifies a stored message by its id, folder number and email UID. It also carries an optional
 * label, which is left out of equals and hashCode, so two keys that differ only in label are
 * equal. fromRecord builds an unlabeled key from an EmailMessage, and withLabel returns a copy
 * with a new label.
 */
package com.elvotra.siju;

import androidx.annotation.Nullable;

/**
 * Immutable class holding the identity of a stored message.
 */
public class MessageKey {

    private final Long uidEmail;
    private final int folder;
    private final Long id;

    private final MessageFlag label;

    public MessageKey(Long id, int folder, Long uidEmail, MessageFlag label) {
        this.id = requireNonNull(id);
        // The int is autoboxed, so this check can never throw; only a null id or uidEmail raises
        // NullPointerException.
        this.folder = requireNonNull(folder);
        this.uidEmail = requireNonNull(uidEmail);
        this.label = label;
    }

    @Nullable
    public static MessageKey fromRecord(EmailMessage message) {
        if (message == null) {
            return null;
        }
        int folderID = message.getFolder();
        Long uidMessage = message.getUIDEmail();
        Long id = message.getId();
        // A record whose id or UID is null makes the constructor throw.
        return new MessageKey(id, folderID, uidMessage, null);
    }

    public static <T> T requireNonNull(T object) {
        if (object == null) throw new NullPointerException();
        return object;
    }

    public MessageFlag getLabel() {
        return label;
    }

    public MessageKey withLabel(MessageFlag messageFlag) {
        return new MessageKey(id, folder, uidEmail, messageFlag);
    }

    public boolean matchesKey(Long id, int folder, Long uidEmail) {
        // equals is used on the Long values because boxed values outside the small-value cache are
        // not identical objects. A null argument yields false.
        return (this.id.equals(id) && this.folder == folder && this.uidEmail.equals(uidEmail));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof MessageKey)) {
            return false;
        }
        MessageKey o = (MessageKey) other;
        return (matchesKey(o.id, o.folder, o.uidEmail));
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        // For id 1, folder 2 and uid 3 this gives 1*31+2=33, and then 33*31+3=1026.
        result = 31 * result + folder;
        result = 31 * result + uidEmail.hashCode();
        return result;
    }

}
