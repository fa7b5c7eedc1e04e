/*
 * Keeps an app-wide cache of chat users and favorites, and links it to the device address book,
 * the local database and a remote sync endpoint. The constructor loads both lists from storage and
 * starts a background sync. That sync turns new address-book emails into saved users, then posts
 * either the full email list or only unsynchronized emails, depending on the stored sync flag.
 * Async OkHttp callbacks update that flag and the per-user synchronized markers. Other methods map
 * emails to icons, colors, domains and blacklist status, and launch the platform contact, call and
 * SMS screens.
 */
package com.elvotra.siju;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.Email;
import com.github.tamir7.contacts.PhoneNumber;
import com.github.tamir7.contacts.Query;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.InternetAddress;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ContactManager {

    /**
     * Column order matters: callers read the display name at index 1 and the contact id at index 2
     * of cursors built with this projection.
     */
    protected static final String[] PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Email._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Data.CONTACT_ID
    };

    private static ContactManager instance;
    private static String emailLabel = "Email";
    private static String defaultIcon = String.valueOf(R.drawable.ic_at);
    private static String sijuIcon = String.valueOf(R.drawable.siju_fav);

    /**
     * Each row holds a substring to match in an address, a label and a drawable id kept as a
     * string; getIconResource parses that id back with Integer.valueOf, and row 0 serves addresses
     * that contain no "@".
     */
    private static final String[][] emailProviders = new String[][]{
            {"Sin correo", "NINGUNO", String.valueOf(R.drawable.ic_siju_icon_chat_siju_nocontacto)},
            {"gmail.com", "GMAIL", String.valueOf(R.drawable.ic_siju_icon_chat_siju_gmail)},
            {"nauta.cu", "NAUTA", String.valueOf(R.drawable.siju_fav)},
            {"yahoo.es", "YAHOO", String.valueOf(R.drawable.ic_siju_icon_chat_siju_yahoo)},
            {"yahoo.com", "YAHOO", String.valueOf(R.drawable.ic_siju_icon_chat_siju_yahoo)},
            {"facebookmail.com", "FACEBOOK", String.valueOf(R.drawable.ic_siju_icon_chat_siju_facebook)},
    };

    /**
     * Exact addresses on the chat domain that get their own icon in getIconResource; other
     * chat-domain addresses fall back to sijuIcon.
     */
    private static final String[][] sijuAccounts = new String[][]{
            {"devteam@mail.example", "SIJU", String.valueOf(R.drawable.siju_icon_chat_sijuverde)},
            {"noreply@mail.example", "SIJU", String.valueOf(R.drawable.siju_icon_chat_sijuverde)},
            {"devteam.support@mail.example", "SIJU", String.valueOf(R.drawable.siju_icon_chat_sijuverde)},
            {"support@chat.example", "SIJU", String.valueOf(R.drawable.siju_icon_chat_sijuverde)},
            {"assistant@chat.example", "SIJU", String.valueOf(R.drawable.siju_icon_chat_sijuverde)},
            {"staff@chat.example", "SIJU", String.valueOf(R.drawable.siju_icon_chat_sijuverde)},
    };

    protected ContentResolver contentResolver;

    private List<User> favorites;
    //cache
    private List<User> users;
    private static final String TAG = "aj";
    /**
     * Mirrors the "contactsSynchrServer" preference; while false, syncContacts sends the whole
     * email list to the update endpoint instead of only new or unsynchronized addresses.
     */
    boolean syncEnabled;

    protected Context context;
    boolean syncInProgress =false;
    /**
     * Reads both cached lists and the sync flag before calling startSync, because syncContacts
     * relies on syncEnabled and updates the users list through updateUserCache.
     */
    protected ContactManager(Context context) {
        Log.d(TAG, "new ContactManager");
        this.context = context;
        this.contentResolver = context.getContentResolver();
        favorites = User.loadAllUserFavorite(context);
        users = User.loadAllUsers(context);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        syncEnabled = settings.getBoolean("contactsSynchrServer", false);
        startSync();
    }

    /**
     * Lazily creates the single instance on first call; the context given then is kept for the
     * life of the instance, and later contexts are ignored.
     */
    public static ContactManager getInstance(Context context) {
        if (instance == null)
            instance = new ContactManager(context);
        return instance;
    }
    /**
     * Without READ_CONTACTS it only asks for the permission (request code 9) and imports nothing,
     * so the caller must call again after the grant.
     */
    public static List<User> importGmailContacts(Activity activity) {
        List<User> list = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            //  Request it if required
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 9);

        } else {
            Query rc = com.github.tamir7.contacts.Contacts.getQuery();

            try {

                // Any exception from here on is caught and printed, so users and messages saved
                // before the failure remain saved.
                List<Contact> contacts = rc.find();

                List<String> emails = new ArrayList<>();
                for (Contact c : contacts) {
                    if(c == null || c.getEmails().size()<=0)continue;
                    for (Email email : c.getEmails()) {
                        String emailStr = email.getAddress();
                        // The emails list removes duplicates across all contacts, so an address
                        // shared by two contacts is saved and greeted once.
                        if(emails.contains(emailStr))continue;
                        if (emailStr == null)continue;
                        if(!Patterns.EMAIL_ADDRESS.matcher(emailStr).matches())continue;
                        if(!email.getAddress().contains("@gmail.com"))continue;
                        emails.add(emailStr);
                        // Saves the cached or stored User for this address; one local ChatMessage
                        // with the fixed intro text is then stored per imported address.
                        getInstance(activity).getUserByEmail(emailStr).saveUser(activity);
                            String body = activity.getString(R.string.From_here_you_can_write);
                            Long timeStamp = System.currentTimeMillis();
                            String uniqueId = MainActivity.generateRandomId(timeStamp, emailStr);
                            ChatMessage chat = new ChatMessage(0L, true, body, emailStr, 4, 9, timeStamp, "", uniqueId, 0, 0, 0L, false);
                            chat.save();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    public static List<User> importNautaContacts(Activity activity, boolean importSiju) {
        List<User> list = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            //  Request it if required
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 9);
        } else {
            Query rc = com.github.tamir7.contacts.Contacts.getQuery();

            try {

                List<Contact> contacts = rc.find();

                List<String> emails = new ArrayList<>();
                for (Contact c : contacts) {
                    if(c == null|| c.getEmails().size()<=0)continue;
                    for (Email email : c.getEmails()) {
                        String emailStr = email.getAddress();
                        if(emails.contains(emailStr))continue;
                        if ( emailStr == null)continue;
                        if(!Patterns.EMAIL_ADDRESS.matcher(emailStr).matches())continue;
                        if(!email.getAddress().contains("@nauta.cu"))continue;
                        emails.add(emailStr);
                        getInstance(activity).getUserByEmail(emailStr).saveUser(activity);
                            String body = activity.getString(R.string.From_here_you_can_write);
                            Long timeStamp = System.currentTimeMillis();
                            String uniqueId = MainActivity.generateRandomId(timeStamp, emailStr);
                            ChatMessage chat = new ChatMessage(0L, true, body, emailStr, 4, 9, timeStamp, "", uniqueId, 0, 0, 0L, false);
                            chat.save();
                    }

                }
                // When asked, stores one extra local message from the support account, stamped
                // with the current time, after all contacts are processed.
                if (importSiju) {
                    Long timeStamp = System.currentTimeMillis();
                    String sal = "\uD83D\uDE09\n";
                    String uniqueId = MainActivity.generateRandomId(timeStamp, "support@chat.example");
                    ChatMessage chat3 = new ChatMessage(0L, false, sal, "support@chat.example", 3, 1, timeStamp, "", uniqueId, 0, 0, 0L, false);
                    chat3.save();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return list;
    }
    /**
     * SENDMONEY dials a code built from a fixed prefix, the chosen number, a stored key and an
     * encoded "#"; CALL dials the number directly; any other action opens the SMS composer.
     */
    private void performContactAction(Activity activity, final String selectedPhone, ChatActivity.ContactAction contactAction) {
        if (contactAction == ChatActivity.ContactAction.SENDMONEY) {
            // If no key is stored, a code dialog asks for one and onPassMoneyKeyEntered dials with
            // the typed input; the typed key is not written back to preferences here.
            String passMoneyKey = PrefKeys.PrefReader.read(activity, "passMoneyKey");
            if (passMoneyKey.isEmpty()) {
                CodeDialog.create(activity,
                        CodeDialog.InputType.ADDPROTECTEDCHAT,
                        "", "", (entryDialog, input) -> onPassMoneyKeyEntered(selectedPhone, activity, entryDialog, input));

            } else {
                // Uri.encode turns "#" into "%23", because a bare "#" would be read as the start
                // of a URI fragment and cut off the end of the dial string.
                callPhone(activity, "tel:" + "*234*" + "1" + "*" + selectedPhone + "*" + passMoneyKey + "*" + Uri.encode("#"));

            }
        } else if (contactAction == ChatActivity.ContactAction.CALL) {
            callPhone(activity, "tel:" + selectedPhone);
        } else {
            sendSms(activity, selectedPhone);
        }
    }

    /**
     * The request needs an instance-id token, so the network call runs inside the completion
     * listener of the token task.
     */
    private void  requestAddContacts(final Context context, List<String> emails, List<Integer> ids_delete) {
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        final OkHttpClient client = new OkHttpClient();

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> onAddContactsTokenReady(context, emails, ids_delete, JSON, client, task));
    }

    /**
     * A failed token task broadcasts the google_play_error action and sends nothing; a successful
     * task with a null result also stops without a request.
     */
    private void onAddContactsTokenReady(Context context, List emails, List ids_delete, MediaType JSON, OkHttpClient client, Task<InstanceIdResult> task) {
        if (!task.isSuccessful()) {
            Log.w(TAG, "getInstanceId failed", task.getException());
            Intent ix = new Intent();
            ix.setAction("com.elvotra.siju.actions.google_play_error");
            context.sendBroadcast(ix);
            return;
        }
        if (task.getResult() == null) {
            return;
        }
        String token = task.getResult().getToken();

        // The body combines the account email from AppSettings, the token, the emails to add and
        // the ids to delete.
        RequestBody body = RequestBody.create(JSON, JsonRequests.contactChangeJson(AppSettings.getInstance(context).getEmail(), token, emails, ids_delete));
        Request request = new Request.Builder()
                .url("https://sync.example:3000/aDC")
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                call.cancel();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    org.json.JSONObject obj = new org.json.JSONObject(response.body().string());
                    Log.d("addDelContacts", obj.toString());
                    // Only a "status" of "ok" marks these emails as synchronized; a missing
                    // "status" key throws JSONException, which is caught, so the users stay
                    // unsynchronized and are resent on the next sync.
                    if (obj.getString("status") != null && obj.getString("status").equals("ok")) {
                        markSynchronized(context, emails);
                    }
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Posts the full email list for the first sync, using the same token handling as
     * onAddContactsTokenReady.
     */
    private void  onUpdateContactsTokenReady(Context context, List contactList_update, MediaType JSON, OkHttpClient client, Task<InstanceIdResult> task) {
        if (!task.isSuccessful()) {
            Log.w(TAG, "getInstanceId failed", task.getException());
            Intent ix = new Intent();
            ix.setAction("com.elvotra.siju.actions.google_play_error");
            context.sendBroadcast(ix);
            return;
        }
        if (task.getResult() == null) {
            return;
        }
        String token = task.getResult().getToken();
        RequestBody body = RequestBody.create(JSON, JsonRequests.contactListJson(contactList_update, token, AppSettings.getInstance(context).getEmail()));
        Request request = new Request.Builder()
                .url("https://sync.example:3000/uUC")
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                call.cancel();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    org.json.JSONObject obj = new org.json.JSONObject(response.body().string());
                    // A response that parses as JSON with any status sets syncEnabled, so later
                    // syncs switch to incremental adds; the rows are marked synchronized only on
                    // "ok", and unmarked rows are resent through the add path.
                    if (obj.getString("status") != null && obj.getString("status").equals("ok")) {
                        markAllSynchronized();
                    }
                    markSyncEnabled();
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Closes the code dialog before starting the call so it does not stay over the dialer.
     */
    private void onPassMoneyKeyEntered(String selectedPhone, Activity activity, CodeDialog entryDialog, String input) {
        entryDialog.dismiss();
        callPhone(activity, "tel:" + "*234*" + "1" + "*" + selectedPhone + "*" + input + "*" + Uri.encode("#"));

    }

    /**
     * Requests the token first, then hands the list to onUpdateContactsTokenReady for the POST.
     */
    private void requestUpdateContacts(Context context, List<String> contactList_update) {
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        final OkHttpClient client = new OkHttpClient();

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> onUpdateContactsTokenReady(context, contactList_update, JSON, client, task));

    }

    /**
     * Sets the field and the "contactsSynchrServer" preference together, so a later ContactManager
     * built from preferences takes the incremental path.
     */
    private void markSyncEnabled() {
        syncEnabled  = true;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("contactsSynchrServer", syncEnabled);
        editor.apply();

    }

    /**
     * Runs on the thread started by startSync. Stored user emails form the known set, address-book
     * emails on the two domains not yet known become saved users, and then one of the two server
     * requests is sent.
     */
    private void syncContacts() {
        List<String> contactList_toSync = new ArrayList<>();
        syncInProgress= true;
        // Emails from the database are gathered first, so address-book addresses that already
        // belong to a user are skipped below.
        List<User> usersFromDb = User.find(User.class, null, null);
        List<String> contactList_update = new ArrayList<>();
        for (User user : usersFromDb) {
            if(!contactList_update.contains(user.email))
                contactList_update.add(user.email);
        }
        // Two contains-queries are merged; a contact whose emails match both domains appears
        // twice, but the known-email check stops it from being saved twice.
        List<Contact> contacts_gmail = com.github.tamir7.contacts.Contacts.getQuery().whereContains(Contact.Field.Email, "@gmail.com").find();
        contacts_gmail.addAll(com.github.tamir7.contacts.Contacts.getQuery().whereContains(Contact.Field.Email, "@nauta.cu").find());

        for (Contact contact : contacts_gmail) {
            if(contact == null || contact.getEmails().size()<=0) continue;
            for (Email email : contact.getEmails()) {
                String emailStr = email.getAddress();
                // Adding each new address to contactList_update also prevents duplicates within
                // this run, and the list then doubles as the full list sent on a first sync.
                if (contactList_update.contains(emailStr)) continue;
                if ( emailStr == null) continue;
                if (!Patterns.EMAIL_ADDRESS.matcher(emailStr).matches()) continue;
                    Log.d(TAG, "contacto new" + contact.getDisplayName());
                    contactList_update.add(emailStr);
                    // A missing photo URI becomes an empty string; the user is saved and then put
                    // into the cache so getUsers sees it without reloading.
                    User u = new User(context, contact.getDisplayName(),contact.getPhotoUri()!=null?contact.getPhotoUri():"", emailStr);
                    u.save();
                    u.contactID = contact.getId();
                    updateUserCache(u);

                    if (contactList_update.size() > 0 && syncEnabled)
                        contactList_toSync.add(emailStr);
            }
        }
        // First sync: send everything. Later syncs: send the new addresses plus every stored user
        // still flagged syncronized = 0, and send only when that list is not empty.
        if(!syncEnabled){
            requestUpdateContacts(context, contactList_update);
        }else{
            List<User> usersToSyncron = User.find(User.class, "syncronized = 0");
            Log.d(TAG, "usersToSyncron " + usersToSyncron.size());
            for (User user : usersToSyncron) {
                contactList_toSync.add(user.email);
            }
            if(contactList_toSync.size()>0)
                requestAddContacts(context, contactList_toSync, new ArrayList<>());
        }
        // Cleared once the requests are queued; their async responses may still arrive after this.
        syncInProgress=false;
    }

    /**
     * Returns null without READ_CONTACTS or when the query throws; a returned cursor must be
     * closed by the caller.
     */
    private Cursor queryContactByEmail(String email) {

        boolean hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

        if (hasPermission) {
            try {

                Uri contactUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(email));
                // Sorting by TIMES_CONTACTED descending puts the most-contacted match first, and
                // callers read only that first row.
                return contentResolver.query(contactUri, PROJECTION, null, null, ContactsContract.Contacts.TIMES_CONTACTED + " DESC, " +
                        ContactsContract.Contacts.DISPLAY_NAME + ", " +
                        ContactsContract.CommonDataKinds.Email._ID);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }


    public Intent createPickEmailIntent() {
        return new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
    }

    /**
     * Collects numbers from all contacts with phones and keeps "+535…" numbers that no stored User
     * has; for example "51234567" becomes "+5351234567" and is kept when no User row matches it.
     */
    public List<String> getNewPhoneNumbers(boolean onlyCuban, boolean isOnWhatsApp) {
        List<String> list = new ArrayList<>();
        Query rc = com.github.tamir7.contacts.Contacts.getQuery();

        List<Contact> contacts = rc.hasPhoneNumber().find();
        List<PhoneNumber> phones = new ArrayList<>();
        if (contacts.size() == 0) {
            return list;
        }

        for (int i = 0; i < contacts.size(); i++) {
            phones.addAll(contacts.get(i).getPhoneNumbers());
        }
        for (PhoneNumber p : phones) {
            // Dashes and spaces are removed before the prefix checks, so "+53 5123-4567" becomes
            // "+5351234567".
            String phone = p.getNumber().replace("-", "").replace(" ", "");
            // With onlyCuban, a number passes only if it starts with "+53" or "53", or has eight
            // characters starting with "5".
            if (onlyCuban && !(phone.startsWith("+53") || phone.startsWith("53") || (phone.startsWith("5") && phone.length() == 8)))
                continue;
            if (p.getNumber().startsWith("5") && p.getNumber().length() == 8) {
                phone = "+53" + phone;
            }
            // Only numbers starting "+535" are returned, and the list check drops repeats found on
            // several contacts.
            if (phone.startsWith("+535")) {
                if ((User.find(User.class, "phone=?", phone).size() == 0))
                    if (!list.contains(phone))
                        list.add(phone);
            }
        }
        return list;

    }

    /**
     * Finds the contact by id and offers its numbers; with no usable number it shows an
     * information dialog, with one it acts at once, and with several it shows a chooser.
     */
    public void showPhoneChooser(Activity activity, Long contactId, ChatActivity.ContactAction contactAction, boolean onlyCuban) {
        Query rc = com.github.tamir7.contacts.Contacts.getQuery();
        List<Contact> contactList = rc.whereEqualTo(Contact.Field.ContactId, contactId.toString()).find();
                    if(contactList.size() == 0)return;
                    Contact contact = contactList.get(0);
                    List<PhoneNumber> phones = contact.getPhoneNumbers();
                    if (phones.size() == 0) {
                            new MaterialDialog.Builder(activity)
                                    .title(R.string.information)
                                    .content(R.string.contact_not_have_numbers)
                                    .positiveText(R.string.OK).show();
                                    return;
                    }
                    List<String> phoneList = new ArrayList<>();
                    for (PhoneNumber p : phones) {
                            if (onlyCuban &&
                                            !(p.getNumber().startsWith("+53") ||
                                                            p.getNumber().startsWith("53") ||
                                                            (p.getNumber().startsWith("5") && p.getNumber().length() == 8)))
                                         continue;
                            // The "+53" prefix is removed from every kept number, so the action
                            // receives the local form.
                            phoneList.add(p.getNumber().replace("+53", ""));
                            }

                    if (phoneList.size() == 0) {
                            new MaterialDialog.Builder(activity)
                                    .title(R.string.information)
                                    .content(R.string.contact_not_have_numbers)
                                    .positiveText(R.string.OK).show();
                                return;
                    }

                    final CharSequence[] items = new CharSequence[phoneList.size()];
                    for (int i = 0; i < phoneList.size(); i++) {
                            items[i] = phoneList.get(i);
                            }


                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                   builder.setTitle(R.string.select_phone);
                   builder.setItems(items, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int item) {
                                    final String selectedPhone = items[item].toString().replace("-", "");
                                    performContactAction(activity, selectedPhone, contactAction);
                               }
                        });
                    AlertDialog dialog = builder.create();
                    // The dialog is built either way but shown only for more than one item; a
                    // single number skips the choice.
                    if (items.length > 1)
                            dialog.show();
                    else if (items.length == 1)
                           performContactAction(activity, items[0].toString().replace("-", ""), contactAction);
                }

    /**
     * Without CALL_PHONE it requests the permission (request code 6) and does not dial, so the
     * user must start the action again; exceptions from starting the call are swallowed.
     */
    public void callPhone(Activity activity, String uri) {
        try {
            Intent intentCall;
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    //  Request it if required
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 6);

                } else {
                        intentCall = new Intent(Intent.ACTION_CALL);
                            intentCall.setData(Uri.parse(uri));
                        activity.startActivity(intentCall);

                        }
            }
        catch (Exception e) {

        }
    }

    /**
     * Looks each email up through the cache first, then storage; emails with no user are skipped,
     * and the others are saved with the flag set.
     */
    public void markSynchronized(Context context, List<String> emails) {
        Log.d(TAG, "updateSyncronizedContactWithServer" + emails.size());
        for (String email : emails) {
            User user = getUserByEmail(email);
            if (user != null) {
                user.syncronized = true;
                user.saveUser(context);
            }
        }
    }

    /**
     * Does nothing until the users list is loaded. Otherwise it replaces the cached entry with the
     * same email or appends one, then keeps favorites in step: same email and still favorite means
     * replace, no longer favorite means remove, new favorite means append.
     */
    public void updateUserCache(User user) {
        Log.d(TAG, "update user");
        if (users == null) {
            return;
        }
        boolean contains = false;
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).email.equals(user.email)) {
                users.set(i, user);
                contains = true;
                break;
            }
        }
        if (!contains) {
            users.add(user);
        }
        Log.d(TAG, "update fav");
        List<User> newFavorites = favorites;
        boolean containsFavorite = false;

        for (int i = 0; i < favorites.size(); i++) {
            if (favorites.get(i).email.equals(user.email)) {
                if (user.isFavorite) {
                    newFavorites.set(i, user);
                } else {
                    newFavorites.remove(i);
                }
                containsFavorite = true;
                break;
            }
        }
        if (!containsFavorite && user.isFavorite) {
            newFavorites.add(user);
        }
        favorites = newFavorites;
    }


    /**
     * The number is URI-decoded first, so an encoded value such as "%2B53" reaches the contacts
     * screen as "+53".
     */
    public void createContact(String phoneNumber) {

        Intent contactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            contactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        phoneNumber = Uri.decode(phoneNumber);
        contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
            // FLAG_ACTIVITY_NEW_TASK lets the stored context start the screen even when it is not
            // an Activity.
            contactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(contactIntent);


    }

    /**
     * Uses a mailto URI so the contacts app shows the matching contact or offers to create one,
     * with the personal name filled in when the address has one.
     */
    public void showOrCreateContact(InternetAddress email) {
        Uri uri = Uri.fromParts("mailto", email.getAddress(), null);
        Intent createIntent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT);
        createIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        createIntent.setData(uri);
        createIntent.putExtra(ContactsContract.Intents.EXTRA_CREATE_DESCRIPTION, email.toString());
        String personal = email.getPersonal();
        if (personal != null) {
            createIntent.putExtra(ContactsContract.Intents.Insert.NAME, personal);
        }
        context.startActivity(createIntent);
    }

    /**
     * For each address, the most-contacted matching contact (column 2 of PROJECTION) has its
     * contacted count raised; addresses without a match are skipped and every cursor is closed.
     */
    public void markContacted(InternetAddress[] addresses) {
        // Update the TIMES_CONTACTED field on the appropriate lookup entries
        for (InternetAddress address : addresses) {
            Cursor contact = queryContactByEmail(address.getAddress());
            if (contact != null) {
                if (contact.getCount() > 0) {
                    contact.moveToFirst();
                    long contactId = contact.getLong(2); // contact_id
                    ContactsContract.Contacts.markAsContacted(contentResolver, contactId);
                }
                contact.close();
            }
        }
    }

    /**
     * True when any of the contact's email addresses has a BlackListEntry row; null contacts or
     * contacts without emails are never blacklisted.
     */
    public boolean isContactBlacklisted(Contact contact) {
        if (contact == null)
            return false;
        if (contact.getEmails().size() == 0)
            return false;

        for (Email e : contact.getEmails()) {
            List<BlackListEntry> result = BlackListEntry.find(BlackListEntry.class, "email = ?", e.getAddress());
            if (result != null && result.size() > 0)
                return true;
        }
        return false;
    }

    public Contact findContactByEmail(String email) {
        Query rc = com.github.tamir7.contacts.Contacts.getQuery();
        com.github.tamir7.contacts.Contacts.getQuery().include(Contact.Field.ContactId, Contact.Field.DisplayName, Contact.Field.Email, Contact.Field.PhotoUri);

        rc.whereContains(Contact.Field.Email, email);

        List<Contact> list = rc.find();
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * The address book comes first, then the personal part of the address, then the bare address;
     * null input or a null address gives null.
     */
    public String getDisplayName(InternetAddress contact) {
        if (contact == null || contact.getAddress() == null)
            return null;

        // Try to get the display name from the address book
        Cursor cursor = queryContactByEmail(contact.getAddress());
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getString(1); // Contacts.DISPLAY_NAME
            }

            // close the cursor and its underlying data-source
            cursor.close();
        }

        // last check: use displayname, if available
        if (contact.getPersonal() != null)
            return contact.getPersonal();

        // last check 2: use email address
        return contact.getAddress();
    }

    /**
     * Without READ_CONTACTS it does nothing and the cached lists stay as loaded; otherwise each
     * call starts a new named thread running syncContacts.
     */
    public void startSync() {
        Log.d(TAG, "syncronizateUsersAndContact");

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
        } else {
            // Permission has already been granted
            Thread syncronization = new Thread(ContactManager.this::syncContacts);
            syncronization.setName("SyncronizateUsersAndContact");
            syncronization.start();
        }
    }

    /**
     * Opens the SMS app for the number through an "smsto:" URI; a failure to start the activity is
     * swallowed.
     */
    public void sendSms(Activity activity, String phoneNumber) {
        try {
            Uri smsToUri = Uri.parse("smsto:" + phoneNumber);
            Intent intent = new Intent(Intent.ACTION_VIEW, smsToUri);
            activity.startActivity(intent);
        } catch (Exception e) {

        }

    }

    /**
     * Removes the entry from both cached lists by equals; the database row is not touched here.
     */
    public void removeUser(User entry) {
        users.remove(entry);
        favorites.remove(entry);
    }

    /** An address-book contact is one person; groups are chat rooms, never device contacts. */
    public boolean isGroup(Contact contact) {
        return false;
    }

    /**
     * Unlike findContactByEmail this needs an exact email match and returns null without
     * READ_CONTACTS.
     */
    public Contact getContactByEmail(String email) {
        boolean hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

        if (hasPermission) {

            Query rc = com.github.tamir7.contacts.Contacts.getQuery();


            List<Contact> contacts = rc.whereEqualTo(Contact.Field.Email, email).find();
            if (contacts.size() > 0)
                return contacts.get(0);
        }
        return null;
    }

    /**
     * Returns the cached list itself, so changes made by the caller also change the cache.
     */
    public List<User> getUsers() {
        return users;
    }

    public String getEmailDomain(String src) {
        String domainName = "";
        try {
            if (!src.concat("]").contains("@")) {
                return domainName;
            }
            if (src.concat("]").length() > 3) {
                // The appended "]" is always the last one, so the end index equals src.length()
                // and the substring runs to the end of the address.
                domainName = src.substring(src.lastIndexOf("@") + 1, src.concat("]").lastIndexOf("]"));
            }
        } catch (Exception e) {

        }
        return domainName;

    }

    /**
     * Same live-list rule as getUsers: the cached favorites are returned directly.
     */
    public List<User> getFavorites() {
        return favorites;
    }

    public String getEmailUsername(String src) {
        String emailusername = "";
        try {
            if (!src.contains("@")) {
                return emailusername;
            }
            if (src.length() > 3) {
                emailusername = src.substring(0, src.indexOf("@"));
            }
        } catch (Exception e) {

        }
        return emailusername;
    }

    /**
     * A single SQL update sets the synchronized flag on every row of the users table, not only on
     * the emails that were sent.
     */
    public void markAllSynchronized() {
        User.executeQuery("UPDATE X00011000101 SET syncronized = 1");
    }

    /**
     * Starts from the default icon: null keeps it, no "@" takes row 0 of emailProviders,
     * chat-domain addresses use sijuIcon or an exact sijuAccounts match, and any other address
     * takes the first provider whose domain it contains.
     */
    public int getIconResource(String email) {
        String iconIndex = defaultIcon;
        if (email != null) {
            if (!email.contains("@"))
                iconIndex = emailProviders[0][2];
            else if (email.contains("@chat.example")) {
                iconIndex = sijuIcon;
                for (String[] sligin : sijuAccounts) {
                    if (email.equals(sligin[0]) && sligin.length > 2) {
                        iconIndex = sligin[2];
                        break;
                    }
                }
            } else {
                //Trabajaremos solo con emailProviders
                for (String[] aList : emailProviders) {
                    if (email.contains(aList[0]) && aList.length > 2) {
                        iconIndex = aList[2];
                        break;
                    }
                }
            }
        }
        return Integer.valueOf(iconIndex);
    }

    /**
     * Chooses a tile color: 0 for an empty email, fixed theme-aware colors for the two built-in
     * accounts, then a color stored for the user, then a palette entry picked from the email hash.
     */
    public int getColorForEmail(String email) {
        // The theme counts as dark when themeKey is set to any value other than "AppThemeLight".
        Boolean isDarkTheme = !AppSettings.readString(context, "themeKey").isEmpty() && !AppSettings.readString(context, "themeKey").equals("AppThemeLight");
        if (TextUtils.isEmpty(email)) return 0;
        if (email.equals("assistant@chat.example"))
            return isDarkTheme ? ThemeColors.pinkSoft : ThemeColors.pinkBright;
        if (email.equals("support@chat.example"))
            return isDarkTheme ? ThemeColors.lightGreenAlt : ThemeColors.lightGreen;

        // A non-zero stored color takes priority, so only users without one get the hash-based
        // color.
        int index;
        if ((index = User.getColorByEmail(email)) != 0)
            return index;

        final TypedArray arr = context.getResources().obtainTypedArray(R.array.letter_tile_colors);

        // The hash modulo the array length gives each address the same palette entry every time;
        // the TypedArray is recycled after the read.
        int color = arr.getColor(Math.abs(
                email.hashCode()) % arr.length(), 0);
        arr.recycle();
        return color;
    }

    /**
     * The support and assistant accounts always return false before the database lookup; any other
     * address is blacklisted when at least one BlackListEntry row matches it.
     */
    public boolean isEmailBlacklisted(String email) {
        boolean isBlacklisted = false;
        if (email.equals("support@chat.example") || email.equals("assistant@chat.example")) {
            return false;
        }
        List<BlackListEntry> result = BlackListEntry.find(BlackListEntry.class, "email = ?", email);
        if (result != null && result.size() > 0) {
            isBlacklisted = true;
        }
        Log.d(TAG, "isBlackList "+ email +" "+ isBlacklisted);
        return isBlacklisted;
    }

    /**
     * True only for an exact domain of "chat.example" or "nauta.cu", as extracted by
     * getEmailDomain.
     */
    public boolean isSijuDomain(String email) {
        String domain = getEmailDomain(email);
        if (domain.equals("chat.example") || domain.equals("nauta.cu")) {
            return true;
        }
        return false;
    }

    /**
     * Appends the domain with no checks, so input that already contains "@" gets a second one.
     */
    public String toNautaAddress(String user) {
        return user + "@nauta.cu";
    }

    /**
     * Linear scan of the cache by exact email, then a storage lookup when the cache has no match.
     */
    public User getUserByEmail(String email) {
        for (User user : users) {
            if (user.email.equals(email)) {
                return user;
            }
        }
        return User.getFirstUserByEmail(context, email);
    }
}
