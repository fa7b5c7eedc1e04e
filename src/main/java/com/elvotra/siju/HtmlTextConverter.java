/*
 * Converts in both directions with no state: text is escaped by hand into a complete UTF-8 page,
 * and HTML is turned back into text by Android's Html parser.
 */
package com.elvotra.siju;

import android.text.Html;

/** Plain mail text to the HTML the message views show, and HTML back to plain text. */
public final class HtmlTextConverter {

    private HtmlTextConverter() {
    }

    /** A whole HTML page showing the text: escaped, its line breaks kept. */
    public static String textToHtml(String text) {
        // The extra 128 characters reserve room for the fixed page wrapper.
        StringBuilder html = new StringBuilder(text.length() + 128);
        // pre-wrap keeps runs of spaces and tabs while still wrapping long lines.
        html.append("<html><head><meta charset=\"utf-8\"></head><body><div style=\"white-space: pre-wrap; word-wrap: break-word;\">");
        for (int pos = 0; pos < text.length(); pos++) {
            char c = text.charAt(pos);
            switch (c) {
                case '&':
                    html.append("&amp;");
                    break;
                case '<':
                    html.append("&lt;");
                    break;
                case '>':
                    html.append("&gt;");
                    break;
                case '"':
                    html.append("&quot;");
                    break;
                // A carriage return is dropped so CRLF yields one break, e.g. "a\r\nb" gives
                // "a<br>b".
                case '\r':
                    break;
                case '\n':
                    html.append("<br>");
                    break;
                default:
                    html.append(c);
            }
        }
        html.append("</div></body></html>");
        return html.toString();
    }

    /** The text an HTML body shows, with its paragraphs and line breaks. */
    public static String htmlToText(String html) {
        // Legacy mode separates block elements such as paragraphs with blank lines;
        // FROM_HTML_MODE_LEGACY needs API 24 or later.
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
    }

    public static String convert(CharSequence text) {
        // A null text fails here with NullPointerException.
        return textToHtml(text.toString());
    }
}
