package com.elvotra.siju;

import android.net.MailTo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class ListPostParser {

  /**
   * The first bracketed mailto URI; the match stops at its own '>'.
   */
  private static final Pattern MAILTO_PATTERN = Pattern.compile("<(mailto:[^>]+)>");
  /**
   *
   * @param addressish A header value containing a URI in the format of: <mailto:list@example.com>.
   *                   Returns null if no such URI is found or the address is invalid.
   */
  private static InternetAddress parseMailtoAddress(String addressish) {
    if (addressish == null || addressish.isEmpty()) {
      return null;
    }

    Matcher matcher = MAILTO_PATTERN.matcher(addressish);
    if (!matcher.find()) {
      return null;
    }

    String uriString = matcher.group(1);

    // Only the recipient part of the mailto URI is used. Any query part of the URI is ignored.
    MailTo mailTo = MailTo.parse(uriString);
    String value = mailTo.getTo();

    InternetAddress address;
    try {
      address = new InternetAddress(value);
    } catch (AddressException e) {
      e.printStackTrace();
      return null;
    }

    return address;
  }

  /**
   * Never returns null. A MessagingException, an absent header or unparsable values give an empty
   * or shorter array.
   */
  public static InternetAddress[] getListPostAddresses(Message message) {
    String[] headers = new String[0];
    try {
      headers = message.getHeader("List-Post");
    } catch (MessagingException e) {
      e.printStackTrace();
    }

    List<InternetAddress> addresses = new ArrayList<>();

    if (headers != null) {
      if (headers.length < 1) {
        return new InternetAddress[0];
      }

      for (String header : headers) {
        InternetAddress address = parseMailtoAddress(header);
        if (address != null) {
          addresses.add(address);
        }
      }
    }

    return addresses.toArray(new InternetAddress[addresses.size()]);
  }

}
