/*
 * Works out whom to address when replying to a javax.mail Message. getReplyRecipients picks one
 * source: Reply-To first, then the addresses from ListPostParser, then From. splitRecipients
 * starts from that choice, adds From and To addresses to the To list and Cc addresses to the Cc
 * list, and skips duplicates and the account's own addresses. A header that fails to read is
 * printed and treated as empty.
 */
package com.elvotra.siju;

import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

public class RecipientResolver {
    public RecipientResolver() {
    }

    public RecipientResolver.Recipients getReplyRecipients(Message message, AppSettings account) {
        InternetAddress[] replyto = new InternetAddress[0];
        try {
            // The cast expects InternetAddress entries. A null result means the header is absent,
            // and the empty array means the length checks below never see null.
            replyto = (InternetAddress[]) message.getReplyTo();
            if (replyto == null) {
                replyto = new InternetAddress[0];
            }
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        InternetAddress[] listPost = ListPostParser.getListPostAddresses(message);
        InternetAddress[] sender = new InternetAddress[0];
        try {
            sender = (InternetAddress[]) message.getFrom();
            if (sender == null) {
                sender = new InternetAddress[0];
            }
        } catch (MessagingException e) {
            e.printStackTrace();
        }

        InternetAddress[] to;
        // Example: with no Reply-To but addresses from ListPostParser, the reply goes to those
        // addresses and not to the sender.
        if (replyto.length > 0) {
            to = replyto;
        } else if (listPost.length > 0) {
            to = listPost;
        } else {
            to = sender;
        }

        return new RecipientResolver.Recipients(to);
    }

    public RecipientResolver.Recipients splitRecipients(Message message, AppSettings account) {
        // The reply targets seed both the To list and the seen set, so they come first in To and
        // are never repeated.
        RecipientResolver.Recipients replyRecipients = this.getReplyRecipients(message, account);
        List<InternetAddress> replyToAddresses = Arrays.asList(replyRecipients.to);
        // The set relies on InternetAddress.equals, which compares only the address part and
        // ignores case, so two display names for the same mailbox count as one.
        HashSet<InternetAddress> uniqueAddresses = new HashSet(replyToAddresses);
        ArrayList<InternetAddress> to = new ArrayList(replyToAddresses);
        ArrayList<InternetAddress> cc = new ArrayList();

        try {
            InternetAddress[] recipients = (InternetAddress[]) message.getFrom();
            if (recipients != null) {
                InternetAddress[] fromAddresses = recipients;
                int count = recipients.length;

                for (int index = 0; index < count; ++index) {
                    InternetAddress sender = fromAddresses[index];
                    // Account addresses are left out, but an own address that was already among
                    // the reply targets stays.
                    if (!uniqueAddresses.contains(sender) && !account.isAccountAddress(sender)) {
                        to.add(sender);
                        uniqueAddresses.add(sender);
                    }
                }
            }
        } catch (MessagingException e) {
            e.printStackTrace();
        }

        try {
            InternetAddress[] recipients;
            recipients = (InternetAddress[]) message.getRecipients(Message.RecipientType.TO);
            if (recipients != null) {
                InternetAddress[] toAddresses = recipients;
                int count = recipients.length;

                for (int index = 0; index < count; ++index) {
                    InternetAddress senderIcc = toAddresses[index];
                    if (!uniqueAddresses.contains(senderIcc) && !account.isAccountAddress(senderIcc)) {
                        to.add(senderIcc);
                        uniqueAddresses.add(senderIcc);
                    }
                }
            }
        } catch (MessagingException e) {
            e.printStackTrace();
        }

        // Cc entries go to the cc list, but the shared set means an address already in To is never
        // copied into Cc.
        try {
            InternetAddress[] recipients;
            recipients = (InternetAddress[]) message.getRecipients(Message.RecipientType.CC);
            if (recipients != null) {
                InternetAddress[] ccAddresses = recipients;
                int count = recipients.length;

                for (int index = 0; index < count; ++index) {
                    InternetAddress senderIccc = ccAddresses[index];
                    if (!uniqueAddresses.contains(senderIccc) && !account.isAccountAddress(senderIccc)) {
                        cc.add(senderIccc);
                        uniqueAddresses.add(senderIccc);
                    }
                }
            }
        } catch (MessagingException e) {
            e.printStackTrace();
        }

        // Example: Reply-To a@x, From b@x, To the account address and c@x, Cc a@x and d@x gives To
        // [a@x, b@x, c@x] and Cc [d@x].
        return new RecipientResolver.Recipients(to, cc);
    }

    /**
     * Holds the To and Cc arrays; cc is never null. The list constructor copies into new arrays,
     * while the array constructor keeps the caller's array as to with an empty Cc.
     */
    public static class Recipients {
        public final InternetAddress[] to;
        public final InternetAddress[] cc;

        @VisibleForTesting
        public Recipients(List<InternetAddress> to, List<InternetAddress> cc) {
            this.to = (InternetAddress[]) to.toArray(new InternetAddress[to.size()]);
            this.cc = (InternetAddress[]) cc.toArray(new InternetAddress[cc.size()]);
        }

        @VisibleForTesting
        public Recipients(InternetAddress[] to) {
            this.to = to;
            this.cc = new InternetAddress[0];
        }
    }
}
