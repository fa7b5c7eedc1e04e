/*
 * Rebuilds hard line breaks from format=flowed text. A line ending in a space is joined with the
 * next one, while a change of quote depth, a signature marker or the end of input forces a break.
 * Lines gather in linesAcc and, at each break, are flushed into result with their '>' prefix;
 * flushed lines are joined with CRLF.
 */
package com.elvotra.siju;

/**
 * Parser for text/plain; format=flowed as described in RFC 3676
 *
 */
public final class FlowedTextDecoder {

    /**
     * Convert a string with text/plain; format=flowed syntax to the original format
     *
     * @param flowedText   text/plain; format=flowed string
     * @param deleteSpaces <code>true</code> if spaces at line-breaks should be deleted, e.g. when
     *                     parsing format="flowed", delsp="yes" message, or <code>false</code> when the
     *                     spaces should be left in place, e.g. when parsing format="flowed",
     *                     delsp="no" message
     * @return the original string
     */
    public static String decodeFlowedText(String flowedText, boolean deleteSpaces) {
        // The -1 limit keeps trailing empty lines, and any input gives at least one element. The
        // extra final pass (pos == maxLine) therefore always flushes, and result is never null at
        // return.
        String lines[] = flowedText.split("\r\n|\n", -1);

        StringBuffer linesAcc = new StringBuffer();
        StringBuffer result = null;

        int maxLine = lines.length;
        boolean insertSpace = false;
        int prevQuoteDepth = 0;

        for (int pos = 0; pos <= maxLine; pos += 1) {
            String line = pos < maxLine ? lines[pos] : null;

            int quoteDepth = 0;

            if (line == null || line.length() == 0) {
                // After the last line nothing can be flowed; an empty line
                // is still joined to a preceding flowed line
                if (line == null) {
                    insertSpace = false;
                }
            } else if (line.equals("-- ")) {
                // Signature marker, cannot be flowed
                insertSpace = false;
            } else if (line.charAt(0) == '>') {
                // Compute the quote depth
                while (quoteDepth < line.length() && line.charAt(quoteDepth) == '>') {
                    quoteDepth += 1;
                }

                if (prevQuoteDepth != quoteDepth) {
                    insertSpace = false;
                }

                // Remove the ">"'s; the quote depth is kept separately
                line = line.substring(quoteDepth);
            } else {
                if (prevQuoteDepth > 0) {
                    insertSpace = false;
                }
            }

            // Removes one space-stuffing space, including the one that follows the '>' run.
            if (line != null && line.length() > 0 && line.charAt(0) == ' ') {
                line = line.substring(1);
            }

            if (!insertSpace && pos > 0) {
                // Hard line break: flush the accumulated line with its quote prefix
                if (prevQuoteDepth > 0) {
                    // Example: ">> a " then ">> b" both have depth 2 and become "a " and "b",
                    // which join into "a b"; the flush adds a space and then two '>' in front,
                    // giving ">> a b".
                    linesAcc.insert(0, ' ');
                }
                for (int i = 0; i < prevQuoteDepth; i += 1) {
                    linesAcc.insert(0, '>');
                }

                if (result == null) {
                    result = new StringBuffer();
                } else {
                    result.append("\r\n");
                }

                result.append(linesAcc.toString());
                linesAcc = new StringBuffer();
                insertSpace = false;
            }

            if (line != null) {
                // The last line is never treated as flowed, and neither is a signature marker.
                insertSpace = !line.equals("-- ") && line.endsWith(" ") && pos < maxLine - 1;

                if (insertSpace && deleteSpaces) {
                    // With deleteSpaces the trailing flow space is removed, so "a " followed by
                    // "b" gives "ab" instead of "a b".
                    line = line.substring(0, line.length() - 1);
                }

                linesAcc.append(line);
            }

            prevQuoteDepth = quoteDepth;
        }

        return result.toString();
    }
}
