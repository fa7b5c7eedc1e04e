package com.elvotra.siju.Post;

public class SubCategory {
    /**
     * subCategoryId is not assigned here, so it stays 0, and description stays null, until they
     * are set directly.
     */
    public SubCategory(int subCategoryId, int categoryId, String name, int icon) {
        super();
        this.name = name;
        this.icon = icon;
        this.categoryId = categoryId;
    }

    @com.google.b.a.c_2(a = "id")
    public int subCategoryId;

    @com.google.b.a.c_2(a = "idCategoria")
    public int categoryId;

    @com.google.b.a.c_2(a = "title")
    public String name;

    public String description;

    @com.google.b.a.c_2(a = "icon")
    public int icon;

    @Override
    public String toString() {
        return "X00011110111{" +
                "name='" + name + '\'' +
                ", idSubCategory='" + subCategoryId + '\'' +
                ", description='" + description + '\'' +
                ", idCategory='" + categoryId + '\'' +
                '}';
    }
}
