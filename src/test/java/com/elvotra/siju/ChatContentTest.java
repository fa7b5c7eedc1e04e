/*
 * Robolectric tests of each non-text content the chat sends: emoji, stickers, coloured cards,
 * voice notes, files, contacts, gallery pictures and camera pictures. Each test logs ANA in, opens
 * her chat with BETO, sends the item and lets runStartedServices deliver it, then checks the only
 * saved row. The test then closes her chat before logging BETO in, because the same app process
 * plays both accounts. As BETO it fetches mail with receive and checks the received row and how
 * the chat draws it. Two ContentProvider classes play the phone's contacts and media store for the
 * pickers.
 */
package com.elvotra.siju;

import static com.elvotra.siju.ChatTest.ANA;
import static com.elvotra.siju.ChatTest.BETO;
import static com.elvotra.siju.ChatTest.logIn;
import static com.elvotra.siju.ChatTest.onlyMessage;
import static com.elvotra.siju.ChatTest.openChat;
import static com.elvotra.siju.ChatTest.receive;
import static com.elvotra.siju.ChatTest.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elvotra.siju.optionchatactivity.OptionChatSheet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The chat screen's other kinds of content: each one sent from one account's chat and shown in the other's. */
@RunWith(RobolectricTestRunner.class)
public class ChatContentTest {

    @Before
    public void setUp() throws Exception {
        // The mail servers and accounts are prepared by ChatTest for every test in this class.
        ChatTest.startServers();
    }

