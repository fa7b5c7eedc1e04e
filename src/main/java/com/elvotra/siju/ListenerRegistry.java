/*
 * Fans every MailOperationListener event out to a list of registered listeners, so the mail code
 * can be handed one object while several receivers hear each event. Every override is the same
 * loop: it walks the current listeners in registration order and forwards the call with its
 * arguments unchanged. Listeners are added through add, and this class never removes one. An
 * exception thrown by one listener leaves the loop, so the listeners after it miss that event.
 */
package com.elvotra.siju;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A MailOperationListener that passes every event on to each listener added to it, in the order
 * they were added.
 */
public class ListenerRegistry implements MailOperationListener {

    /**
     * Copy-on-write: each loop iterates a snapshot, so a listener added while an event is being
     * delivered causes no ConcurrentModificationException and first hears the next event. Each add
     * copies the whole array, which suits a list that is written rarely and read on every event.
     */
    private final CopyOnWriteArrayList<MailOperationListener> listeners = new CopyOnWriteArrayList<>();

    /** Adds the listener once; adding it again has no effect. */
    public void add(MailOperationListener listener) {
        // Skipping the registry itself keeps a dispatch from calling back into its own loop
        // without end, and dropping null keeps the loops from meeting a null entry. addIfAbsent
        // compares with equals, so a listener added twice is still called once per event.
        if (listener != null && listener != this) {
            listeners.addIfAbsent(listener);
        }
    }

    @Override
    public void onInit() {
        for (MailOperationListener l : listeners) {
            l.onInit();
        }
    }

    @Override
    public void onAccountReady(AppSettings account) {
        for (MailOperationListener l : listeners) {
            l.onAccountReady(account);
        }
    }

    @Override
    public void onFolderReady(AppSettings account, String serverId) {
        for (MailOperationListener l : listeners) {
            l.onFolderReady(account, serverId);
        }
    }

    @Override
    public void onFolderProgress(AppSettings account, String serverId, int progress, int max) {
        for (MailOperationListener l : listeners) {
            l.onFolderProgress(account, serverId, progress, max);
        }
    }

    @Override
    public void onMessageSent(AppSettings account, String serverId, String uid) {
        for (MailOperationListener l : listeners) {
            l.onMessageSent(account, serverId, uid);
        }
    }

    @Override
    public void onMessageFailed(AppSettings account, String serverId, String uid, Throwable t) {
        for (MailOperationListener l : listeners) {
            l.onMessageFailed(account, serverId, uid, t);
        }
    }

    @Override
    public void onFolderChecked(AppSettings account, String serverId, boolean newMail) {
        for (MailOperationListener l : listeners) {
            l.onFolderChecked(account, serverId, newMail);
        }
    }

    /**
     * Unlike the other events, this one and onMessagesLoaded carry no account; they are forwarded
     * exactly as received.
     */
    @Override
    public void onFolderLoaded(String serverId, ChatMessage chat) {
        for (MailOperationListener l : listeners) {
            l.onFolderLoaded(serverId, chat);
        }
    }

    @Override
    public void onMessagesLoaded(List<User> users) {
        for (MailOperationListener l : listeners) {
            l.onMessagesLoaded(users);
        }
    }

    @Override
    public void onAccountSynced(AppSettings account) {
        for (MailOperationListener l : listeners) {
            l.onAccountSynced(account);
        }
    }

    @Override
    public void onFolderSynced(AppSettings account, String serverId) {
        for (MailOperationListener l : listeners) {
            l.onFolderSynced(account, serverId);
        }
    }

    @Override
    public void onFolderDownloadProgress(AppSettings account, String serverId, int progress, int max) {
        for (MailOperationListener l : listeners) {
            l.onFolderDownloadProgress(account, serverId, progress, max);
        }
    }

    @Override
    public void onMessageMoved(AppSettings account, String fromServerId, String uid) {
        for (MailOperationListener l : listeners) {
            l.onMessageMoved(account, fromServerId, uid);
        }
    }

    @Override
    public void onAccountClosed(AppSettings account) {
        for (MailOperationListener l : listeners) {
            l.onAccountClosed(account);
        }
    }

    @Override
    public void onFolderClosed(AppSettings account, String serverId) {
        for (MailOperationListener l : listeners) {
            l.onFolderClosed(account, serverId);
        }
    }

    @Override
    public void onFolderUploadProgress(AppSettings account, String serverId, int progress, int max) {
        for (MailOperationListener l : listeners) {
            l.onFolderUploadProgress(account, serverId, progress, max);
        }
    }

    @Override
    public void onAccountRemoved(AppSettings account) {
        for (MailOperationListener l : listeners) {
            l.onAccountRemoved(account);
        }
    }

    @Override
    public void onAccountUpdated(AppSettings account) {
        for (MailOperationListener l : listeners) {
            l.onAccountUpdated(account);
        }
    }
}
