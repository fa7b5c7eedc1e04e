/*
 * Gives each query field a fixed short key, and numericParams lists the six fields whose values
 * are numbers.
 */
package com.elvotra.siju;

/**
 * The fields of the query string that records where a draft's text, quote and cursor are
 * (QueryBuilder writes it, QueryParser reads it), each under a short key.
 */
public enum QueryParam {
    LENGTH("l"),
    OFFSET("o"),
    FOOTER_OFFSET("fo"),
    PLAIN_LENGTH("pl"),
    PLAIN_OFFSET("po"),
    QUOTE_STYLE("qs"),
    MESSAGE_FORMAT("f"),
    NAME("n"),
    EMAIL("e"),
    CURSOR_POSITION("c"),
    QUOTED_TEXT_MODE("q"),
    SIGNATURE("s");

    /**
     * Keys must stay unique and unchanged, because a query string that has been written is read
     * back by these keys.
     */
    private final String key;

    QueryParam(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** The fields whose values are numbers. */
    public static QueryParam[] numericParams() {
        // A new array is built on every call, so a caller that changes it affects no one else.
        return new QueryParam[]{LENGTH, OFFSET, FOOTER_OFFSET, PLAIN_LENGTH, PLAIN_OFFSET, CURSOR_POSITION};
    }
}
