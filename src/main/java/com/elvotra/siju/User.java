/*
 * Persists one chat contact per email address through the Sugar ORM record base, and also passes
 * it between Android components as a Parcelable. Lookups by email go through getFirstUserByEmail,
 * which merges the newest stored row with the device address book and the black-list table, and
 * stores a row the first time an address is seen. Changes to a stored contact are usually made on
 * a freshly loaded copy and written with saveUser. saveUser persists only addresses in two mail
 * domains, collapses duplicate rows, refreshes ContactManager's cache and notifies ContactSyncer.
 * Profile pictures are fetched over HTTP with OkHttp and saved as local files, whose paths land in
 * avatar or largeAvatar.
 */
package com.elvotra.siju;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.orm.dsl.Column;
import com.orm.dsl.Ignore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.internet.InternetAddress;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Stored in the table ContactManager.markAllSynchronized names in its SQL. */
@com.orm.dsl.Table(name = "X00011000101")
public class User extends com.orm.SugarRecord implements Parcelable {

    @Column(name = "syncronized")
    public boolean syncronized = false;
    @Ignore
    Long contactID;
    @Column(name = "name")
    public String name;
    @Column(name = "avatar")
    public String avatar;
    @Column(name = "email")
    public String email;
    @Column(name = "backgroundChat")
    public String backgroundChat;
    /**
     * Letter-tile color as an ARGB int. 0 means no color has been chosen yet, and
     * getFirstUserByEmail then derives one from the email hash and stores it.
     */
    @Column(name = "color_code")
    public int color_code;
    /**
     * Unsent draft text for this contact's chat; setDraft writes it only when the text changes.
     */
    @Column(name = "edition_text")
    public String edition_text;
    @Column(name = "isFavorite")
    public boolean isFavorite;

    @Column(name = "thumbnailProfilePath")
    public String thumbnailProfilePath;
    @Column(name = "phone")
    public String phone;
    /**
     * setLastSeen and setLastView only ever raise this value, and getLastSeen reports null as 0.
     */
    @Column(name = "lastSeen")
    private Long lastSeen;
    /**
     * Written as given by setLastQ, with no ordering check, unlike lastSeen.
     */
    @Column(name = "lastQ")
    public Long lastQ;
    @Column(name = "pictureProfilePath")
    private String pictureProfilePath;
    @Column(name = "largeAvatar")
    public String largeAvatar;
    /**
     * Cached copy of whether a BlackListEntry exists for email. getFirstUserByEmail rewrites it
     * whenever the two disagree.
     */
    @Column(name = "isInBlackList")
    public boolean isInBlackList;


    /**
     * Builds an in-memory record and does not save it. The tile color is picked from the current
     * theme's color array by email hash; for example, with an 8-entry array a hash of 37 gives
     * index 5. email must not be null.
     */
    public User(Context context, String name, String avatar, String email) {
        this.name = name;
        this.avatar = avatar;
        this.email = email;
        this.contactID = 0l;

        TypedArray fallback_colors = context.getResources().obtainTypedArray(AppSettings.getInstance(context).isDarkTheme() ? R.array.letter_tile_colors_dark : R.array.letter_tile_colors);
        this.color_code = fallback_colors.getColor(Math.abs(email.hashCode()) % fallback_colors.length(), 0);
        // The TypedArray must be recycled after its last read.
        fallback_colors.recycle();
    }

