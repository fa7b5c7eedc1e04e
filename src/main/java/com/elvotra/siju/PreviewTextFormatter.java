/*
 * Builds the preview in one pass over the lines, then collapses spaces and cuts the result to
 * length.
 */
package com.elvotra.siju;

/** Turns an e-mail body into the one-line preview of the mail list: no quoted lines or signature, white space collapsed, at most 512 characters. */
public class PreviewTextFormatter {

    private static final int MAX_LENGTH = 512;

    public String format(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        // Turning CRLF and lone CR into LF lets a single split handle every kind of line ending.
        String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n");
        for (String line : lines) {
            // The signature separator, with or without its trailing space, ends the body;
            // everything after it is dropped.
            if (line.equals("-- ") || line.equals("--")) {
                break;
            }
            if (line.trim().startsWith(">")) {
                continue;
            }
            out.append(line).append(' ');
        }
        // Runs of white space and non-breaking spaces become one space, so "Hi\n\n  there" becomes
        // "Hi there".
        String preview = out.toString().replaceAll("[\\s\\u00A0]+", " ").trim();
        if (preview.length() > MAX_LENGTH) {
            preview = preview.substring(0, MAX_LENGTH);
        }
        return preview;
    }
}
