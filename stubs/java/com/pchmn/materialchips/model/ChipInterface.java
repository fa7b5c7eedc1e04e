// Stand-in for the MaterialChipsInput library (pchmn): what a chip shows (label) and carries (info).
package com.pchmn.materialchips.model;

/**
 * Lacks the library interface's getId() and its avatar Uri and Drawable getters.
 */
public interface ChipInterface {
    String getLabel();

    String getInfo();
}
