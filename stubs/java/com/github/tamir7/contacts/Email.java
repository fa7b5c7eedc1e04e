// Stand-in for the tamir7 Contacts library: an e-mail address of a contact.
package com.github.tamir7.contacts;

public class Email {

    private final String address;
    private final String label;

    Email(String address, String label) {
        this.address = address;
        this.label = label;
    }

    public String getAddress() {
        return address;
    }

    public String getLabel() {
        return label;
    }
}