    public User() {
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side without
     * the other shifts every later field. A null id, lastSeen or lastQ comes back as 0.
     */
    private User(Parcel in) {
        super();
        this.setId(in.readLong());
        this.contactID = in.readLong();
        this.name = in.readString();
        this.avatar = in.readString();
        this.email = in.readString();
        this.backgroundChat = in.readString();
        this.color_code = in.readInt();
        this.edition_text = in.readString();
        this.isFavorite = in.readByte() != 0;
        this.lastSeen = in.readLong();
        this.lastQ = in.readLong();
        this.thumbnailProfilePath = in.readString();
        this.pictureProfilePath = in.readString();
        this.largeAvatar = in.readString();
        this.isInBlackList = in.readByte() != 0;
    }

    /**
     * Required by Parcelable; rebuilds records through the private Parcel constructor.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Returns the color of the first stored row with this email, or 0 when there is none; nothing
     * is created.
     */
    public static int getColorByEmail(String email) {
        int color_code = 0;
        List<User> usersInDB = User.find(User.class, "email =?", email);
        if (usersInDB.size() > 0)
            color_code = usersInDB.get(0).color_code;
        return color_code;
    }

    /**
     * Returns the first stored row's draft. Both a missing row and a null draft map to an empty
     * string.
     */
    public static String getEditionTextByEmail(String email) {
        String edition_text = "";
        List<User> user_in_db = User.find(User.class, "email =?", email);
        if (user_in_db != null)
            if (user_in_db.size() > 0)
                edition_text = user_in_db.get(0).edition_text != null ? user_in_db.get(0).edition_text : "";
        return edition_text;
    }

    /**
     * Always returns a record. The two team addresses get an unsaved record with a fixed color for
     * each theme. Any other address is merged from the newest stored row, the device address book
     * and the black list, and is saved when it is new or when its color was missing.
     */
    @NonNull
    public static User getFirstUserByEmail(Context context, @NonNull String email) {

        if (email.equals("support@team.example")) {
            User user = new User(context, context.getText(R.string.siju_support).toString(), "", email);
            // An empty themeKey counts as the light theme, so the light color is the default.
            user.color_code = (AppSettings.readString(context, "themeKey").isEmpty() || AppSettings.readString(context, "themeKey").equals("AppThemeLight")) ? ThemeColors.lightGreen : ThemeColors.lightGreenAlt;
            return user;
        } else if (email.equals("marta@team.example")) {
            User user = new User(context, "Marta", "", email);
            user.color_code = (AppSettings.readString(context, "themeKey").isEmpty() || AppSettings.readString(context, "themeKey").equals("AppThemeLight")) ? ThemeColors.pinkBright : ThemeColors.pinkSoft;
            return user;
        } else {

            boolean creation_need = true;
            // Placeholder named by the email itself; it is replaced by the stored row if one
            // exists.
            User user = new User(context, email, "", email);
            com.github.tamir7.contacts.Contact aContact = null;
            // The address book is queried only when READ_CONTACTS is granted. Otherwise aContact
            // stays null and no contact data is merged.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                com.github.tamir7.contacts.Query queryB = com.github.tamir7.contacts.Contacts.getQuery();
                queryB.whereEqualTo(com.github.tamir7.contacts.Contact.Field.Email, email);
                List<com.github.tamir7.contacts.Contact> aContacts = queryB.find();
                if (aContacts.size() > 0)
                    aContact = aContacts.get(0);
            }

            // Takes only the newest row (highest id) when duplicates exist.
            List<User> usersInDb = User.find(User.class, "email=?", new String[]{email}, null, "id desc", "1");
            if (usersInDb.size() > 0) {
                user = usersInDb.get(0);
                // Keeps the cached flag in step with the BlackListEntry table, saving only when
                // the two differ.
                if (user.isInBlackList != user.isInBackList()) {
                    user.isInBlackList = user.isInBackList();
                    user.save();
                }
                creation_need = false;
            }

            if (aContact != null) {
                user.contactID = aContact.getId();
                // The contact photo URI replaces the avatar only when no local avatar file exists.
                // For a stored row the URI is also written to thumbnailProfilePath and saved.
                if ((user.avatar == null || user.avatar.isEmpty() || !new File(user.avatar).exists()) && aContact.getPhotoUri() != null) {
                    Log.d("USER", "Picture " + aContact.getPhotoUri());
                    user.avatar = aContact.getPhotoUri();
                    if (usersInDb.size() > 0) {
                        usersInDb.get(0).thumbnailProfilePath = aContact.getPhotoUri();
                        usersInDb.get(0).save();
                    }
                }
                // A name that is empty or still holds an address (contains '@') is taken from the
                // contact. This change stays in memory unless a later save writes it.
                if (user.name == null || user.name.isEmpty() || user.name.contains("@"))
                    user.name = aContact.getDisplayName();
            }

            // Same hash-based color as the constructor, for stored rows that were saved without a
            // color.
            if (user.color_code == 0) {
                TypedArray fallback_colors = context.getResources().obtainTypedArray(AppSettings.getInstance(context).isDarkTheme() ? R.array.letter_tile_colors_dark : R.array.letter_tile_colors);
                user.color_code = fallback_colors.getColor(Math.abs(user.email.hashCode()) % fallback_colors.length(), 0);
                fallback_colors.recycle();
                user.save();
            }
            // save() here is the base-class save, so unlike saveUser it stores an address in any
            // domain.
            if (creation_need)
                user.save();

            return user;
        }
    }

