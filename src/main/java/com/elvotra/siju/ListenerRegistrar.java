/*
 * Declares adding and removing ResultCallback listeners; implementations decide how they are kept.
 */
package com.elvotra.siju;

public interface ListenerRegistrar {
  void register(ResultCallback callback);

  void unregister(ResultCallback callback);
}
