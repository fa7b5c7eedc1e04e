/*
 * Turns the charset names found in mail headers into names Java accepts, and decodes a whole
 * stream into a String. Both methods raise the checked exception of their caller's domain for an
 * unknown charset: MessagingException on the mail path, IOException when reading a stream.
 */
package com.elvotra.siju;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

/** Charset names as mails write them, made usable by Java, and bytes read as text. */
public final class CharsetSupport {

    private CharsetSupport() {
    }

    /**
     * The Java name of a charset a mail (message) declares: quotes and spaces dropped, MIME
     * aliases mapped, no name read as US-ASCII. A charset Java cannot decode is an error.
     */
    public static String fixupCharset(String charset, Message message) throws MessagingException {
        // Null, blank and "0" all fall back to US-ASCII.
        if (charset == null || charset.trim().isEmpty() || "0".equals(charset.trim())) {
            return "US-ASCII";
        }
        // Quotes are stripped first, so a quoted "UTF-8" loses its quotes before
        // MimeUtility.javaCharset maps the MIME name to a Java name.
        String name = MimeUtility.javaCharset(charset.trim().replace("\"", ""));
        try {
            // Returning the canonical name makes different aliases of one charset come out as the
            // same string.
            return Charset.forName(name).name();
        } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
            throw new MessagingException("Unsupported charset " + charset, e);
        }
    }

    /** The whole stream decoded with the charset. */
    public static String readToString(InputStream in, String charset) throws IOException {
        // The whole stream is buffered before decoding, so a multi-byte character split across two
        // 4096-byte reads is never cut; the stream is left open.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        try {
            return new String(out.toByteArray(), Charset.forName(charset));
        } catch (IllegalArgumentException e) {
            throw new IOException("Unsupported charset " + charset, e);
        }
    }
}
