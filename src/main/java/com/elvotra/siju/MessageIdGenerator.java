/*
 * Builds Message-ID header values of the form <UUID@host>, where the host is picked from the first
 * From address, otherwise from the first Reply-To address, otherwise a local fallback host.
 * createMessageId reads both address lists off a javax.mail Message and delegates to
 * createMessageIdForAddresses. If reading the headers throws, it still returns an id, built on the
 * local fallback host. Tests can override randomId to get fixed ids.
 */
package com.elvotra.siju;

import androidx.annotation.VisibleForTesting;

import java.util.Locale;
import java.util.UUID;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

public class MessageIdGenerator {

    @VisibleForTesting
    MessageIdGenerator() {}

    public static MessageIdGenerator create() {
        return new MessageIdGenerator();
    }

    public String createMessageId(Message message) {
        try {
            return createMessageIdForAddresses((InternetAddress[]) message.getFrom(),
                    (InternetAddress[]) message.getReplyTo());
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return "<"+randomId()+"@sijumail.localhost>";
    }

    public String createMessageIdForAddresses(InternetAddress[] from, InternetAddress[] replyTo) {
        String hostname = null;
        if (from != null && from.length >= 1) {
            // The loop only ever visits index 0, so only the first From address decides the host.
            // A non-empty From list always sets hostname to one of the two hosts, so the Reply-To
            // check below cannot change it.
            for (int i=0; i<1; i++) {
                String fromString = from[i].getAddress();
                if (fromString.contains("nauta.cu")) {
                    hostname = "nauta.cu";
                } else {
                    hostname = "mailapp.example";
                }
            }
        }
        // Reply-To is used only when From is null or empty.
        if (hostname == null && replyTo != null && replyTo.length >= 1) {
            for (int i=0; i<1; i++) {
                String fromString = replyTo[i].getAddress();
                if (fromString.contains("nauta.cu")) {
                    hostname = "nauta.cu";
                } else {
                    hostname = "mailapp.example";
                }
            }
        }
        if (hostname == null) {
            hostname = "sijumail.localhost";
        }
        return "<"+randomId()+"@"+hostname+">";
    }

    @VisibleForTesting
    protected String randomId() {
        String randomId = UUID.randomUUID().toString();
        // Locale.US makes the uppercasing independent of the device's default locale, giving a
        // 36-character hex-and-dash id.
        return randomId.toUpperCase(Locale.US);
    }

}
