/*
 * Declares the callbacks that report mail work for each account and for each folder, which is
 * identified by a server id. Lifecycle events cover ready, synced, closed, removed and updated.
 * Folder, download and upload work report progress as progress over max. Single messages are
 * reported by uid, and send failures carry their Throwable. Loaded chat and user data arrive
 * through their own calls.
 */
package com.elvotra.siju;

import java.util.List;

public interface MailOperationListener {
    void onInit();
    void onAccountReady(AppSettings account);
    void onFolderReady(AppSettings account, String serverId);
    void onFolderProgress(AppSettings account, String serverId, int progress, int max);
    void onMessageSent(AppSettings account, String serverId, String uid);
    void onMessageFailed(AppSettings account, String serverId, String uid, Throwable t);
    void onFolderChecked(AppSettings account, String serverId, boolean newMail);
    void onFolderLoaded(String serverId, ChatMessage chat);
    void onMessagesLoaded(List<User> users);
    void onAccountSynced(AppSettings account);
    void onFolderSynced(AppSettings account, String serverId);
    void onFolderDownloadProgress(AppSettings account, String serverId, int progress, int max);
    void onMessageMoved(AppSettings account, String fromServerId, String uid);
    void onAccountClosed(AppSettings account);
    void onFolderClosed(AppSettings account, String serverId);
    void onFolderUploadProgress(AppSettings account, String serverId, int progress, int max);
    void onAccountRemoved(AppSettings account);
    void onAccountUpdated(AppSettings account);
}
