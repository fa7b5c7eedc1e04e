/*
 * Decodes encoded words of the form =?charset?encoding?text?= inside a mail header value and
 * leaves all other text as it is. decodeHeader finds complete delimiters and passes each span to
 * decodeEncodedWord. That method splits out the charset, the Q or B encoding and the payload,
 * resolves the charset through CharsetSupport with the given Message, and picks the matching
 * stream decoder. A span that cannot be decoded comes back as null and is copied through
 * unchanged, so one bad word never fails the whole header.
 */
package com.elvotra.siju;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * This utility class can decode MIME-style encoded-word headers (RFC 2047)
 */
class EncodedWordDecoder {

    public static String decodeHeader(String headerValue, Message message) {
        // Without any "=?" there is nothing to decode, and the same string is returned.
        if (!headerValue.contains("=?")) {
            return headerValue;
        }

        StringBuilder sb = new StringBuilder();

        int prevEndPos = 0;
        // Set to 1 when the last span was decoded and 0 otherwise; it decides whether whitespace
        // before the next span is kept.
        int prevWasEncoded = 0;

        while (true) {
            // Delimiters are found in order: "=?", the '?' after the charset, the '?' after the
            // encoding, then "?=". If any is missing the loop ends and the rest is copied raw.
            // Example: in "x =?C?Q?t?= y" startPos is 2, the two '?' are at 5 and 7, and "?=" is
            // at 9, so endPos becomes 11 and the span is "=?C?Q?t?=".
            int startPos = headerValue.indexOf("=?", prevEndPos);

            if (startPos == -1) {
                break;
            }

            int questPos = headerValue.indexOf('?', startPos + 2);

            if (questPos == -1) {
                break;
            }

            questPos = headerValue.indexOf('?', questPos + 1);

            if (questPos == -1) {
                break;
            }

            int endPos = headerValue.indexOf("?=", questPos + 1);

            if (endPos == -1) {
                break;
            }

            endPos += 2;

            // Text between two decoded words is dropped when it is only whitespace
            String preEncodedText = headerValue.substring(prevEndPos, startPos);
            String decoded = decodeEncodedWord(headerValue, startPos,
                    endPos, message);
            // An undecodable span keeps both its leading text and its raw characters.
            if (decoded == null) {
                sb.append(preEncodedText);
                sb.append(headerValue.substring(startPos, endPos));
            } else {
                // Whitespace between two decoded words is dropped, so adjacent encoded words join
                // into one run. Before the first decoded word, or after a raw one, the gap is
                // kept.
                if (prevWasEncoded == 0 || !org.apache.james.mime4j.util.CharsetUtil.isWhitespace(preEncodedText)) {
                    sb.append(preEncodedText);
                }
                sb.append(decoded);
            }

            prevEndPos = endPos;
            prevWasEncoded = decoded == null ? 0 : 1;
        }

        // Whatever follows the last complete span, including an unfinished delimiter, is appended
        // unchanged.
        sb.append(headerValue.substring(prevEndPos));

        return sb.toString();
    }

    private static String decodeEncodedWord(String headerValue,
                                            int startPos, int endPos, Message message) {

        // Offsets are relative to the whole header. The charset starts right after "=?", and
        // endPos points just past "?=", so endPos - 2 is the closing '?'.
        int charsetPos = startPos + 2;
        int endCharsetPos = headerValue.indexOf('?', charsetPos);

        // If the next '?' is already the closing one, the span has no encoding field and is
        // rejected.
        if (endCharsetPos == endPos - 2) {
            return null;
        }

        int encPos = endCharsetPos + 1;
        int endEncPos = headerValue.indexOf('?', encPos);

        if (endEncPos == endPos - 2) {
            return null;
        }

        String charset = headerValue.substring(charsetPos, endCharsetPos);
        String encoding = headerValue.substring(encPos, endEncPos);
        String encodedText = headerValue.substring(endEncPos + 1, endPos - 2);

        String charsetName;

        try {
            // A MessagingException from the charset lookup leaves the word undecoded.
            charsetName = CharsetSupport.fixupCharset(charset, message);
        } catch (MessagingException mEx) {
            // Unusable charset
            return null;
        }

        // An empty payload, as in "=?C?Q??=", gives null rather than an empty string.
        if (encodedText.isEmpty()) {
            return null;
        }

        String decoded;

        // Encoding letters match case-insensitively, and any letter other than Q or B leaves the
        // word raw.
        if (encoding.equalsIgnoreCase("Q")) {
            decoded = decodeQuotedPrintableWord(encodedText, charsetName);
        } else if (encoding.equalsIgnoreCase("B")) {
            decoded = decodeBase64Word(encodedText, charsetName);
        } else {
            return null;
        }

        return decoded;
    }

    private static String decodeBase64Word(String encodedText, String charsetName) {

        // The payload is ASCII, so its bytes go into the mime4j Base64 stream, and the decoded
        // bytes are read back as text in charsetName.
        byte[] data = encodedText.getBytes(Charset.forName("US-ASCII"));
        org.apache.james.mime4j.codec.Base64InputStream b64 = new org.apache.james.mime4j.codec.Base64InputStream(new ByteArrayInputStream(data));

        try {
            return CharsetSupport.readToString(b64, charsetName);
        } catch (IOException ioEx) {
            return null;
        }
    }

    private static String decodeQuotedPrintableWord(String encodedText, String charsetName) {
        StringBuilder qpText = new StringBuilder();

        for (int pos = 0; pos < encodedText.length(); pos++) {
            char ch = encodedText.charAt(pos);
            // In Q encoding '_' stands for a space. Rewriting it as "=20" lets the
            // quoted-printable stream decode it, so "a_b" becomes "a=20b" and then "a b".
            if (ch == '_') {
                qpText.append("=20");
            } else {
                qpText.append(ch);
            }
        }

        byte[] data = qpText.toString().getBytes(Charset.forName("US-ASCII"));
        org.apache.james.mime4j.codec.QuotedPrintableInputStream qp = new org.apache.james.mime4j.codec.QuotedPrintableInputStream(new ByteArrayInputStream(data));

        try {
            // A read failure returns null, so decodeHeader keeps the raw word.
            return CharsetSupport.readToString(qp, charsetName);
        } catch (IOException ioEx) {
            return null;
        }
    }
}