    /**
     * Returns 0 both when no row exists and when lastQ was never set.
     */
    public static Long getLastQ(String email) {
        List<User> userById = User.find(User.class, "email =?", new String[]{email}, null, null, "1");
        long last_q = 0;
        if (userById != null) {
            if (userById.size() > 0) {
                last_q = userById.get(0).getLastQ() != null ? userById.get(0).getLastQ() : 0;
                return last_q;
            }
        }
        return 0l;
    }

    /**
     * Returns the first stored row's lastSeen, or 0 when no row exists.
     */
    public static Long getLastView(String email) {
        List<User> userById = User.find(User.class, "email =?", new String[]{email}, null, null, "1");
        long last_seen = 0;
        if (userById != null) {
            if (userById.size() > 0) {
                last_seen = userById.get(0).getLastSeen() != null ? userById.get(0).getLastSeen() : 0;
                Log.d("getLastSeen", "getLastSeen " + last_seen);
                return last_seen;
            }
        }
        return 0l;
    }

    /**
     * True when at least one stored row for this email is marked favorite.
     */
    public static boolean isFavorite(String email) {
        return User.count(User.class, "email=? AND isFavorite = 1", new String[]{email}) > 0;
    }

    /**
     * Queries the BlackListEntry table directly rather than the stored isInBlackList flag.
     */
    private boolean isInBackList() {
        return BlackListEntry.count(BlackListEntry.class, "email = ?", new String[]{email}) > 0;
    }

