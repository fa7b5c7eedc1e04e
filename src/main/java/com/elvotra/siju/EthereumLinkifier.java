/*
 * Turns an ethereum: URI that starts exactly at pos into an HTML anchor appended to output and
 * returns the index after it. If nothing matches at pos, it appends nothing and returns pos
 * unchanged.
 */
package com.elvotra.siju;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Linkifies Ethereum URI
 */
class EthereumLinkifier implements SpanHandler {

    private static final Pattern ETHEREUM_PATTERN =
            Pattern.compile("ethereum:0x[0-9a-fA-F]*(\\?[a-zA-Z0-9$\\-_.+!*'(),%:@&=]*)?");

    @Override
    public int linkify(String input, int pos, StringBuffer output) {
        Matcher matcher = ETHEREUM_PATTERN.matcher(input);

        if (!matcher.find(pos) || matcher.start() != pos) {
            return pos;
        }

        String address = matcher.group();

        output.append("<a href=\"");
        output.append(address);
        output.append("\">");
        output.append(address);
        output.append("</a>");

        return matcher.end();
    }
}
