/*
 * Keeps an IMAP connection to the account's mailbox open in the background and turns new mail into
 * chat messages. onStartCommand, once per instance, starts a worker thread. The worker connects,
 * sweeps the confirmations folder and the last month of unreviewed inbox mail through
 * processMessages, then waits on IMAP IDLE or polls. Three timers resend pending items every 5
 * minutes, restart an ended worker every 30 seconds, and close and rebuild the connection every 10
 * minutes. Handled mail is marked with a custom reviewFlag keyword. The static folder fields are
 * set both by the worker and by fetchMessage, and setMessageFlag acts on whichever was set last.
 */
package com.elvotra.siju;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.elvotra.siju.ProvidersEmails.GmailManager;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.event.MessageCountAdapter;
import javax.mail.event.MessageCountEvent;
import javax.mail.internet.InternetAddress;
import javax.mail.search.AndTerm;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.ReceivedDateTerm;

public class SijuMailService extends Service {

    /**
     * Store and folder of the worker connection: connectImap replaces store and runIdleLoop
     * replaces folder, while the renew timer and the teardown branch close them from other
     * threads.
     */
    private Store store;
    private Properties properties;

    private Folder folder;
    /**
     * Shared with the static helpers: whichever of runIdleLoop or fetchMessage ran last decides
     * which open folder setMessageFlag uses for NEW_MESSAGES.
     */
    public static UIDFolder inboxFolder ;
    public static UIDFolder confirmationsFolder ;

    /**
     * Custom IMAP keyword flags: a message with reviewFlag is left out of later searches, and one
     * with downloadedPartialFlag is left out of the inbox sweep.
     */
    public static Flags reviewFlag = new Flags("SIJU_REVIEW");
    public static Flags downloadedPartialFlag = new Flags("SIJU_DOWNLOADED_PARTIAL");

    private String tag = SijuMailService.class.getSimpleName();
    /**
     * Only one worker is allowed alive at a time through startIdle; started limits
     * onStartCommand's setup to a single run per instance.
     */
    private Thread idleThread = null;
    private boolean started = false;
    /** Mirrors started for callers outside the service instance. */
    public static boolean isRunning = false;

    /**
     * Inbox sweep terms: no reviewFlag, no \Deleted and no downloadedPartialFlag.
     */
    private FlagTerm notReviewTerm = new FlagTerm(new Flags(reviewFlag), false);
    private FlagTerm notDeletedTerm = new FlagTerm(new Flags(Flags.Flag.DELETED), false);
    private FlagTerm notDownloadedTerm = new FlagTerm(new Flags(downloadedPartialFlag), false);


    /**
     * The store of the last fetchMessage. Its message is read after that call returns, so the
     * store stays open until the next fetch has opened its folder.
     */
    private static Store fetchStore;

