/*
 * Stores a chat room as a Sugar ORM record in the Room table, with its members kept as one
 * comma-separated string of emails. Reads split that string, drop entries failing validateEmail,
 * and adjust for the device user from AppSettings, who is put first unless the room is abandoned
 * and removed when it is. Writes from a list sort it and join it back, so addUser and deleteMember
 * read, change and rewrite the whole string.
 */
package com.elvotra.siju;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@com.orm.dsl.Table(name = "Room")
public class ChatRoom extends com.orm.SugarRecord {
    @com.orm.dsl.Column(name = "name")
    private String name;
    @com.orm.dsl.Column(name = "pathImage")
    private String pathImage;
    /**
     * The list-based setter and constructor keep these emails sorted; the String setter and first
     * constructor store whatever they are given.
     */
    @com.orm.dsl.Column(name = "emails")
    private String emails;
    @com.orm.dsl.Column(name = "set_deleted")
    boolean set_deleted;
    @com.orm.dsl.Column(name = "abandonate")
    boolean abandonate;
    @com.orm.dsl.Column(name = "codeUnique")
    String codeUnique;
    @com.orm.dsl.Column(name = "admin")
    String admin;
    @com.orm.dsl.Column(name = "isMute")
    String isMute;


    public ChatRoom() {
    }

    public ChatRoom(String name, String emails, String pathImage, String codeUnique, String creator) {
        this.name = name;
        this.emails = emails;
        this.pathImage = pathImage;
        this.codeUnique = codeUnique;
        this.admin = creator;
    }

    /**
     * Sorts the caller's list in place before joining, so the passed list is reordered; the
     * picture path starts empty.
     */
    public ChatRoom(String name, List<String> emails, String codeUnique, String creator) {
        this.name = name;
        Collections.sort(emails);
        this.emails = TextUtils.join(",", emails);
        this.pathImage = "";
        this.codeUnique = codeUnique;
        this.admin = creator;
    }

    /**
     * Works on the list from getEmails, so the device user's address is written into the stored
     * string unless the room is abandoned; duplicates are not checked, and only the field changes
     * until the record is saved.
     */
    public void addUser(Context context, String email) {
        List<String> emails = this.getEmails(context);
        emails.add(email);
        this.setEmails(emails);
    }

    public void deleteMember(Context context, String email) {
        List<String> emails = this.getEmails(context);
        // List.remove drops only the first matching entry; an absent email leaves the members
        // unchanged, though they are still re-sorted and rewritten.
        emails.remove(email);
        this.setEmails(emails);
    }

    public String getAdmin() {
        return this.admin;
    }

    public List<String> getAllPicturesShared() {
        ArrayList<String> paths = new ArrayList<String>();
        // An unsaved record has no id and so no messages to query.
        if (this.getId() == null)
            return paths;
        // Messages of type 2 in this room, newest id first, so the returned paths keep that order.
        List<ChatMessage> messages = ChatMessage.find(ChatMessage.class, "type=? AND roomID = ?", new String[]{String.valueOf(2), String.valueOf(this.getId())}, null, "id desc", null);
        for (int i = 0; i < messages.size(); ++i) {
            String path = messages.get(i).attachmentPath;
            // Skips missing paths, any path containing .gif, and files no longer on disk.
            if (path == null || path.isEmpty() || path.contains(".gif") || (!new File(path).exists()))
                continue;
            paths.add(path);
        }
        return paths;
    }

    public String getCodeUnique() {
        return this.codeUnique;
    }

    public ArrayList<String> getEmails(Context context) {
        ArrayList<String> emailArray = new ArrayList<String>();
        if (this.emails != null) {
            for (String email : this.emails.split(",")) {
                if (!validateEmail(email)) continue;
                emailArray.add(email);
            }
            if (!emailArray.contains(AppSettings.getInstance(context).getEmail()) && !this.isAbandonate())
                emailArray.add(0, AppSettings.getInstance(context).getEmail());
            // When abandoned, the device user is removed even if stored, so a left room never
            // lists the current user.
            if (this.isAbandonate()) {
                emailArray.remove(AppSettings.getInstance(context).getEmail());
            }
        }
        return emailArray;
    }

    public String getEmailsParticipantes(Context context) {
        return TextUtils.join(",", this.getEmails(context));
    }

    public String getEmailsString() {
        return this.emails;
    }

    /**
     * Unlike getEmails, ignores the abandoned flag and never adds the device user.
     */
    public ArrayList<String> getEmailsWithoutMe(Context context) {
        ArrayList<String> emailArray = new ArrayList<String>();
        if (this.emails != null) {
            for (String email : this.emails.split(",")) {
                if (!validateEmail(email) || email.equals(AppSettings.getInstance(context).getEmail()))
                    continue;
                emailArray.add(email);
            }
        }
        return emailArray;
    }

    public String getName() {
        return this.name;
    }

    public String getPicture() {
        return this.pathImage;
    }

    public ArrayList<User> getUsers(Context context, AppSettings appSettings) {
        ArrayList<User> userArray = new ArrayList<User>();
        if (this.emails != null) {
            for (String email : this.emails.split(",")) {
                if (!validateEmail(email)) continue;
                userArray.add(ContactManager.getInstance(context).getUserByEmail(email));
            }
            // This check uses the raw split pieces, not only the validated ones.
            if (!Arrays.asList(this.emails.split(",")).contains(appSettings.getEmail()) && !this.isAbandonate())
                userArray.add(0, ContactManager.getInstance(context).getUserByEmail(appSettings.getEmail()));
            if (this.isAbandonate()) {
                userArray.remove(ContactManager.getInstance(context).getUserByEmail(appSettings.getEmail()));
            }
        }
        return userArray;
    }

    public boolean isAbandonate() {
        return this.abandonate;
    }

    public boolean isDeleted() {
        return this.set_deleted;
    }

    public void setAbandonate(boolean abandonate) {
        this.abandonate = abandonate;
    }

    public void setDeleted(boolean set_deleted) {
        this.set_deleted = set_deleted;
    }

    public void setEmails(String emails) {
        this.emails = emails;
    }

    /**
     * Sorts the passed list in place, so callers see it reordered.
     */
    public void setEmails(List<String> emails) {
        Collections.sort(emails);
        this.setEmails(TextUtils.join(",", emails));
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPicture(String picture) {
        this.pathImage = picture;
    }

    @Override
    public String toString() {
        return "Room{_id='" + this.getId() + '\'' + ", name='" + this.name + '\'' + ", avatar='" + this.pathImage + '\'' + ", emails='" + this.getEmailsString() + '\'' + ", codigo='" + this.codeUnique + '\'' + ", isDeleted='" + this.set_deleted + '\'' + ", isLeft='" + this.abandonate + '\'' + ", creator='" + this.admin + '}';
    }

    /**
     * The emptiness check runs first, and addresses over 50 characters fail even when the pattern
     * matches.
     */
    public boolean validateEmail(String email) {
        return !email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches() && email.length() <= 50;
    }
}
