// Stand-in for the tamir7 Contacts library: a phone number of a contact.
package com.github.tamir7.contacts;

import android.provider.ContactsContract.CommonDataKinds.Phone;

public class PhoneNumber {

    /** The address book's phone types (ContactsContract.CommonDataKinds.Phone.TYPE_*). */
    public enum Type {
        CUSTOM, HOME, MOBILE, WORK, FAX_WORK, FAX_HOME, PAGER, OTHER, CALLBACK, CAR, COMPANY_MAIN,
        ISDN, MAIN, OTHER_FAX, RADIO, TELEX, TTY_TDD, WORK_MOBILE, WORK_PAGER, ASSISTANT, MMS, UNKNOWN;

        static Type of(int phoneType) {
            switch (phoneType) {
                case Phone.TYPE_CUSTOM: return CUSTOM;
                case Phone.TYPE_HOME: return HOME;
                case Phone.TYPE_MOBILE: return MOBILE;
                case Phone.TYPE_WORK: return WORK;
                case Phone.TYPE_FAX_WORK: return FAX_WORK;
                case Phone.TYPE_FAX_HOME: return FAX_HOME;
                case Phone.TYPE_PAGER: return PAGER;
                case Phone.TYPE_OTHER: return OTHER;
                case Phone.TYPE_CALLBACK: return CALLBACK;
                case Phone.TYPE_CAR: return CAR;
                case Phone.TYPE_COMPANY_MAIN: return COMPANY_MAIN;
                case Phone.TYPE_ISDN: return ISDN;
                case Phone.TYPE_MAIN: return MAIN;
                case Phone.TYPE_OTHER_FAX: return OTHER_FAX;
                case Phone.TYPE_RADIO: return RADIO;
                case Phone.TYPE_TELEX: return TELEX;
                case Phone.TYPE_TTY_TDD: return TTY_TDD;
                case Phone.TYPE_WORK_MOBILE: return WORK_MOBILE;
                case Phone.TYPE_WORK_PAGER: return WORK_PAGER;
                case Phone.TYPE_ASSISTANT: return ASSISTANT;
                case Phone.TYPE_MMS: return MMS;
                default: return UNKNOWN;
            }
        }
    }

    private final String number;
    private final Type type;

    PhoneNumber(String number, Type type) {
        this.number = number;
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public Type getType() {
        return type;
    }
}