    /** FileProvider keeps the folders of the first test that used it; each test has its own. */
    @org.junit.After
    public void forgetFileProviderRoots() {
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                androidx.core.content.FileProvider.class, "sCache")).clear();
    }

    /** Taps the input bar's button; the device's soft keyboard opens under the window, and the button's popup takes its place. */
    static PopupWindow openKeyboardPopup(ChatActivity chat, int button) {
        // When the chat asks for the soft keyboard, the decor view is laid out 600 pixels taller
        // and a global layout pass is sent. The view tree's listeners then see the changed size
        // before the popup is looked for.
        View decor = chat.getWindow().getDecorView();
        shadowOf(chat.getSystemService(InputMethodManager.class)).setSoftInputVisibilityHandler(visible -> {
            if (visible) {
                decor.layout(0, 0, decor.getWidth(), decor.getHeight() + 600);
                decor.getViewTreeObserver().dispatchOnGlobalLayout();
            }
        });
        chat.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is read from the application's shadow as the latest one shown, and the test
        // fails if the tap opened none.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        return popup;
    }

    /** Taps the emoji button; the device's soft keyboard opens under the window, and the emotion keyboard takes its place. */
    static PopupWindow openEmotionKeyboard(ChatActivity chat) {
        return openKeyboardPopup(chat, R.id.btn_chat_emoji);
    }

    /**
     * The newest row sits at the last adapter position. The list must already be laid out for its
     * view holder to exist.
     */
    static RecyclerView.ViewHolder lastRow(ChatActivity chat) {
        RecyclerView list = chat.findViewById(R.id.rv_messages);
        return list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1);
    }

    @Test
    public void emojiPickedFromTheEmojiKeyboardGoIntoTheTextAndOutAsAnEmojiMessage() throws Exception {
        logIn(ANA, "ana-pass");
        ActivityController<ChatActivity> anaChat = openChat(BETO);
        PopupWindow keyboard = openEmotionKeyboard(anaChat.get());
        ViewPager pages = keyboard.getContentView().findViewById(R.id.emotion_viewpager);
        // The emoji grid is found by position inside the first pager page, so a change to that
        // page's layout breaks this lookup.
        ViewGroup emojiPage = (ViewGroup) ((ViewGroup) pages.getChildAt(0)).getChildAt(0);
        GridView faces = (GridView) emojiPage.getChildAt(1);
        EditText input = anaChat.get().findViewById(R.id.et_chat_message);
        String first = ((com.elvotra.siju.stickers.emoji.model.Emoji) faces.getItemAtPosition(0)).getUnicode();
        String second = ((com.elvotra.siju.stickers.emoji.model.Emoji) faces.getItemAtPosition(1)).getUnicode();
        // Two taps put two emoji into the input, and backspace then removes the whole second one,
        // not just a part of it.
        faces.performItemClick(null, 0, 0);
        faces.performItemClick(null, 1, 1);
        assertEquals(first + second, input.getText().toString());
        keyboard.getContentView().findViewById(R.id.backspace).performClick();
        assertEquals(first, input.getText().toString());
        anaChat.get().findViewById(R.id.btn_chat_send).performClick();
        runStartedServices();
        assertEquals(first, onlyMessage(BETO).message);
        // ANA's chat is closed before logging in as BETO, so no screen of the old account is still
        // running.
        anaChat.pause().stop().destroy();

        logIn(BETO, "beto-pass");
        receive(com.elvotra.siju.AppSettings.getInstance(RuntimeEnvironment.getApplication()));
        ChatMessage received = onlyMessage(ANA);
        assertEquals(first, received.message);
        // The received row's type must match the emoji message type, not plain text.
        assertEquals(5, received.type);
    }

    @Test
    public void aStickerPickedFromTheStickerPanelArrivesAsAStickerRow() throws Exception {
        logIn(ANA, "ana-pass");
        ActivityController<ChatActivity> anaChat = openChat(BETO);
        PopupWindow keyboard = openEmotionKeyboard(anaChat.get());
        ViewPager stickerPages = keyboard.getContentView().findViewById(R.id.sticker_viewpager);
        // Page 1 of the sticker pager is shown and the looper is run, so the page's grid exists
        // before it is read.
        stickerPages.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        GridView pack = stickerPages.getChildAt(1).findViewById(R.id.Sticker_GridView);
        pack.performItemClick(null, 1, 1);
        runStartedServices();
        ChatMessage sent = onlyMessage(BETO);
        assertEquals(21, sent.type);
        // The sticker goes out by its code, not as an image. The same code comes back on the other
        // side and picks the drawable to show.
        assertEquals("pa02", sent.message);
        assertEquals(1, sent.state);
        anaChat.pause().stop().destroy();

        logIn(BETO, "beto-pass");
        receive(com.elvotra.siju.AppSettings.getInstance(RuntimeEnvironment.getApplication()));
        ChatMessage received = onlyMessage(ANA);
        assertEquals(21, received.type);
        assertEquals("pa02", received.message);
        ImageView sticker = lastRow(openChat(ANA).get()).itemView.findViewById(R.id.imageAttach);
        // The row's image must come from the sticker's drawable resource, which Robolectric
        // records as the resource it was created from.
        assertEquals(R.drawable.sticker_pa_triste, shadowOf(sticker.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aTextOnAColouredCardArrivesOnACardOfThatColour() throws Exception {
        sendOnACard("Feliz día");
    }

    @Test
    public void aCardTextWithQuotesAndLinesArrivesAsWritten() throws Exception {
        // Quotes and a line break must survive the trip through mail and come back unchanged.
        sendOnACard("Dijo \"ven\"\nmañana");
    }

    /** Opens the coloured card's sheet from the first row of the chat's extras. */
    private static void openCardSheet(ChatActivity chat) {
        // The card's sheet is the first row of the extras popup.
        PopupWindow options = openKeyboardPopup(chat, R.id.btn_chat_extras);
        RecyclerView rows = options.getContentView().findViewById(R.id.optionsRecycler);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sendOnACard(String text) throws Exception {
        logIn(ANA, "ana-pass");
        ActivityController<ChatActivity> anaChat = openChat(BETO);
        openCardSheet(anaChat.get());
        androidx.fragment.app.DialogFragment sheet = (androidx.fragment.app.DialogFragment)
                anaChat.get().getSupportFragmentManager().getFragments().get(0);
        View sheetView = sheet.getDialog().findViewById(R.id.suboptions);
        RecyclerView colours = sheetView.findViewById(R.id.colorsRecyclers);
        // The second colour is picked. The received card must be drawn in letter_tile_colors[1],
        // the same index.
        colours.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image).performClick();
        ((EditText) sheetView.findViewById(R.id.text)).setText(text);
        androidx.appcompat.widget.Toolbar toolbar = sheet.getDialog().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_send, 0);
        runStartedServices();
        int colour = anaChat.get().getResources().getIntArray(R.array.letter_tile_colors)[1];
        ChatMessage sent = onlyMessage(BETO);
        assertEquals(17, sent.type);
        assertEquals(1, sent.state);
        anaChat.pause().stop().destroy();

        logIn(BETO, "beto-pass");
        receive(com.elvotra.siju.AppSettings.getInstance(RuntimeEnvironment.getApplication()));
        ChatMessage received = onlyMessage(ANA);
        assertEquals(17, received.type);
        assertEquals(text, received.message);
        androidx.cardview.widget.CardView card = lastRow(openChat(ANA).get()).itemView.findViewById(R.id.cardView);
        assertEquals(colour, card.getCardBackgroundColor().getDefaultColor());
    }

    @Test
    public void aColouredCardsSheetMovesToTheTurnedScreenAndClosesWhenTheAppIsRestored() throws Exception {
        logIn(ANA, "ana-pass");
        ActivityController<ChatActivity> anaChat = openChat(BETO);
        openCardSheet(anaChat.get());
        anaChat.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.fragment.app.DialogFragment sheet = (androidx.fragment.app.DialogFragment)
                anaChat.get().getSupportFragmentManager().getFragments().get(0);
        // After the turn, the sheet's views must belong to the new activity and not to the
        // destroyed one.
        assertSame(anaChat.get(), sheet.getDialog().findViewById(R.id.text).getContext());

        // With OptionChatSheet's statics cleared, the restored chat must not show the sheet again.
        anaChat = AssistantTest.restoredAfterProcessDeath(anaChat, OptionChatSheet.class);
        assertTrue(anaChat.get().getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof OptionChatSheet));
    }

    @Test
    public void aVoiceNoteRecordedInTheChatArrivesAndPlays() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Voice notes go to external storage, so it is reported as mounted and the permissions are
        // granted first.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        logIn(ANA, "ana-pass");
        ActivityController<ChatActivity> anaChat = openChat(BETO);
        View record = anaChat.get().findViewById(R.id.btn_chat_send);
        // Pressing the send button with an empty input starts recording. The test then waits until
        // the private recorder reports the recording state.
        record.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        RecordingManager recording = org.robolectric.util.ReflectionHelpers.getField(anaChat.get(), "recordingManager");
        ChatTest.waitFor(() -> {
            android.media.MediaRecorder recorder = org.robolectric.util.ReflectionHelpers.getField(recording, "recorder");
            return recorder != null && shadowOf(recorder).getState() == org.robolectric.shadows.ShadowMediaRecorder.STATE_RECORDING;
        });
        // The microphone: three seconds of AMR audio in the recorder's file.
        byte[] audio = new byte[3 * 1000];
        System.arraycopy("#!AMR\n".getBytes(), 0, audio, 0, 6);
        java.nio.file.Files.write(java.nio.file.Paths.get((String) org.robolectric.util.ReflectionHelpers.getField(recording, "filePath")), audio);
        // Three seconds of looper time let the recording timer reach 00:03 before the button is
        // released with an event at 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        record.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 3000, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(((android.widget.TextView) anaChat.get().findViewById(R.id.txtSize)).getText().toString().startsWith("00:03"));
        // A click after the release sends the recorded note.
        record.performClick();
        runStartedServices();
        ChatMessage sent = onlyMessage(BETO);
        assertEquals(6, sent.type);
        assertEquals(1, sent.state);
        anaChat.pause().stop().destroy();

        logIn(BETO, "beto-pass");
        receive(com.elvotra.siju.AppSettings.getInstance(RuntimeEnvironment.getApplication()));
        ChatMessage received = onlyMessage(ANA);
        assertEquals(6, received.type);
        assertTrue(received.attachmentPath.startsWith(StorageUtils.getAudioDir()));
        // The received file must sit under the audio folder and hold exactly the bytes that were
        // recorded.
        assertTrue(java.util.Arrays.equals(audio, java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(received.attachmentPath))));
        // ShadowMediaPlayer has to know a data source before it will prepare it. Here it gets 3000
        // ms of length and no preparation delay, so play starts at once.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(received.attachmentPath),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        ActivityController<ChatActivity> betoChat = openChat(ANA);
        lastRow(betoChat.get()).itemView.findViewById(R.id.playPause).performClick();
        assertTrue(betoChat.get().mediaPlayer.isPlaying());
    }

    @Test
    public void aFileAttachedInTheChatArrivesSavedWithItsName() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "factura.pdf");
        byte[] content = "%PDF-1.4 factura de prueba".getBytes();
        java.nio.file.Files.write(file.toPath(), content);
        logIn(ANA, "ana-pass");
        ActivityController<ChatActivity> anaChat = openChat(BETO);
        PopupWindow options = openKeyboardPopup(anaChat.get(), R.id.btn_chat_extras);
        RecyclerView rows = options.getContentView().findViewById(R.id.optionsRecycler);
        // Row 2 of the extras picks a file. The app starts a chooser whose EXTRA_INTENT asks for
        // ACTION_GET_CONTENT.
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(anaChat.get()).getNextStartedActivityForResult();
        assertEquals(android.content.Intent.ACTION_GET_CONTENT,
                ((android.content.Intent) pick.intent.getParcelableExtra(android.content.Intent.EXTRA_INTENT)).getAction());
        // The pick's answer is fed back as RESULT_OK with the file's URI, as the picker would
        // return it.
        shadowOf(anaChat.get()).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        runStartedServices();
        ChatMessage sent = onlyMessage(BETO);
        assertEquals(14, sent.type);
        assertEquals(1, sent.state);
        anaChat.pause().stop().destroy();

        logIn(BETO, "beto-pass");
        receive(com.elvotra.siju.AppSettings.getInstance(RuntimeEnvironment.getApplication()));
        ChatMessage received = onlyMessage(ANA);
        assertEquals(14, received.type);
        // The receiver saves the file in the attachments folder under its original name, and the
        // row shows that name.
        assertEquals(new java.io.File(StorageUtils.getAttachmentsDir(), "factura.pdf").getPath(), received.attachmentPath);
        assertTrue(java.util.Arrays.equals(content, java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(received.attachmentPath))));
        android.widget.TextView name = lastRow(openChat(ANA).get()).itemView.findViewById(R.id.title);
        assertEquals("factura.pdf", name.getText().toString());
    }

    /** The phone's contacts app: one contact, Carla Pérez, and her vCard. */
    public static class PhoneContacts extends android.content.ContentProvider {
        /**
         * The vCard that openFile serves. The received attachment is compared with it byte for
         * byte.
         */
        static final String VCARD = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Carla Pérez\r\nEMAIL:carla@nauta.cu\r\nEND:VCARD\r\n";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers every query with one row. The lookup-key column gets the key openFile
            // accepts, and every other requested column gets the contact's name.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = projection[i].equals(android.provider.ContactsContract.Contacts.LOOKUP_KEY) ? "carla-key" : "Carla Pérez";
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
            // Only the lookup key of the single contact opens. Any other key fails as a missing
            // file.
            if (!uri.getLastPathSegment().equals("carla-key")) {
                throw new java.io.FileNotFoundException(uri.toString());
            }
            try {
                // The vCard is written to a temporary file so that a read-only descriptor can be
                // handed back.
                java.io.File file = java.io.File.createTempFile("carla", ".vcf");
                java.nio.file.Files.write(file.toPath(), VCARD.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.IOException e) {
                // The IOException is rethrown as FileNotFoundException because that is the only
                // checked exception openFile may throw.
                throw new java.io.FileNotFoundException(e.getMessage());
            }
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aContactPickedInTheChatArrivesAsAContactCard() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Registered under the contacts authority, so the app's resolver queries and reads for
        // contacts reach PhoneContacts.
        org.robolectric.Robolectric.setupContentProvider(PhoneContacts.class, android.provider.ContactsContract.AUTHORITY);
        logIn(ANA, "ana-pass");
        ActivityController<ChatActivity> anaChat = openChat(BETO);
        PopupWindow options = openKeyboardPopup(anaChat.get(), R.id.btn_chat_extras);
        RecyclerView rows = options.getContentView().findViewById(R.id.optionsRecycler);
        // Row 1 of the extras opens the contact picker with ACTION_PICK. The answer is a contact
        // URI with id 7, and the provider accepts any id.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(anaChat.get()).getNextStartedActivityForResult();
        assertEquals(android.content.Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(anaChat.get()).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new android.content.Intent()
                .setData(android.content.ContentUris.withAppendedId(android.provider.ContactsContract.Contacts.CONTENT_URI, 7)));
        runStartedServices();
        ChatMessage sent = onlyMessage(BETO);
        assertEquals(4, sent.type);
        assertEquals(1, sent.state);
        anaChat.pause().stop().destroy();

        logIn(BETO, "beto-pass");
        receive(com.elvotra.siju.AppSettings.getInstance(RuntimeEnvironment.getApplication()));
        ChatMessage received = onlyMessage(ANA);
        assertEquals(4, received.type);
        // The received attachment must be the provider's vCard, and the row shows the contact's
        // name taken from it.
        assertEquals(PhoneContacts.VCARD, new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get(received.attachmentPath)), java.nio.charset.StandardCharsets.UTF_8));
        android.widget.TextView name = lastRow(openChat(ANA).get()).itemView.findViewById(R.id.label);
        assertEquals("Carla Pérez", name.getText().toString());
    }

    /** The phone's media store: one picture taken with the camera. */
    public static class PhoneMedia extends PhoneContacts {
        /**
         * The file that query reports. It is static because Robolectric builds the provider
         * itself, so the test sets it before registering the provider.
         */
        static java.io.File picture;

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row: the DATA column holds the picture's path, and every other requested column
            // holds "1".
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = projection[i].equals(android.provider.MediaStore.Images.Media.DATA) ? picture.getPath() : "1";
            }
            cursor.addRow(row);
            return cursor;
        }
    }

    @Test
    public void aPictureOfTheGalleryStripArrivesAsAPictureThatOpens() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        PhoneMedia.picture = new java.io.File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "IMG_0001.jpg");
        byte[] jpeg = new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 0x10, 'J', 'F', 'I', 'F'};
        java.nio.file.Files.write(PhoneMedia.picture.toPath(), jpeg);
        // Registered under the media store authority, so the extras popup's picture strip lists
        // this one picture.
        org.robolectric.Robolectric.setupContentProvider(PhoneMedia.class, android.provider.MediaStore.AUTHORITY);
        logIn(ANA, "ana-pass");
        ActivityController<ChatActivity> anaChat = openChat(BETO);
        PopupWindow options = openKeyboardPopup(anaChat.get(), R.id.btn_chat_extras);
        RecyclerView strip = options.getContentView().findViewById(R.id.imagesRecycler);
        // Tapping the strip's first picture sends it directly, without a picker.
        strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image).performClick();
        runStartedServices();
        ChatMessage sent = onlyMessage(BETO);
        assertEquals(2, sent.type);
        assertEquals(1, sent.state);
        anaChat.pause().stop().destroy();

        logIn(BETO, "beto-pass");
        receive(com.elvotra.siju.AppSettings.getInstance(RuntimeEnvironment.getApplication()));
        ChatMessage received = onlyMessage(ANA);
        assertEquals(2, received.type);
        assertTrue(java.util.Arrays.equals(jpeg, java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(received.attachmentPath))));
        ChatActivity betoChat = openChat(ANA).get();
        lastRow(betoChat).itemView.findViewById(R.id.imageAttach).performClick();
        android.content.Intent opened = shadowOf(betoChat).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, opened.getAction());
        assertEquals("image/*", opened.getType());
    }
    @Test
    public void aPictureTakenWithTheChatsCameraArrivesAsAPicture() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A back camera is registered at index 0 so that CameraActivity finds a camera to open.
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        logIn(ANA, "ana-pass");
        ActivityController<ChatActivity> anaChat = openChat(BETO);
        anaChat.get().findViewById(R.id.btn_chat_camera).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult toCamera = shadowOf(anaChat.get()).getNextStartedActivityForResult();
        com.elvotra.siju.Camera.CameraActivity camera = org.robolectric.Robolectric.buildActivity(
                com.elvotra.siju.Camera.CameraActivity.class, toCamera.intent).setup().get();
        // The capture starts ImagePreviewActivity for a result, and apply in the preview ends it.
        camera.findViewById(R.id.btn_capture).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult toPreview = shadowOf(camera).getNextStartedActivityForResult();
        com.elvotra.siju.Camera.ImagePreviewActivity preview = org.robolectric.Robolectric.buildActivity(
                com.elvotra.siju.Camera.ImagePreviewActivity.class, toPreview.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        preview.findViewById(R.id.button_apply).performClick();
        // The results go back in reverse order: first the preview's result into the camera, then
        // the camera's result into the chat, which sends the picture.
        shadowOf(camera).receiveResult(toPreview.intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        shadowOf(anaChat.get()).receiveResult(toCamera.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        runStartedServices();
        ChatMessage sent = onlyMessage(BETO);
        assertEquals(2, sent.type);
        assertEquals(1, sent.state);
        // The bytes the chat sent are read before the account changes, to compare them with what
        // arrives.
        byte[] taken = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(sent.attachmentPath));
        anaChat.pause().stop().destroy();

        logIn(BETO, "beto-pass");
        receive(com.elvotra.siju.AppSettings.getInstance(RuntimeEnvironment.getApplication()));
        ChatMessage received = onlyMessage(ANA);
        assertEquals(2, received.type);
        assertTrue(java.util.Arrays.equals(taken, java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(received.attachmentPath))));
    }
}
