/*
 * Lets the user pick one or more recipients from the device contacts, then either returns their
 * addresses to the caller or opens a chat directly. handleIntent runs first and stores the intent
 * action in action, and every later step branches on that value: the tip card, row taps and the
 * start button. onCreate loads and sorts the contacts, puts special rows such as create_group at
 * the top, and wires a ContactsAdapter and the ChipsInput. Tapped contacts and typed addresses
 * become chips, and onExitClicked turns the chips into a lowercase EMAILS list, or for a mailto:
 * link opens ChatActivity through openChatWith. Results go back through setResult with EMAILS and
 * RESEND extras, and the nested create_group picker's answer (request code 14) is passed on the
 * same way.
 */
package com.elvotra.siju;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pchmn.materialchips.ChipsInput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactPickerActivity extends MainActivity {

    private static final String TAG = "ContactPickerActivity";

    /**
     * Starts with a placeholder ConversationsAdapter in onCreate and is then given a
     * ContactsAdapter; filterContacts and onTextChanged cast the adapter to ContactsAdapter, so
     * they may only run after that switch.
     */
    public RecyclerView contactList = null;
    /**
     * Replaced by loadContacts; onCreate then inserts the special rows at index 0 and hands this
     * same list to the ContactsAdapter.
     */
    private List<User> contacts = null;
    private ChipsInput chipsInput;
    private ImageButton startChatButton;
    /**
     * Intent action stored by handleIntent; null means the activity is finishing, and every
     * handler compares against it, so it must be set before showTipCard or any click.
     */
    private String action;
    /**
     * Message from the MESSAGE extra of a resend_message intent, put back into the result by
     * onExitClicked.
     */
    private ChatMessage pendingMessage;
    private LinearLayout tipContainer;
    /**
     * Records in AppSettings that the new-chat tip should be hidden, a setting the start_chat and
     * pick_contact cards share, and empties the tip container at once.
     */
    View.OnClickListener dismissTipListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            AppSettings.getInstance(getApplicationContext()).hideNewChatTip(ContactPickerActivity.this);
            tipContainer.removeAllViews();
        }
    };
    /**
     * Same as dismissTipListener, but for the invite tip that showTipCard checks with
     * isShowTipInvite.
     */
    View.OnClickListener inviteTipListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            AppSettings.getInstance(getApplicationContext()).hideInviteTip(ContactPickerActivity.this);
            tipContainer.removeAllViews();
        }
    };
    /**
     * Flags read from intent extras in handleIntent; showSupport and startChat decide which extra
     * rows onCreate puts at the top, and editContact sends a tapped contact to the system editor.
     */
    private boolean showSupport, startChat, fromExtra, showNewContact, editContact;
    private RelativeLayout contentLayout;
    private final ContactsAdapter.OnItemClickListener contactClickListener = new ContactsAdapter.OnItemClickListener() {
        @Override
        public void onClickItem(User user, View v) {
            Log.d("onClickItem", action);
            // Outside start_chat, isAlreadyAdded also reports the user's own address as added,
            // which is why the else branch can show two different dialogs.
            if (!isAlreadyAdded(user.email)) {

                // Multi-recipient modes: the contact only becomes a chip, and the start button is
                // enabled below.
                if (action.equals("com.elvotra.siju.actions.resend_message") || action.equals("com.elvotra.siju.actions.invite_email")) {

                    chipsInput.addChip(new com.pchmn.materialchips.model.Chip(user.name, user.email));

                } else if (action.equals("com.elvotra.siju.actions.pick_contact") ||
                        action.equals("com.elvotra.siju.actions.start_chat") ||
                        user.email.equals("new_contact") ||
                        user.email.equals("create_group") ||
                        user.email.equals("search_contact")) {
                    // Single-pick modes and the special rows go straight to onContactSelected,
                    // which sets the result or launches the follow-up screen.
                    onContactSelected(user);
                    return;
                } else if (!action.equals("com.elvotra.siju.actions.create_group") || user.email.equals("new_contact") || user.email.equals("search_contact")) {

                    // Reached by every remaining action other than create_group, such as a mailto:
                    // SENDTO or VIEW; tapping a contact opens the chat immediately.
                    openChatWith(user.email);
                    return;

                } else {

                    // Only create_group gets here: members pile up as chips until the start button
                    // is pressed.
                    chipsInput.addChip(new com.pchmn.materialchips.model.Chip(user.name, user.email));
                }
                setConnected(true);
            } else {

                // The user's own address gets the no_add_if_selft message; an address that is
                // already a chip gets this_contact_exist.
                if (user.email.equals(AppSettings.getInstance(getApplicationContext()).getEmail())) {
                    new com.afollestad.materialdialogs.MaterialDialog.Builder(ContactPickerActivity.this).title(R.string.information).content(R.string.no_add_if_selft).positiveText(R.string.OK).show();
                } else {
                    new com.afollestad.materialdialogs.MaterialDialog.Builder(ContactPickerActivity.this).title(R.string.information).content(R.string.this_contact_exist).positiveText(R.string.OK).show();
                }
            }
        }
    };
    private String lastQuery;

    // Filter listener that ignores the result count
    private static void noOp(int q) {

    }

    /**
     * Joins the mailto subject and body with a newline, e.g. ?subject=Hi&body=Later gives
     * "Hi\nLater"; an empty or missing body returns the subject alone, which may be null.
     */
    private String buildMailtoText(Uri uri) {
        Map<String, String> query = parseQuery(uri);
        String subject = query.get("subject");
        String body = query.get("body");
        return body != null && body.isEmpty() == false ? subject + "\n" + body : subject;
    }

    private void onExitClicked(View v) {

        // With no chips, the text still in the field (lastQuery) is tried as an address, so
        // pressing the button right after typing a valid email works without first making it a
        // chip.
        if (chipsInput.getSelectedChipList().size() == 0) {
            addTypedEmail(lastQuery);
        }
        ArrayList<String> result = new ArrayList<>();
        for (com.pchmn.materialchips.model.ChipInterface s : chipsInput.getSelectedChipList()) {
            // With several chips the user's own address is left out; a single chip is kept even if
            // it is the user's own. Lowercasing gives the caller one spelling per address.
            if (chipsInput.getSelectedChipList().size() != 1) {

                if (s.getInfo().toLowerCase().equals(AppSettings.getInstance(this).getEmail())) {
                    continue;

                } else {
                    result.add(s.getInfo().toLowerCase());
                }
            } else {
                result.add(s.getInfo().toLowerCase());
            }
        }
        // A mailto: link opens the chat with its address and text.
        if ((Intent.ACTION_SENDTO.equals(action) || Intent.ACTION_VIEW.equals(action)) && result.size() > 0) {
            // Only the first address is used; the EXTRA_TEXT that handleIntent put into the intent
            // goes along through openChatWith.
            openChatWith(result.get(0));
            return;
        }
        Intent output;
        // Resend returns the recipients together with the original message; RESEND true marks this
        // shape of result.
        if (action.equals("com.elvotra.siju.actions.resend_message")) {
            output = new Intent();
            output.putExtra("RESEND", true);
            output.putStringArrayListExtra("EMAILS", result);
            output.putExtra("MESSAGE", pendingMessage);
        } else {

            // At most 20 recipients: 21 or more shows limit_members_exceded with "20" filled in,
            // and the screen stays open so chips can be removed.
            if (result.size() > 20) {
                new com.afollestad.materialdialogs.MaterialDialog.Builder(this).title(R.string.information)
                        .content(String.format(getResources().getString(R.string.limit_members_exceded), String.valueOf(20)))
                        .positiveText(R.string.OK).show();
                return;
            }
            output = new Intent();
            output.putStringArrayListExtra("EMAILS", result);
            output.putExtra("RESEND", false);
        }
        setResult(RESULT_OK, output);
        finish();
    }

    private void openChatWith(String email) {
        // Passes the original intent's EXTRA_TEXT, data URI and MIME type to ChatActivity, so
        // shared or mailto text reaches the chat, then closes the picker.
        ChatActivity.startChat(this, email, false, getIntent().getStringExtra(Intent.EXTRA_TEXT), getIntent().getData(), getIntent().getType());
        finish();
    }

    private void setupToolbar(String title, String subtitle) {

        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setSubtitle(subtitle);
        // An empty title keeps the one already set; loadContacts relies on this to change only the
        // subtitle.
        if (!title.isEmpty())
            setTitle(title);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationOnClickListener(this::onBackClicked);
    }

    private void setConnected(boolean enabled) {

        startChatButton.setEnabled(enabled);
        // The disabled state is shown at half opacity.
        startChatButton.setAlpha(enabled ? 1f : 0.5f);
    }

    /**
     * Parse every 'key=value' pair in the query of the given uri and put the pairs in a
     * HashMap.
     */
    private Map<String, String> parseQuery(Uri uri) {

        Map<String, String> query_pairs = new HashMap<String, String>();
        String query = uri.getQuery();
        if (query != null && !query.isEmpty()) {
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                String[] key_value = pair.split("=");
                // A key that appears twice keeps the later value.
                query_pairs.put(key_value[0], key_value[1]);
            }
        }
        return query_pairs;
    }

    private void onBackClicked(View v) {

        onBackPressed();
    }

    private void validateInput(CharSequence input) {
        // Applies only while no chip is selected; once a chip exists, the button state follows the
        // chips, not the typed text.
        if (chipsInput.getSelectedChipList().size() <= 0 && input != null) {
            input = input.toString().trim();

            setConnected(!input.toString().isEmpty() && Patterns.EMAIL_ADDRESS.matcher(input).matches());
        }
    }

    private boolean isAlreadyAdded(String name) {

        // The user's own address counts as already added in every mode except start_chat.
        if (name.equals(AppSettings.getInstance(this).getEmail()) && !action.equals("com.elvotra.siju.actions.start_chat")) {
            return true;
        }
        for (com.pchmn.materialchips.model.ChipInterface chip : chipsInput.getSelectedChipList()) {
            // Exact, case-sensitive comparison with the chip info, which holds the address.
            if (chip.getInfo().equals(name))
                return true;
        }
        return false;
    }

    private void handleIntent() {
        Log.d(TAG, String.valueOf(getIntent().getAction()));
        LinearLayout llChips = findViewById(R.id.ll_chips);
        Intent input = getIntent();
        action = input.getAction();
        String title = "";
        // An intent without an action is closed at once; onCreate sees the null action and stops
        // its setup.
        if (action == null) {
            finish();
        } else {
            if (action.equals("com.elvotra.siju.actions.resend_message")) {
                // The message to resend is kept in pendingMessage for onExitClicked.
                ChatMessage m = getIntent().getParcelableExtra("MESSAGE");
                if (m != null)
                    pendingMessage = m;
                llChips.setVisibility(View.VISIBLE);
                title = getText(R.string.resend_message).toString();
            } else if (action.equals("com.elvotra.siju.actions.invite_email")) {
                llChips.setVisibility(View.VISIBLE);
                title = "Invitar a: ";
            } else if (action.equals("com.elvotra.siju.actions.pick_contact") || action.equals("com.elvotra.siju.actions.start_chat") || action.equals("com.elvotra.siju.actions.create_group")) {
                // The three picker modes share this setup; the start button stays disabled until a
                // valid address is typed or a chip is added.
                showSupport = getIntent().getBooleanExtra("SHOW_SUPPORT", false);
                startChat = action.equals("com.elvotra.siju.actions.start_chat");
                fromExtra = getIntent().getBooleanExtra(IntentKeys.ExtraKeys.FROM_EXTRA, false);
                setConnected(false);
                llChips.setVisibility(View.VISIBLE);
                title = action.equals("com.elvotra.siju.actions.start_chat") ? getString(R.string.New_message) : getText(R.string.new_room).toString();
                // pick_contact replaces the title and reads the extras for the new_contact row and
                // edit mode.
                if (action.equals("com.elvotra.siju.actions.pick_contact")) {
                    showNewContact = getIntent().getBooleanExtra(IntentKeys.ExtraKeys.SHOW_NEW_CONTACT, false);
                    getIntent().getBooleanExtra(IntentKeys.ExtraKeys.SHOW_TIP, false);
                    editContact = getIntent().getBooleanExtra(IntentKeys.ExtraKeys.EDIT_CONTACT, false);
                    llChips.setVisibility(View.VISIBLE);
                    setConnected(false);
                    title = getString(R.string.add_contact_2);
                }
            } else if (Intent.ACTION_SENDTO.equals(action) || Intent.ACTION_VIEW.equals(action)) {
                try {
                    Uri uri = input.getData();
                    if (uri != null) {
                        String scheme = uri.getScheme();
                        if (scheme != null) {

                            // mailto: link, start a chat with the address
                            if (scheme.equals("mailto")) {

                                // The text is built from the link's query before the address is
                                // read, so it can go either to ShareActivity or into the chat.
                                String subject = buildMailtoText(uri);
                                String email = MailTo.parse(uri.toString()).getTo();
                                if (email == null || email.isEmpty()) {
                                    // no address in the link, hand the text to the share activity
                                    Intent intent = new Intent(ContactPickerActivity.this, ShareActivity.class);
                                    intent.putExtra(Intent.EXTRA_TEXT, subject);
                                    startActivity(intent);
                                    finish();
                                    return;
                                }
                                String[] emails = email.split(",");
                                if (emails.length >= 1) {
                                    String firstEmail = emails[0];
                                    if (subject != null && subject.isEmpty() == false) {
                                        // Written into this activity's own intent, where
                                        // openChatWith later reads EXTRA_TEXT.
                                        getIntent().putExtra(Intent.EXTRA_TEXT, subject);
                                    }
                                    getIntent().putExtra("EMAIL", firstEmail);
                                    showSupport = false;
                                    startChat = false;
                                    fromExtra = false;
                                    setConnected(false);
                                    llChips.setVisibility(View.VISIBLE);
                                    // This branch sets its own toolbar, because it returns before
                                    // the shared setupToolbar call at the end of the method.
                                    setupToolbar(getString(R.string.StartChat), "");
                                    // Pre-fills the address as a chip; the start button then opens
                                    // the chat with it.
                                    addTypedEmail(firstEmail);
                                }
                                return;
                            }
                            // other schemes are currently not supported
                        }
                    }
                } catch (Exception e) {
                    // A failure while reading the link is only logged, and the activity stays in
                    // whatever state it reached.
                    Log.e(TAG, "start activity from external 'mailto:' link failed", e);
                }
                // SENDTO and VIEW always return here or earlier, skipping the shared toolbar
                // setup.
                return;
            } else {
                // Unknown actions return without a title, yet onCreate still goes on, since action
                // is not null.
                return;
            }
            // Reached only by resend_message, invite_email and the three picker modes.
            setupToolbar(title, "");
        }
    }

    /**
     * Makes a chip from typed text if, after trimming, it matches Patterns.EMAIL_ADDRESS, and
     * enables the button; null, blank or invalid text returns false and adds nothing.
     */
    private boolean addTypedEmail(CharSequence input) {
        if (input == null)
            return false;
        input = input.toString().trim();
        ContactManager contacts = ContactManager.getInstance(this);
        if (!input.toString().isEmpty() && Patterns.EMAIL_ADDRESS.matcher(input).matches()) {

            com.pchmn.materialchips.model.Chip chip = null;
            if (contacts.isSijuDomain(input.toString())) {
                // The chip gets id 0 and the address as both label and info, so onExitClicked and
                // isAlreadyAdded read the address from getInfo.
                chip = new com.pchmn.materialchips.model.Chip(0L, input.toString(),
                        input.toString());
            } else {
                contacts.toNautaAddress(contacts.getEmailUsername(input.toString()));
                chip = new com.pchmn.materialchips.model.Chip(0L, input.toString(),
                        input.toString());
            }
            chipsInput.addChip(chip);
            setConnected(true);
            return true;
        }
        return false;
    }

    public void showTipCard() {
        LinearLayout container = tipContainer;
        int layoutId = 0;
        String title = "";
        String text = "";
        int bkgColor = 0;
        int imageID = 0;
        View.OnClickListener dismiss = null;

        // At most one tip is shown: start_chat and pick_contact share the new-chat setting and its
        // dismiss listener, invite_email has its own, and any other case empties the container.
        if (AppSettings.getInstance(this).shouldShowNewChatTip() && action.equals("com.elvotra.siju.actions.start_chat")) {
            layoutId = R.id.notification_card_start_chat;
            title = "¿Cómo empiezo a chatear?";
            text = "Escribe la dirección de correo de tu contacto, ejemplo \"pepito@nauta.cu\"";
            imageID = R.drawable.ic_siju_icon_notifications_conversaciones;
            dismiss = dismissTipListener;
        } else if (AppSettings.getInstance(this).shouldShowNewChatTip() && action.equals("com.elvotra.siju.actions.pick_contact")) {
            layoutId = R.id.notification_card_add_contact;
            title = "¿Cómo agrego un contacto?";
            text = getString(R.string.for_add_contact_explication);
            imageID = R.drawable.ic_siju_icon_ajustes_14_contactamostrar_300px;
            dismiss = dismissTipListener;
        } else if (AppSettings.getInstance(this).isShowTipInvite() && action.equals("com.elvotra.siju.actions.invite_email")) {
            layoutId = R.id.notification_card_invite;
            title = "Invitar a un amigo";
            text = "Selecciona los amigos que aun no están en SIJÚ y le enviaremos a cada uno invitación por tí. " +
                    "Apenas te consumirá datos. ;)";
            // Only the invite card sets a background color; the others pass 0.
            bkgColor = ThemeColors.skyBlue;
            imageID = R.drawable.ic_siju_icon_chat_invitatasiju;
            dismiss = inviteTipListener;
        } else {
            this.tipContainer.removeAllViews();
            return;
        }
        // The chosen card is inflated into tipContainer together with the listener that records
        // its dismissal.
        NotificationCards.inflateCard(layoutId, this, AppSettings.getInstance(this),
                NotificationCards.NotificationType.TIP, imageID,
                title, text, bkgColor, container, dismiss, null);
        this.tipContainer.setVisibility(View.VISIBLE);
    }

    void onContactSelected(User contact) {
        Intent intent;
        // The new_contact row reports back through the result action new_contact_black, without
        // EMAILS.
        if (contact.email.equals("new_contact")) {
            intent = new Intent();
            intent.setAction("com.elvotra.siju.actions.new_contact_black");
            setResult(RESULT_OK, intent);
        } else if (contact.email.equals("search_contact")) {
            // Searching by phone opens a dialog and keeps the picker open, hence the early return.
            CodeDialog.createNoCallback(this, CodeDialog.InputType.BYPHONE, getText(R.string.search_contact_by_number).toString(),
                    "", new CodeDialog.NoCallback() {
                    });
            return;
        } else if (contact.email.equals("create_group")) {
            // Opens a second picker of this class to choose members; its answer arrives in
            // onActivityResult with request code 14 and is passed on to this picker's caller.
            intent = new Intent(this, ContactPickerActivity.class);
            intent.setAction("com.elvotra.siju.actions.create_group");
            intent.putExtra("SHOW_SUPPORT", false);
            intent.putExtra(IntentKeys.ExtraKeys.FROM_GROUP, false);
            startActivityForResult(intent, 14);
            return;
        } else if (editContact) {

            // Rows without a device contact id cannot be edited, so the tap is ignored and the
            // picker stays open.
            if (contact.contactID == null || contact.contactID == 0)
                return;

            // Opens the system contact editor for this contact; the extra asks the editor to close
            // after saving, and the picker finishes right after launching it.
            Intent iii = new Intent(Intent.ACTION_EDIT);
            iii.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.contactID));
            iii.putExtra("finishActivityOnSaveCompleted", true);
            startActivityForResult(iii, 15);
        } else {
            // Default: the tapped address comes back as a one-element EMAILS list.
            ArrayList<String> result = new ArrayList<>();
            result.add(contact.email);
            intent = new Intent();
            intent.putStringArrayListExtra("EMAILS", result);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Runs the ContactsAdapter filter on the text with noOp as the count callback; the cast needs
     * the adapter that onCreate attaches.
     */
    public void filterContacts(CharSequence query) {
        ((ContactsAdapter) contactList.getAdapter()).getFilter().filter(query, ContactPickerActivity::noOp);
    }

    /**
     * Without READ_CONTACTS this only requests it (code 9) and leaves the list empty.
     * onRequestPermissionsResult rebuilds the screen once granted, which calls this again.
     */
    public void loadContacts() {
        // The list is replaced before the permission check, so without the permission it stays
        // empty.
        contacts = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this
                    , new String[]{Manifest.permission.READ_CONTACTS}, 9);
        } else {

            com.github.tamir7.contacts.Query h = com.github.tamir7.contacts.Contacts.getQuery();

            try {
                // The contacts library query runs before ContactManager supplies the users that
                // fill the list.
                h.find();
                List<User> list = ContactManager.getInstance(this).getUsers();

                contacts.addAll(list);

                // Sorted with ContactComparator; onCreate adds the special rows only afterwards,
                // at the top.
                Collections.sort(contacts, ContactComparator.comparator);

                // The subtitle shows the count, e.g. 42 users give "42 contactos", while the title
                // set by handleIntent stays.
                setupToolbar("", contacts.size() + " contactos");

            } catch (Exception e) {
                e.printStackTrace();
                ChatUtils.showSnackbar("Ha ocurrido un error cargando los contactos", contentLayout);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Answer of the nested create_group picker: the member list is passed on with RESEND
            // false. The picker finishes either way, so a cancel reaches the caller as the default
            // cancelled result.
            case 14:
                if (resultCode == RESULT_OK) {
                    ArrayList<String> emails = data.getStringArrayListExtra("EMAILS");

                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("EMAILS", emails);
                    intent.putExtra("RESEND", false);
                    setResult(RESULT_OK, intent);
                }
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_picker);

        contacts = new ArrayList<>();
        contentLayout = findViewById(R.id.ll_content);
        startChatButton = findViewById(R.id.start_chat);
        chipsInput = findViewById(R.id.chips_input);
        chipsInput.setShowChipDetailed(false);
        tipContainer = findViewById(R.id.tip);
        startChatButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_chevron_right_black_24dp));
        // The chevron tint follows the theme: white when dark, black otherwise.
        startChatButton.setColorFilter(ContextCompat.getColor(this, AppSettings.getInstance(getApplicationContext()).isDarkTheme() ? android.R.color.white : android.R.color.black));
        // handleIntent must run before anything reads action; with a null action it has already
        // called finish(), so setup stops here.
        handleIntent();
        if (action == null) {
            return;
        }
        showTipCard();

        contactList = findViewById(R.id.contact_list);
        contactList.setVisibility(View.VISIBLE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(false);
        contactList.setLayoutManager(layoutManager);
        // Placeholder adapter with an empty list until the ContactsAdapter below is attached.
        contactList.setAdapter(new ConversationsAdapter(this, new ArrayList<>(), AppSettings.getInstance(this)));


        // Fills contacts at once, or requests READ_CONTACTS and leaves the list empty; the special
        // rows below are added in both cases.
        loadContacts();

        if (action.equals("com.elvotra.siju.actions.pick_contact")) {
            if (showNewContact)
                contacts.add(0, new User(this, getText(R.string.add_new_contact).toString(),
                        null, "new_contact"));
        } else if (action.equals("com.elvotra.siju.actions.start_chat")) {
            if (showSupport)
                contacts.add(0, ContactManager.getInstance(this).getUserByEmail("support@chat.example"));
            // startChat is true here, because handleIntent sets it from this same action, so the
            // assistant row is added; each row goes in at index 0, leaving create_group,
            // assistant, then support (if shown) at the top.
            if (startChat)
                contacts.add(0, ContactManager.getInstance(this).getUserByEmail("assistant@chat.example"));

            contacts.add(0, new User(this, getString(R.string.CreateRoom),
                    null, "create_group"));
        }

        startChatButton.setOnClickListener(this::onExitClicked);

        // Built on the same contacts list, including the rows just added.
        ContactsAdapter adapter = new ContactsAdapter(this, contacts, AppSettings.getInstance(this));

        contactList.setAdapter(adapter);
        adapter.setItemClickListener(contactClickListener);
        chipsInput.addChipsListener(new ChipsInput.ChipsListener() {

            @Override
            public void onChipAdded(com.pchmn.materialchips.model.ChipInterface chip, int newSize) {

            }

            @Override
            public void onTextChanged(CharSequence autoCompleteText) {
                if (autoCompleteText == null) return;
                // lastQuery lets onExitClicked use text that was typed but never made into a chip.
                lastQuery = autoCompleteText.toString();
                validateInput(autoCompleteText);
                filterContacts(autoCompleteText);
                ((ContactsAdapter) contactList.getAdapter()).setSearchQuery(autoCompleteText.toString());
            }

            @Override
            public void onChipRemoved(com.pchmn.materialchips.model.ChipInterface chip, int newSize) {

                // Removing the last chip disables the button; typed text is checked again only on
                // the next text change.
                if (newSize == 0) {
                    setConnected(false);
                }
                chipsInput.getDetailedChipView(chip).removeAllViews();
            }
        });
        // An empty filter makes the adapter start from the full list.
        filterContacts("");
    }

    @Override
    protected void onPause() {

        super.onPause();
        ChatUtils.hideKeyboard(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String
            permissions[], int[] grantResults) {
        // Code 9 is the READ_CONTACTS request from loadContacts: granting it rebuilds the activity
        // so onCreate loads the contacts, while refusing it closes the picker.
        if (requestCode == 9) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                recreate();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, which already took action from the intent; this puts back the saved
        // value.
        action = savedInstanceState.getString("action_storage_key");
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {

        outState.putString("action_storage_key", action);
        super.onSaveInstanceState(outState);
    }

}
