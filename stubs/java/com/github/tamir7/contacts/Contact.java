// Stand-in for the tamir7 Contacts library: one address-book contact with its e-mails and phones.
package com.github.tamir7.contacts;

import java.util.ArrayList;
import java.util.List;

public class Contact {

    /** Fields a query can filter on or include. */
    public enum Field {
        /**
         * Only four fields exist here, while the library's enum has many more, such as names and
         * phone numbers.
         */
        ContactId, DisplayName, PhotoUri, Email
    }

    private final long id;
    String displayName;
    String photoUri;
    final List<Email> emails = new ArrayList<>();
    final List<PhoneNumber> phoneNumbers = new ArrayList<>();

    Contact(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public List<Email> getEmails() {
        return emails;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }
}
