/*
 * Holds only the nested callback through which a fast scroller asks the adapter for the label of a
 * position.
 */
package com.elvotra.siju;

/**
 * Contract between a list adapter and a fast scroller.
 */
public interface SectionIndexable {

    interface SectionTitleProvider {
        /** The section label shown in the scroller bubble for the item at position. */
        String getSectionTitle(int position);
    }
}
