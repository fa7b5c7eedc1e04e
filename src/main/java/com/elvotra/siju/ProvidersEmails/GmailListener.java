/*
 * Callback contract through which GmailManager reports the results of its asynchronous Gmail
 * calls: label and filter setup, watch subscription and exclusion, filter checks and sending.
 * Every method has an empty default body, so an implementer overrides only the events it needs and
 * the rest are dropped.
 */
package com.elvotra.siju.ProvidersEmails;

import android.content.Context;

import com.elvotra.siju.AppSettings;
import com.elvotra.siju.ChatMessage;

import java.util.List;

public interface GmailListener {

    default void onFilterCreated(){};

    default void onEmailSent(Context context, AppSettings store, List<ChatMessage> sourceItems, List<ChatMessage> targetItems){};

    default void onEmailFailed(Context context, AppSettings store, List<ChatMessage> sourceItems, List<ChatMessage> targetItems, Exception e){};

    default void onError(Exception e){};

    default void onSubscribed(GmailManager.WatchType type){};

    default void onLabelReady(GmailManager.WatchType type, String labelId){};

    default void onSubscribeFailed(GmailManager.WatchType type){};

    default void onExcludeSucceeded(GmailManager.WatchType type){};

    default void onExcludeFailed(GmailManager.WatchType type){};

    default void onFiltersChecked(GmailManager.WatchType type){};

    default void onFiltersCheckFailed(GmailManager.WatchType type){};

}
