/*
 * Shared constant names for intent extras, plus chat text length limits and an address test for
 * the assistant mailbox.
 */
package com.elvotra.siju;

/**
 * Names of the intent extras the app's screens, services and broadcasts share, and chat text limits.
 */
public class IntentKeys {

    public static class ExtraKeys {
        /** The ChatMessage carried by update_message and new_message; messageKey is the same name. */
        public static final String MESSAGE = "MESSAGE";
        /**
         * The same string under a second name, so either constant reads the same extra.
         */
        public static final String messageKey = MESSAGE;
        public static final String CONNECTION_STATE = "CONNECTION_STATE";
        public static final String START_CHAT = "START_CHAT";
        public static final String EMAIL = "EMAIL";
        public static final String FROM_EXTRA = "FROM_EXTRA";
        public static final String SHOW_NEW_CONTACT = "SHOW_NEW_CONTACT";
        public static final String SHOW_TIP = "SHOW_TIP";
        public static final String EDIT_CONTACT = "EDIT_CONTACT";
        public static final String FROM_GROUP = "FROM_GROUP";
    }

    public static class Constants {
        /** Characters of a chat text that ChatMessage.getMessage() keeps (list preview and bubble). */
        public static final int previewLength = 1000;
        /** The longer limit for the one account whose texts are kept in full. */
        public static final int maxLength = 10000;

        /**
         * True for a mailbox that stands for the assistant: a local part that is "assistant" or
         * starts with it ("assistant+tag", "assistant2"), e.g. "assistant+es@assistant.example".
         */
        public static boolean isAlias(String address) {
            if (address == null) {
                return false;
            }
            // lastIndexOf takes the final '@'; at <= 0 rejects addresses with no '@' or with an
            // empty local part such as "@x".
            int at = address.lastIndexOf('@');
            if (at <= 0) {
                return false;
            }
            // The domain is ignored and case does not matter, e.g. " Assistant2@x" gives
            // "assistant2", which matches.
            String local = address.substring(0, at).trim().toLowerCase(java.util.Locale.ROOT);
            return local.startsWith("assistant");
        }
    }
}
