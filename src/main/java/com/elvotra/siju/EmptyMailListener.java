/*
 * Gives the listener callbacks shown here empty bodies, so a subclass overrides only the events it
 * cares about. Being abstract, the class is only used through a subclass.
 */
package com.elvotra.siju;

import java.util.List;

/**
 * Convenience class to extend if only a few callbacks are required in a listener.
 */
public abstract class EmptyMailListener implements MailOperationListener {
    @Override
    public void onInit() {
    }

    @Override
    public void onAccountReady(AppSettings account) {
    }

    @Override
    public void onFolderReady(AppSettings account, String folder) {
    }

    @Override
    public void onMessageSent(AppSettings account, String folder, String message) {
    }

    /**
     * The throwable is dropped by default, so a subclass that must report send failures has to
     * override this.
     */
    @Override
    public void onMessageFailed(AppSettings account, String folder, String message, Throwable e) {

    }

    @Override
    public void onFolderChecked(AppSettings account, String folder, boolean fullFetch) {

    }

    @Override
    public void onFolderLoaded(String folder, ChatMessage email) {
    }

    @Override
    public void onMessagesLoaded(List<User> emails) {

    }

    @Override
    public void onAccountSynced(AppSettings account) {
    }

    @Override
    public void onFolderSynced(AppSettings accountSettings, String folder) {
        
    }

    @Override
    public void onMessageMoved(AppSettings account, String srcId, String dstId) {

    }

    /**
     * The progress callbacks receive counters that the defaults discard; override them to drive a
     * progress display.
     */
    @Override
    public void onFolderDownloadProgress(AppSettings account, String folder, int position, int total) {

    }

    @Override
    public void onAccountClosed(AppSettings account) {

    }

    @Override
    public void onFolderClosed(AppSettings account, String folder) {

    }

    @Override
    public void onFolderUploadProgress(AppSettings account, String folder, int left, int total) {

    }

    @Override
    public void onAccountRemoved(AppSettings account) {

    }

    @Override
    public void onAccountUpdated(AppSettings account) {

    }

    @Override
    public void onFolderProgress(AppSettings account, String folder, int position, int total) {

    }
}
