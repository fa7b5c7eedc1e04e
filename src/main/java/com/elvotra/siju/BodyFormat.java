/*
 * Two body formats a message can use: plain text or HTML.
 */
package com.elvotra.siju;

public enum BodyFormat {

    TEXT,

    HTML
}