    /**
     * Returns at once with an empty thread-safe list that a background task fills later, so a
     * caller reading it right away sees no entries. Each favorite is reloaded through
     * getFirstUserByEmail. A fixed team contact, chosen by account type and colored by theme, is
     * then inserted at index 0.
     */
    public static List<User> loadAllUserFavorite(final Context context) {
        final List<User> users = new CopyOnWriteArrayList<>();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List<User> usersInBd = User.find(User.class, "isFavorite = ?", String.valueOf(1));
                for (int i = 0; i < usersInBd.size(); i++)
                    users.add(getFirstUserByEmail(context, usersInBd.get(i).email));
                User supportUser;

                if(AppSettings.getInstance(context).isNautaAccount())
                    supportUser = new User(context, "Marta", "", "marta@team.example");
                else
                    supportUser = new User(context, "Soporte SIJÚ", "", "support@team.example");

                supportUser.color_code = AppSettings.getInstance(context).isDarkTheme() ? ThemeColors.lightGreenAlt : ThemeColors.lightGreen;
                users.add(0, supportUser);
            }
        });
        return users;
    }

    /**
     * Fills the list asynchronously, like loadAllUserFavorite. A row qualifies when its address
     * matches one of the two domains and its name and email are non-empty. Rows are grouped by
     * email so each address appears once, in ascending id order, and each is enriched through
     * getFirstUserByEmail.
     */
    public static List<User> loadAllUsers(final Context context) {
        final List<User> users = new CopyOnWriteArrayList<>();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List<User> contacts = User.find(User.class, "(email LIKE ? OR email LIKE ?) AND name != ? AND email != ?", new String[]{"%@gmail.com%", "%@nauta.cu%", "", ""}, "email", "id asc", null);
                for (int i = 0; i < contacts.size(); i++)
                    users.add(getFirstUserByEmail(context, contacts.get(i).email));
            }
        });

        return users;
    }


    /**
     * Looks up the contact through ContactManager and takes the display name from the address only
     * when it is non-empty. lastSeen moves forward to the given time, with null counting as 0,
     * which never lowers an existing value. saveUser then applies its domain filter.
     */
    public static void saveUserbyAddress(Context context, InternetAddress address, Long unixDateAdded) {
        User contact = ContactManager.getInstance(context).getUserByEmail(address.getAddress());
        if (address.getPersonal() != null && !address.getPersonal().isEmpty()) {
            contact.name = address.getPersonal();
            contact.setLastSeen(unixDateAdded != null ? unixDateAdded : 0);
        } else
            contact.setLastSeen(unixDateAdded != null ? unixDateAdded : 0);

        contact.saveUser(context);
    }

    /**
     * With no stored row, only the BlackListEntry is added or removed. getFirstUserByEmail copies it into the
     * flag later.
     */
    public static void setBlackList(Context context, String email, boolean is_blackList) {
        // When a row exists, the instance method updates both that row and BlackListEntry.
        List<User> containInBD = User.find(User.class, "email =?", email);
        if (containInBD.size() > 0) {
            containInBD.get(0).setBlackList(context, is_blackList);
        } else {
            if (is_blackList) BlackListEntry.addToBlackList(email); else BlackListEntry.removeFromBlackList(email);
        }
    }

    /**
     * Overwrites lastQ on the first stored row without comparing; when there is no row, nothing is
     * stored.
     */
    public static void setLastQ(Context context, String email, Long last_q) {
        List<User> containInBD = User.find(User.class, "email =?", email);
        if (containInBD.size() > 0) {
            containInBD.get(0).lastQ = last_q;
            containInBD.get(0).saveUser(context);
        }
    }

    /**
     * Only moves lastSeen forward, so an older timestamp arriving later is ignored; unknown emails
     * are skipped.
     */
    public static void setLastView(Context context, String email, Long last_seen) {
        List<User> containInBD = User.find(User.class, "email =?", email);
        if (containInBD.size() > 0)
            if (containInBD.get(0).lastSeen == null || last_seen > containInBD.get(0).lastSeen) {
                containInBD.get(0).lastSeen = last_seen;
                containInBD.get(0).saveUser(context);
            }
    }

    /**
     * Removes the cache entry, the conversations and the chat messages for this email before
     * deleting the row itself.
     */
    public void deleteUserAndConversations(Context context) {
        ContactManager.getInstance(context).removeUser(this);
        ContactSyncer.deleteConversations(context, this.email);
        ChatMessage.deleteAll(ChatMessage.class, "email = ?", this.email);
        this.delete();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fetches url asynchronously and saves it as a JPEG under the pictures folder, deleting the
     * previous file. With isLarge false the path goes to avatar and the url to
     * thumbnailProfilePath; with isLarge true the path goes to largeAvatar. callback gets the new
     * path only after a successful download and save for a persisted record. It is never called on
     * a network failure, an unsuccessful response or a skipped request.
     */
    public void downloadPicture(final Context context, String url, final Boolean isLarge, final StringCallback callback) {

        // On an account of that type without internet access, any URL containing "http" is skipped
        // and no request is made.
        if (AppSettings.getInstance(context).isNautaAccount() && !AppSettings.getInstance(context).isInternet())
            if (url.contains("http"))
                return;

        OkHttpClient client;
        client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        // enqueue runs the callback on an OkHttp worker thread, so the file and database work
        // below runs off the UI thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful())
                    if (User.this.getId() != null && User.this.getId() != 0) {
                        Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                        Random ran = new Random();
                        int index = ran.nextInt(9000) + 1000;

                        String file_name = User.this.email + "_" + index + ".jpg";
                        String path = StorageUtils.getPicturesPath(context) + File.separator + file_name;

                        // Saved at quality 100. Nothing below runs if the save fails, and the old
                        // file is left in place.
                        if (StorageUtils.saveBitmap(bitmap, path, 100)) {
                            File file = null;
                            // Fields are set on a freshly loaded row as well as on this instance,
                            // so the save keeps the current database values for every other
                            // column.
                            User user = findById(User.class, User.this.getId());

                            if (!isLarge) {
                                if (User.this.avatar != null && !User.this.avatar.isEmpty()) {
                                    file = new File(User.this.avatar);
                                    try {
                                        file.delete();
                                    } catch (Exception e) {
                                    }
                                }
                                User.this.avatar = path;
                                User.this.thumbnailProfilePath = url;
                                user.avatar = path;
                                user.thumbnailProfilePath = url;
                            } else {
                                if (User.this.largeAvatar != null && !User.this.largeAvatar.isEmpty()) {
                                    file = new File(User.this.largeAvatar);
                                    try {
                                        file.delete();
                                    } catch (Exception e) {
                                    }
                                }
                                User.this.largeAvatar = path;

                                if (User.this.getId() == null || User.this.getId() == 0)
                                    return;
                                user.largeAvatar = path;
                            }

                            user.saveUser(context);
                            // Clears Glide's disk cache so views reload the replaced image. Glide
                            // requires this call to run off the main thread, which holds inside
                            // this callback.
                            Glide.get((Context) context).clearDiskCache();

                            ContactSyncer.notifyUserUpdated(context, User.this.email);
                            if (callback != null)
                                callback.onResult(path);

                        }
                    }
            }
        });
    }


    /**
     * Lists local files of type-2 messages for this email in room 0, newest first. Empty paths,
     * GIFs and files that no longer exist are skipped.
     */
    public List<String> getAllPicturesShared() {
        List<String> pictures = new ArrayList<>();

        List<ChatMessage> chatMessagesOfUser = ChatMessage.find(ChatMessage.class, "type=? AND email=? AND roomID = 0", new String[]{String.valueOf(2), email}, null, "id desc", null);
        for (int i = 0; i < chatMessagesOfUser.size(); i++) {
            String imgPath = chatMessagesOfUser.get(i).attachmentPath;
            if (imgPath != null)
                if (!imgPath.isEmpty())
                    if (!imgPath.contains(".gif"))
                        if (new File(imgPath).exists())
                            pictures.add(imgPath);
        }

        return pictures;
    }

    String getBackgroundChat() {
        return backgroundChat;
    }

    /**
     * Prefers largeAvatar when its file exists. Otherwise returns avatar without checking its
     * file, or an empty string when avatar is null.
     */
    public String getBestPictureProfileLocalPath() {

        if (largeAvatar != null)
            if (!largeAvatar.isEmpty())
                if (new File(largeAvatar).exists())
                    return largeAvatar;
        return avatar == null ? "" : avatar;
    }


    public Long getLastQ() {
        return lastQ;
    }

    /**
     * Never returns null; an unset value reads as 0.
     */
    public Long getLastSeen() {
        return lastSeen == null ? 0 : lastSeen;
    }

    public String getPictureProfilePath() {
        return pictureProfilePath == null ? "" : pictureProfilePath;
    }

    Long getUserID() {
        return contactID;
    }

    /**
     * Delegates to ChatUtils.isRecent with lastSeen and a limit of 5.
     */
    public boolean isOnline() {
        return ChatUtils.isRecent(getLastSeen(), 5);
    }

    /**
     * Matches any address at the team domain, or either of two fixed addresses; saveUser never
     * persists these.
     */
    public boolean isTeemSIJU() {
        return email.contains("@team.example") || email.contains("devteam@mail.example") || email.contains("devteam.support@mail.example");
    }

    /**
     * Silently does nothing for team addresses and for any address outside the two matched
     * domains. When more than one row shares the email, all of them are deleted and save() writes
     * this record back, which collapses the duplicates. contactID is refreshed only after the save
     * because it is not a column; ContactManager's cache and ContactSyncer are then updated.
     */
    public void saveUser(Context context) {
        if (isTeemSIJU())
            return;

        if (email.contains("@gmail.com") || email.contains("@nauta.cu")) {
            if (count(User.class, "email = ?", new String[]{email}) > 1)
                deleteAll(User.class, "email = ?", email);
            save();

            com.github.tamir7.contacts.Contact contact = ContactManager.getInstance(context).getContactByEmail(email);
            if (contact != null)
                contactID = contact.getId();
            ContactManager.getInstance(context).updateUserCache(this);
            ContactSyncer.notifyUserUpdated(context, email);
        }
    }

    /**
     * Works only for persisted records. It updates this instance and a freshly loaded row, then
     * saves that row so the other columns keep their stored values.
     */
    public void setBackground(Context context, String path) {
        if (getId() != null && getId() != 0) {
            backgroundChat = path;
            User user = findById(User.class, getId());
            user.backgroundChat = path;
            user.saveUser(context);
        }
    }

    void setBackgroundChat(String backgroundChat) {
        this.backgroundChat = backgroundChat;
    }

    /**
     * Also adds or removes the BlackListEntry, so the table and the flag agree when
     * getFirstUserByEmail compares them.
     */
    public void setBlackList(Context context, boolean is_blackList) {
        if (getId() != null && getId() != 0) {
            isInBlackList = is_blackList;
            User user = findById(User.class, getId());
            user.isInBlackList = isInBlackList;

            if (is_blackList)
                BlackListEntry.addToBlackList(email);
            else
                BlackListEntry.removeFromBlackList(email);

            user.saveUser(context);
        }
    }

    /**
     * Follows the same pattern as setBackground: this instance and the reloaded row both take the
     * new color.
     */
    public void setColor(Context context, int color_code) {
        if (getId() != null && getId() != 0) {
            this.color_code = color_code;
            User user = findById(User.class, getId());
            user.color_code = color_code;
            user.saveUser(context);
        }
    }

    /**
     * Saves only when the new draft differs from the stored one, and this instance's draft is
     * updated only in that case.
     */
    public void setDraft(Context context, @NonNull String edition_text) {
        if (getId() != null && getId() != 0) {
            User user = findById(User.class, getId());
            if (user != null)
                if (user.edition_text == null || !user.edition_text.equals(edition_text)) {
                    user.edition_text = edition_text;
                    user.saveUser(context);
                    this.edition_text = edition_text;
                }
        }
    }

    /**
     * Returns without any change if the row was deleted in the meantime. This instance's flag is
     * set only after the save.
     */
    public void setFavorite(Context context, boolean status) {
        if (getId() != null && getId() != 0) {
            User user = findById(User.class, getId());
            if (user == null)
                return;

            user.isFavorite = status;
            user.saveUser(context);
            isFavorite = status;
        }
    }

    /**
     * Keeps the larger of the current and the given time; for example, 100 followed by 90 leaves
     * 100. A null current value always takes the new one. Nothing is saved.
     */
    public void setLastSeen(Long lastSeen) {
        if (this.lastSeen == null || lastSeen > this.lastSeen)
            this.lastSeen = lastSeen;
    }

    /**
     * Only sets the field; the caller must save the record.
     */
    public void setPictureProfilePath(String pictureProfilePath) {
        this.pictureProfilePath = pictureProfilePath;
    }

    @Override
    public String toString() {
        return "User{" +
                "  userID='" + getId() + '\'' +
                ", contactID='" + contactID + '\'' +
                ", name='" + name + '\'' +
                ", avatar='" + avatar + '\'' +
                ", email='" + email + '\'' +
                ", background='" + backgroundChat + '\'' +
                ", color='" + color_code + '\'' +
                ", editionText='" + edition_text + '\'' +
                ", isFavorite='" + isFavorite + '\'' +
                ", thumbnailProfilePath='" + thumbnailProfilePath + '\'' +
                ", lastSeen='" + lastSeen + '\'' +
                ", lastQ='" + lastQ + '\'' +
                ", pictureProfilePath='" + pictureProfilePath + '\'' +
                ", largeAvatar='" + largeAvatar + '\'' +
                ", isInBlackList='" + isInBlackList + '\'' +
                '}';
    }

    /**
     * A null id, contactID, lastSeen or lastQ is written as 0. An unsaved record therefore comes
     * back with id 0, which the setters treat as having no row.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.getId() == null ? 0 : this.getId());
        dest.writeLong(contactID == null ? 0 : contactID);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeString(email);
        dest.writeString(backgroundChat);
        dest.writeInt(color_code);
        dest.writeString(edition_text);
        dest.writeByte((byte) (isFavorite ? 1 : 0));
        dest.writeLong(lastSeen == null ? 0 : lastSeen);
        dest.writeLong(lastQ == null ? 0 : lastQ);
        dest.writeString(thumbnailProfilePath);
        dest.writeString(pictureProfilePath);
        dest.writeString(largeAvatar);
        dest.writeByte((byte) (isInBlackList ? 1 : 0));
    }
}
