/*
 * Sends debug messages to the Android log under the fixed tag LOG.
 */
package com.elvotra.siju;

import android.util.Log;

public class Logger {

  public static void debug(String string) {
    Log.d("LOG", string);
  }

}
