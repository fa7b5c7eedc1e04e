/*
 * Groups message-view interfaces; the private constructor keeps this holder class from being
 * instantiated.
 */
package com.elvotra.siju;

/** What a view that holds a message body offers to the screen around it. */
public final class MessageContainerView {

    private MessageContainerView() {
    }

    /** A message view whose content can be asked to redraw. */
    public interface Invalidatable {
        void invalidateView();
    }
}
