/*
 * A SugarRecord row for a sale post, whose public fields are the stored columns. The full
 * constructor sets the post id and province, then delegates to update, which sets the rest and
 * turns each boolean into 1 or 0. PostRepository reads those ints back by comparing them with 1.
 */
package com.elvotra.siju.Post;

import com.orm.SugarRecord;

/**
 * A sale post kept on the device: the draft the user edits and the row sent to the post server.
 * Booleans are stored as 0/1 ints. Up to three picture paths, in the order the user added them.
 */
public class PostDraft extends SugarRecord {

    public String title;
    /** The post's unique code on the server ("unique"), from PostRepository.generateId. */
    public String postId;
    /** 1 until the server has accepted the post. */
    public int pending;
    public String description;
    public int categoryId;
    public int subCategoryId;
    public float price;
    public int currency;
    public String displayName;
    public String email;
    public int isNew;
    public int transport;
    /**
     * Creation time in milliseconds. It is a Long, so it may be null, and PostRepository.search
     * fills in 0 for posts read from a reply.
     */
    public Long createdMs;
    public String phone;
    public int status;
    public String statusText;
    public int province;
    /**
     * File paths, not image data: PostRepository reads each file and sends it in Base64, and a
     * null slot is sent as an empty string.
     */
    public String picture1;
    public String picture2;
    public String picture3;

    public PostDraft() {
    }

    public PostDraft(String title, String postId, boolean pending, String description, int categoryId,
                     int subCategoryId, float price, int currency, String displayName, String email,
                     boolean isNew, boolean hasTransport, Long createdMs, String phone, int status,
                     String statusText, int province) {
        this.postId = postId;
        this.province = province;
        // update leaves postId and province untouched, so they are set here first, and a later
        // call to update keeps them.
        update(title, pending, description, categoryId, subCategoryId, price, currency, displayName, email,
                isNew, hasTransport, createdMs, phone, status, statusText);
    }

    /** Replaces every field but the post id and the province. */
    public void update(String title, boolean pending, String description, int categoryId, int subCategoryId,
                       float price, int currency, String displayName, String email, boolean isNew,
                       boolean hasTransport, Long createdMs, String phone, int status, String statusText) {
        this.title = title;
        this.pending = pending ? 1 : 0;
        this.description = description;
        this.categoryId = categoryId;
        this.subCategoryId = subCategoryId;
        this.price = price;
        this.currency = currency;
        this.displayName = displayName;
        this.email = email;
        this.isNew = isNew ? 1 : 0;
        this.transport = hasTransport ? 1 : 0;
        this.createdMs = createdMs;
        this.phone = phone;
        this.status = status;
        this.statusText = statusText;
    }
}
