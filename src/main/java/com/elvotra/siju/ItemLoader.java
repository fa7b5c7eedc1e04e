/*
 * Loads the view data for one message in the background from the shared MessageRepository
 * instance. It uses a cache-and-redeliver cycle: onStartLoading hands back the stored result and
 * calls forceLoad when content changed or nothing is stored.
 */
package com.elvotra.siju;

import android.content.AsyncTaskLoader;
import android.content.Context;

import androidx.annotation.WorkerThread;

public class ItemLoader extends AsyncTaskLoader {
  private static final MessageRepository repository = MessageRepository.getInstance();
  private final EmailMessage request;
  private MessageViewInfo result;


  public ItemLoader(Context context, EmailMessage request) {
    super(context);

    this.request = request;
  }

  @WorkerThread
  public MessageViewInfo fetchResult() {
    MessageViewInfo result = null;
    try {
      // Any exception from load becomes null, which also makes the next onStartLoading load again.
      result = repository.load(request);
    } catch (Exception ex) {
      result = null;
    }

    return result;
  }

  public void storeAndDeliver(MessageViewInfo result) {
    this.result = result;
    super.deliverResult(result);
  }

  public boolean isFor(EmailMessage query) {
    // Pairs a loader with a message by equals on the request it was built for.
    return this.request.equals(query);
  }

  @Override
  public void deliverResult(Object data) {
    this.storeAndDeliver((MessageViewInfo) data);
  }

  @WorkerThread
  @Override
  public Object loadInBackground() {
    return this.fetchResult();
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
