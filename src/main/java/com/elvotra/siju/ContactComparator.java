/*
 * Holds one shared comparator whose collator is built once. Names are trimmed and compared with a
 * Spanish primary-strength collator. Ties fall back to a case-insensitive e-mail comparison. Null
 * users sort last, as do users with blank names.
 */
package com.elvotra.siju;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders users by name as people read it (accents and case ignored), then by e-mail; users with no
 * name come after the named ones.
 */
public class ContactComparator {

    public static final Comparator<User> comparator = new Comparator<User>() {
        private final Collator collator = createCollator();

        @Override
        public int compare(User a, User b) {
            if (a == b) {
                return 0;
            }
            if (a == null) {
                return 1;
            }
            if (b == null) {
                return -1;
            }
            String nameA = a.name == null ? "" : a.name.trim();
            String nameB = b.name == null ? "" : b.name.trim();
            // When exactly one name is blank, that user goes last, so "" against "Ana" returns 1.
            // When both names are blank, the check passes, the collator finds them equal, and the
            // e-mails decide the order.
            if (nameA.isEmpty() != nameB.isEmpty()) {
                return nameA.isEmpty() ? 1 : -1;
            }
            int byName = collator.compare(nameA, nameB);
            if (byName != 0) {
                return byName;
            }
            String emailA = a.email == null ? "" : a.email;
            String emailB = b.email == null ? "" : b.email;
            return emailA.compareToIgnoreCase(emailB);
        }
    };

    private static Collator createCollator() {
        Collator collator = Collator.getInstance(new Locale("es"));
        // At PRIMARY strength "José" and "jose" compare equal, so such users are ordered by
        // e-mail.
        collator.setStrength(Collator.PRIMARY);
        return collator;
    }
}