    /**
     * Opens its own session and store on each call rather than the worker's, points the matching
     * static folder at the folder it opens, and looks the message up by UID; any exception, a
     * failed connect included, yields null.
     */
    public static Message fetchMessage(AppSettings settings, Long messageUid, String folderName, GmailManager.WatchType watchType) {
        Message message = null;
        try {
            Session session = Session.getInstance(settings.buildImapProperties());
            session.setDebug(false);
            Store store = session.getStore("imap");
            if (!store.isConnected()) {
                connect(store, settings);
            }
            Folder folder = store.getFolder(folderName(settings, watchType));

            if (folder == null) {
                return null;
            } else {
                if (watchType == GmailManager.WatchType.NEW_MESSAGES) {
                    inboxFolder = (UIDFolder) folder;
                } else {
                    confirmationsFolder = (UIDFolder) folder;
                }
                folder.open(Folder.READ_WRITE);
                Store previous = fetchStore;
                fetchStore = store;
                if (previous != null) previous.close();

                // offline is cleared once a fetch has opened its folder, as the worker does after
                // opening the inbox.
                offline = false;
                // getMessageByUID gives null when no message has that UID, and that null is
                // returned to the caller.
                message = watchType == GmailManager.WatchType.NEW_MESSAGES ?  inboxFolder.getMessageByUID(messageUid) : confirmationsFolder.getMessageByUID(messageUid);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return message;
    }

    /**
     * A password (Nauta) account signs in to its own IMAP server (host and port from
     * buildImapProperties) with its password; a Gmail account to imap.gmail.com with the OAuth token.
     */
    private static void connect(Store store, AppSettings settings) throws MessagingException {
        if (settings.isNautaAccount()) {
            store.connect(settings.getEmail(), settings.getPassword());
        } else {
            store.connect("imap.gmail.com", settings.getEmail(), SijuApplication.getInstance().auth.getToken());
        }
    }

    /**
     * The folder a watch reads: new chat mail of a password account is in its own mailbox
     * (MainActivity.IB(), as for the other mailbox tasks of these accounts); a Gmail account's is
     * under the app's labels.
     */
    private static String folderName(AppSettings settings, GmailManager.WatchType watchType) {
        if (watchType == GmailManager.WatchType.NEW_MESSAGES) {
            return settings.isNautaAccount() ? MainActivity.IB() : GmailManager.appLabel;
        }
        return GmailManager.confirmationsLabel;
    }

    /**
     * Set by connectImap and read by checkConfirmations and runIdleLoop, so connectImap has to run
     * before either uses it.
     */
    AppSettings settings;
    public static String lastError = "";

    /**
     * Set true by connectImap and back to false only once runIdleLoop has the inbox open, so a
     * failed connection leaves it true.
     */
    public static boolean connecting = false;
    private Session session;
    TimerTask reviewTask;
    TimerTask syncTask;
    TimerTask renewTask;

    private ContactSyncer syncer;

    private ContactManager contactManager;

    /**
     * Repeated calls reach onStartCommand, which does nothing after the first.
     */
    public static void start(Context context) {
        context.startService(new Intent(context, SijuMailService.class));
    }

    /**
     * A mail that is not a chat line, reached through the Gmail API path. Unlike the IMAP path
     * there is no IMAP message to mark reviewed, so nothing is left to record.
     */
    public static void skipMessage(Context context) {
        Log.d("SijuMailService", "skipMessage");
    }

    /**
     * onStartCommand never reads the intent, so once the service has started this start only
     * returns START_STICKY.
     */
    public static void sendResetIdle(Context context) {
        Intent i = new Intent(context, SijuMailService.class);
        i.setAction("com.elvotra.siju.actions.action_reset_idle");
        context.startService(i);
    }




    /**
     * Runs only for active or trial accounts. On the first run every message is only marked
     * reviewed, so the existing backlog is never imported. Later runs mark senderless, blacklisted
     * and already logged messages reviewed. Of the rest, chat messages go to processEmailContent
     * and the others get reviewFlag. Every message that gets that far is saved to MessageLog by
     * UID, which is what existsWithUid checks on later passes.
     */
    private void processMessages(AppSettings settings, Message[] messages, GmailManager.WatchType watchType, Folder folder) {
        if (settings.isAccountActive() || settings.isTrialActive()) {

            // While the stored firstTime is true, the whole batch is flagged reviewed without
            // reading any content.
            Boolean isFirstTime = PrefKeys.PrefReader.getBoolean(SijuMailService.this, "firstTime");
            // Only a pass for an active or trial account resets the error count that
            // onConnectionError raises.
            failureCount = 0;

            if (!isFirstTime) {

                // Each message is put in peek mode so that reading its content below does not set
                // \Seen on the server.
                for (Message message : messages) {

                    ((IMAPMessage) message).setPeek(true);

                    if (!message.isExpunged())
                        try {
                            List<String> contacts = new ArrayList<>();
                            Address[] from = message.getFrom();

                            // A message with no From address can't be tied to a contact, so it is
                            // only flagged reviewed.
                            if (from == null || from.length <= 0) {
                                message.setFlags(reviewFlag, true);
                                continue;
                            }

                            for (Address item : from) {
                                contacts.add(((InternetAddress) item).toUnicodeString().replaceAll("\"", "\\\""));
                            }

                            // Only the first sender is checked against the blacklist.
                            if (contactManager.isEmailBlacklisted(((InternetAddress) from[0]).getAddress())) {
                                message.setFlags(reviewFlag, true);
                                continue;
                            }


                            // The UID comes from the message's own folder, so in the confirmations
                            // sweep it is a confirmations-folder UID, and MessageLog stores it the
                            // same way whatever the folder.
                            long messageUID = ((UIDFolder) message.getFolder()).getUID(message);

                            // A UID already logged was handled on an earlier pass; flagging it now
                            // keeps it out of the next search.
                            if (MessageLog.existsWithUid(messageUID)) {
                                Log.d(tag, "existMessage " + messageUID);
                                message.setFlags(watchType==GmailManager.WatchType.CONFIRMATIONS ? reviewFlag : reviewFlag, true);
                                continue;
                            }


                            String recipientsTo = "";
                            Address[] recipients = message.getRecipients(Message.RecipientType.TO);
                            // Only the first To address is passed on; with no To header it stays
                            // empty.
                            if (recipients != null && recipients.length > 0) recipientsTo = ((InternetAddress) recipients[0]).getAddress();

                            Object content = message.getContent();
                            // Reading content downloads the body; an IOException here is caught
                            // below and the message gets no log entry.
                            String mimeMessage = MessagingController.getInstance(SijuMailService.this, settings).getTextFromMessage(message, content);

                            String inRepTo = "";
                            try {
                                String[] inReplyTo = message.getHeader("In-Reply-To");
                                // Only the first In-Reply-To value is used; a header error leaves
                                // it empty.
                                if (inReplyTo != null && inReplyTo[0].length() > 0) {
                                    inRepTo = inReplyTo[0];
                                }

                            } catch (MessagingException e) {
                                e.printStackTrace();
                            }
                            // The chat test uses the body, first sender, first recipient and
                            // reply-to header; chat messages get no reviewFlag here and go on with
                            // their UID.
                            if (MessagingController.getInstance(SijuMailService.this, settings).isSIJUChat(mimeMessage, ((InternetAddress)from[0]).getAddress(), recipientsTo, inRepTo, false)) {

                                MessagingController.getInstance(SijuMailService.this, settings).processEmailContent(settings, mimeMessage, message, messageUID, "", (InternetAddress)from[0], true);
                            } else {
                                try {
                                    message.setFlags(reviewFlag, true);
                                } catch (MessagingException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Sorting first makes the same senders in any order give one string,
                            // e.g. [b, a] becomes "a,b".
                            Collections.sort(contacts);
                            String sortedContacts = TextUtils.join(",", contacts);

                            long dateMessage = 0;

                            // A message with no sent date is logged with time 0.
                            if (message.getSentDate()!=null) {
                                dateMessage = message.getSentDate().getTime();
                            }

                            // Chat and non-chat messages both reach this point and are logged; an
                            // earlier MessagingException or IOException skips the log for that
                            // message only.
                            MessageLog mLog = new MessageLog(sortedContacts, message.getSubject(), dateMessage, messageUID, message.getSize());
                            mLog.save();

                        } catch (MessagingException | IOException e) {
                            e.printStackTrace();
                        } catch (Throwable t) {
                            throw t;
                        }
                }

            } else {

                // First-run branch: every message gets reviewFlag and its content is never read,
                // so nothing is imported.
                for (Message message : messages) {
                    try {
                        List<String> contacts = new ArrayList<>();
                        Address[] from = message.getFrom();

                        if (from != null && from.length > 0) {
                            for (Address item : from) {
                                contacts.add(((InternetAddress) item).toUnicodeString().replaceAll("\"","\\\""));
                            }
                        }

                        message.setFlags(reviewFlag, true);

                    } catch (MessagingException me) {
                        me.printStackTrace();
                    }
                }

                // Only the inbox watch clears firstTime; runIdleLoop sweeps confirmations before
                // the inbox, so on the first connection both backlogs are flagged before it is
                // cleared.
                if (watchType.equals(GmailManager.WatchType.NEW_MESSAGES)) {
                    PrefKeys.PrefReader.putBoolean(getApplicationContext(), "firstTime", false);
                }
            }

            try {
                // Removes messages marked \Deleted; a failure is only logged.
                folder.expunge();
            } catch (MessagingException me) {
                me.printStackTrace();
            }
        } else {
            // An inactive account sets no flags, so its messages stay unreviewed and match later
            // searches while they are within the date range.
            Log.d(tag, "New Messages");
        }

    }

    private void startIdle(Boolean blocking) {
        Log.d(tag, "Idle");
        // A new worker is made only when none is alive, so the review timer's call every 30
        // seconds does nothing while the loop runs and restarts it once it has ended.
        if (idleThread == null || !idleThread.isAlive()) {
            idleThread = new Thread(() -> runIdleLoop(blocking));
            idleThread.start();
        }
    }

    /**
     * The inbox folder is used as found, while a closed confirmations folder, as
     * checkConfirmations leaves it, is reopened first; false means the needed static folder was
     * never set or a MessagingException occurred.
     */
    public static boolean setMessageFlag(Long messageUid, Flags.Flag flag, boolean value, GmailManager.WatchType watchType) {
        try {
            if (watchType== GmailManager.WatchType.NEW_MESSAGES && inboxFolder!=null) {
                Message message = inboxFolder.getMessageByUID(messageUid);
                message.setFlag(flag, value);
            } else if (watchType == GmailManager.WatchType.CONFIRMATIONS && confirmationsFolder!=null) {
                if (!((Folder) confirmationsFolder).isOpen())
                    ((Folder) confirmationsFolder).open(Folder.READ_WRITE);
                Message message = confirmationsFolder.getMessageByUID(messageUid);
                message.setFlag(flag, value);
            } else return false;
        } catch (MessagingException me) {
            me.printStackTrace();
            return false;
        }
        return true;
    }


    private void startSyncTimer() {

        // Cancelling the old task first keeps this method from leaving two sync tasks running.
        if (syncTask!=null)
            syncTask.cancel();

        syncTask = new TimerTask() {

            private void syncNow() {
                AppSettings settings = AppSettings.getInstance(getApplicationContext());

                MessagingController.getInstance(SijuMailService.this ,settings).sendPending(settings, pendingFlag, false, null);
            }

            public void run() {
                // Each tick runs sendPending on its own thread, so network work never holds the
                // timer thread and a slow send can overlap the next tick.
                Thread thread = new Thread(this::syncNow);
                thread.start();
            }
        };

        // Runs at once, then every 1000 * 60 * 5 = 300000 ms, on a new Timer thread.
        new Timer().schedule(syncTask, 0, 1000 * 60 * 5);
    }

    /**
     * Passed unchanged to sendPending on each sync tick.
     */
    public boolean pendingFlag=false;

    private void runIdleLoop(Boolean blocking) {


        try {

            // true runs the worker; false closes the folder and store, as onDestroy asks.
            if (blocking) {


                // Without a subscription or time offer the worker ends at once, and each review
                // tick starts it only to end again until one is active.
                if (!AppSettings.getInstance(this).isSuscribed() && !AppSettings.getInstance(this).isTimeOffer()) return;

                connectImap();
                // Confirmations are swept and closed before the inbox is opened;
                // checkConfirmations uses the store and settings that connectImap just set.
                checkConfirmations();

                folder = store.getFolder(folderName(settings, GmailManager.WatchType.NEW_MESSAGES));
                // A missing inbox counts as a connection error: the store is closed and the worker
                // ends, leaving the review timer to retry.
                if (folder == null || !folder.exists()) {
                    onConnectionError();
                    syncer.notifyError(SijuMailService.class, getApplicationContext(), "error");
                    store.close();
                    return;
                }

                inboxFolder = (UIDFolder) folder;
                folder.open(Folder.READ_WRITE);

                offline = false;
                connecting = false;

                syncer.notifyConnected(getApplicationContext());


                // Only mail received in the last month is swept, e.g. a run on the 15th looks back
                // to the 15th of the month before.
                Calendar c = Calendar.getInstance();
                c.add(Calendar.MONTH, -1);

                java.util.Date date = new Date(c.getTimeInMillis());
                ReceivedDateTerm lastMonth = new ReceivedDateTerm(ComparisonTerm.GE, date);

                AndTerm f0 = new AndTerm(notReviewTerm, notDeletedTerm);
                AndTerm f1 = new AndTerm(f0,  notDownloadedTerm);
                AndTerm andTerm = new AndTerm(f1, lastMonth);

                // A message must match all four terms: not reviewed, not deleted, not partly
                // downloaded, and received on or after that date.
                Message[] messages = folder.search(andTerm);
                processMessages(settings, messages, GmailManager.WatchType.NEW_MESSAGES, folder);

                try {
                    folder.expunge();
                } catch (MessagingException me) {
                    me.printStackTrace();
                }

                // Registered after the sweep, so mail the server reports while idling or polling
                // goes through the same processMessages path.
                folder.addMessageCountListener(new MessageCountAdapter() {
                    @Override
                    public void messagesAdded(MessageCountEvent event) {

                        syncer.notifyConnected(getApplicationContext());
                        Message[] messages = event.getMessages();
                        AppSettings settings = AppSettings.getInstance(getApplicationContext());

                        processMessages(settings, messages, GmailManager.WatchType.NEW_MESSAGES, folder);

                    }
                });


                    // 180000 ms, three minutes between polls when IDLE can't be used.
                    int serverFolderPushTimeoutMillis = Integer.parseInt("180000");
                    boolean canPush = false;

                    // One IDLE attempt decides the mode: if it returns, IDLE is used from then on;
                    // any MessagingException other than a closed folder switches to polling.
                    try {
                        if (folder instanceof IMAPFolder) {
                            ((IMAPFolder) folder).idle();
                            canPush = true;
                        }
                    } catch (FolderClosedException fce) {
                        // A closed folder is counted here and rethrown to the outer catch.
                        onConnectionError();
                        throw fce;
                    } catch (MessagingException e) {
                    }

                    // Use IMAP IDLE when it works, otherwise poll the folder periodically
                    while (true) {
                        // The loop has no exit; it ends only by an exception, such as an
                        // interrupted sleep or a closed folder after the renew timer closes the
                        // store.
                        if (!canPush || !(folder instanceof IMAPFolder)) {
                            Thread.sleep(serverFolderPushTimeoutMillis);
                            // A message-count request lets the listener see mail that arrived
                            // since the last poll.
                            folder.getMessageCount();
                        } else {
                            ((IMAPFolder) folder).idle();
                        }
                    }
            } else {
                // close(true) expunges \Deleted messages as the inbox closes.
                if (folder != null) {

                    if (folder.isOpen())
                        folder.close(true);
                }

                if (store != null) {
                    if (store.isConnected())
                        store.close();
                }

                if (idleThread != null) {
                    idleThread.interrupt();
                }



            }
        } catch (Exception e) {
            // Any failure, the interrupt that ends polling included, is reported as a connection
            // error and passed to the syncer.
            Log.d(tag, "Exception " +e.getMessage());
            onConnectionError();
            syncer.notifyError(SijuMailService.class, getApplicationContext(), e.getMessage());
        }
    }

    /**
     * Set by onDestroy so timer ticks still running stop starting new workers.
     */
    public boolean destroyed = false;

    private void startReviewTimer() {

        if (reviewTask!=null) {
            reviewTask.cancel();
        }

        reviewTask = new TimerTask() {
            @Override
            public void run() {
                Log.d(tag, "timerReviewConnection");
                if (!destroyed)
                    startIdle(true);
            }
        };

        // First run after 15000 ms, then every 30000 ms.
        new Timer().schedule(reviewTask, 15000, 30000);
    }

    private void startRenewTimer() {

        if (renewTask!=null)
            renewTask.cancel();

        renewTask = new TimerTask() {

            public void run() {
                Log.d(tag, "timerRenewConnection");
                try {
                    // Closing the store and interrupting the worker makes its IDLE or sleep fail
                    // and end through its catch; the startIdle below starts a new worker if the
                    // old one has stopped by then, otherwise the review timer does later.
                    if (folder != null) {
                        if (folder.isOpen())
                            folder.close(true);
                    }

                    if (store != null) {
                        if (store.isConnected())
                            store.close();
                    }

                    if (idleThread != null)
                        idleThread.interrupt();
                } catch(Exception e) {e.printStackTrace();}

                if (!destroyed)
                    startIdle(true);
            }
        };

        // Runs at once and then every 600000 ms, ten minutes, so its first run follows directly on
        // onStartCommand's own startIdle.
        new Timer().schedule(renewTask, 0, 1000 * 60 * 10);
    }



    /**
     * Shared by the static fetch path and the worker: set from connectivity at start and by
     * errors, cleared when a folder opens.
     */
    private static boolean offline = false;

    /**
     * Sweeps the confirmations folder once per worker start: each message without reviewFlag or
     * \Deleted goes through processMessages, then close(true) expunges; an error is only logged
     * and the worker goes on to the inbox.
     */
    private void checkConfirmations() {
        try {
            Folder folderConfirmations = store.getFolder(GmailManager.confirmationsLabel);
            confirmationsFolder = (UIDFolder) folderConfirmations;
            folderConfirmations.open(Folder.READ_WRITE);

            Flags flagsReview = new Flags(reviewFlag);
            FlagTerm spFlag = new FlagTerm(flagsReview, false);
            Flags flags = new Flags(Flags.Flag.DELETED);
            FlagTerm notReviewTerm = new FlagTerm(flags, false);
            AndTerm and = new AndTerm(spFlag, notReviewTerm);
            // The search is given every message in the folder, so unlike the inbox sweep it has no
            // date limit.
            Message[] remoteMessages = folderConfirmations.getMessages();
            Message[] messages = folderConfirmations.search(and, remoteMessages);
            processMessages(settings, messages, GmailManager.WatchType.CONFIRMATIONS, folderConfirmations);
            Log.d(tag, "folderConfirmations.close");
            folderConfirmations.close(true);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts connection errors since the last processMessages pass of an active account, which
     * resets it.
     */
    private int failureCount = 0;

    /**
     * Called on the worker's own thread, it interrupts and clears idleThread so startIdle will
     * create a new one.
     */
    private void onConnectionError() {
        folder = null;
        offline = true;
        failureCount+=1;
        stopIdleThread();
    }


    /**
     * idleThread is cleared only when it was alive; an ended thread stays referenced until
     * startIdle replaces it.
     */
    private void stopIdleThread() {
        if (idleThread != null && idleThread.isAlive()) {
            idleThread.interrupt();
            idleThread = null;
        }

    }


    /**
     * A new Session is built from the current properties on every call. Connection errors are
     * only logged here, and the caller meets them on its next folder call.
     */
    public void connectImap() {
        settings = AppSettings.getInstance(getApplicationContext());
        properties = settings.buildImapProperties();
        // A new store replaces the old one on each call; closing the old one is left to the renew
        // timer and the teardown branch.
        session = Session.getInstance(properties, null);

        try {
            store = session.getStore("imap");
            connecting = true;

            syncer.notifyStatus(getApplicationContext(), "Conectando...");

            if (!store.isConnected()) {
                connect(store, settings);
            }
        } catch (MessagingException e) {
            e.printStackTrace();
        }
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(tag, "onDestroy");
        isRunning = false;

        try {
            // destroyed is set first so a timer tick already running won't start a new worker.
            destroyed = true;
            if (syncTask != null) syncTask.cancel();
            if (reviewTask != null) reviewTask.cancel();
            if (renewTask != null) renewTask.cancel();
            if (idleThread != null) {
                if (idleThread.isAlive()) {
                    idleThread.interrupt();
                    idleThread = null;
                }
            }
            // An old worker was either cleared above or already ended, so startIdle always makes a
            // new thread here, which runs the teardown branch off the main thread.
            startIdle(false);
        } catch (Exception e) {}
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Later starts, the one sent by sendResetIdle included, return here.
        if (started)
            return START_STICKY;

        started = true;
        isRunning = true;

        // offline starts from the device's connectivity.
        offline = !ActionModeHelper.isOnline(this.getApplication());

        // syncer and contactManager must exist before the worker starts, since runIdleLoop and
        // processMessages use them.
        syncer = new ContactSyncer();
        contactManager = ContactManager.getInstance(getApplicationContext());

        startIdle(true);

        startSyncTimer();

        startReviewTimer();

        startRenewTimer();


        return START_STICKY;
    }
}
