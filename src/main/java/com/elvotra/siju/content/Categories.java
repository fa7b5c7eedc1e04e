/*
 * Holds a fixed table of category id and title string pairs, and a separate enum of category
 * kinds; nothing in this file links the table to the enum.
 */
package com.elvotra.siju.content;

public class Categories {
    /**
     * Each row is {id, title}, with the id kept as a decimal string; no row has id 7.
     */
    public static final String[][] CATEGORIES = {
            {"1","Post"},
            {"2","Horóscopo"},
            {"3","Cambio"},
            {"4","Traductor"},
            {"5","Chistes"},
            {"6","Wiki"},
            {"8","Tiempo"},
            {"9","Buscar amigo"},
            {"10","Futbol"}
    };

    public enum CategoryType{
        NONE,
        POST,
        HOROSCOPO,
        CAMBIO,
        TRADUCTOR,
        CHISTES,
        TIEMPO,
        WIKI,
        FUTBOL,
        BUSCARAMIGO
    }
}
