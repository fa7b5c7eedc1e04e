/*
 * Robolectric tests that drive the contacts features against an in-memory address book registered
 * under the contacts authority. Before each test, device() starts the shared servers, clears the
 * ContactManager singleton, grants the read-contacts permission, registers DeviceContacts and
 * stores the signed-in account in preferences. A test then inserts rows with deviceContact and
 * waits in synced until the sync marks the matching User row. Only then does it build activities
 * and drive them through Robolectric shadows, checking the intents they start and the rows they
 * store.
 */
package com.elvotra.siju;

import static com.elvotra.siju.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

import standin.AppServers;

/** Contacts: the device's address book, the picker, contact detail and the sync to the app's sync server. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /** The device's address book (ContactsContract.Data rows), as the contacts app keeps it. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * In-memory SQLite database, since create(null) opens one with no file. It lives only as
         * long as this provider instance, so each provider registered in device() starts with an
         * empty address book.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // One flat table holds both email and phone rows. mimetype tells them apart, data1
            // holds the address or number, and data2 holds its type. The contact-level columns are
            // repeated on every row, so a query needs no join.
            db.execSQL("CREATE TABLE data (contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT,"
                    + " display_name TEXT, photo_uri TEXT, has_phone_number INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The URI is ignored, and projection, selection, arguments and sort pass straight to
            // the table. Any Data query the app makes is answered from this one table.
            return db.query("data", projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Answers with the request URI plus the new SQLite row id appended as a path segment.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("data", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Delete and update change nothing and report 0 rows; the tests here only insert and
         * query.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Application context, set in device() before any helper uses its content resolver.
     */
    private Context context;

    @Before
    public void device() throws Exception {
        // Started before anything that may contact the servers is created by the steps below.
        AppServers.start();
        // a new install: the app makes its ContactManager afresh, with its first sync, not one an earlier test left
        newProcess();
        context = RuntimeEnvironment.getApplication();
        // The permission is in place before synced calls ContactManager.getInstance, whose sync
        // needs it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registers DeviceContacts under the contacts authority, so Data.CONTENT_URI inserts from
        // the test and queries from the app both reach its table.
        Robolectric.buildContentProvider(DeviceContacts.class).create("com.android.contacts");
        // commit() writes synchronously, so the key is stored before loadFromPreferences on the
        // next line reads it.
        SijuApplication.getInstance().getPreferences().edit().putString("emailKey", "ana.perez@gmail.com").commit();
        AppSettings.loadFromPreferences(context, SijuApplication.getInstance().getPreferences());
    }

    /** The app's process starts again: its ContactManager is made afresh from the users it stored. */
    private static void newProcess() throws Exception {
        // Reflection reaches the private static field; setting it to null makes the next
        // getInstance build a new manager.
        Field contacts = ContactManager.class.getDeclaredField("instance");
        contacts.setAccessible(true);
        contacts.set(null, null);
    }

    /**
     * Inserts one email row and, only when phone is non-null, a second phone row with the same
     * contact_id and name; has_phone_number is 1 only then. The same ContentValues is reused, so
     * only mimetype, data1 and data2 change for the phone row. Example: id 8 with a number yields
     * two rows, id 7 with null yields one.
     */
    private void deviceContact(long id, String name, String email, String phone) {
        ContentValues row = new ContentValues();
        row.put("contact_id", id);
        row.put("display_name", name);
        row.put("has_phone_number", phone == null ? 0 : 1);
        row.put("mimetype", Email.CONTENT_ITEM_TYPE);
        row.put("data1", email);
        row.put("data2", Email.TYPE_HOME);
        context.getContentResolver().insert(Data.CONTENT_URI, row);
        if (phone != null) {
            row.put("mimetype", Phone.CONTENT_ITEM_TYPE);
            row.put("data1", phone);
            row.put("data2", Phone.TYPE_MOBILE);
            context.getContentResolver().insert(Data.CONTENT_URI, row);
        }
    }

    /**
     * The device contact becomes a user of the app (the sync ContactManager starts with the permission), and the sync
     * server has taken it: the sync is over before the test goes on, so its late answer marks or saves no row of what
     * follows, and no later test finds it still on its way to the shared server.
     */
    private User synced(String email) throws Exception {
        // Called only to create the manager, which starts the sync.
        ContactManager.getInstance(context);
        return waitFor(() -> {
            List<User> found = User.find(User.class, "email = ?", email);
            // Returning null keeps waitFor polling; the first User with that email counts only
            // once its syncronized flag is set.
            return found.isEmpty() || !found.get(0).syncronized ? null : found.get(0);
        });
    }

    /**
     * Depth-first search that returns the first TextView whose text contains the given text, or
     * null when none does. It returns that TextView itself, so callers walk up to the row.
     */
    private static View rowWithText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = rowWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void thePickerReturnsTheChosenContactToTheHomeScreenWhichOpensItsChat() throws Exception {
        deviceContact(7, "Bea Diaz", "bea.diaz@nauta.cu", null);
        synced("bea.diaz@nauta.cu");
        SubscriptionActivity home = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        // Runs pending main-looper work so the home screen has finished loading before its button
        // is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.fab_new).performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ContactPickerActivity.class.getName(), pick.getComponent().getClassName());

        ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class, pick).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = picker.findViewById(R.id.contact_list);
        // A RecyclerView binds rows only once measured and laid out. A width of 1080 and a height
        // of up to 5000 leave room for the rows, so their TextViews exist to search.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        View row = rowWithText(list, "bea.diaz@nauta.cu");
        // Climbs from the matched TextView to the enclosing view with the list-row id, the view
        // whose click picks the contact.
        while (row.getId() != R.id.id_contact_list) {
            row = (View) row.getParent();
        }
        row.performClick();
        assertTrue(picker.isFinishing());
        Intent chosen = shadowOf(picker).getResultIntent();
        // The result carries an EMAILS string list holding just the chosen address.
        assertEquals("[bea.diaz@nauta.cu]", chosen.getStringArrayListExtra("EMAILS").toString());

        // Hands the picker's result back to the home screen as if the picker had returned, which
        // should start the chat.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, chosen);
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("bea.diaz@nauta.cu", chat.getStringExtra("EMAIL"));
    }

    @Test
    public void aMailtoLinkOpensTheChatWithItsAddressAndText() throws Exception {
        // The link has a subject and a percent-escaped body. The checks below expect them joined
        // with a newline into the chat text, with the escaped space decoded.
        Intent link = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:gina.paz@nauta.cu?subject=Hola&body=Nos%20vemos"));
        ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class, link).setup().get();
        picker.findViewById(R.id.start_chat).performClick();

        Intent chat = shadowOf(picker).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("gina.paz@nauta.cu", chat.getStringExtra("EMAIL"));
        assertEquals("Hola\nNos vemos", chat.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void thePickerListsTheContactsOnceThePermissionIsGranted() throws Exception {
        deviceContact(10, "Eva Sosa", "eva.sosa@nauta.cu", null);
        synced("eva.sosa@nauta.cu");
        // The permission is withdrawn after the sync, so the User is still stored. An empty list
        // then shows the picker checks the permission, not that the data is missing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        ActivityController<ContactPickerActivity> picker = Robolectric.buildActivity(ContactPickerActivity.class,
                new Intent("com.elvotra.siju.actions.start_chat")).setup();
        // Only setup() has run, with no layout pass, so no bound row may show the address.
        assertNull(rowWithText(picker.get().findViewById(R.id.contact_list), "eva.sosa@nauta.cu"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Simulates the system's answer to the picker's permission request, with the request code
        // this test passes.
        picker.get().onRequestPermissionsResult(9, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = picker.get().findViewById(R.id.contact_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        assertNotNull(rowWithText(list, "eva.sosa@nauta.cu"));
    }

    @Test
    public void contactDetailDialsAPhoneAndBlocksTheContact() throws Exception {
        deviceContact(8, "Carlos Ruiz", "carlos.ruiz@gmail.com", "+5355512345");
        synced("carlos.ruiz@gmail.com");
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        // launch starts the detail screen for result. The intent is taken from the launching
        // activity and used to build the detail activity itself.
        ContactDetailActivity.launch(chat, "carlos.ruiz@gmail.com", 21);
        Intent open = shadowOf(chat).getNextStartedActivityForResult().intent;
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = detail.findViewById(R.id.toolbar_detail_contact);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_edit));

        LinearLayout phones = detail.findViewById(R.id.contact_phone_layout);
        // The first child of the phone layout is the one number inserted above. Clicking it should
        // open the dialer with a tel: URI.
        phones.getChildAt(0).performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+5355512345", dial.getDataString());

        detail.findViewById(R.id.btnBloquear).performClick();
        // The block is checked after the looper runs: the User flag and exactly one BlackListEntry
        // row for that email.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(User.find(User.class, "email = ?", "carlos.ruiz@gmail.com").get(0).isInBlackList);
        assertEquals(1, BlackListEntry.find(BlackListEntry.class, "email = ?", "carlos.ruiz@gmail.com").size());
    }

    @Test
    public void deviceContactsReachTheSyncServerWhichAnswersWithTheirLastSeen() throws Exception {
        // the contact was online earlier on another device
        PushTest.post("https://presence.example:3000/c", "{\"username\":\"dora.gil@gmail.com\",\"token\":\"dora-device\"}");
        // Both posts happen before the device contact is inserted, so the presence server already
        // knows the contact when the sync and connect ask about it.
        PushTest.post("https://presence.example:3000/d", "{\"username\":\"dora.gil@gmail.com\",\"token\":\"dora-device\"}");
        deviceContact(9, "Dora Gil", "dora.gil@gmail.com", null);
        synced("dora.gil@gmail.com");

        // The wait below passes only once the stored User has a last-seen time above 0.
        AppSettings.getInstance(context).connect(context);
        waitFor(() -> User.find(User.class, "email = ?", "dora.gil@gmail.com").get(0).getLastSeen() > 0 ? true : null);
    }

    @Test
    public void aContactWhoseAddressIsInsideAnothersShowsItsOwnName() throws Exception {
        // The second address is the tail of the first, so a match by contains or suffix could pick
        // the wrong contact. The detail screen must pick the exact one.
        deviceContact(11, "Mariana Vega", "mariana@nauta.cu", null);
        deviceContact(12, "Ana Lima", "ana@nauta.cu", null);
        synced("mariana@nauta.cu");
        synced("ana@nauta.cu");
        // Waits for the sync-done preference so both users are stored before the manager is
        // cleared.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(context).getBoolean("contactsSynchrServer", false) ? true : null);
        newProcess();
        // A fresh manager must load both users from storage; waiting for exactly two rules out a
        // list still being filled.
        waitFor(() -> ContactManager.getInstance(context).getUsers().size() == 2 ? true : null);

        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        ContactDetailActivity.launch(chat, "ana@nauta.cu", 21);
        Intent open = shadowOf(chat).getNextStartedActivityForResult().intent;
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The header must show the second contact's own name, not the first one's.
        assertEquals("Ana Lima", ((TextView) detail.findViewById(R.id.name)).getText().toString());
    }
}
