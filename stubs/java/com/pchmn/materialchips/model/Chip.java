// Stand-in for the MaterialChipsInput library (pchmn): a plain chip value.
package com.pchmn.materialchips.model;

public class Chip implements ChipInterface {

    /**
     * Never read here; the library's Chip returns it from getId().
     */
    private final Object id;
    private final String label;
    private final String info;

    public Chip(String label, String info) {
        this(null, label, info);
    }

    public Chip(Object id, String label, String info) {
        this.id = id;
        this.label = label;
        this.info = info;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getInfo() {
        return info;
    }
}
