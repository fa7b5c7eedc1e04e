/*
 * Callback that takes one string result. onResult does nothing by default, so an implementer
 * overrides it only where a result is needed.
 */
package com.elvotra.siju;

public interface StringCallback {
  default void onResult(String s) {}
}
