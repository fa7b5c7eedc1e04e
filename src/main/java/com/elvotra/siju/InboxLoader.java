/*
 * Loads one inbox message in the background through MessagingController and keeps the last result.
 * onStartLoading hands the stored result back at once, and reloads only if content changed or
 * nothing is stored. loadInBackground turns any exception into a null result.
 */
package com.elvotra.siju;

import android.content.AsyncTaskLoader;
import android.content.Context;

public class InboxLoader extends AsyncTaskLoader {
  private final MessagingController repository;
  private final AppSettings settings;
  private EmailMessage result;
  private String query;


  public InboxLoader(Context context, MessagingController repository, AppSettings settings, String namespace) {
    super(context);

    this.repository = repository;
    this.settings = settings;
    // The namespace argument becomes the id passed to getMessageById and compared by matchesQuery.
    this.query = namespace;
  }

  private EmailMessage queryInbox() {
    return repository.getMessageById(this.settings, "inbox", this.query);
  }

  public EmailMessage loadInbox() {
    EmailMessage result;
    try {
      result = queryInbox();
    } catch (Exception ex) {
      result = null;
    }

    return result;
  }

  public void storeAndDeliver(EmailMessage result) {
    // Storing before delivering lets onStartLoading redeliver this result later.
    this.result = result;
    super.deliverResult(result);
  }

  public boolean matchesQuery(String id) {
    return query.equals(id);
  }

  @Override
  public void deliverResult(Object data) {
    this.storeAndDeliver((EmailMessage) data);
  }

  @Override
  public Object loadInBackground() {
    return this.loadInbox();
  }

  @Override
  protected void onStartLoading() {
    if(this.result != null) {
      super.deliverResult(this.result);
    }

    if(takeContentChanged() || this.result == null) {
      forceLoad();
    }
  }
}
