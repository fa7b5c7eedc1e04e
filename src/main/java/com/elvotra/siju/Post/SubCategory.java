/*
 * Holds one subcategory record; the SerializedName keys give the JSON names Gson uses for these
 * fields. The constructor fills every field except description, and toString joins the name, both
 * ids and the description into one line.
 */
package com.elvotra.siju.Post;

import com.google.gson.annotations.SerializedName;

public class SubCategory {
    /**
     * description is not assigned here, so it stays null until it is set directly.
     */
    public SubCategory(int subCategoryId, int categoryId, String name, int icon) {
        super();
        this.subCategoryId = subCategoryId;
        this.name = name;
        this.icon = icon;
        this.categoryId = categoryId;
    }

    @SerializedName("id")
    public int subCategoryId;

    @SerializedName("idCategoria")
    public int categoryId;

    @SerializedName("title")
    public String name;

    /**
     * Has no SerializedName, so Gson matches this field by its own name, description.
     */
    public String description;

    @SerializedName("icon")
    public int icon;

    @Override
    public String toString() {
        return "SubCategory{" +
                "name='" + name + '\'' +
                ", idSubCategory='" + subCategoryId + '\'' +
                ", description='" + description + '\'' +
                ", idCategory='" + categoryId + '\'' +
                '}';
    }
}
