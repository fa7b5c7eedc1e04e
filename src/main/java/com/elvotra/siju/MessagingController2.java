/*
 * Stores fetched MIME mail as local EmailMessage rows, raw message files and attachment rows, and
 * runs mailbox list queries on one background worker thread. Work enters through enqueueCommand
 * into a priority queue, and processCommands takes commands one at a time. Urgent commands run
 * first; the rest run in the order they were enqueued. storeIncomingMessage goes through
 * createLocalMessage, which calls writeMessageToFile, getPreviewText, getAttachments and
 * saveAttachments in turn. listLocalMessages reports progress to MessagingListener callbacks, and
 * getInstance keeps a single shared controller.
 */
package com.elvotra.siju;

import android.content.Context;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

public class MessagingController2 {

    /**
     * Static, so enqueue order is shared by every QueuedCommand across all instances; each new
     * command takes the next value.
     */
    private static AtomicInteger sequenceCounter = new AtomicInteger(0);
    private final Context context;
    private final NotificationChannelManager notificationManager;
    private final ContactManager contactManager;
    private final AppSettings account;
    private final Thread workerThread;
    /**
     * Iteration over this set sees a snapshot, so listeners may be added or removed while
     * callbacks are running.
     */
    private final Set<MessagingListener> listeners = new CopyOnWriteArraySet<MessagingListener>();
    /**
     * Unbounded and ordered by QueuedCommand.compareTo, so take() returns urgent commands first
     * and the oldest command otherwise.
     */
    private final BlockingQueue<QueuedCommand> commandQueue = new PriorityBlockingQueue<QueuedCommand>();
    private static MessagingController2 instance;
    private final ConcurrentHashMap<Long, AtomicInteger> pendingCounts = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private SyncTask syncTask = null;
    /**
     * Read by the worker loop between commands only; a worker blocked in take() notices it only
     * after the next command arrives.
     */
    private volatile boolean stopped = false;

