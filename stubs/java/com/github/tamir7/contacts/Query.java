// Stand-in for the tamir7 Contacts library: a filtered query over ContactsContract.Data.
package com.github.tamir7.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Query {

    private static final String EMAIL_TYPE = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;

    private final Context context;
    /** Each condition selects a set of contact ids; the result is their intersection. */
    private final List<String[]> conditions = new ArrayList<>();
    private boolean phoneOnly;

    Query(Context context) {
        this.context = context;
    }

    /** Columns are always read whole; kept for the caller's chain. */
    public Query include(Contact.Field... fields) {
        return this;
    }

    public Query hasPhoneNumber() {
        phoneOnly = true;
        return this;
    }

    public Query whereEqualTo(Contact.Field field, Object value) {
        conditions.add(condition(field, "=", String.valueOf(value)));
        return this;
    }

    public Query whereContains(Contact.Field field, Object value) {
        conditions.add(condition(field, "LIKE", "%" + value + "%"));
        return this;
    }

    private static String[] condition(Contact.Field field, String op, String arg) {
        switch (field) {
            case ContactId:
                return new String[]{Data.CONTACT_ID + " " + op + " ?", arg};
            case DisplayName:
                return new String[]{Data.DISPLAY_NAME + " " + op + " ?", arg};
            case PhotoUri:
                return new String[]{Data.PHOTO_URI + " " + op + " ?", arg};
            case Email:
            default:
                return new String[]{Data.MIMETYPE + " = ? AND " + Data.DATA1 + " " + op + " ?", EMAIL_TYPE, arg};
        }
    }

    public List<Contact> find() {
        ContentResolver resolver = context.getContentResolver();
        Set<Long> ids = null;
        for (String[] c : conditions) {
            Set<Long> found = new LinkedHashSet<>();
            String[] args = new String[c.length - 1];
            System.arraycopy(c, 1, args, 0, args.length);
            try (Cursor cur = resolver.query(Data.CONTENT_URI, new String[]{Data.CONTACT_ID}, c[0], args, null)) {
                while (cur != null && cur.moveToNext()) {
                    found.add(cur.getLong(0));
                }
            }
            if (ids == null) {
                ids = found;
            } else {
                ids.retainAll(found);
            }
        }
        List<Contact> result = new ArrayList<>();
        if (ids != null && ids.isEmpty()) {
            return result;
        }

        StringBuilder sel = new StringBuilder(Data.MIMETYPE + " IN (?,?,?)");
        List<String> args = new ArrayList<>();
        args.add(EMAIL_TYPE);
        args.add(Phone.CONTENT_ITEM_TYPE);
        args.add(StructuredName.CONTENT_ITEM_TYPE);
        if (phoneOnly) {
            sel.append(" AND ").append(Data.HAS_PHONE_NUMBER).append(" = 1");
        }
        if (ids != null) {
            sel.append(" AND ").append(Data.CONTACT_ID).append(" IN (");
            int i = 0;
            for (Long id : ids) {
                sel.append(i++ == 0 ? "?" : ",?");
                args.add(String.valueOf(id));
            }
            sel.append(')');
        }
        String[] projection = {Data.CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3,
                Data.DISPLAY_NAME, Data.PHOTO_URI};
        Map<Long, Contact> byId = new LinkedHashMap<>();
        try (Cursor cur = resolver.query(Data.CONTENT_URI, projection, sel.toString(),
                args.toArray(new String[0]), Data.CONTACT_ID)) {
            while (cur != null && cur.moveToNext()) {
                long id = cur.getLong(0);
                Contact contact = byId.get(id);
                if (contact == null) {
                    contact = new Contact(id);
                    contact.displayName = cur.getString(5);
                    contact.photoUri = cur.getString(6);
                    byId.put(id, contact);
                }
                String mime = cur.getString(1);
                String value = cur.getString(2);
                int type = cur.isNull(3) ? 0 : cur.getInt(3);
                if (EMAIL_TYPE.equals(mime) && value != null) {
                    String label = type == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM ? cur.getString(4)
                            : ContactsContract.CommonDataKinds.Email.getTypeLabel(
                                    context.getResources(), type, cur.getString(4)).toString();
                    contact.emails.add(new Email(value, label));
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mime) && value != null) {
                    contact.phoneNumbers.add(new PhoneNumber(value, PhoneNumber.Type.of(type)));
                }
            }
        }
        result.addAll(byId.values());
        return result;
    }
}
