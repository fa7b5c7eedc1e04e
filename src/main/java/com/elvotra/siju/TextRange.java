/*
 * Immutable value that pairs a text fragment with an optional offset and length. The boxed
 * Integers let null mean unknown, so a caller must check them before unboxing to int.
 */
package com.elvotra.siju;

/** A piece of a mail's text and where it sits in it (offset and length null when unknown). */
public class TextRange {

    private final String text;
    private final Integer offset;
    private final Integer length;

    public TextRange(String text, Integer offset, Integer length) {
        this.text = text;
        this.offset = offset;
        this.length = length;
    }

    public String getText() {
        return text;
    }

    public Integer getOffset() {
        return offset;
    }

    public Integer getLength() {
        return length;
    }
}
