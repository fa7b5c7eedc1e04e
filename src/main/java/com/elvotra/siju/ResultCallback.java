/*
 * Receives events, each a message with an integer code, and a completion signal.
 */
package com.elvotra.siju;

public interface ResultCallback {

  void onEvent(String message, int code);

  void onComplete();
}
