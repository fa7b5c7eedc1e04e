/*
 * Two callbacks, one for each quote button, with no arguments.
 */
package com.elvotra.siju;

/** The compose screen's answer to the quote's show and delete buttons (QuotedTextView). */
public interface QuoteActionListener {

    void onShowClicked();

    void onDeleteClicked();
}