    /**
     * Starts the worker thread at once, so commands may be enqueued as soon as the constructor
     * returns.
     */
    @VisibleForTesting
    MessagingController2(Context context, AppSettings account, NotificationChannelManager notificationManager, ContactManager contactManager) {
        this.context = context;
        this.account = account;
        this.notificationManager = notificationManager;
        this.contactManager = contactManager;

        // All queued tasks run on this one thread, so they never overlap one another.
        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                processCommands();
            }
        });
        workerThread.setName("MessagingController");
        workerThread.start();
    }

    /**
     * Builds and saves an EmailMessage row for a MimeMessage, replacing any row with the same
     * Message-ID. It needs at least one From address, because from.get(0) is read to name the
     * raw-message file.
     */
    private EmailMessage createLocalMessage(AppSettings account, long id, int folder, Message message, boolean b) throws MessagingException {

        if (!(message instanceof MimeMessage)) {
            throw new Error("LocalStore can only store Messages that extend MimeMessage");
        }
        final boolean incomplete = true;

        String id_content = null;
        // Only the first Message-ID header is used; id_content stays null when the header is
        // missing.
        String[] oldMsgId = message.getHeader("Message-ID");
        if (oldMsgId != null && oldMsgId.length > 0) {
            id_content = oldMsgId[0];
        }

        EmailMessage oldEmail = null;
        // Deduplication: a row already stored with this Message-ID has its file and rows deleted
        // before the new row is inserted.
        if (EmailMessage.find(EmailMessage.class, "id_content=?", id_content).size() > 0) {
            oldEmail = (EmailMessage) EmailMessage.find(EmailMessage.class, "id_content=?", id_content).get(0);
        }

        if (oldEmail != null)
            deleteFileAndMessage(oldEmail.getId(), oldEmail.getBody());

        // The From, To, Cc and Bcc lists are each built the same way from
        // InternetAddress.toUnicodeString, and a null address array gives an empty list.
        List from = new ArrayList<>();
        Address[] FromAddockets = message.getFrom();
        if (null != FromAddockets) {
            for (Address item : FromAddockets) {
                from.add(((InternetAddress) item).toUnicodeString().replaceAll("\"", "\\\""));
            }
        }

        List recipient_to = new ArrayList<>();
        Address[] recipient_to_dockets = message.getRecipients(Message.RecipientType.TO);
        if (null != recipient_to_dockets) {
            for (Address item : recipient_to_dockets) {
                recipient_to.add(((InternetAddress) item).toUnicodeString().replaceAll("\"", "\\\""));
            }
        }

        List recipient_cc = new ArrayList<String>();
        Address[] recipient_cc_dockets = message.getRecipients(Message.RecipientType.CC);
        if (null != recipient_cc_dockets) {
            for (Address item : recipient_cc_dockets) {
                recipient_cc.add(((InternetAddress) item).toUnicodeString().replaceAll("\"", "\\\""));
            }
        }

        List recipient_bcc = new ArrayList<String>();
        Address[] recipient_bcc_dockets = message.getRecipients(Message.RecipientType.BCC);
        if (null != recipient_bcc_dockets) {
            for (Address item : recipient_bcc_dockets) {
                recipient_bcc.add(((InternetAddress) item).toUnicodeString().replaceAll("\"", "\\\""));
            }
        }

        // A message without a Date header gets a sent date of 0.
        long sentDate = 0;
        Date mDate = message.getSentDate();
        if (mDate != null)
            sentDate = mDate.getTime();
        String subject = message.getSubject();

        Flags f = message.getFlags();
        StringBuffer flags = new StringBuffer();
        boolean seen = false;
        boolean flagged = false;
        boolean answered = false;
        boolean deleted = false;
        boolean recent = false;
        boolean draft = false;
        // Maps each JavaMail system flag onto its own boolean; user flags are ignored.
        for (Flags.Flag flag : f.getSystemFlags()) {
            if (flag == Flags.Flag.SEEN) {
                seen = true;
            } else if (flag == Flags.Flag.FLAGGED) {
                flagged = true;
            } else if (flag == Flags.Flag.ANSWERED) {
                answered = true;
            } else if (flag == Flags.Flag.RECENT) {
                recent = true;
            } else if (flag == Flags.Flag.DELETED) {
                deleted = true;
            } else if (flag == Flags.Flag.DRAFT) {
                draft = true;
            }
        }

        // Folder 4 forces the draft flag even when the server did not set DRAFT.
        if (folder == 4)
            draft = true;


        // The generated id becomes the file name under the messages directory, so the raw message
        // is stored as a file named by this id.
        String stringBodyPreview = MainActivity.generateRandomId(sentDate, from.get(0).toString());
        // Stores the raw message and keeps the absolute path in the row as its body reference.
        String mFile = writeMessageToFile(message, stringBodyPreview);

        String strPreview = "";

        // A preview that fails with IOException leaves strPreview empty and the message is still
        // saved; a MessagingException propagates instead.
        try {
            strPreview = getPreviewText(message);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Attachments are counted before saving, and the row stores this count.
        int attachmnetCount = AttachmentCounter.getInstance().countAttachments(message);

        // Sorting before joining makes the stored string independent of header order; for example
        // ["b@x", "a@x"] becomes "a@x,b@x".
        Collections.sort(from);
        String from_ = TextUtils.join(",", from);
        Collections.sort(recipient_to);
        String recipient_to_ = TextUtils.join(",", recipient_to);
        Collections.sort(recipient_cc);
        String recipient_cc_ = TextUtils.join(",", recipient_cc);
        Collections.sort(recipient_bcc);
        String recipient_bcc_ = TextUtils.join(",", recipient_bcc);
        int size = message.getSize();
        // The body size is stored as reported by the message, and the row is created with id and
        // folder as passed in.
        EmailMessage emailObject = new EmailMessage(from_, subject, sentDate, id, 0, mFile, recipient_to_, recipient_cc_, recipient_bcc_, size);
        emailObject.isMessageIncomplete = incomplete;
        emailObject.folder = folder;
        emailObject.setId_content(id_content);
        emailObject.setAnswered(answered);
        emailObject.setDeleted(deleted);
        emailObject.setDraft(draft);
        emailObject.setSeen(seen);
        emailObject.setmPreviewText(strPreview);
        emailObject.setFlagged(flagged);
        emailObject.setRecent(recent);
        emailObject.setAttachmentCant(attachmnetCount);
        // Saving first assigns the row id that saveAttachments uses as the root of each attachment
        // row, so this save must happen before that call.
        emailObject.save();


        // Attachment rows are written only when the count is above zero.
        if (attachmnetCount > 0) {
            List<AttachmentViewInfo> infoList = getAttachments(message, true);
            saveAttachments(emailObject, infoList);
        }

        return emailObject;
    }

    /**
     * Returns null for a null part, and getAttachments drops null results.
     */
    public static AttachmentViewInfo createAttachment(MimeBodyPart bodyPart, boolean loadPartIfNeeded) throws MessagingException {
        if (bodyPart == null)
            return null;

        return AttachmentFactory.getInstance().create(bodyPart, loadPartIfNeeded);


    }

    /**
     * Lazily creates the shared controller; the account and context from the first call are kept,
     * and later arguments are ignored once the instance exists.
     */
    public static synchronized MessagingController2 getInstance(Context context, AppSettings account) {
        if (MessagingController2.instance == null) {
            // The controller and its notification manager hold the application context, not the
            // context passed in.
            Context applicationContext = context.getApplicationContext();
            NotificationChannelManager channelManager = NotificationChannelManager.create(applicationContext);
            ContactManager contactManager = ContactManager.getInstance(context);
            MessagingController2.instance = new MessagingController2(applicationContext, account, channelManager, contactManager);
        }
        return MessagingController2.instance;
    }

    /**
     * Every attachment part found by MessageParts is cast to MimeBodyPart, so each of those parts
     * must be one.
     */
    public static List<AttachmentViewInfo> getAttachments(Message message, boolean loadPartIfNeeded) throws MessagingException {
        List<AttachmentViewInfo> attachmentInfos = new ArrayList<>();
        List<Part> viewables = MessageParts.getAttachmentParts(message);
        for (int ix = 0; ix < viewables.size(); ix++) {
            Part part = viewables.get(ix);
            AttachmentViewInfo viewInfo = createAttachment((MimeBodyPart) part, loadPartIfNeeded);
            if (viewInfo != null)
                attachmentInfos.add(viewInfo);
        }
        return attachmentInfos;
    }


    /**
     * Removes attachment rows whose root matches rowId first, then the message row itself.
     */
    private void deleteMessageById(long rowId) {

        List<EmailPart> mEmail = EmailPart.find(EmailPart.class, "root=?", String.valueOf(rowId));
        for (EmailPart mailPart : mEmail) {
            mailPart.delete();
        }
        EmailMessage.findById(EmailMessage.class, rowId).delete();
    }

    /**
     * A null file is skipped, and any failure while deleting is swallowed.
     */
    private void deleteFile(File file) {
        if (file != null) {
            try {
                file.delete();
            } catch (Exception e) {
                // silently ignore
            }
        }

    }

    private void enqueueCommand(String folderName, MessagingListener listener, Runnable runnable) {
        enqueueCommandTo(commandQueue, folderName, listener, runnable, false);
    }

    /**
     * Wraps the task in a QueuedCommand and puts it on the queue. The sort flag becomes the urgent
     * bit.
     */
    private void enqueueCommandTo(BlockingQueue<QueuedCommand> queue, String folderName, MessagingListener listener, Runnable runnable, boolean sort) {
        int retries = 10;
        Exception e = null;
        // Up to 10 attempts with a 200 ms pause after each interruption, so about 2 seconds pass
        // before an Error carrying the last exception is thrown.
        while (retries > 0) {
            try {
                QueuedCommand command = new QueuedCommand();
                command.listener = listener;
                command.task = runnable;
                command.tag = folderName;
                command.urgent=sort;
                queue.put(command);
                return;
            } catch (InterruptedException ie) {
                retries--;
                e = ie;
            }
            SystemClock.sleep(200);
        }
        throw new Error(e);
    }

    /**
     * Worker loop: runs at background priority and takes commands until stopped is set.
     */
    private void processCommands() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        while (!stopped) {
            try {
                QueuedCommand command = commandQueue.take();
                if (command != null) {
                    String commandTitle = command.tag;
                    try {
                        // Tasks run to completion one after another; an exception other than
                        // AccountNotAllowedException reaches the outer catch, which drops it and
                        // goes on to the next command.
                        command.task.run();
                    } catch (AccountNotAllowedException mace) {
                        // retry the command later
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // After 30 seconds the same command object is put back. It
                                    // keeps its original sequence, so it sorts ahead of newer
                                    // non-urgent commands.
                                    sleep(30 * 1000);
                                    commandQueue.put(command);
                                } catch (InterruptedException e) {
                                    //Nothing to do
                                }
                            }
                        }.start();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes the message's MIME bytes to a file named randomId inside the messages directory.
     */
    protected String writeMessageToFile(Message message, String randomId) {
        String fileName = StorageUtils.getMessagesDir(context);
        File mFilesDir = new File(fileName);
        File file = new File(mFilesDir, randomId);
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            try {
                message.writeTo(outputStream);
                outputStream.close();
            } catch (MessagingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // The path is returned whether or not the write succeeded, because errors are only
        // printed.
        return file.getAbsolutePath();
    }

    /**
     * With a null listener this returns the live registered set. Otherwise it returns a copy of
     * that set with the given listener added, so the caller's own listener also receives the
     * callbacks.
     */
    public Set<MessagingListener> getListenersExcept(MessagingListener listener) {

        if (listener == null)
            return listeners;

        final Set<MessagingListener> result = new HashSet<>(listeners);
        result.add(listener);

        return result;
    }

    void deleteFileAndMessage(long id, File body) {

        deleteFile(body);
        deleteMessageById(id);

    }

    /**
     * Inserts one EmailPart row per attachment, linked to the message through emailObject.getId();
     * the display name fills two columns.
     */
    public void saveAttachments(EmailMessage emailObject, List<AttachmentViewInfo> attachmentList) {

        for (int x = 0; x < attachmentList.size(); x++) {

            AttachmentViewInfo part = attachmentList.get(x);
            EmailPart emailPart = new EmailPart(0, part.mimeType, part.displayName, part.displayName, "", "", part.size, emailObject.getId());
            emailPart.save();

        }

    }

    /**
     * Enqueues a non-urgent task that loads one page of at most 10 messages, newest id first.
     * order selects the view, search filters by subject, sender or To, and queryPoint pages
     * backwards. Listeners receive onLoadStarted, then onLoadFinished, then onMessagesLoaded, or
     * onLoadFailed when anything throws.
     */
    public void listLocalMessages(final AppSettings account, final String search, final int order, final long queryPoint, final boolean sync, final MessagingListener listener) {

        enqueueCommand("loadingEmails", listener, new Runnable() {
            @Override
            public void run() {
                try {

                    List<EmailMessage> emails = new ArrayList<>();
                    String query = "";
                    // A null search makes search.replace below throw, and that exception is
                    // reported through onLoadFailed.
                    for (MessagingListener l : getListenersExcept(listener)) {
                        l.onLoadStarted(account);
                    }
                    // Double single quotes so the search term stays inside the SQL string literals
                    String term = search.replace("'", "''");
                    // A queryPoint of 0 requests the first page. Any other value limits results to
                    // ids below it, so passing the smallest id shown, for example 57, gives the
                    // next 10 older rows.
                    switch (order) {

                        // Drafts view: rows with Draft = 1 that are not deleted, whatever their
                        // folder.
                        case R.id.btn_draft:
                            if (queryPoint == 0)
                                if (search.isEmpty())
                                    query = "select * from Email where Draft = 1 and Deleted = 0 order by id desc LIMIT 10";
                                else
                                    query = "select * from Email where (subject like '%" + term + "%' or fromAddress like '%" + term + "%' or recipient_to like '%" + term + "%') and Draft = 1 and Deleted = 0 order by id desc LIMIT 10";
                            else

                            if (search.isEmpty()) {
                                query = "select * from Email where Draft = 1 and Deleted = 0 and id<" + " " + queryPoint + " order by id desc LIMIT 10";
                            } else
                                query = "select * from Email where ((subject like '%" + term + "%' or fromAddress like '%" + term + "%' or recipient_to like '%" + term + "%') and id<" + " " + queryPoint + ") and Draft = 1 and Deleted = 0 order by id desc LIMIT 10";

                            break;

                        // Sent view: folders 2, 3 or 6, excluding deleted rows.
                        case R.id.btn_send:
                            if (queryPoint == 0)
                                if (search.isEmpty())
                                    query = "select * from Email where (folder = '" + 2 + "'or folder ='" + 3 + "' or folder ='" + 6 + "') and Deleted = 0 order by id desc LIMIT 10";
                                else
                                    query = "select * from Email where (subject like '%" + term + "%' or fromAddress like '%" + term + "%' or recipient_to like '%" + term + "%') and (folder = '" + 2 + "'or folder ='" + 3 + "' or folder ='" + 6 + "') and Deleted = 0 order by id desc LIMIT 10";
                            else

                            if (search.isEmpty()) {
                                query = "select * from Email where (folder = '" + 2 + "'or folder ='" + 3 + "' or folder ='" + 6 + "') and id<" + " " + queryPoint + " and Deleted = 0 order by id desc LIMIT 10";
                            } else
                                query = "select * from Email where ((subject like '%" + term + "%' or fromAddress like '%" + term + "%' or recipient_to like '%" + term + "%') and (folder = '" + 2 + "'or folder ='" + 3 + "' or folder ='" + 6 + "') and id<" + " " + queryPoint + ") and Deleted = 0 order by id desc LIMIT 10";

                            break;

                        // Trash view: every row with Deleted = 1, from any folder.
                        case R.id.btn_trash:
                            if (queryPoint == 0)
                                if (search.isEmpty())
                                    query = "select * from Email where Deleted = 1 order by id desc LIMIT 10";
                                else
                                    query = "select * from Email where (subject like '%" + term + "%' or fromAddress like '%" + term + "%' or recipient_to like '%" + term + "%') and Deleted = 1 order by id desc LIMIT 10";
                            else

                            if (search.isEmpty())
                                query = "select * from Email where Deleted = 1 and id<" + " " + queryPoint + " order by id desc LIMIT 10";
                            else
                                query = "select * from Email where ((subject like '%" + term + "%' or fromAddress like '%" + term + "%' or recipient_to like '%" + term + "%') and id<" + " " + queryPoint + ") and Deleted = 1 order by id desc LIMIT 10";

                            break;

                        // Any other order value lists folder 1, excluding deleted rows.
                        default:
                            if (queryPoint == 0)
                                if (search.isEmpty())
                                    query = "select * from Email  where (folder = '" + 1 + "' and Deleted = 0) order by id desc LIMIT 10";
                                else
                                    query = "select * from Email  where ((subject like '%" + term + "%' or fromAddress like '%" + term + "%' or recipient_to like '%" + term + "%') and folder = '" + 1 + "' and Deleted = 0) order by id desc LIMIT 10";

                            else if (search.isEmpty())
                                query = "select * from Email  where (folder = '" + 1 + "' and Deleted = 0  and id<" + " " + queryPoint + ") order by id desc LIMIT 10";
                            else
                                query = "select * from Email  where ((subject like '%" + term + "%' or fromAddress like '%" + term + "%' or recipient_to like '%" + term + "%') and folder = '" + 1 + "' and Deleted = 0  and id<" + " " + queryPoint + ") order by id desc LIMIT 10";

                            break;
                    }


                    // findWithQuery builds EmailMessage objects from the assembled SQL.
                    emails.addAll(EmailMessage.findWithQuery(EmailMessage.class, query));


                    // onLoadFinished fires before rows are populated, so it marks the end of the
                    // database query, not of the whole load.
                    for (MessagingListener l : getListenersExcept(listener)) {
                        l.onLoadFinished(account);
                    }
                    AddressFormatter addressFormatter = AddressFormatter.getInstance(context);
                    // Each row is populated with display data through the shared AddressFormatter
                    // before listeners receive the list.
                    for (int count = 0; count < emails.size(); count++) {

                        emails.get(count).populate(context, addressFormatter, account);

                    }

                    for (MessagingListener l : getListenersExcept(listener)) {
                        l.onMessagesLoaded(account, emails);
                    }

                    return;
                } catch (Exception e) {

                    // Any failure in the task reaches listeners here, and nothing is rethrown to
                    // the worker loop.
                    for (MessagingListener l : getListenersExcept(listener)) {
                        l.onLoadFailed(account, e);
                    }

                    return;
                }

            }
        });
    }

    /**
     * Saves a message fetched from the server as a local row and then hands it to ChatSync. Only a
     * MessagingException is caught here, and it produces an error notification when the account
     * enables that setting.
     */
    public void storeIncomingMessage(Message message) {

        try {
            // Incoming messages are stored with id 0 in folder 2, which the Sent view query also
            // selects.
            EmailMessage email = createLocalMessage(account, 0, 2, message, false);
            ChatSync chatSync = new ChatSync();
            chatSync.process(context, email);
        } catch (MessagingException e) {
            e.printStackTrace();
            if (account.isNotificationErrorEmail() == true) {
                notificationManager.sendNotificationError(account, e);
            }
        }

    }

    /**
     * Returns true when at least one row has Deleted = 1.
     */
    public boolean hasDeletedMessages() {

        String[] parameter = {"1"};
        long emailExistCount = EmailMessage.count(EmailMessage.class, "Deleted=?", parameter);
        if (emailExistCount > 0)
            return true;
        else
            return false;

    }

    /**
     * Empty implementations of every callback, so a subclass overrides only the ones it needs.
     */
    public abstract static class MessagingListenerAdapter implements MessagingListener {

        @Override
        public void onLoadStarted(final AppSettings account) { }

        @Override
        public void onLoadFinished(final AppSettings account) { }

        @Override
        public void onMessagesLoaded(final AppSettings account, final List<EmailMessage> messages) { }


        @Override
        public void onLoadFailed(final AppSettings account, final Exception e) { }


    }

    /**
     * One queue entry; its ordering decides which task the worker runs next.
     */
    private static class QueuedCommand implements Comparable {
        /**
         * Assigned at construction, so enqueue order equals creation order.
         */
        int sequence = sequenceCounter.getAndIncrement();
        boolean urgent;
        public MessagingListener listener;
        public String tag;
        public Runnable task;

        // urgent commands come first, otherwise commands keep their enqueue order
        public int compareWithPriority(@NonNull QueuedCommand y) {
            // An urgent command always sorts before a non-urgent one, whatever their sequences.
            if (y.urgent && !urgent)
                return 1;

            else if (!y.urgent && urgent)
                return -1;

            // With equal urgency the lower sequence comes first; for example 5 against 7 gives -2,
            // so command 5 runs first.
            return sequence - y.sequence;
        }

        @Override
        public int compareTo(@NonNull Object o) {
            return this.compareWithPriority((QueuedCommand)o );
        }

    }

    /**
     * Callbacks for listLocalMessages; all are invoked on the worker thread.
     */
    public interface MessagingListener {
        void onMessagesLoaded(final AppSettings account, final List<EmailMessage> receipts);

        void onLoadStarted(final AppSettings account);

        void onLoadFinished(final AppSettings account);

        void onLoadFailed(final AppSettings account, final Exception e);

    }

    /**
     * Extracts plain preview text from the message body and returns an empty string when no text
     * is found.
     */
    public String getPreviewText(Message mEmail) throws MessagingException, IOException {
        String contentToReturn = "";

        Object content = mEmail.getContent();
        String mineType = mEmail.getContentType();

        // A single-part body converts HTML to plain text through Html.fromHtml when the top-level
        // content type contains text/html.
        if (content instanceof String) {

            if (mineType.contains("text/html")) {
                contentToReturn = Html.fromHtml(content.toString()).toString();
            } else {
                contentToReturn = content.toString();
            }

        } else if (content instanceof Multipart) {
            // For multipart bodies the first part whose content is a String gives the preview;
            // parts with other content, such as nested multiparts, are skipped.
            Multipart mp = (Multipart) content;
            try {
                for (int x = 0; x < mp.getCount(); x++) {
                    MimeBodyPart mpx = (MimeBodyPart) mp.getBodyPart(x);
                    Object contentx = mpx.getContent();
                    if (contentx instanceof String) {
                        // The HTML check in this loop uses the top-level content type held in
                        // mineType, not the type of the part.
                        if (mineType.contains("text/html"))
                            return Html.fromHtml(contentx.toString()).toString();
                        else
                            return contentx.toString();
                    }
                }
            } catch (MessagingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached when the body is neither a String nor a Multipart, or when no part has String
        // content.
        return contentToReturn;
    }

}
