package com.elvotra.siju;

/** Turns a run of plain text that starts at a given position into HTML (a link, for example). */
public interface SpanHandler {

    /**
     * If input holds this handler's kind of text at pos, appends its HTML to output and returns
     * the position just after it; otherwise appends nothing and returns pos.
     */
    int linkify(String input, int pos, StringBuffer output);
}
